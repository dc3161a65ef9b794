package com.uinv.base.pool;

import java.util.Map;

/**
 * Stand-in for the platform library's class pool interface (com.uinv.base.pool, not served by
 * any registry).
 */
public interface IPoolService {

	/** Class name to its fields: {"_ID_":"id", "_NAME_":"name", ...}. */
	public Map getClassPool();

	/** The name of the field that holds a CI's class. */
	public String getCLSID();
}
