package com.user.interfaces;

import java.util.List;

/**
 * Every operation reports its result as a String and declares no checked exception.
 */
public interface IPermissions {
	
	public String setPermissions(String roleGroupName,List<String> enablePermissions,List<String> disablePermissions);
	
	public String getPermissions(String page);
	
	public String delPermissions(String roleGroupName,String pageNames);
	
	public String updatePermissions(String roleGroupName,String pageNames);
}
