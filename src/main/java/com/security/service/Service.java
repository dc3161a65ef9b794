/*
 * Prints its argument or a fixed marker to standard output; the one-argument delectCi then always
 * throws MException, while the overload taking an int carries the USER FuPermit annotation.
 */
package com.security.service;

import com.security.annotation.FuPermit;
import com.uinv.utils.MException;

import java.util.Map;

public class Service {

	public void delectCi(String id) throws Exception{
		System.out.println("-----------------------------------");
		System.out.println(id);
		throw new MException("测试异常");
	}

	@FuPermit(module = FuPermit.Module.USER)
	public void delectCi(String id,int token) throws Exception{
		System.out.println("DELECT");
	}

	public void down(String pid,Map map,String token) throws Exception{
		System.out.println("DOWN");
	}
}
