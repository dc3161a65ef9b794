/*
 * Declares permission operations for an id: set from group and role id lists, get, delete and
 * update, each returning a String.
 */
package com.user.interfaces;

import java.util.List;

public interface IPermissions {
	
	public String setPermissions(String id,List<String> gids,List<String> rids);
	
	public String getPermissions(String id);
	
	public String delPermissions(String id,String aop);
	
	public String updatePermissions(String id,String aop);
}
