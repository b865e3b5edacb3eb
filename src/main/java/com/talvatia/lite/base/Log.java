/*
 * Prints timestamped, tab-separated log lines with a fixed TAG label to standard error.
 */
package com.talvatia.lite.base;

import java.sql.Timestamp;

public class Log {
	public static void v(String log) {
		System.err.println(String.format("%s\t[%s]\t%s", new Timestamp(System.currentTimeMillis()), "TAG", log));
	}
}
