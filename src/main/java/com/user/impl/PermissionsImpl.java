/*
 * Exposes, through DWR, reading and editing of the "设备组" and "角色" relations that link device
 * groups and roles to user nodes. Each public method takes the HTTP session from WebContextFactory
 * and works through dbservice. It returns the string form of a Return holding either the result or
 * an error message rebuilt through MException. getPermissions and delPermissions call
 * Tools.closeAdmin after the catch, so it runs on success and failure. setPermissions closes right
 * after the user lookup, and updatePermissions calls neither. None of these methods resets
 * UserSession.ciMap.
 */
package com.user.impl;

import com.security.annotation.FuPermit;
import com.uinv.base.business.IDBService;
import com.uinv.utils.MException;
import com.uinv.utils.Return;
import com.uinv.utils.json.JSON;
import com.user.UserSession;
import com.user.interfaces.IPermissions;
import com.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.directwebremoting.WebContextFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class PermissionsImpl implements IPermissions {
	/**
	 * Injected by Spring; every graph read and write here goes through it.
	 */
	@Autowired
	IDBService dbservice;
	
	@Override
	public String getPermissions(String id) {
		Return ret = new Return();
		HttpSession session = WebContextFactory.get().getSession();
		UserSession sessionUser = (UserSession) session.getAttribute("user");
		try {
			Tools.openAdmin(session);
			List<Map> list = new ArrayList<Map>();
			// A given id is trimmed and lower-cased before lookup, so " Bob " finds user "bob"; an
			// unknown id yields an empty result map rather than an error.
			if(id != null && !id.equals("")){
				Map user = dbservice.getCi(id.trim().toLowerCase());
				if(user != null){
					list.add(user);
				}
			} else {
				// With no id, every node of class "用户" is listed.
				list = dbservice.queryCi("用户", "");
			}
			
			int num = list.size();
			@SuppressWarnings("unchecked")
			Map map = new HashMap();
			for (int i = 0; i < num; i++) {
				Map user = list.get(i);
				String uid = user.get("_ID_").toString();
				@SuppressWarnings("rawtypes")
				List gList = dbservice.getRelationCi(uid, "设备组", "in");
				List rList = dbservice.getRelationCi(uid, "角色", "in");
				// Null relation lists are replaced by empty ones, so each user entry always has
				// both keys, e.g. {"bob": {"group": [], "role": [...]}}.
				if(gList == null){
					gList = new ArrayList();
				}
				if(rList == null ){
					rList = new ArrayList();
				}
				Map m = new HashMap();
				m.put("group", gList);
				m.put("role", rList);
				map.put(uid, m);
			}
			ret.Success(map);
			Tools.dLog("getPermissions:获取权限成功");
		} catch (Exception e) {
			Tools.eLog("getPermissions:异常", e);
			ret.Error(new MException(e.getMessage()).getMessage());
		}
		// Runs after the catch, so admin mode opened above is closed whether or not the queries
		// failed.
		Tools.closeAdmin(session, sessionUser);
		return ret.toString();
	}
	
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	@FuPermit(module = FuPermit.Module.USER)
	public String setPermissions(String id, List<String> gids, List<String> rids) {
		Return ret = new Return();
		try {

			if (id == null || id.equals("")) {
				throw new Exception("参数有空值");
			}
			HttpSession session = WebContextFactory.get().getSession();
			UserSession user = (UserSession) session.getAttribute("user");
			
			Tools.openAdmin(session);
			
			id = id.trim().toLowerCase();
			Map map = dbservice.getCi(id);

			// Only the existence check runs between openAdmin and closeAdmin; the relation writes
			// below come after it.
			Tools.closeAdmin(session, user);
			if (map == null) {
				throw new Exception("[{0}]用户不存在{n}[\"" + id + "\"]");
			}
			
			// Adds relations without removing existing ones; entries are trimmed and lower-cased
			// and blank ones skipped, and a null gids or rids list throws NullPointerException,
			// which is reported as an error.
			for (int i = 0; i < gids.size(); i++) {
				String gid = gids.get(i).toString().trim().toLowerCase();
				if (gid == null || gid.equals(""))
					continue;
				dbservice.saveCIR(gid, id, "设备组", new HashMap());
			}

			for (int i = 0; i < rids.size(); i++) {
				String rid = rids.get(i).toString().trim().toLowerCase();
				if (rid == null || rid.equals(""))
					continue;
				dbservice.saveCIR(rid, id, "角色", new HashMap());
			}
			ret.Success("保存成功");
			Tools.dLog("setPermissions:设置权限成功");
		} catch (Exception e) {
			Tools.eLog("setPermissions:异常", e);
			ret.Error(new MException(e.getMessage()).getMessage());
		}
		return ret.toString();
	}
	
	/**
	 * Removes every "设备组" and "角色" relation of one user, reading both lists before deleting any,
	 * inside whatever admin state the caller opened.
	 */
	private void delOneUserAop(String id) throws Exception{
		@SuppressWarnings("rawtypes")
		List<Map> gList = dbservice.getRelationCi(id, "设备组", null);
		List<Map> rList = dbservice.getRelationCi(id, "角色", null);
		for(Map m : gList){
			String gid = m.get("_ID_").toString();
			dbservice.deleRelation(id,gid,"设备组",null);
		}
		
		for(Map m : rList){
			String rid = m.get("_ID_").toString();
			dbservice.deleRelation(id,rid,"角色",null);
		}
	}
	
	/**
	 * 
	 * @param id 如果id和aop都为空值则删除所有人员的权限
	 * @param aop {"group":[],"role":[]}
	 * @return  Return
	 *
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	@FuPermit(module = FuPermit.Module.USER)
	public String delPermissions(String id, String aop) {
		Return ret = new Return();
		HttpSession session = WebContextFactory.get().getSession();
		UserSession user = (UserSession) session.getAttribute("user");
		try {
			if(id != null && !id.equals("")){
				//表示只是删除一个用户的权限,允许aop为空值这样可以全部删除权限
				if(aop == null || aop.equals("")){
					Tools.openAdmin(session);
					delOneUserAop(id.trim().toLowerCase());
					ret.Success("删除成功");
				} else {
					// The aop must decode to a map holding both keys, e.g.
					// {"group":["g1"],"role":[]}; listed ids are used as given, without trimming
					// or lower-casing, and this branch does not call openAdmin.
					Map map = (Map) JSON.decodeByJackSon(aop, Map.class);
					if(map != null && map.containsKey("role") && map.containsKey("group")){
						List gList = (List) map.get("group");
						List rList = (List) map.get("role");
						id = id.trim().toLowerCase();
						for(Object gid:gList){
							dbservice.deleRelation(id,gid.toString(),"设备组",null);
						}
						
						for(Object rid:rList){
							dbservice.deleRelation(id,rid.toString(),"角色",null);
						}
						ret.Success("删除成功");
					} else {
						throw new Exception("参数格式有误");
					}
				}
			} else if((id == null || id.equals("")) && (aop == null || aop.equals(""))){
				// Reached only when id is empty and aop is empty; an empty id with a non-empty aop
				// matches neither branch, so nothing is deleted.
				Tools.openAdmin(session);
				List<Map> list = dbservice.queryCi("用户", "");
				for(Map m : list){
					// Reuses the id parameter to hold each user's "_ID_" in turn.
					id = m.get("_ID_").toString();
					delOneUserAop(id);
				} 
				ret.Success("删除成功");
			}
			Tools.dLog("delPermissions:删除成功");
		} catch (Exception e) {
			Tools.eLog("delPermissions:异常", e);
			ret.Error(new MException(e.getMessage()).getMessage());
		}
		Tools.closeAdmin(session, user);
		return ret.toString();
	}


	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	@FuPermit(module = FuPermit.Module.USER)
	public String updatePermissions(String id, String aop) {
		Return ret = new Return();
		try {
			// Both arguments are required; unlike setPermissions, this replaces existing relations
			// instead of adding to them.
			if (id == null || id.equals("") || aop == null || aop.equals("")) {
				throw new Exception("参数有空值");
			}
			Map map = (Map) JSON.decodeByJackSon(aop, Map.class);
			id = id.trim().toLowerCase();
			// Either key is enough; a key whose value is null leaves that relation type untouched,
			// so {"group":null} succeeds without changing anything.
			if (map != null && (map.containsKey("group") || map.containsKey("role"))) {
				
				if (map.get("group") != null) {
					// 删除旧的设备组
					List<Map> group = dbservice.getRelation(id, "设备组", null);
					for(Map m : group){
						// Old relations are removed by the numeric relation id read from "[id]"; a
						// value that is not a number throws NumberFormatException and stops the
						// update, possibly after some deletions.
						long rid = Long.valueOf(m.get("[id]").toString());
						dbservice.deleRelation(rid);
					}
				
					// Example: {"group":["g1","g2"]} replaces all of the user's device groups with
					// g1 and g2 and keeps the roles; new ids are saved as given.
					List<String> gList = (List<String>) map.get("group");
					for(String gid : gList){
						dbservice.saveCIR(gid, id, "设备组",null);
					}
				}
				
				if (map.get("role") != null) {
					// 删除旧的角色
					List<Map> role = dbservice.getRelation(id, "角色", null);
					for(Map m : role){
						long rid = Long.valueOf(m.get("[id]").toString());
						dbservice.deleRelation(rid);
					}
				
					List<String> rList = (List<String>) map.get("role");
					for(String gid : rList){
						dbservice.saveCIR(gid, id, "角色",null);
					}
				}
				ret.Success("更新成功");
			} else {
				throw new Exception("参数格式有误");
			}
			Tools.dLog("updatePermissions:更新用户权限成功");
		} catch (Exception e) {
			Tools.eLog("updatePermissions:异常", e);
			ret.Error(new MException(e.getMessage()).getMessage());
		}
		return ret.toString();
	}
}
