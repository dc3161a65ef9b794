/*
 * Static helpers: logging through one Log tagged SECURITY, OR-merging binary strings, swapping the
 * session's user attribute, and user-name checks.
 */
package com.util;

import com.uinv.utils.Log;
import com.user.UserSession;

import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

public class Tools {
	
	public static Log log = new Log("SECURITY");

	public Tools() {
		
	}
	
	public static void iLog(String info){
		log.iLog(info);
	}
	
	public static void dLog(String info){
		log.dLog(info);
	}
	
	public static void eLog(String error){
		log.eLog(error);
	}
	
	public static void eLog(Exception e){
		log.eLog(e);
	}
	
	public static void eLog(String info,Exception e){
		log.eLog(info,e);
	}

	/**
	 * Parses both strings as base 2 and ORs them, so "0101" and "0011" give "111" with leading
	 * zeros dropped; non-binary input throws NumberFormatException.
	 */
	public static String merge(String str1,String str2){
		return Integer.toBinaryString(Integer.parseInt(str1,2)|Integer.parseInt(str2,2));
	}
	
	/**
	 * Overwrites the "user" attribute with a fresh UserSession(false); closeAdmin restores the
	 * UserSession it is passed.
	 */
	public static void openAdmin(HttpSession session){
		session.setAttribute("user", new UserSession(false));
	}
	
	public static void closeAdmin(HttpSession session,UserSession user){
		session.setAttribute("user", user);
	}

	//判断用户名长度
	public static boolean matcher(String uName){
		// Accepts only 1 to 18 letters, digits or underscores over the whole string.
		Pattern pattern = Pattern.compile("^[\\w]{1,18}$");
		return pattern.matcher(uName).matches();
	}

}
