/*
 * Opens a TCP connection, sends a playback-start request with channel, time range and video type,
 * and blocks up to 12 s for the device's reply, from which it takes the session ID used in the
 * stop, pause and resume payloads. handleRecvData runs on the received bytes: it scans for the
 * playback-start reply and stores it in mCommand, which wakes play(). After that it passes one
 * file head and then all further bytes to the callback as A/V data. Bytes it cannot use yet are
 * moved to the front of the array, and their count is returned.
 */
package com.belsalin.netsdk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//录像回放网络管理
public class PlaybackNetCtrl extends VodNetCtrl{
	private static final String TAG = PlaybackNetCtrl.class.getSimpleName();
	
	protected PlaybackNetCtrl(NetParamDef.DeviceType type){
		super(type);
	}
	
	@Override
	protected synchronized int play(String sIP, int nPort, byte nCamIndex, byte nVideoType,
			byte[] loginId, int nBeginTime, int nEndTime, NetDataCallback callback){
		// Cleared before connecting so that handleRecvData scans for the reply again instead of
		// treating bytes as stream data.
		mbResponse = false;
		if(!createTCPConnect(sIP, nPort)){
			return NetParamDef.ERROR_CONNECT_FAILED;
		}
		
		int result = NetParamDef.ERROR_RECV_TIMEOUT;
		// 12-byte little-endian payload: camera index (1), loop flag fixed at 255 (1), begin time
		// (4), end time (4), video type (1). The 12th byte stays zero.
		byte[] cmdData = new byte[12];
		ByteBuffer buffer = ByteBuffer.wrap(cmdData);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(nCamIndex);
		buffer.put((byte) 255);//只用文件类型播放，不用循环
		buffer.putInt(nBeginTime);
		buffer.putInt(nEndTime);
		buffer.put(nVideoType);
		
		mCommand.createSendData(loginId, NetParamDef.CMD_PLAYBACK_START, cmdData);
		
		long startTime = System.nanoTime();
		sendData(mCommand.getCommandBuffer());
		// On timeout waitCmd returns false and result stays ERROR_RECV_TIMEOUT. A nonzero
		// getResult means success, and zero means the device refused and getErrorCode gives the
		// reason.
		if(mCommand.waitCmd(12000L)){
			if(mCommand.getResult() != 0){
				result = 0;
				mCallback = callback;
				//获取点播ID
				byte[] responseData = mCommand.getData();
				buffer = ByteBuffer.wrap(responseData);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				// The first 4 bytes of the reply data, little-endian, are the session ID that
				// getStopData, pause and replay write out.
				mnVodId = buffer.getInt();
			}else {
				result = mCommand.getErrorCode();
			}
		}
		Log.d(TAG, "回放结果："+result+", 耗时："+(System.nanoTime()-startTime)/1000000+"ms");
		if(result != 0){
			// Any failure, including a timeout, goes through stop(), so the connection closes and
			// the parsing flags reset.
			stop();
		}
		
		return result;
	}
	
	@Override
	protected synchronized void requestData(int nContinuous, int nStartTime, int nFrameCounts, int nFrameType){
		
	}
	
	@Override
	protected synchronized void stop(){		
		// Resetting both flags makes the next play() look for a new reply and send the file head
		// again.
		closeConnect();
		mbHandleFileHead = false;
		mbResponse = false;
		mCallback = null;
	}
	
	@Override
	protected byte getProtocalVersion(){
		return 1;
	}
	
	@Override
	protected byte[] getStopData(){
		// The stop payload is only the 4-byte little-endian session ID from the last successful
		// play().
		byte[] stopData = new byte[4];
		ByteBuffer buffer = ByteBuffer.wrap(stopData);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(mnVodId);
		
		return stopData;
	}
	
	@Override
	protected synchronized boolean pause(byte[] cmdData){
		// Fills the caller's 8-byte array rather than sending: ID in bytes 0-3 and 1 (pause) in
		// byte 4. Bytes 5-7 are left as given. Returns false without touching the array if not
		// connected or if the length is not 8.
		if(!isConnected() || cmdData == null 
				|| 8 != cmdData.length){
			return false;
		}
		
		ByteBuffer buffer = ByteBuffer.wrap(cmdData);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(mnVodId);
		buffer.put((byte) 1);
		
		mbPause = true;
		return true;
	}
	
	@Override
	protected synchronized boolean replay(byte[] cmdData){
		if(!isConnected() || cmdData == null 
				|| 8 != cmdData.length){
			return false;
		}
		
		ByteBuffer buffer = ByteBuffer.wrap(cmdData);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		// Same layout as pause(), but byte 4 is 0 to resume.
		buffer.putInt(mnVodId);
		buffer.put((byte) 0);
		
		mbPause = false;
		return true;
	}
	
	@Override
	protected int handleRecvData(byte[] dataBuffer, int nLength){
		int nOffset = 0, nRemainLen = nLength;
		short nCmdDataLen = 0;

		ByteBuffer buffer = ByteBuffer.wrap(dataBuffer, 0, nLength);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		// 检测是否有命令应答
		while (!mbResponse) {
			// A header needs CMD_HEAD_LENGTH bytes. Fewer bytes are kept for the next call.
			if (nRemainLen < NetParamDef.CMD_HEAD_LENGTH) {
				break;
			}

			// Resync: if no header flag is found at this offset, slide by one byte. Three stray
			// bytes before a header take three passes.
			if (NetParamDef.CMD_HEAD_FLAG != buffer.getInt(nOffset)) {
				nOffset++;
				nRemainLen--;
				continue;
			}
			// A header of another command: skip its 4-byte flag and keep scanning.
			if (NetParamDef.CMD_PLAYBACK_START != buffer.getShort(nOffset + 8)) {
				nOffset += 4;
				nRemainLen -= 4;
				continue;
			}

			// 检查是否收取到一个完整包
			nCmdDataLen = buffer.getShort(nOffset + 10);
			// The length at offset 10 is a signed short. A negative value is read as 0, so a
			// header-only reply still counts.
			if (nCmdDataLen < 0) {
				nCmdDataLen = 0;
			}
			// An incomplete reply, for example with 4 data bytes but fewer than CMD_HEAD_LENGTH+4
			// remaining, is kept until more data arrives.
			if (nCmdDataLen + NetParamDef.CMD_HEAD_LENGTH > nRemainLen) {
				break;
			}

			// Setting the flag ends the loop, and setRecvData wakes the thread in play().
			mbResponse = true;
			// 保存完整命令包
			mCommand.setRecvData(dataBuffer, nOffset, nCmdDataLen);
			nOffset += (nCmdDataLen + NetParamDef.CMD_HEAD_LENGTH);
			nRemainLen -= (nCmdDataLen + NetParamDef.CMD_HEAD_LENGTH);
		}

		if (mbResponse && nRemainLen > 0) {
			NetDataCallback callback = mCallback;

			// NVR还需要处理文件头
			if (NetParamDef.DeviceType.DEV_TYPE_NVR == mDeviceType) {
				// For NVR, the file head arrives as a CMD_STREAM_TYPE packet. A partial header or
				// packet is compacted and its length returned.
				if (nRemainLen < NetParamDef.CMD_HEAD_LENGTH) {
					buffer.position(nOffset);
					buffer.compact();
					return nRemainLen;
				}

				// 处理命令头,检测是否有文件头包
				if (NetParamDef.CMD_HEAD_FLAG == buffer.getInt(nOffset)
						&& NetParamDef.CMD_STREAM_TYPE == buffer.getShort(nOffset + 8)) {
					nCmdDataLen = buffer.getShort(nOffset + 10);
					if (nRemainLen < nCmdDataLen + NetParamDef.CMD_HEAD_LENGTH) {
						buffer.position(nOffset);
						buffer.compact();
						return nRemainLen;
					}

					// 是否是文件流头包
					if (!mbHandleFileHead && null != callback) {
						mbHandleFileHead = true;
						callback.onNetData(NetDataCallback.DataType.DATA_TYPE_FILEHEAD,
								dataBuffer, nOffset + NetParamDef.CMD_HEAD_LENGTH,
								nCmdDataLen, 0);
					}

					nOffset += nCmdDataLen + NetParamDef.CMD_HEAD_LENGTH;
					nRemainLen -= nCmdDataLen + NetParamDef.CMD_HEAD_LENGTH;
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
				if (nRemainLen > 0) {
					callback.onNetData(NetDataCallback.DataType.DATA_TYPE_AVDATA, dataBuffer, nOffset,
							nRemainLen, 0);
				}
			}

			// Every remaining byte counts as used, even when the callback is null and nothing was
			// delivered.
			nOffset += nRemainLen;
			nRemainLen = 0;
		}

		// compact() copies bytes nOffset..nLength-1 to index 0. For nLength 100 and nOffset 90, it
		// moves 10 bytes and returns 10.
		if (nRemainLen > 0) {
			buffer.position(nOffset);
			buffer.compact();
		}

		return nRemainLen;
	}
}
