/*
 * Sends one discovery datagram from a fixed local UDP port and collects device replies until a
 * receive times out or fails. searchDevice binds the socket, sends a 25-byte request and loops on
 * receive. It passes each reply buffer to parseSearchData, which checks the header and a reply
 * marker byte and then decodes the serial, IPv4 address, port and name from fixed offsets. The
 * method is synchronized, so two calls in the same class never try to bind the port at once.
 */
package com.belsalin.netsdk;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * 局域网设备查找
 * @method searchDevice， 搜索局域网设备
 */
public final class HBSearchDevice
{
	static final String TAG = HBSearchDevice.class.getSimpleName();
	
	// 报文头："HBneTautOf8inDp_@"
	static final byte[] HB_UDP_HEAD = 
	{
		0x48, 0x42, 0x6e, 0x65, 0x54, 0x61, 0x75, 0x74, 
        0x4f, 0x66, 0x38, 0x69, 0x6e, 0x44, 0x70, 0x5f,
        0x40
	};
	static final String BROADCAST_ADDRESS = "255.255.255.255";
	static final int LISTEN_PORT = 27156;		// 本地端口号27156
	static final int UDP_RECEIVE_TIMEOUT = 3000;// 接收超时设置
	
	public static synchronized List<HBSearchedDeviceInfo> searchDevice()
	{
		List<HBSearchedDeviceInfo> devList = new ArrayList<HBSearchedDeviceInfo>();
		
		DatagramSocket udpSocket = null;
		try 
		{
			// 绑定本地端口，用于接收设备返回的信息
			udpSocket = new DatagramSocket(LISTEN_PORT);
			udpSocket.setBroadcast(true);		// 设置该Socket为广播方式
			// Each receive waits at most 3000 ms, so the search ends 3 s after the last reply and
			// its total time grows with the number of replies.
			udpSocket.setSoTimeout(UDP_RECEIVE_TIMEOUT);
			
			// 创建搜索报文
			ByteBuffer sendData = ByteBuffer.allocate(25);
			sendData.order(ByteOrder.LITTLE_ENDIAN);// 设置为小端字节序
			
			sendData.put(HB_UDP_HEAD);			// 报文头
			// An absolute put leaves the position unchanged, and bytes 17 to 23 stay zero; index
			// 24 is the last of the 25 bytes.
			sendData.put(24, (byte)(0xa8));		// 扩展字段
			// 创建发送包
			// The address and port go from the system properties netsdk.search.address and netsdk.search.port when set.
			DatagramPacket packet = new DatagramPacket(sendData.array(), sendData.array().length,
					InetAddress.getByName(System.getProperty("netsdk.search.address", BROADCAST_ADDRESS)),
					Integer.getInteger("netsdk.search.port", LISTEN_PORT));
			udpSocket.send(packet);				// 发送
			
			// 创建接收包
			byte[] receivedData = new byte[89];
			DatagramPacket recvPacket = new DatagramPacket(receivedData, receivedData.length);

			boolean end = false;
			while (!end) 
			{
				// A receive timeout is the normal exit, and any other exception also stops the
				// loop, keeping the devices already listed.
				try 
				{
					udpSocket.receive(recvPacket);		// 接收数据包
					
					HBSearchedDeviceInfo devInfo = parseSearchData(receivedData);
					// 解析报文后，若该设备有效，则加入设备列表
					if (devInfo != null)
					{
						// 过滤重复的设备，SN序列号和IP地址必同时不相同
						boolean bExist = false;
						for (HBSearchedDeviceInfo addedInfo : devList)
						{
							// A match on either the serial or the IP counts as a duplicate, so a
							// second device reporting an address already listed is dropped.
							if(addedInfo.serialNo.equals(devInfo.serialNo) || addedInfo.ip.equals(devInfo.ip))
							{
								bExist = true;
								break;
							}
						}
						
						if (!bExist)
						{
							devList.add(devInfo);

							Log.v(TAG, "扫描到局域网设备：" + devInfo.name 
									+ "(sn=" + devInfo.serialNo + ")" 
									+ ", address=" + devInfo.ip + ":" + devInfo.port);
						}
					}
				} 
				catch (Exception e) 
				{
					// 接收超时或出错时结束搜索
					end = true;
					e.printStackTrace();
				}
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (udpSocket != null)
			{
				udpSocket.close();	// 关闭UDPsocket
			}
		}
		
		// The list is empty when binding or sending throws before any reply.
		return devList;
	}
	
	// 解析UDP报文，得到设备信息
	static HBSearchedDeviceInfo parseSearchData(byte[] data)
	{
		// The fields read below end at byte 72, so an 89-byte buffer covers all of them.
		if (data == null || data.length < 89)
		{
			return null;
		}
		
		// 比较UDP报文头，是否一致
		ByteBuffer dataHead = ByteBuffer.wrap(data, 0, HB_UDP_HEAD.length);
		ByteBuffer udpHead = ByteBuffer.wrap(HB_UDP_HEAD);
		// The two 17-byte windows compare equal only if every header byte matches.
		if (udpHead.compareTo(dataHead) != 0)
		{
			return null;
		}
		
        // 比较扩展字段，是否一致
		if ((byte)(0x8a) != data[24])
        {
            return null;
        }
		
		HBSearchedDeviceInfo info = new HBSearchedDeviceInfo();
		ByteBuffer dataBuffer = ByteBuffer.wrap(data);
		dataBuffer.order(ByteOrder.LITTLE_ENDIAN);// 设置为小端字节序
		/////////////////解析序列号////////////////////////////
		// Each byte prints as two lowercase hex digits, negative bytes included, so the serial is
		// always 8 characters. For example, bytes 0x01,0xab,0x00,0xff give "01ab00ff".
		info.serialNo = String.format("%02x%02x%02x%02x",
							data[10 + HB_UDP_HEAD.length], 
							data[11 + HB_UDP_HEAD.length],
							data[12 + HB_UDP_HEAD.length],
							data[13 + HB_UDP_HEAD.length]);
		
		/////////////////解析IP地址////////////////////////////
		short[] ipTemp = new short[4];
		for (int i = 0; i < 4; i++) 
		{
			// Masking keeps each octet unsigned, 0 to 255, instead of a negative byte value.
			ipTemp[i] = (short)(0x00ff & data[HB_UDP_HEAD.length + 14 + i]);
		}
		info.ip = String.format("%d.%d.%d.%d",ipTemp[3],ipTemp[2],ipTemp[1],ipTemp[0]);
		
		///////////////////解析服务端口///////////////////////
		info.port = dataBuffer.getShort(22 + HB_UDP_HEAD.length) & 0xFFFF;

		///////////////////解析设备名称///////////////////////
		int nNameLen = 0;
		// The name takes at most 32 bytes (41 to 72) and ends at the first zero; with no zero it
		// is all 32.
		for (int i = 24 + HB_UDP_HEAD.length; i <= 55 + HB_UDP_HEAD.length; i++) 
		{
			if (data[i] != 0x00) 
			{
				nNameLen++;
			} 
			else 
			{
				break;
			}

		}

		try 
		{
			// If decoding throws, name stays null.
			info.name = new String(data, 24 + HB_UDP_HEAD.length, nNameLen, "UTF-8");
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		return info;
	}
}
