package com.security.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 功能模块权限注解，只能配置在方法上<br>
 * 由 {@link com.security.interceptor.FuInterceptor} 校验
 */
@Target(value = {ElementType.METHOD}) 
@Retention(RetentionPolicy.RUNTIME)
public @interface FuPermit {

	// FuInterceptor looks up the module's name string, not the constant, in the user's
	// function-permission set, so changing a label changes who may call.
	Module module();
	
	enum Module {
		
		LOG("日志管理"),		//日志管理
		USER("用户管理"),		//用户管理
		AUTHORITY("权限管理"),	//权限管理
		ROLE("角色管理"),		//角色管理
		GROUP("设备组管理"),	//设备组管理
		DIYPROJECT("数据源管理"),//数据源管理
		PRODUCTSLIBRARY("产品库"),//产品库
		PUTDATA("导入数据"),		//导入数据
		DATACOPY("数据备份"),		//数据备份
		DATABACK("数据还原"),		//数据还原
		LICENSE("授权管理");		//授权管理
		
		private String name;

		private Module(String name){
			this.name=name;
		}

		public String getName() {
			return name;
		}
		
	}
	
}
