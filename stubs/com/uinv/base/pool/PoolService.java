package com.uinv.base.pool;

import com.uinv.utils.FileUtil;
import com.uinv.utils.json.JSON;

import java.util.Map;

/**
 * Stand-in for the platform library's class pool (com.uinv.base.pool, not served by any
 * registry): the classes and their fields, read from pool.json on the class path.
 */
public class PoolService implements IPoolService {

	private final Map pool = JSON.decodeByJackSon(FileUtil.read2string("pool.json", "utf-8", true), Map.class);

	@Override
	public Map getClassPool() {
		return (Map) pool.get("classes");
	}

	@Override
	public String getCLSID() {
		return pool.get("CLSID").toString();
	}
}
