package com.belsalin.netsdk;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

/**
 * Java 基本数据类型和字节数据间的转换
 * @method short2ByteArray， 将short类型转换为byte数组
 * @method Int2ByteArray， 将int类型转换为byte数组
 * @method ByteArray2short， 将byte数组转换为short类型
 * @method ByteArray2Int， 将byte数组转换为int类型
 * @method String2ByteArray， 将String类型转换为byte数组
 * @method ByteArray2String， 将byte数组转换为String类型
 * @method int2long， 将int类型转换为long类型
 */
public class NetDataTypeTransform
{
	public static final String coding = "GB2312";

	/**
	 * 整数值转换为字节数组
	 * @param n int类型，整数值
	 * @return byte数组, 长度为4
	 */
	public static byte[] Int2ByteArray(int n) {
		// Low byte first: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
		byte[] b = new byte[4];
		b[0] = (byte) (n & 0xff);
		b[1] = (byte) (n >> 8 & 0xff);
		b[2] = (byte) (n >> 16 & 0xff);
		b[3] = (byte) (n >> 24 & 0xff);
		return b;
	}

	/**
	 * 字节数组转换为整数值
	 * @param bArr, byte字节数组
	 * 		  nOffset, int类型 字节数据偏移量
	 * @return int类型, 整数值
	 */
	public static int ByteArray2Int(byte[] bArr, int nOffset) {
		// Returns -1 when fewer than 4 bytes remain, which looks the same as a stored -1.
		if (bArr.length < nOffset + 4)
			return -1;

		return ((bArr[nOffset + 3] & 0xff) << 24) | ((bArr[nOffset + 2] & 0xff) << 16) | ((bArr[nOffset + 1] & 0xff) << 8) | (bArr[nOffset] & 0xff);
	}

	/**
	 * 短整数值转换为字节数组
	 * @param n short类型，短整数值
	 * @return byte数组, 长度为2
	 */
	public static byte[] short2ByteArray(short n) // 低字节在前,高字节在后
	{
		byte[] b = new byte[2];
		b[0] = (byte) (n & 0xff);
		b[1] = (byte) (n >> 8 & 0xff);
		return b;
	}

	/**
	 * 字节数组转换为短整数值
	 * @param bArr, byte字节数组
	 * 	      nOffset, int类型 字节数据偏移量
	 * @return short类型, 短整数值
	 */
	public static short ByteArray2short(byte[] bArr, int nOffset) // 低字节在前,高字节在后
	{
		// Returns -1 when fewer than 2 bytes remain, which looks the same as a stored -1.
		if (bArr.length < nOffset + 2)
			return -1;
		return (short) (((bArr[nOffset + 1] & 0xff) << 8) | (bArr[nOffset] & 0xff));
	}

	/**
	 * 字节数组转换为字符串，并注意处理字符串编码（一般为GBK、GB2312）
	 * @param valArr, byte字节数组
	 * 	      nOffset, int类型 字节数据偏移量
	 *        nLength, 字符串长度
	 *        charsetName, 编码名称(可设为null, 当设为null时，默认为GBK编码)
	 * @return String字符串，一般以0x00为结束符，注意处理
	 */
	public static String ByteArray2String(byte[] valArr, int nOffset, int nLength, String charsetName) {
		// Returns null when the range runs past the array, when the first byte is zero, or when
		// the charset is unknown. Reading stops at the first zero within nLength.
		if (nOffset + nLength > valArr.length)
		{
			return null;
		}

		int nValidCounts = 0;// 要复制的字段总长度
		String result = null;

		for (int i = nOffset, nEnd = nOffset + nLength; i < nEnd && valArr[i] != 0; i++) {
			nValidCounts++;
		}
		
		if (nValidCounts > 0) 
		{
			try 
			{
				charsetName = charsetName == null ? "GBK" : charsetName;
				result = new String(valArr, nOffset, nValidCounts, charsetName);
			} 
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * 字符串转换为字节数组
	 * @param str, String字符串
	 * @param charsetName, 编码名称(可设为null, 当设为null时，默认为GBK编码)
	 * @return byte数组
	 */
	public static byte[] String2ByteArray(String str, String charsetName) 
	{
		byte[] temp = null;
		// A null string gives null, not an empty array.
		if (str != null) 
		{
			try 
			{
				charsetName = charsetName == null ? "GBK" : charsetName;
				temp = str.getBytes(charsetName);
			} 
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}
		}
		return temp;
	}

	/**
	 * 整数值转换为长整数值
	 * @param nHigh, int类型，高32位
	 * 	       nLow, int类型，低32位
	 * @return long类型
	 */
	public static long int2long(int nHigh, int nLow) {
		// nLow is masked so its sign does not spread into the high word: int2long(1, -1) is
		// 0x1FFFFFFFF.
		return ((long) nHigh << 32) & 0xffffffff00000000L | (nLow & 0x00000000FFFFFFFFL);
	}

	/** 日历型时间转成整型（格式：年 - 月 - 日 - 小时 - 分钟 - 秒 比特分配： 6 - 4 - 5 - 5 - 6 - 6（共32位）） */
	public static int calendar2Int(Calendar time) {
		if (time == null) {
			return 0;
		}

		// The year is kept in 6 bits, so only 2000-2063 fit. The month is stored as 1-12, not
		// Calendar's 0-11.
		byte year = (byte) (time.get(Calendar.YEAR) - 2000);
		byte month = (byte) (time.get(Calendar.MONTH) + 1);
		byte day = (byte) (time.get(Calendar.DATE));
		byte hour = (byte) (time.get(Calendar.HOUR_OF_DAY));
		byte minute = (byte) (time.get(Calendar.MINUTE));
		byte second = (byte) (time.get(Calendar.SECOND));

		byte[] tmpTime = new byte[4];

		Log.v("playback", "year: " + year + ", month: " + month + ", day: " + day + ", hour: " + hour + ", minu: " + minute + ", sencond: " + second);
		// Result bits: second 0-5, minute 6-11, hour 12-16, day 17-21, month 22-25, year 26-31.
		// Each byte is one 8-bit slice, lowest first, so the buffer must be read little-endian.
		// For 13:45:30 the low 17 bits are 0xDB5E.
		tmpTime[0] = (byte) ((minute & 0x03) << 6 | (second & 0x3f));
		tmpTime[1] = (byte) ((hour & 0x0f) << 4 | ((minute & 0x3c) >> 2));
		tmpTime[2] = (byte) ((month & 0x03) << 6 | (day & 0x1f) << 1 | ((hour & 0x10) >> 4));
		tmpTime[3] = (byte) ((year & 0x03f) << 2 | ((month & 0x0c) >> 2));
		
		ByteBuffer buf = ByteBuffer.wrap(tmpTime);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		return buf.getInt();
	}

	/** 整型时间转成日历型（格式：年 - 月 - 日 - 小时 - 分钟 - 秒 比特分配：6 - 4 - 5 - 5 - 6 - 6） */
	public static Calendar byteArray2Calender(byte[] time, int nOffset) {
		if (time == null || nOffset + 4 > time.length)
			return null;

		byte second, minute, hour, day, month, year;

		// Reads the 4 bytes at nOffset in the layout calendar2Int writes. Fields are not
		// range-checked, and the result uses the default time zone with zero milliseconds.
		second = (byte) (time[nOffset + 0] & 0x3f);
		minute = (byte) (((time[nOffset + 1] & 0x0f) << 2) | ((time[nOffset + 0] & 0xc0) >> 6));
		hour = (byte) (((time[nOffset + 2] & 0x01) << 4 | ((time[nOffset + 1] & 0xf0) >> 4)));
		day = (byte) (((time[nOffset + 2] & 0x3e) >> 1));
		month = (byte) (((time[nOffset + 3] & 0x03) << 2) | ((time[nOffset + 2] & 0xc0) >> 6));
		year = (byte) ((time[nOffset + 3] & 0xfc) >> 2);

		Log.v("playback", "byteArray2Calender year: " + year + ", month: " + month + ", day: " + day + ", hour: " + hour + ", minu: " + minute + ", sencond: " + second);

		Calendar calendarTime = Calendar.getInstance();
		calendarTime.set(year + 2000, month - 1, day, hour, minute, second);
		calendarTime.set(Calendar.MILLISECOND, 0);
		return calendarTime;
	}

	public static Calendar int2Calendar(int time) {
		// calendar2Int的逆运算：按小端字节拆分后复用byteArray2Calender
		return byteArray2Calender(Int2ByteArray(time), 0);
	}

	/**
	 * * 从协议返回的XML数据中获取对应key值
	 * * @param xmlRet 获取Key值的XML字符串
	 * * @param startkey key 开始标签
	 * * @param endKey key 结束标签
	 * * @return Key值
	 */
	protected static String getValueOfKey(final String xmlRet, final String startkey, final String endKey) {
		// Uses the first occurrence of each tag. The first endKey must come after the first
		// startKey, or substring throws.
		if ((xmlRet == null) || (startkey == null) || (endKey == null) || !xmlRet.contains(startkey) || !xmlRet.contains(endKey)) {
			return null;
		}

		int startIndex = xmlRet.indexOf(startkey);
		int endIndex = xmlRet.indexOf(endKey);
		return xmlRet.substring(startIndex + startkey.length(), endIndex);
	}

	// 获取以0x00结尾的字符串的有效长度
	public static int getValidCharacterCounts(byte[] buffer, int nOffset, int nLength)
	{
		int nCounts = 0;
		int nUpperLimit = nOffset + nLength;
		// Returns 0 when the range runs past the buffer, the same as for an empty string.
		if (buffer.length < nUpperLimit)
		{
			return nCounts;
		}
		
		for (int i = nOffset; i < nUpperLimit && buffer[i] != 0; i++)
		{
			nCounts++;
		}
		
		return nCounts;
	}
}
