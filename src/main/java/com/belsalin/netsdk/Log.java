/*
 * Each public level method passes its letter to one private printer, which prints every message
 * with no level filtering.
 */
package com.belsalin.netsdk;

// 日志输出：每条一行，级别字母、标签和消息写到System.out（Android上System.out也进入logcat）
public class Log {
	public static void v(String tag, String msg) { print('V', tag, msg); }
	public static void d(String tag, String msg) { print('D', tag, msg); }
	public static void i(String tag, String msg) { print('I', tag, msg); }
	public static void w(String tag, String msg) { print('W', tag, msg); }

	private static void print(char level, String tag, String msg) {
		// A null tag or message prints as the word null rather than failing.
		System.out.println(level + "/" + tag + ": " + msg);
	}
}
