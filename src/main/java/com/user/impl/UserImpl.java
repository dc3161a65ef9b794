/*
 * User accounts are stored as records of the "用户" class through dbservice, and the logged-in state
 * lives in HttpSession attributes. login fills "user" with a UserSession and "login" with the
 * matched record, logout removes both, and getSession reads "login" back. Most other methods
 * bracket their database work between Tools.openAdmin and Tools.closeAdmin(session, user), passing
 * the "user" value read before opening. Every method returns a Return serialized to a String, and
 * caught exceptions become error messages instead of being thrown.
 */
package com.user.impl;

import com.security.annotation.FuPermit;
import com.security.license.License;
import com.uinv.base.business.IDBService;
import com.uinv.base.pool.IPoolService;
import com.uinv.utils.MException;
import com.uinv.utils.Return;
import com.uinv.utils.TimeConvert;
import com.uinv.utils.json.JSON;
import com.user.UserSession;
import com.user.interfaces.IUser;
import com.util.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.directwebremoting.WebContextFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class UserImpl  implements IUser
{	
	@Autowired
	IDBService dbservice;
	@Autowired
	IPoolService poolservice;
	@Override
	public String getSession()
	{
		HttpSession session = WebContextFactory.get().getSession();
		Map sMap = (Map) session.getAttribute("login");
		if(sMap!=null)
		{
			// Removes the password entries from the stored session map itself, so later reads of
			// "login" no longer hold them; assumes "login" always contains a "DATA" map.
			if(sMap.containsKey("_PASSWORD_"))
				sMap.remove("_PASSWORD_");
			if(((Map)sMap.get("DATA")).containsKey("password"))
				((Map)sMap.get("DATA")).remove("password");
			Tools.dLog("getSession成功");
			return Return.successReturn(sMap).toString();
		}
		return Return.errorReturn("请登录").toString();
	}
	
	@Override
	@FuPermit(module=FuPermit.Module.USER)
	public String deleteUser(String id)
	{
		Return ret = new  Return();
		HttpSession session = WebContextFactory.get().getSession();
		UserSession user = (UserSession) session.getAttribute("user");
		try
		{
			Tools.openAdmin(session);
			if(id==null||id.equals(""))
			{
				// An empty id deletes every user record except "admin". The loop reuses id, so the
				// log line below shows the last id processed, not the argument.
				List list = dbservice.queryCi("用户", "");
				if(list==null)
					list = new ArrayList();
				for(int i=0; i<list.size(); i++)
				{
					Map usr = (Map) list.get(i);
					id = usr.get("_ID_").toString().toLowerCase();
					if(!id.equals("admin"))
						dbservice.deleCi(id);
				}
			}
			else
			{
				id = id.toLowerCase();
				Map map = dbservice.getCi(id);
				if(map==null)
					throw new Exception("[{0}]用户不存在{n}[\""+id+"\"]");
				dbservice.deleCi(id);
			}
			ret.Success("删除成功");
			Tools.dLog(id + ":deleteUser成功");
		}catch(Exception e){
			Tools.eLog("deleteUser:异常",e);
			ret.Error(new MException(e.getMessage()).getMessage());
		}
		
		// Runs after the try/catch on both success and failure, with the user captured before
		// openAdmin.
		Tools.closeAdmin(session, user);
		return ret.toString();
	}
	

	@Override
	public String login(String username, String password, HttpSession session)
	{
		Return ret = new  Return();
		UserSession user = (UserSession) session.getAttribute("user");
		try
		{
			if(!License.getState())
				throw new Exception("授权已到期");
			if(username==null||username.equals("")||password==null||password.equals(""))
				throw new Exception("参数有空值");
			UserSession userSession = new UserSession(false);
			// A fresh UserSession is placed in the session before any lookup, so a failed login
			// still leaves one in place until closeAdmin in the catch.
			session.setAttribute("user", userSession);
			username = username.toLowerCase();
			Map ciMap = dbservice.getCi(username);
			if(ciMap==null)
				throw new Exception("用户名/密码有误");
			// Both values are escaped so that query-syntax characters in the input match
			// literally; for example "a b" is sent as "a\ b".
			List<Map> list = dbservice.queryCi("用户", "username:"+escapeTerm(username)+" AND password:"+escapeTerm(password));
			if(list.size()<=0)
				throw new Exception("用户名/密码有误");
			Map map = list.get(0);
			userSession.initSession(map, dbservice);
			// The record is handed to initSession before _PASSWORD_ is removed. DATA still holds
			// the password when updateCoverCi saves the new loginTime, and it is removed only
			// afterwards, so just the session copy loses it.
			map.remove("_PASSWORD_");
			Map m = (Map) map.get("DATA");
			m.put("loginTime", TimeConvert.getTime("yyyy-MM-dd HH:mm:ss"));
			dbservice.updateCoverCi(username, m);
			m.remove("password");
			
			session.setAttribute("login", map);
			session.setAttribute("user", userSession);
			
			//清除缓存
			UserSession.ciMap = null;
			
			ret.Success("登录成功");
			Tools.dLog(username + ":login成功");
		}catch(Exception e){
			Tools.eLog("login:异常",e);
			Tools.closeAdmin(session, user);
			// Only these two messages reach the caller; any other failure, including an unknown
			// user or a wrong password, gets the same generic credentials message.
			if(e.getMessage().equals("授权已到期") || e.getMessage().equals("参数有空值"))
				ret.Error(new MException(e.getMessage()).getMessage());
			else
				ret.Error("用户名/密码有误");
		}
		return ret.toString();
	}

	@Override
	public String logout(HttpSession session)
	{
		Return ret = new  Return();
		session.removeAttribute("login");
		session.removeAttribute("user");
		ret.Success("logout成功");
		Tools.dLog("logout成功");
		return ret.toString();
	}
	@Override
	public String register(String strMap)
	{
		Return ret = new  Return();
		HttpSession session = WebContextFactory.get().getSession();
		try
		{
			// The field names for id, username and password come from the pool's "用户" entry, not
			// from fixed keys.
			if(!poolservice.getClassPool().containsKey("用户"))
				throw new Exception("Pool中没有用户配置信息");
			Map uPoolMap = (Map) poolservice.getClassPool().get("用户");
			String ID = uPoolMap.get("_ID_").toString();
			String USERNAME = uPoolMap.get("_USERNAME_").toString();
			String PASSWORD = uPoolMap.get("_PASSWORD_").toString();
			Map uMap = (Map) JSON.decodeByJackSon(strMap, Map.class);
			if(uMap==null||!uMap.containsKey(USERNAME)||uMap.get(USERNAME)==null||uMap.get(USERNAME).equals("")||!uMap.containsKey(PASSWORD))
				throw new Exception("参数有空值");
			// Username and password are trimmed and lowercased before the matcher check and
			// storage, so " Bob " is stored as "bob".
			String username = uMap.get(USERNAME).toString().trim().toLowerCase();
			String password = uMap.get(PASSWORD).toString().trim().toLowerCase();
			if(!Tools.matcher(username))
				throw new Exception("用户名不能为特殊字符");
			if(!Tools.matcher(password))
				throw new Exception("密码不能为特殊字符");
			String innerType = poolservice.getCLSID();
			if(session.getAttribute("user")!=null)
			{
				UserSession user = (UserSession) session.getAttribute("user");
				// The permission is checked only when isOnOf() is true; otherwise any logged-in
				// user may create accounts.
				if(user.isOnOf() && !user.getPower_FUN().contains("用户管理"))
					throw new Exception("没有创建用户的权限");
				
				Map map = dbservice.getCi(username);
				if(map!=null)
					throw new Exception("[{0}]用户已存在{n}[\""+username+"\"]");
				uMap.put("time", TimeConvert.getTime("yyyy-MM-dd HH:mm:ss"));
				// ID and USERNAME both get the normalized username, so getCi(username) finds the
				// record later. innerType, the key from getCLSID, tags it as "用户".
				uMap.put(ID, username);
				uMap.put(USERNAME, username);
				uMap.put(innerType, "用户");
				dbservice.saveCI(uMap);
				Tools.dLog(username + ":register成功");
				ret.Success("保存成功");
			}

			else
			{
				// With no "user" in the session, this is self-registration. "user" is removed on
				// both success and failure, so the session ends without that attribute, as it
				// began.
				Tools.openAdmin(session);
				try{
					Map map = dbservice.getCi(username);
					if(map!=null)
						throw new Exception("[{0}]用户已存在{n}[\""+username+"\"]");
					uMap.put(ID, username);
					uMap.put(USERNAME, username);
					uMap.put(innerType, "用户");
					dbservice.saveCI(uMap);
					ret.Success("注册成功");
					Tools.dLog(username + "register:成功");
					session.removeAttribute("user");
				}catch(Exception e){
					session.removeAttribute("user");
					throw e;
				}
			}
		}catch(Exception e){
			Tools.eLog("register:异常",e);
			ret.Error(new MException(e.getMessage()).getMessage());
		}
		return ret.toString();
	}
	@Override
	public String getUsers(String id)
	{
		Return ret = new  Return();
		HttpSession session = WebContextFactory.get().getSession();
		UserSession user = (UserSession) session.getAttribute("user");
		try
		{
			if(user==null)
				throw new Exception("请登录");
			if(user.isOnOf() && !user.getPower_FUN().contains("用户管理"))
				throw new Exception("没有查看用户的权限");
			Tools.openAdmin(session);
			List<Map>list = new ArrayList<Map>();
			if(id==null||id.equals(""))
			{
				list = dbservice.queryCi("用户", "");
				if(list==null)
					list = new ArrayList();
				else
					for(int i=0; i<list.size(); i++)
					{
						Map usr = list.get(i);
						// Drops the "admin" record from the listing by removing it from the
						// returned list in place.
						if(usr.get("_ID_").equals("admin"))
							list.remove(i);
					}
			}
			else{
				// A non-empty id yields a list of zero or one record, never an error, when the
				// user is unknown.
				Map map = dbservice.getCi(id.trim().toLowerCase());
				if(map!=null)
					list.add(map);
			}
			ret.Success(list);
			Tools.dLog("getUsers成功");
		}catch(Exception e){
			Tools.eLog("getUsers:异常",e);
			ret.Error(new MException(e.getMessage()).getMessage());
		}
		Tools.closeAdmin(session, user);
		return ret.toString();
	}
	@Override
	public String updateUser(String strMap)
	{
		Return ret = new  Return();
		HttpSession session = WebContextFactory.get().getSession();
		UserSession user = (UserSession) session.getAttribute("user");
		try
		{
			Tools.openAdmin(session);
			Map uMap = (Map) JSON.decodeByJackSon(strMap, Map.class);
			// Unlike register, the keys here are the literal "username" and "password" rather than
			// pool-configured names.
			if(uMap==null||!uMap.containsKey("username")||!uMap.containsKey("password"))
				throw new Exception("缺少Pool中用户必选项");
			if(uMap.get("username")==null||uMap.get("username").equals("")||uMap.get("password")==null||uMap.get("password").equals(""))
				throw new Exception("参数有空值");
			String username = uMap.get("username").toString().trim().toLowerCase();
			String password = uMap.get("password").toString().trim().toLowerCase();
			if(!Tools.matcher(password))
				throw new Exception("密码不能为特殊字符");

			Map map = dbservice.getCi(username);
			if(map==null)
				throw new Exception("[{0}]用户不存在{n}[\""+username+"\"]");
			// Access is allowed when "oldpassword" is supplied, or when a logged-in user has
			// "用户管理" or has isOnOf() false. For example, no oldpassword and no session user is
			// refused.
			if(!uMap.containsKey("oldpassword") && (user==null || user.isOnOf() && !user.getPower_FUN().contains("用户管理")))
				throw new Exception("没有修改用户的权限");
			if(uMap.containsKey("oldpassword"))
			{
				String psw = uMap.get("oldpassword").toString();
				// The supplied old password is compared unchanged against the stored _PASSWORD_.
				if(!map.get("_PASSWORD_").equals(psw))
					throw new Exception("旧密码不正确");
			}
			
			String innerType = poolservice.getCLSID();
			uMap.put("id", username);
			uMap.put(innerType, "用户");
			// The whole of uMap is written to the username's record, with "id" and the class tag
			// set first.
			dbservice.updateCoverCi(username, uMap);
			ret.Success("更新成功");
			Tools.dLog("updateUser成功");
		}catch(Exception e){
			Tools.eLog("updateUser:异常",e);
			ret.Error(new MException(e.getMessage()).getMessage());
		}
		Tools.closeAdmin(session, user);
		return ret.toString();
	}
	
	
	/**
	 * Puts a backslash before each query-syntax character and each whitespace character so the
	 * value matches literally inside a field term; for example "a-b(c)" becomes "a\-b\(c\)", and
	 * an empty input returns an empty string.
	 */
	private static String escapeTerm(String s)
	{
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<s.length(); i++)
		{
			char c = s.charAt(i);
			if("\\+-!():^[]\"{}~*?|&/".indexOf(c)>=0 || Character.isWhitespace(c))
				sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}
	
	public static void main(String[] args)
	{
		// Prints Tools.matcher's verdict for one sample username; no other method here calls it.
		System.out.println(Tools.matcher("_qqq"));
	}
}
