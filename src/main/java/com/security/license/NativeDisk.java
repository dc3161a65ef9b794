/*
 * Gets a machine code by calling the native fndi function from a DLL chosen by JVM width in the
 * given directory, returning its int result as a decimal string, or an empty string when the width
 * is neither 32 nor 64 or the call fails.
 */
package com.security.license;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.uinv.utils.SystemInfo;
import com.util.Tools;

/**
 * 获取硬盘系列号
 */
public class NativeDisk {
	
	/**
	 * 
	 * 获取机器码<br>
	 * 本方法支持自动识别32位系统和64位系统,DLL位于传入的目录下，其他位数返回空字符串<br>
	 * 
	 * @return Machine Code
	 */
	public static String getMachineCode(String url) {
		
		String disk = "";
		
		if (url != null) {

			String arch = SystemInfo.getJVMFigures();
			if (arch.equals("32")) {
				url = url + "/fndi32.dll";
			} else if (arch.equals("64")) {
				url = url + "/fndi64.dll";
			} else {
				return disk;
			}

			// Drops one leading slash, so "/C:/app/lib/fndi64.dll" becomes
			// "C:/app/lib/fndi64.dll".
			if (url.startsWith("/")) {

				url = url.substring(1);
			}

			try {
				
				disk = readDll(url);
				
			} catch (Exception e) {
				Tools.eLog(e);
			}
		}

		return disk;
	}

	/** 读取DLL */
	public static String readDll(String url) {

		// Loads the library from this path on every call and wraps it so calls into it are
		// synchronized.
		ILicenseDAO INSTANCE = (ILicenseDAO) Native.synchronizedLibrary((ILicenseDAO) Native.loadLibrary(url, ILicenseDAO.class));

		return String.valueOf(INSTANCE.fndi());
	}

	private interface ILicenseDAO extends Library {

		int fndi();

	}

	// 测试
	public static void main(String[] args) {

		// Times one call against a fixed directory.
		long sTime = System.currentTimeMillis();

		System.out.println(NativeDisk.getMachineCode("E:\\Workspaces\\MyEclipse 10\\noah1.0.1\\WebRoot\\WEB-INF\\lib") + " 耗时" + (System.currentTimeMillis() - sTime));
	}
}
