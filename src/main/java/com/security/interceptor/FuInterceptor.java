/*
 * Guards methods annotated with FuPermit: invoke fetches the session user, then before checks the
 * license state and whether the user may use the annotated module, and only then runs the target.
 * Any failure on that path, or inside the target, is logged and turned into the string from
 * Return.errorReturn, which becomes the method's result in place of a thrown exception.
 */
package com.security.interceptor;

import com.security.annotation.FuPermit;
import com.security.license.License;
import com.uinv.utils.MException;
import com.uinv.utils.Return;
import com.user.UserSession;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Logger;

/**
 * {@link FuPermit}内部拦截器
 * Web层拦截器<br>
 * Action过滤<br>
 * 权限认证<br>
 */
public class FuInterceptor extends SuperInterceptor {

	static Logger eLog = Logger.getLogger("E");
	static Logger dLog = Logger.getLogger("D");

	/** 执行目标对象的目标方法被执行之前,拦截器拦截下来 */
	@Override
	public Object invoke(MethodInvocation i) throws Throwable {
		
		try {
			// 获取方法注释
			FuPermit fp = super.getMethod(i).getAnnotation(FuPermit.class);

			// 是否使用了 FuPermit 注解
			if (fp != null) {

				// 当前操作用户信息
				UserSession user = super.getUserSession();

				dLog.debug("[功能拦截器 ]");
				dLog.debug("拦截目标：" + i.getStaticPart()); 	//拦截目标
				dLog.debug("拦截信息：" + fp.module().getName()); //拦截信息
				dLog.debug("操作人：" + user.getId());			//执行人ID

				// Stops the call by throwing MException; its return value is ignored.
				before(user, i.getArguments(), fp); // 前置拦截
				
				return i.proceed();

			} else {

				return i.proceed();
			}

		} catch (Throwable e) {

			eLog.error("异常拦截", e);
			return new Return().errorReturn(e.getMessage()).toString();
		}
	}

	/** 执行目标方法之前 */
	public Object before(UserSession user, Object[] obj, FuPermit fp) throws Exception {
		
		String powerString = fp.module().getName();
		
		// Re-evaluated on every annotated call, so the machine code and license checks in License
		// run each time.
		if(License.getState()){
		
			// Users with isOnOf() false skip the module check. All others need the module name in
			// getPower_FUN().
			if (user.isOnOf() && !user.getPower_FUN().contains(powerString)) {
	
				throw new MException("需要权限 " + powerString);
	
			} else {
				
				// Prints for any user whose id is not "admin"; it does not affect the outcome.
				if(!user.getId().equals("admin")){
					System.out.println("用户分配的权限:" + user.getPower_FUN() + "，当前的权限：" + powerString); //内部使用 模块info
				}
				
				return obj;
			}
		} else {
			
			throw new MException("警告：此操作已记录日志，请不要修改文件，否则后果自负");
		}

	}

	/** 执行目标方法之后,暂不使用此方法 */
	public Object after(Object obj, FuPermit fp) throws Exception {
		// Not called by invoke.
		return obj;
	}

}
