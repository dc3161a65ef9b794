package com.user.interfaces;

/**
 * Results come back as Strings, and no method declares a checked exception.
 */
public interface IWorkGroup {
	
	public String setWorkGroup(String workGroupName);

	public String getWorkGroup(String condition);

	public String delWorkGroup(String workGroupName);

	public String updateWorkGroup(String oldName,String newName);

}
