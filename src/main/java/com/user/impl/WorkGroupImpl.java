/*
 * Device-group records of the "设备组" class are listed, created, deleted and updated through
 * dbservice, using field names read from the pool's "设备组" entry. Each method captures the session
 * "user", wraps its work in Tools.openAdmin and Tools.closeAdmin, and returns a serialized Return
 * holding either data or an error message. The methods that change groups also clear the static
 * UserSession.ciMap after each call.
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
import com.user.interfaces.IWorkGroup;
import com.util.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.directwebremoting.WebContextFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class WorkGroupImpl implements IWorkGroup
{
	@Autowired
	IDBService dbservice;
	@Autowired
	IPoolService poolservice;
	@Override
	public String getWorkGroup(String id)
	{
		Return ret = new Return();
		HttpSession session = WebContextFactory.get().getSession();
		UserSession user = (UserSession) session.getAttribute("user");
		try
		{
			Tools.openAdmin(session);
			String term = "";
			// An empty or null id leaves the term empty, which returns all groups. Otherwise the
			// id is trimmed, lowercased and escaped before matching _ID_.
			if(id!=null&&!id.equals(""))
				term = "_ID_:"+escapeTerm(id.trim().toLowerCase());
			List<Map> list = dbservice.queryCi("设备组", term);
			if(list==null)
				list = new ArrayList();
			ret.Success(list);
			Tools.dLog(id+":getWorkGroup成功");
		}catch(Exception e){
			Tools.eLog("getWorkGroup:异常",e);
			ret.Error(new MException(e.getMessage()).getMessage());
		}
		Tools.closeAdmin(session, user);
		return ret.toString();
	}

	@Override
	@FuPermit(module=FuPermit.Module.AUTHORITY)
	public String setWorkGroup(String group)
	{
		Return ret = new Return();
		HttpSession session = WebContextFactory.get().getSession();
		UserSession user = (UserSession) session.getAttribute("user");
		try
		{
			Tools.openAdmin(session);
			if(!poolservice.getClassPool().containsKey("设备组"))
				throw new Exception("Pool中没有设备组配置信息");
			Map rPoolMap = (Map) poolservice.getClassPool().get("设备组");
			String ID = rPoolMap.get("_ID_").toString();
			String NAME = rPoolMap.get("_NAME_").toString();
			String DEPICT = rPoolMap.get("_DEPICT_").toString();
			String SCOPE = rPoolMap.get("_SCOPE_").toString();
			String SCOPEAOP = rPoolMap.get("_SCOPEAOP_").toString();
			String BASE = rPoolMap.get("_BASE_").toString();
			String BASEAOP = rPoolMap.get("_BASEAOP_").toString();
			Map map = (Map) JSON.decodeByJackSon(group, Map.class);
			// All six pool-named fields must be present as keys; their values are not checked here
			// except NAME, which is converted to text below.
			if(map==null||!map.containsKey(NAME)||!map.containsKey(DEPICT)||!map.containsKey(SCOPE)||!map.containsKey(SCOPEAOP)||!map.containsKey(BASE)||!map.containsKey(BASEAOP))
				throw new Exception("缺少Pool中设备组必选项");
			
			String name = map.get(NAME).toString().trim().toLowerCase();
			// The record id comes from the name, e.g. " Floor1 " gives "group_floor1", so two
			// names that differ only in case or surrounding spaces collide as duplicates.
			String id = "group_"+name;
			Map cMap = dbservice.getCi(id);
			if(cMap!=null)
				throw new Exception("[{0}]设备组已存在{n}[\""+name+"\"]");
			String innerType = poolservice.getCLSID();
			map.put("time", TimeConvert.getTime("yyyy-MM-dd HH:mm:ss"));
			map.put(ID, id);
			map.put(innerType, "设备组");
			
			dbservice.saveCI(map);
			ret.Success("保存成功");
			Tools.dLog(name+":setWorkGroup成功");
		}catch(Exception e){
			Tools.eLog("setWorkGroup:异常",e);
			ret.Error(new MException(e.getMessage()).getMessage());
		}
		// Runs after the try/catch whatever the outcome, so the shared cache is cleared even when
		// saving fails.
		UserSession.ciMap = null;
		Tools.closeAdmin(session, user);
		return ret.toString();
	}

	@Override
	@FuPermit(module=FuPermit.Module.AUTHORITY)
	public String delWorkGroup(String id)
	{
		Return ret = new Return();
		HttpSession session = WebContextFactory.get().getSession();
		UserSession user = (UserSession) session.getAttribute("user");
		try
		{
			Tools.openAdmin(session);
			if(id!=null&&!id.equals(""))
				dbservice.deleCi(id.trim().toLowerCase());
			else
			{	
				List<Map> list = dbservice.queryCi("设备组", "");
				List<String> retList = new ArrayList<>();
				for(Map m:list)
				{
					String id_ = m.get("_ID_").toString();
					retList.add(id_);
				}
				dbservice.deleCi(retList);
			}
			ret.Success("删除成功");
			Tools.dLog(id+":delWorkGroup成功");
		}catch(Exception e){
			Tools.eLog("delWorkGroup:异常",e);
			ret.Error(new MException(e.getMessage()).getMessage());
		}
		Tools.closeAdmin(session, user);
		return ret.toString();
	}

	@Override
	@FuPermit(module=FuPermit.Module.AUTHORITY)
	public String updateWorkGroup(String id, String group)
	{
		Return ret = new Return();
		HttpSession session = WebContextFactory.get().getSession();
		UserSession user = (UserSession) session.getAttribute("user");
		try
		{
			Tools.openAdmin(session);
			if(!poolservice.getClassPool().containsKey("设备组"))
				throw new Exception("Pool中没有设备组配置信息");
			Map rPoolMap = (Map) poolservice.getClassPool().get("设备组");
			String ID = rPoolMap.get("_ID_").toString();
			String NAME = rPoolMap.get("_NAME_").toString();
			String DEPICT = rPoolMap.get("_DEPICT_").toString();
			String SCOPE = rPoolMap.get("_SCOPE_").toString();
			String SCOPEAOP = rPoolMap.get("_SCOPEAOP_").toString();
			String BASE = rPoolMap.get("_BASE_").toString();
			String BASEAOP = rPoolMap.get("_BASEAOP_").toString();
			Map map = (Map) JSON.decodeByJackSon(group, Map.class);
			if(id==null||id.equals("")||map==null||!map.containsKey(NAME)||!map.containsKey(DEPICT)||!map.containsKey(SCOPE)||!map.containsKey(SCOPEAOP)||!map.containsKey(BASE)||!map.containsKey(BASEAOP))
				throw new Exception("缺少Pool中设备组必选项");
			id = id.trim().toLowerCase();
			// Uses the single-argument queryCi with only an _ID_ term; when no record matches, the
			// rename check is skipped and the update still runs.
			List<Map> ns = dbservice.queryCi("_ID_:"+escapeTerm(id));
			if(ns.size()>0)
			{
				Map n = ns.get(0);
				String name = n.get("_NAME_").toString();
				// Only a changed name is checked for clashes. The stored name is read from the
				// literal _NAME_ field and compared with the incoming NAME value.
				if(!name.equals(map.get(NAME).toString()))
				{	
					List<Map> nodes = dbservice.queryCi("_NAME_:"+escapeTerm(map.get(NAME).toString()));
					if(nodes.size()>0)
						throw new Exception("已存在["+map.get(NAME).toString()+"]设备组");
				}
			}
			String innerType = poolservice.getCLSID();
			map.put(ID, id.trim().toLowerCase());
			map.put(innerType, "设备组");
			
			// The incoming map is written over the record for the normalized id, with the ID field
			// forced to that id.
			dbservice.updateCoverCi(id, map);
			ret.Success("更新成功");
			Tools.dLog(id+":updateWorkGroup成功");
		}catch(Exception e){
			Tools.eLog("updateWorkGroup:异常",e);
			ret.Error(new MException(e.getMessage()).getMessage());
		}
		UserSession.ciMap = null;
		Tools.closeAdmin(session, user);
		return ret.toString();
	}

	/**
	 * Same escaping as in UserImpl: each query-syntax character and each whitespace character gets
	 * a backslash, so a value like "a b" becomes "a\ b".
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

}
