/*
 * Checks the product license. init loads the decrypted license file through LicenseKey and the
 * local usage record through LocalLicense, both under WEB-INF/lib, copies the license fields into
 * static fields and sets the project name; getState then requires the project, expiry, machine
 * code and machine count checks all to pass. These statics are shared process-wide, so init must
 * run before getState, and getMachineNumber must run for LNUMBER to hold the installed count.
 */
package com.security.license;

import com.uinv.base.business.IDBService;
import com.uinv.utils.DeleteFileUtil;
import com.uinv.utils.FileUtil;
import com.uinv.utils.Global;
import com.uinv.utils.MD5;
import com.uinv.utils.ProjectInfo;
import com.uinv.utils.SpringContextUtil;
import com.util.Tools;

import java.util.List;
import java.util.Map;

import org.directwebremoting.io.FileTransfer;

/**
 * 授权管理类
 */
public class License {

	private static String PATH = ProjectInfo.getProjectRealPath() + "WEB-INF/lib";
	public static String MCODE = null; // 项目服务器所在机器的机器码
	public static String PNAME = null; // 这个软件的名称
	public static int LNUMBER = 0;		    // 机器总数

	public static LicenseKey LienseKey = null;
	public static LocalLicense LocalLiense = null;

	private static Object MAC = null; // 机器码 MAC
	public static Object ID = null; // 许可编号

	private static Object PCODE = null;//项目名称
	public static Object TIME = null;//授权时间
	public static Object NUMBER = null;//授权机器数

	public static void init() {
		
		LienseKey = new LicenseKey(PATH);
		LocalLiense = new LocalLicense(PATH); // 选择当前本地配置文件

		// Values come from the decrypted license JSON under these keys and stay null when the file
		// is missing or unreadable.
		MAC = LienseKey.getValue("机器码");

		PCODE = LienseKey.getValue("项目码");
		TIME = LienseKey.getValue("授权时间");
		ID = LienseKey.getValue("许可编号");
		NUMBER = LienseKey.getValue("授权数量");

		getPorjectCode();
	}
	
	//获得已安装机器总数，结果写入 LNUMBER
	public static int getMachineNumber() {
		
		int num = 0;
		try {
			
			IDBService dbservice = (IDBService) SpringContextUtil.getBean("dbservice");
			// The count of cabinets and standalone devices is stored in LNUMBER; if the query
			// fails, LNUMBER keeps its old value.
			List<Map> list = dbservice.queryCi("_TYPE_:机柜 OR _TYPE_:独立设备");
			
			LNUMBER = list.size();
			
		} catch (Exception e) {
			System.out.println("获取DB机器数失败");
		}
		
		return num;
	}

	// 获取项目码
	public static void getPorjectCode() {
		try {
			// A null SYSTEM_ENNAME throws on trim and falls back to "default".
			PNAME = Global.SYSTEM_ENNAME.trim();
		} catch (Exception e) {
			PNAME = "default";
			Tools.eLog("缺少项目码。");
		}

		if (PNAME == null) {
			PNAME = "default";
		}

	}

	// 保存授权码
	public static boolean saveAccredit(FileTransfer ftf) {

		// Overwrites license.tdk; LicenseKey reads that file only in its constructor, so the new
		// license takes effect after init runs again.
		return FileUtil.save(ftf, PATH, "license.tdk").isSuccess();
	}

	/**
	 * 根据项目码、授权时间、机器码和授权数量进行验证
	 * 
	 * @return
	 */
	public static boolean getState() {

		// The checks short-circuit in this order; equalsTime can write the local record on first
		// use even when a later check fails.
		if (equalsProject() && equalsTime() && equalsMAC() && equalsMachineNumber()) {
			return true;
		} else {
			return false; 
		}
	}

	/**
	 * 比较机器码是否一致
	 * 
	 * @return
	 */
	public static boolean equalsMAC() {

		
		//Native 获取代码	
		MCODE = NativeDisk.getMachineCode(PATH);
		
		// An empty code, from an unsupported JVM width or a failed DLL call, is left unhashed;
		// otherwise MAC must equal the upper-case MD5 of the code.
		if (!MCODE.equals("")) {
			MCODE = MD5.Md5(MCODE).toUpperCase(); // 大写
		}

		boolean bool = false;
		if (MAC != null) {
			String code = MAC.toString();
			if (code.equals(MCODE)) {
				bool = true;
			}
		}
		Tools.dLog("机器码是否相符：" + bool);
		return bool;
	}

	/**
	 * 判断是否匹配项目码
	 * 
	 * @return
	 */
	public static boolean equalsProject() {
		boolean bool = false;
		if (PCODE != null) {
			String pCode = PCODE.toString();
			if (pCode.equals(PNAME)) {
				bool = true;
			}
		}

		Tools.dLog("项目码是否相同：" + bool);
		return bool;
	}

	/**
	 * 比较时间是否过期
	 * 
	 * @return
	 */
	public static boolean equalsTime() {

		boolean bool = false;

		if (TIME != null && ID != null) {

			String key = ID.toString();
			// A negative value never expires, 0 always fails, and a positive value is compared
			// with the record stored for this license ID.
			long keyTime = Long.valueOf(TIME.toString()); //授权时间，小于0为永久有效

			if (keyTime > 0) {

				Long localTime = LocalLiense.getValue(key);

				if (localTime != null) {
					
					// First use stores 0, so any positive keyTime passes afterwards; a stored
					// 9223372036854000000, as written by equalsAuthCode, fails every smaller
					// keyTime.
					if (keyTime > localTime) 
					{
						bool = true;
						
					} 
				
				/*-- 第一次使用该授权 --*/
				} else {
					bool = true;
					LocalLiense.put(key, 0L);
					LocalLiense.saveLocal();
				}
				
				
			} else if (keyTime < 0){
				
				bool = true;
			} 
		}

		Tools.dLog("时间是否过期：" + bool);
		return bool;
	}

	/**
	 * 比较授权数量
	 * @return
	 */
	public static boolean equalsMachineNumber() {
		
		boolean bool = false;
		
		if(NUMBER != null){
			
			// A negative limit allows any count; with a limit of 50, LNUMBER 50 passes and 51
			// fails.
			int num = Integer.valueOf(String.valueOf(NUMBER));
			
			if( num<0 || LNUMBER<=num){
				bool = true;
			}
		}
		
		Tools.dLog("授权数量是否大于：" + bool);
		return bool;
	}

	/**
	 * 判断授权码是否重复使用
	 */
	public static boolean equalsAuthCode() {

		boolean bool = false;
		
		// Returns true when there is no local record or ID is not among its keys; otherwise it
		// deletes license.tdk and stores 9223372036854000000 under ID, which equalsTime then
		// rejects for any smaller keyTime. equalsTime stores ID on first use, so after that, when
		// ID is a String, this method takes the delete branch.
		List<String> list = LocalLiense.getKeys();
		
		if (ID != null) {
			
			if(list.size() > 0){
				
				if(!list.contains(ID)){bool = true;} 
				
				else {
					// 直接删除License
					DeleteFileUtil.delete(PATH+ "/license.tdk");	
					
					//设置永久过期状态
					LocalLiense.put(ID.toString(), 9223372036854000000L);
					LocalLiense.saveLocal();
				}
				
			} else {
				bool = true; // 第一次使用
			}
		}
		
		Tools.dLog("授权码是否重复：" + bool);

		return bool;
	}

}
