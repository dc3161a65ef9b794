package com.uinv.utils;

import org.apache.log4j.Logger;

/**
 * Stand-in for the platform library's Log (com.uinv.utils, not served by any registry):
 * a named log4j 1.2 logger.
 */
public class Log {

	private Logger logger;

	public Log(String name) {
		logger = Logger.getLogger(name);
	}

	public void iLog(String info) {
		logger.info(info);
	}

	public void dLog(String info) {
		logger.debug(info);
	}

	public void eLog(String error) {
		logger.error(error);
	}

	public void eLog(Exception e) {
		logger.error(e.getMessage(), e);
	}

	public void eLog(String info, Exception e) {
		logger.error(info, e);
	}
}
