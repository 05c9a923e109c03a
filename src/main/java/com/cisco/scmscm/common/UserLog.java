package com.cisco.scmscm.common;

/**
 * Static front end to the CM user log.
 */
public class UserLog {
	/**
	 * A single shared logger named "CM", created when this class is loaded.
	 */
	private static com.pcube.logger.userlog.UserLog userLog = com.pcube.logger.userlog.UserLog.getInstance("CM");
	public static void info(String msg){
		userLog.info(msg);
	}
	// warnings and errors are written at info level
	public static void warn(String msg){
		userLog.info(msg);
	}
	public static void error(String msg){
		userLog.info(msg);
	}
}
