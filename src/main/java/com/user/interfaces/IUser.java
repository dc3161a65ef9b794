/*
 * Declares user operations: registration, login and logout against an HttpSession, session lookup,
 * and reading, updating and deleting users, each returning a String.
 */
package com.user.interfaces;

import javax.servlet.http.HttpSession;

public interface IUser {
	
	public String register(String userInfo);
	
	public String logout(HttpSession session);
	
	public String login(String name,String password,HttpSession session);

	public String getSession();
	
	public String getUsers(String id);
	
	public String updateUser(String userInfo);
	
	public String deleteUser(String id);
}
