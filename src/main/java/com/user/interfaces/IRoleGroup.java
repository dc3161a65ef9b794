package com.user.interfaces;

/**
 * All operations report their result as a String and declare no checked exception.
 */
public interface IRoleGroup {
	
	public String setRoleGroup(String roleGroupName);
	
	public String getRoleGroup(String condition);
	
	public String delRoleGroup(String roleGroupName);
	
	public String updateRoleGroup(String oldName,String newName);
}
