/*
 * Runs live view for one channel over TCP: play() sends a realplay request with channel and stream
 * type, then waits up to RESPONSE_WAIT_TIME for the reply. handleRecvData finds that reply in the
 * byte stream and stores it in mCommand, which wakes play(). It then gives the callback one file
 * head and passes every later byte as A/V data. DVR and IPC instances use a fixed head built in
 * the constructor, while NVR takes its head from the first stream-type packet. stop() resets the
 * parsing state, and getStopCmdData builds the stop payload from channel, stream type and local
 * port.
 */
package com.belsalin.netsdk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//实时预览网络管理
/**
 * FileName    : PreviewNetCtrl.java
 */
public class PreviewNetCtrl extends BaseNetControl{
	private static final String TAG = "PreviewNetCtrl";
	
	//等待应答时长
	private static final int RESPONSE_WAIT_TIME = 12000;//毫秒
	//文件头
	private byte[] fileHead;
	//设备类型
	private NetParamDef.DeviceType mDeviceType;
	//通道序号
	private byte mnChannelIndex;
	//码流类型
	private byte mnStreamType;
	//标记是否已近处理响应包
	private boolean mbResponse;
	//标记是否已发送文件头包
	private boolean mbHandleFileHead;
	//命令工具
	private NetCommand mCommand = new NetCommand();
	
	protected PreviewNetCtrl(NetParamDef.DeviceType type, int nChannelIndex){
		mDeviceType = type;
		// Only the low 8 bits are kept, so 256 becomes 0.
		mnChannelIndex = (byte) nChannelIndex;
		mnNoDataThreshold = 30000000000L;
		
		// DVR and IPC get a FILEHEAD_LENGTH array that starts with a version identifier in the
		// platform charset and is zero after it. For NVR, fileHead stays null and the head comes
		// from the stream.
		if(NetParamDef.DeviceType.DEV_TYPE_DVR == type){
			fileHead = new byte[NetParamDef.FILEHEAD_LENGTH];
			byte[] idBytes = NetParamDef.FILEHEAD_STREAMV20.getBytes();
			System.arraycopy(idBytes, 0, fileHead, 0, idBytes.length);
		}else if(NetParamDef.DeviceType.DEV_TYPE_IPC == type){
			fileHead = new byte[NetParamDef.FILEHEAD_LENGTH];
			byte[] idBytes = NetParamDef.FILEHEAD_STREAMV30.getBytes();
			System.arraycopy(idBytes, 0, fileHead, 0, idBytes.length);
		}
	}
	
	protected synchronized int play(String sIP, int nPort, byte nStreamType, byte[] loginId, 
			NetDataCallback callback){
		if(!createTCPConnect(sIP, nPort)){
			return NetParamDef.ERROR_CONNECT_FAILED;
		}
		
		int result = NetParamDef.ERROR_RECV_TIMEOUT;
		mnStreamType = nStreamType;
		// 21-byte payload with channel in byte 0, stream type in byte 1, and zeros after.
		byte[] cmdData = new byte[21];
		cmdData[0] = mnChannelIndex;
		cmdData[1] = nStreamType;
		
		long startTime = System.nanoTime();
		mCommand.createSendData(loginId, NetParamDef.CMD_REALPLAY, cmdData);
		// Cleared just before sending so that handleRecvData looks for this request's reply.
		mbResponse = false;
		sendData(mCommand.getCommandBuffer());
		
		if(mCommand.waitCmd(RESPONSE_WAIT_TIME)){
			// Nonzero getResult means success. Zero means the device refused, and getErrorCode
			// gives the reason.
			if(mCommand.getResult() != 0){
				result = 0;
				mCallback = callback;
			}else {
				result = mCommand.getErrorCode();
			}
		}
		Log.d(TAG, "通道"+mnChannelIndex+"预览处理结果："+result+", 耗时："+(System.nanoTime()-startTime)/1000000+"ms");
		
		if(result != 0){
			// On failure only the connection closes. mbHandleFileHead keeps its value until
			// stop().
			closeConnect();
		}
		
		return result;
	}
	
	protected synchronized void stop(){
		closeConnect();
		mbHandleFileHead = false;
		mbResponse = false;
		mCallback = null;
	}
	
	protected byte[] getStopCmdData(){
		// 4 bytes little-endian: channel, stream type, local port as a 16-bit value. Port 50000 is
		// stored as bytes 0x50 0xC3.
		byte[] cmdData = new byte[4];
		ByteBuffer buffer = ByteBuffer.wrap(cmdData);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(mnChannelIndex);
		buffer.put(mnStreamType);
		buffer.putShort((short) mnLocalPort);
		
		return cmdData;
	}
	
	@Override
	protected int handleRecvData(byte[] dataBuffer, int nLength){
		int nOffset = 0, nRemainLength = nLength;
		short dataLen = 0;

		ByteBuffer buffer = ByteBuffer.wrap(dataBuffer, 0, nLength);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		// 检测是否有命令应答
		while (!mbResponse) {
			// Fewer bytes than a header are kept for the next call.
			if (nRemainLength < NetParamDef.CMD_HEAD_LENGTH) {
				break;
			}

			// Slide by one byte until the header flag lines up.
			if (NetParamDef.CMD_HEAD_FLAG != buffer.getInt(nOffset)) {
				nOffset++;
				nRemainLength--;
				continue;
			}
			// Skip a header that belongs to another command.
			if (NetParamDef.CMD_REALPLAY != buffer.getShort(nOffset + 8)) {
				nOffset += 4;
				nRemainLength -= 4;
				continue;
			}

			// 检查是否收到一个完成包
			dataLen = buffer.getShort(nOffset + 10);
			// A negative signed length is read as 0.
			if (dataLen < 0) {
				dataLen = 0;
			}
			// An incomplete reply waits for more data.
			if (nRemainLength < dataLen + NetParamDef.CMD_HEAD_LENGTH) {
				break;
			}

			mbResponse = true;
			mCommand.setRecvData(dataBuffer, nOffset, dataLen);
			nOffset += (dataLen + NetParamDef.CMD_HEAD_LENGTH);
			nRemainLength -= (dataLen + NetParamDef.CMD_HEAD_LENGTH);
		}

		if (mbResponse && nRemainLength > 0) {
			NetDataCallback callback = mCallback;

			// NVR还需要处理文件头
			if (NetParamDef.DeviceType.DEV_TYPE_NVR == mDeviceType) {
				// Head packet cut off: compact it and return its length.
				if (nRemainLength < NetParamDef.CMD_HEAD_LENGTH) {
					buffer.position(nOffset);
					buffer.compact();
					return nRemainLength;
				}

				// 处理命令头,检测是否有文件头包
				if (NetParamDef.CMD_HEAD_FLAG == buffer.getInt(nOffset)
						&& NetParamDef.CMD_STREAM_TYPE == buffer.getShort(nOffset + 8)) {
					dataLen = buffer.getShort(nOffset + 10);
					if (nRemainLength < dataLen + NetParamDef.CMD_HEAD_LENGTH) {
						buffer.position(nOffset);
						buffer.compact();
						return nRemainLength;
					}

					// 是否是文件流头包
					if (!mbHandleFileHead && null != callback) {
						mbHandleFileHead = true;
						callback.onNetData(NetDataCallback.DataType.DATA_TYPE_FILEHEAD,
								dataBuffer, nOffset + NetParamDef.CMD_HEAD_LENGTH,
								dataLen, 0);
					}

					nOffset += dataLen + NetParamDef.CMD_HEAD_LENGTH;
					nRemainLength -= dataLen + NetParamDef.CMD_HEAD_LENGTH;
				}
			}

			if (null != callback) {
				// 处理文件头
				if (!mbHandleFileHead && mDeviceType != NetParamDef.DeviceType.DEV_TYPE_NVR) {
					mbHandleFileHead = true;

					callback.onNetData(NetDataCallback.DataType.DATA_TYPE_FILEHEAD, fileHead, 0,
							NetParamDef.FILEHEAD_LENGTH, 0);
				}
				// 送出处理流
				if (nRemainLength > 0) {
					callback.onNetData(NetDataCallback.DataType.DATA_TYPE_AVDATA, dataBuffer,
							nOffset, nRemainLength, 0);
				}
			}

			// All input counts as used, even with no callback.
			nOffset = nLength;
			nRemainLength = 0;
		}

		// compact() moves unread bytes to index 0 and returns their count.
		if (nRemainLength > 0) {
			buffer.position(nOffset);
			buffer.compact();
		}

		return nRemainLength;
	}
}
