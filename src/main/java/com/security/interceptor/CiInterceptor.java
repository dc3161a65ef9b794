/*
 * Wraps methods annotated with CiPermit: invoke reads the annotation from the target's runtime
 * class, runs the empty before hook, proceeds, then hands the result to after. For levels L_1 and
 * L_2, after trims a list or map of records to those the session user's CI power map allows, using
 * filter and SuperInterceptor.merge; other levels and unannotated methods get their results
 * untouched.
 */
package com.security.interceptor;

import com.security.annotation.CiPermit;
import com.uinv.utils.MException;
import com.user.UserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Logger;

/**
 * {@link CiPermit}权限拦截器:<br>
 * 按用户的CI权限筛选返回数据<br>
 */
public class CiInterceptor extends SuperInterceptor {

	static Logger eLog = Logger.getLogger("E");
	static Logger dLog = Logger.getLogger("D");

	/** 执行目标对象的目标方法被执行之前,拦截器拦截下来 */
	@Override
	public Object invoke(MethodInvocation i) throws Throwable {
		try {
			
			CiPermit cp = super.getMethod(i).getAnnotation(CiPermit.class); // 获取方法注释

			if (cp != null) { // 是否使用了 CiPermit 注解
				
				dLog.debug("[实体拦截器 ]");
				dLog.debug("拦截目标：" + i.getStaticPart()); // 拦截目标
				dLog.debug("拦截信息：" + cp.level().getName()); // 拦截信息
				
				before(i.getArguments(), cp); // 前置拦截
				
				// The target runs only after before returns; an exception from either escapes
				// through the catch below.
				return after(i.proceed(), cp);
			}
			
			return i.proceed();
			
		} catch (Throwable e) {
			eLog.error("异常拦截", e);
			// Logged and rethrown unchanged, so callers see the original exception.
			throw e;
		}
	}

	/** 执行目标方法之前 */
	public void before(Object[] obj, CiPermit cp) throws Exception {
		
		
	}

	/** 执行目标方法之后 */
	public Object after(Object obj, CiPermit cp) throws Exception {

		if (cp.level() == CiPermit.Level.L_1 || cp.level() == CiPermit.Level.L_2) {

			long sTime = System.currentTimeMillis();
			Object o = null;

			UserSession user = super.getUserSession();
			
			// A null result, or a user whose isOnOf() is false, passes through unfiltered.
			if (obj == null || user.isOnOf() == false) {

				o = obj;

			} else if (obj.getClass().equals(ArrayList.class)) {

				Map<String ,String> power = user.getPower_CI();
				List ret = new ArrayList();

				// Only an exact ArrayList or HashMap is filtered; subclasses and other types reach
				// the MException below.
				List<Map> objs = (List<Map>)obj;

				for (Map m : objs) {
					// Records for which filter returns null are dropped, so the list can shrink or
					// become empty.
					Map filter = filter(power, m);
					if (filter != null) {
						ret.add(filter);
					}
				}

				o = ret;

			} else if (obj.getClass().equals(HashMap.class)) {

				Map<String, String> power = user.getPower_CI();
				Map m = (Map) obj;

				o = filter(power, m);

			} else {
				throw new MException("权限策略", "例外的结果");
			}

			dLog.debug("[子策略]-CI查看 耗时:" + (System.currentTimeMillis() - sTime));
			return o;

		} else {
			return obj;
		}

	}
	
	
	private Map filter(Map<String, String> power, Map m) {

		// Each record needs non-null _ID_ and _TYPE_ entries, or toString throws
		// NullPointerException.
		String id = m.get("_ID_").toString();
		String type = m.get("_TYPE_").toString();

		if (type.equals("产品库")) {
			return m;
		}

		if (power.containsKey(id)) {

			String code = power.get(id);
			// Example: power code "01000" merged with L_2 "10111" gives "11111", so the full
			// record is kept; "10000" fails L_2 but merges with L_1 "01111" to "11111", so DATA
			// becomes an empty map; codes with neither bit, or ids missing from the power map,
			// drop the record.
			if ("11111".equals(merge(code, CiPermit.Level.L_2.getCode()))) {
				return m;
			} else if ("11111".equals(merge(code, CiPermit.Level.L_1.getCode()))) {
				m.put("DATA", new HashMap());
				return m;
			} else {
				return null;
			}

		} else {
			return null;
		}
	}

}
