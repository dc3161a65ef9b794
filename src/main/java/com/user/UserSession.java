/*
 * Keeps one user's login state and derives that user's permissions from the graph database reached
 * through the IDBService given to initSession, so initSession must run before either getPower
 * method. Device-group rights become a map from node id to aop string. It is built from each
 * group's base ids, and from its scope ids plus every node a traversal reaches from them. Function
 * rights are the distinct entries of the roles' function lists. Group maps are cached per user id
 * in the static ciMap.
 */
package com.user;

import com.uinv.base.business.IDBService;
import com.uinv.utils.MD5;
import com.uinv.utils.json.JSON;
import com.util.Tools;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.neo4j.graphdb.TraversalPosition;

public class UserSession {
	private IDBService dbservice;
	/**
	 * Read through isOnOf; initSession sets it false for the "admin" id and true for any other,
	 * and each database call below runs with it switched off.
	 */
	private boolean onof = false;

	private String id;
	private String token;
	private String name;
	private String password;
	private long loginTime;
	private boolean isToken; // 是否在线

	/**
	 * Thirty minutes in milliseconds: 1000 * 60 * 30 = 1,800,000.
	 */
	public static final long COOKIE_TIME = 1000 * 60 * 30;

	public UserSession(boolean onOf) {
		this.onof = onOf;
	}

	public void initSession(Map map, IDBService dbs) {
		dbservice = dbs;
		// A missing "_ID_" entry throws NullPointerException here; for "admin" only the id is set,
		// leaving name, password, token and login time unset.
		String uid = map.get("_ID_").toString();
		if(uid.equals("admin")){
			setOnOf(false);
			setId(uid);
		} else {
			setOnOf(true);
			setId(uid);
			setName(map.get("_USERNAME_").toString());
			setPassword(map.get("_PASSWORD_").toString());
			setLoginTime(System.currentTimeMillis());
			// The token is the MD5 of a random double in [0, 10,000,000) written as text.
			setToken(MD5.Md5(String.valueOf(new SecureRandom().nextDouble() * 10000000)));
			setToken(true);
		}
	}
	
	private Map getGroup(List<Map> list) throws Exception{
		Map<String,String> retMap = new HashMap<String,String>();
		for(Map m : list){
			String bAop =  m.get("_BASEAOP_").toString();
			if(!bAop.equals("")){
				// Only groups with a non-empty base aop contribute their "_BASE_" ids, all tagged
				// with that aop.
				List<String> bList = (List) JSON.decodeByJackSon(m.get("_BASE_").toString(), List.class);
				gather(bList,bAop,retMap);
			}
				
			// 作用范围内的节点及其沿"属于"关系遍历到的节点
			String sAop =  m.get("_SCOPEAOP_").toString();
			List<String> sList = (List) JSON.decodeByJackSon(m.get("_SCOPE_").toString(), List.class);
			List<String> cList = new ArrayList<String>();
			// cList is shared by all scope entries of one group, so each gather pass also covers
			// the ids collected for earlier entries.
			for(String ci : sList){
				cList.add(ci);
				// Saves the flag, turns it off for the traversal and puts it back afterwards; if
				// Traverse throws, the flag stays false.
				boolean wasOnOf = isOnOf();
				setOnOf(false);
				// Breadth-first over the whole graph along "属于" and "in" relations, returning
				// every node reached.
				List<Map> back = dbservice.Traverse(ci,IDBService.TraverseAssist.Order_First.BREADTH,IDBService.TraverseAssist.End_Of.GRAPH, new IDBService.TraverseAssist() {
					public boolean isReturnableNode(TraversalPosition position) {
						return true;
					}
				},new String[] { "属于","in" });
				setOnOf(wasOnOf);
				for(Map mm : back){
					String cid = mm.get("_ID_").toString();
					cList.add(cid);
				}
				gather(cList,sAop,retMap);
			}
		}
		return retMap;
	}
	
	/** 
	 * 按aop聚合id
	 * @param list
	 * @param aop
	 * @param retMap
	 */
	@SuppressWarnings("unchecked")
	private void gather(List<String> list,String aop,Map<String,String> retMap){ 
		// Example: with retMap empty, gathering [a, b] under "x" gives {a: x, b: x}; gathering [a]
		// under "y" next sets a to Tools.merge("x", "y") and leaves b as it is.
		for(String id : list){
			String value = "";
			if(retMap.containsKey(id)){
				value = Tools.merge(retMap.get(id), aop);
			} else {
				value = aop;
			}
			retMap.put(id, value);
		}
	}
	
	@SuppressWarnings("unchecked")
	private List getRole(List<Map> list) throws Exception{
		List retList = new ArrayList();
		for(Map m : list){
			List<String> funs = (List) JSON.decodeByJackSon(m.get("_FUN_").toString(), List.class);
			for(String fun : funs){
				// Keeps the first occurrence of each function name in encounter order, with a
				// linear search per lookup.
				if(!retList.contains(fun)){
					retList.add(fun);
				}
			}
		}
		return retList;
	}

	public boolean isOnOf() {
		return onof;
	}

	public void setOnOf(boolean onof) {
		this.onof = onof;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public long getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(long loginTime) {
		this.loginTime = loginTime;
	}

	public boolean isToken() {
		return isToken;
	}

	public void setToken(boolean isToken) {
		this.isToken = isToken;
	}
	
	/** 按用户id缓存的设备组权限，置null清除所有用户的缓存 */
	public static volatile Map<String,Map<String,String>> ciMap = null;
	
	/**
	 * 
	 * @return Map<String,String> 一开始读取然后就缓存起来 ，更新的时候要注意
	 *
	 * @throws Exception
	 */
	public Map<String,String> getPower_CI() throws Exception{
		// Reads the static field once, so a concurrent reset to null between the check and the
		// lookups cannot cause a NullPointerException; two threads that both see null may each
		// install a map, and entries put into the replaced one are recomputed on a later call.
		Map<String,Map<String,String>> cache = ciMap;
		if(cache == null)
			ciMap = cache = new ConcurrentHashMap<String,Map<String,String>>();
		// ConcurrentHashMap rejects null keys, so this throws if initSession has not set an id.
		Map<String,String> power = cache.get(getId());
		if(power == null){
			boolean wasOnOf = isOnOf();
			setOnOf(false);
			List<Map> gList = dbservice.getRelationCi(getId(), "设备组", null);
			setOnOf(wasOnOf);
			power = getGroup(gList);
			cache.put(getId(), power);
		}
		return power;
	}
	
	/**
	 * Not cached: each call queries the user's roles again.
	 */
	public List<String> getPower_FUN() throws Exception{
		boolean wasOnOf = isOnOf();
		setOnOf(false);
		List<Map> rList = dbservice.getRelationCi(getId(), "角色", null);
		setOnOf(wasOnOf);
		return getRole(rList);
	}
}
