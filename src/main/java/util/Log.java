/*
 * Writes tab-separated lines of timestamp, bracketed tag and message: e goes to standard error, i
 * to standard output.
 */
package util;

import java.sql.Timestamp;

public class Log {

	public static void e(String tag, String message) {
		System.err.println(String.format("%s\t[%s]\t%s", new Timestamp(System.currentTimeMillis()), tag, message));
	}
	
	public static void i(String tag, String message) {
		System.out.println(String.format("%s\t[%s]\t%s", new Timestamp(System.currentTimeMillis()), tag, message));
	}
	
}
