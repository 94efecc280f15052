/*
 * Builds request packets as a fixed SMS_CMD_HEAD_LENGTH header followed by GB2312-encoded XML. A
 * sender blocks in waitCmd until a receiving thread calls setRecvData, which decodes the reply
 * body and calls notify. Each request must call createSendData before waitCmd, because it clears
 * the success flag and the previous reply.
 */
package com.belsalin.netsdk;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * FileName    : SMSNetCommand.java
 * 将业务请求、应答命令进行XML封装
 */
public class SMSNetCommand {
	private static final String charsetName = "GB2312";
	//命令缓存
	private byte[] mSendBuffer;
	//命令响应：成功？
	private boolean mbWaitSuccess;
	//命令响应中的XML字符串
	private String mResponseXML;
	//等待的命令类型
	private byte mWaitCmdType;
	/**
	 * Byte length of the last reply body. 0 if none.
	 */
	private int mnDataLength;
	
	protected void createSendData(byte cmdType, byte mainType, String xmlData){
		mnDataLength = 0;
		mbWaitSuccess = false;
		// Stores mainType, not cmdType. getWaitCommandType returns it.
		mWaitCmdType = mainType;
		mResponseXML = "";
		
		byte[] dataBuf = null;
		try {
			if(null != xmlData){
				dataBuf = xmlData.getBytes(charsetName);
			}
		}catch (UnsupportedEncodingException e){
			e.printStackTrace();
		}

		// Header plus encoded XML. Null XML or an encoding failure gives a header-only packet.
		int nTotalLen = (null == dataBuf) ? NetParamDef.SMS_CMD_HEAD_LENGTH : NetParamDef.SMS_CMD_HEAD_LENGTH+dataBuf.length;
		// The buffer is reused only when its length matches.
		if(null == mSendBuffer || nTotalLen != mSendBuffer.length){			
			mSendBuffer = new byte[nTotalLen];
		}
		
		ByteBuffer buffer = ByteBuffer.wrap(mSendBuffer);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		//设置命令头
		//长度
		buffer.putInt(nTotalLen);
		//起始
		buffer.put((byte) 0);
		buffer.put((byte) 9);
		//命令
		buffer.put(cmdType);
		// Absolute puts leave the position where it is, after the command byte.
		buffer.put(24, (byte) 1);
		buffer.put(25, (byte) 1);
		
		//设置命令头后面的命令参数
		if(nTotalLen > NetParamDef.SMS_CMD_HEAD_LENGTH){
			buffer.position(NetParamDef.SMS_CMD_HEAD_LENGTH);
			buffer.put(dataBuf);
		}
	}
		
	/**
	 * createSendData clears the flag, so a reply recorded since then returns at once. Returns
	 * true only if setRecvData ran after createSendData.
	 */
	protected boolean waitCmd(long millis){
		try{
			synchronized(this){
				// wait can also end on timeout or cancelWait. The return value is the flag itself.
				if(!mbWaitSuccess){
					wait(millis);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return mbWaitSuccess;
	}
	
	public void cancelWait(){
		// Clearing the flag before notify makes a waiting waitCmd return false.
		mbWaitSuccess = false;
		
		synchronized(this){
			notify();
		}
	}
	
	public void setRecvData(byte[] data, int nOffset, int nLength){
		mnDataLength = nLength;
		// A zero length leaves mResponseXML unchanged. createSendData set it to "".
		if(mnDataLength != 0){
			try {
				// nLength counts body bytes only, read starting just after the header.
				mResponseXML = new String(data, nOffset+NetParamDef.SMS_CMD_HEAD_LENGTH, nLength, charsetName);
			}catch(UnsupportedEncodingException e) { 
				e.printStackTrace();
			}
		}
		
		mbWaitSuccess = true;
		
		synchronized(this) {
			notify();
		}
	}
	
	protected byte[] getSendBuffer(){
		return mSendBuffer;
	}
	
	protected byte getWaitCommandType(){
		return mWaitCmdType;
	}
	
	protected int getDataLength(){
		return mnDataLength;
	}
	
	protected String getResponseXML(){
		return mResponseXML;
	}
}
