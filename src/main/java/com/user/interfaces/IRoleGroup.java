/*
 * Declares create, read, delete and update operations for role groups, each returning a String.
 */
package com.user.interfaces;

public interface IRoleGroup {
	
	public String setRoleGroup(String group);
	
	public String getRoleGroup(String id);
	
	public String delRoleGroup(String id);
	
	public String updateRoleGroup(String id,String group);
}
