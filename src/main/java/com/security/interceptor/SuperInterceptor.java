/*
 * Base class for the method interceptors, giving subclasses the merge helper for binary permission
 * codes, annotation lookup on the target's concrete method, and session-user lookup for DWR calls
 * with an XFire fallback.
 */
package com.security.interceptor;

import com.uinv.utils.MException;
import com.user.UserSession;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Logger;
import org.codehaus.xfire.transport.http.XFireServletController;
import org.directwebremoting.WebContextFactory;

/**
 * 拦截器 超类
 */
public abstract class SuperInterceptor implements MethodInterceptor {

	/**
	 * 将两个二进制权限码字符串进行或运算，输出结果为二进制字符串
	 */
	public static String merge(String str1, String str2) {
		// 把二进制字符串转化为int类型
		int n1 = Integer.parseInt(str1, 2);
		// Digits other than 0 and 1 throw NumberFormatException; leading zeros are lost, so
		// "00001" with "00010" gives "11", not "00011".
		int n2 = Integer.parseInt(str2, 2);
		// 或运算得到组合权限的二进制int 值
		int n3 = n1 | n2;
		// 把输入的二进制的int值转化为二进制字符串
		return Integer.toBinaryString(n3);
	}

	
	/** 
	 * 执行目标对象的目标方法被执行之前
	 * 拦截器拦截下来
	 */
	public Object invoke(MethodInvocation i) throws Throwable {
		Logger dLog = Logger.getLogger("D");
		dLog.debug("拦截器：默认规则，无重写");
		return i.proceed();
	}
	
	/**
	 * 获取注解的方法
	 * @param i {@link MethodInvocation}
	 * @return {@link Method}
	 * @throws Exception 异常
	 */
	public Method getMethod(MethodInvocation i) throws Exception{

		// Looks the method up on the target's runtime class, so annotations on the implementing
		// method are seen even when the call came through an interface; getMethod finds public
		// methods only and throws NoSuchMethodException otherwise.
		return i.getThis().getClass().getMethod(
				i.getMethod().getName(),
				i.getMethod().getParameterTypes());

	}
	
	
	/**
	 * 获取用户会话<br>
	 * 如果是webservice则是xfire
	 * @return {@link UserSession}
	 * @throws Exception 异常
	 */
	public UserSession getUserSession() throws Exception{
		
		HttpSession session=null;
		
		try {
			// If this throws, as when there is no DWR context, the request is taken from XFire
			// instead.
			session = WebContextFactory.get().getHttpServletRequest().getSession(); //正常请求的方法
		} catch (Exception e) {
			
			//Webservice方法
			HttpServletRequest request = XFireServletController.getRequest();
			// getSession(true) creates a session when none exists; a null XFire request throws out
			// of this catch.
			session = request.getSession(true);
		} 
		
		
		if(session!=null){
			
			// A session without a "user" attribute means nobody is logged in.
			if(session.getAttribute("user")!=null){
				
				return (UserSession) session.getAttribute("user");
				
			} throw new MException("请登录");
			
		} throw new MException("获取Session异常");
		
	}
	
}
