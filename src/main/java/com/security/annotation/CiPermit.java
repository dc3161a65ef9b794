/*
 * Declares the runtime method annotation whose level tells CiInterceptor how to filter returned
 * records; each Level pairs a display name with a five-digit binary code holding a single 0, at
 * that level's own position.
 */
package com.security.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 配置实体CI管理权限<br>
 * 说明：在 {@link com.security.interceptor.CiInterceptor#after(Object, CiPermit)} 中按级别给定数据筛选范围
 */
@Target(value = ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CiPermit {

	/**
	 * 权限级别配置<br>
	 * level - 1 ：三维可视<br>
	 * level - 2 ：数据可读<br>
	 * level - 3 ：数据添加<br>
	 * level - 4 ：数据编辑<br>
	 * level - 5 ：数据删除<br>
	 */
	Level level();
	
	enum Level {
		
		/**
		 * CiInterceptor.filter ORs a user's code with a level code via merge; the result is
		 * "11111" only if the user's code has a 1 where the level code has its 0.
		 */
		L_1("三维可视", "01111"),
		L_2("数据可读", "10111"),
		L_3("数据添加", "11011"),
		L_4("数据编辑", "11101"),
		L_5("数据删除", "11110");
		
		private String name;
		private String code;
		
		private Level(String name,String code){
			this.name=name;
			this.code=code;
		}
		public String getName(){
			return name;
		}
		public String getCode(){
			return code;
		}
	}
}
