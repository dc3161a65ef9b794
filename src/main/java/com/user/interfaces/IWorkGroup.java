/*
 * Declares create, read, delete and update operations for work groups, each returning a String.
 */
package com.user.interfaces;

public interface IWorkGroup {
	
	public String setWorkGroup(String group);

	public String getWorkGroup(String id);

	public String delWorkGroup(String id);

	public String updateWorkGroup(String id,String group);

}
