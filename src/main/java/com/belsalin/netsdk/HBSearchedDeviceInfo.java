package com.belsalin.netsdk;

/**
 * 在线设备信息
 */
public final class HBSearchedDeviceInfo 
{
	/**
	 * parseSearchData fills these fields: serialNo is eight lowercase hex digits and ip is a
	 * dotted IPv4 string.
	 */
	public String serialNo;			// 设备序列号
	public String ip;				// 设备IP地址
	public int port;				// 服务端口
	public String name;				// 摄像头说明
}
