/*
 * Creates, lists, updates and deletes role nodes of class "角色" through DWR calls. Each method
 * opens admin mode on the HTTP session and works through dbservice. After the catch it closes
 * admin mode and returns the string form of a Return carrying the result or an error text. The
 * JSON keys a role must carry are read from the "角色" entry of the pool's class configuration,
 * whose _ID_, _NAME_, _DEPICT_ and _FUN_ values give the field names. setRoleGroup and
 * updateRoleGroup set UserSession.ciMap to null afterwards, even on failure.
 */
package com.user.impl;

import com.security.annotation.FuPermit;
import com.uinv.base.business.IDBService;
import com.uinv.base.pool.IPoolService;
import com.uinv.utils.MException;
import com.uinv.utils.Return;
import com.uinv.utils.TimeConvert;
import com.uinv.utils.json.JSON;
import com.user.UserSession;
import com.user.interfaces.IRoleGroup;
import com.util.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.directwebremoting.WebContextFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class RoleGroupImpl implements IRoleGroup{
	/**
	 * Injected by Spring; supplies the class configuration and the CLSID key used to mark a node's
	 * class.
	 */
	@Autowired
	IDBService dbservice;
	@Autowired
	IPoolService poolservice;

	@Override
	public String getRoleGroup(String id) {
		Return ret = new Return();
		HttpSession session = WebContextFactory.get().getSession();
		UserSession user = (UserSession) session.getAttribute("user");
		try {
			Tools.openAdmin(session);

			String term = "";
			// Without an id the term is empty and every role is returned; with one, only the role
			// whose _ID_ matches the trimmed, lower-cased id.
			if(id != null && !id.equals("")) term += "_ID_:" + id.trim().toLowerCase();
			List<Map> list = dbservice.queryCi("角色", term);
			
			ret.Success(list);
			Tools.dLog(id + "getRoleGroup成功");
		} catch (Exception e) {
			Tools.eLog("getRoleGroup:异常", e);
			// Here the error text comes from an MException built on the exception itself, not on
			// its message.
			ret.Error(new MException(e).getExceptionMsg());
		}
		Tools.closeAdmin(session, user);
		return ret.toString();
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	@FuPermit(module = FuPermit.Module.AUTHORITY)
	public String setRoleGroup(String group) {
		Return ret = new Return();
		HttpSession session = WebContextFactory.get().getSession();
		UserSession user = (UserSession) session.getAttribute("user");
		try {
			Tools.openAdmin(session);
			if(!poolservice.getClassPool().containsKey("角色")) throw new Exception("Pool中没有角色配置信息");
			Map rPoolMap = (Map)poolservice.getClassPool().get("角色");

			String ID = rPoolMap.get("_ID_").toString();
			String NAME = rPoolMap.get("_NAME_").toString();
			String DEPICT = rPoolMap.get("_DEPICT_").toString();
			String FUN = rPoolMap.get("_FUN_").toString();

			Map map = (Map) JSON.decodeByJackSon(group, Map.class);
			if (map == null || !map.containsKey(NAME) || !map.containsKey(DEPICT) || !map.containsKey(FUN)) {
				throw new Exception("缺少Pool中角色必选项");
			}
			String name = map.get(NAME).toString().trim().toLowerCase();
			
			// Example: a name of " Admin " gives id "role_admin"; the stored name field keeps the
			// text as sent, and only the id is normalised.
			String id = "role_" + name;
			if (dbservice.getCi(id) != null) {
				throw new Exception("[{0}]角色已存在{n}[\""+ name +"\"]");
			}
			
			String innerType = poolservice.getCLSID();
			
			List funs =  (List) map.get(FUN); 
			// The function list must be non-empty; a value that is not a List throws
			// ClassCastException and is reported as an error.
			if(funs == null || funs.size() <= 0) throw new Exception("参数格式有误");
			
			
			// Id, a "time" stamp and the class marker under the CLSID key are set here,
			// overwriting any such values in the request.
			map.put(ID, id); 
			map.put("time", TimeConvert.getTime("yyyy-MM-dd HH:mm:ss")); 
			map.put(innerType, "角色");
			 
			dbservice.saveCI(map);
			ret.Success("保存成功");
			Tools.dLog(name + ":setRoleGroup成功");
		} catch (Exception e) {
			Tools.eLog("setRoleGroup:异常", e);
			ret.Error(new MException(e.getMessage()).getMessage());
		}
		// Runs after the catch, so every user's cached group map is dropped on failure as well as
		// on success.
		UserSession.ciMap = null;
		Tools.closeAdmin(session, user);
		return ret.toString();
	}
	
	@Override
	@FuPermit(module = FuPermit.Module.AUTHORITY)
	public String delRoleGroup(String id) {
		Return ret = new Return();
		HttpSession session = WebContextFactory.get().getSession();
		UserSession user = (UserSession) session.getAttribute("user");
		try {
			Tools.openAdmin(session);

			// With an id, one role node is deleted; with none, all role ids are collected and
			// deleted in one call; ciMap is left as it is.
			if(id != null && !id.equals("")){
				dbservice.deleCi(id.trim().toLowerCase());
			}else {
				List<Map> list = dbservice.queryCi("角色","");
				List<String> retList = new ArrayList<String>();
				for(Map m : list){
					String id_ = m.get("_ID_").toString();
					retList.add(id_);
				}
				dbservice.deleCi(retList);
			}
			
			ret.Success("删除成功");
			Tools.dLog(id + "delRoleGroup成功");
		} catch (Exception e) {
			Tools.eLog("delRoleGroup:异常", e);
			ret.Error(new MException(e.getMessage()).getMessage());
		}
		Tools.closeAdmin(session, user);
		return ret.toString();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	@FuPermit(module = FuPermit.Module.AUTHORITY)
	public String updateRoleGroup(String id,String group) {
		Return ret = new Return();
		HttpSession session = WebContextFactory.get().getSession();
		UserSession user = (UserSession) session.getAttribute("user");
		try {
			Tools.openAdmin(session);
			
			if(!poolservice.getClassPool().containsKey("角色")) throw new Exception("Pool中没有角色配置信息");
			Map rPoolMap = (Map)poolservice.getClassPool().get("角色");

			String ID = rPoolMap.get("_ID_").toString();
			String NAME = rPoolMap.get("_NAME_").toString();
			String DEPICT = rPoolMap.get("_DEPICT_").toString();
			String FUN = rPoolMap.get("_FUN_").toString();

			Map map = (Map) JSON.decodeByJackSon(group, Map.class);
			if (id == null || id.equals("") || map == null || !map.containsKey(NAME) || !map.containsKey(DEPICT) || !map.containsKey(FUN)) {
				throw new Exception("缺少Pool中角色必选项");
			}
			
			// The lookup uses id as passed; the name query is not limited to the role class, so a
			// node of any class with the new name blocks the change, and if no node has this id
			// the update still runs.
			List<Map> ns = dbservice.queryCi("_ID_:" + id);
			if(ns.size() > 0){
				Map n = ns.get(0);
				String name = n.get("_NAME_").toString();
				if(!name.equals(map.get(NAME).toString())){
					List<Map> nodes  = dbservice.queryCi("_NAME_:" + map.get(NAME).toString());
					if(nodes.size() > 0 ) {
						throw new Exception("已存在[" + map.get(NAME).toString() + "]角色");
					}
				}
			}
			
			String innerType = poolservice.getCLSID();
			
			// The request's ID field is set to the trimmed, lower-cased id, while updateCoverCi
			// receives id only trimmed.
			map.put(ID, id.trim().toLowerCase());
			map.put(innerType, "角色");
			
			dbservice.updateCoverCi(id.trim(), map);
			
			ret.Success("更新成功");
			Tools.dLog(id + "updateRoleGroup成功");
		} catch (Exception e) {
			Tools.eLog("updateRoleGroup:异常", e);
			ret.Error(new MException(e.getMessage()).getMessage());
		}
		UserSession.ciMap = null;
		Tools.closeAdmin(session, user);
		return ret.toString();
	}

}
