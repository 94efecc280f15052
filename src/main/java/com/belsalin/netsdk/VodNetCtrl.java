/*
 * Plays back a recorded stream from a device over a binary command protocol. play sends an 84-byte
 * VOD start request and waits for the reply, which handleRecvData passes to mCommand while
 * mbResponse is false. The reply gives the VOD id that requestData and stop put into their
 * commands. handleRecvData then sends stream data to the callback: a device file head once,
 * payloads after SENDDATA commands (with mnLastLackLength carrying a payload split across reads)
 * and raw bytes, and a stop command drops whatever is left. stop sends the stop command, closes
 * the link and clears the state, so a new play starts fresh.
 */
package com.belsalin.netsdk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VodNetCtrl extends BaseNetControl {
	private final String TAG = "VodNetCtrl";
	
	protected final int RESPONSE_WAIT_TIME = 12 * 1000;

	protected byte [] fileHead;
	protected byte [] mLoginId;
	protected int mnVodId;
	
	protected volatile NetCommand mCommand = new NetCommand();

	protected NetParamDef.DeviceType mDeviceType;
	
	protected boolean mbResponse;
	protected boolean mbHandleFileHead;
	
	protected int mnLastLackLength;
	
	protected VodNetCtrl(NetParamDef.DeviceType deviceType) {
		mDeviceType = deviceType;
		mnNoDataThreshold = 30000000000L;
		
		// 创建默认文件头
		if (NetParamDef.DeviceType.DEV_TYPE_DVR == deviceType) {
			fileHead = new byte[NetParamDef.FILEHEAD_LENGTH];
			System.arraycopy(NetParamDef.FILEHEAD_STREAMV20.getBytes(), 0,
					fileHead, 0, NetParamDef.FILEHEAD_STREAMV20.length());
		} else if (NetParamDef.DeviceType.DEV_TYPE_IPC == deviceType) {
			fileHead = new byte[NetParamDef.FILEHEAD_LENGTH];
			System.arraycopy(NetParamDef.FILEHEAD_STREAMV30.getBytes(), 0,
					fileHead, 0, NetParamDef.FILEHEAD_STREAMV30.length());
		}
		
		mbPause = true;
	}

	/**
	 * Returns 0 on success, ERROR_CONNECT_FAILED, ERROR_RECV_TIMEOUT when no reply arrives in
	 * time, or the device's error code when the reply result is 0; any failure after a connect
	 * closes the link.
	 */
	protected synchronized int play(String address, int nPort,
			byte nChannelIndex, byte nStreamType, byte[] loginId,
			int nStartTime, int nStopTime, NetDataCallback callback) {
		int nResult = NetParamDef.ERROR_RECV_TIMEOUT;
		
		mLoginId = loginId;
		
		if (!createTCPConnect(address, nPort)) {
			return NetParamDef.ERROR_CONNECT_FAILED;
		}
		
		// Request layout: byte 0 channel, byte 1 0xFF, bytes 2-3 the short 1, bytes 4-7 start,
		// bytes 8-11 stop, byte 68 stream type, all else zero.
		byte [] data = new byte[84];
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(nChannelIndex);
		buffer.put((byte)-1);
		buffer.putShort((short)1);
		buffer.putInt(nStartTime);
		buffer.putInt(nStopTime);
		buffer.put(68, nStreamType);
		
		// 请求点播
		mCommand.createSendData(loginId, NetParamDef.CMD_VOD_START, data);
		long startTime = System.nanoTime();
		// Clearing mbResponse before sending makes handleRecvData look for the start reply again
		// instead of passing bytes on as stream data.
		mbResponse = false;
		sendData(mCommand.getCommandBuffer());
		
		if (mCommand.waitCmd(RESPONSE_WAIT_TIME)) {
			if (mCommand.getResult() != 0) {
				nResult = 0;
				mCallback = callback;
				
				byte [] resultData = mCommand.getData();
				buffer = ByteBuffer.wrap(resultData);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				
				// The first little-endian int of the reply data is the VOD id.
				mnVodId = buffer.getInt();
				
				// Asks for one frame from the start time, not continuous, frame type 0.
				requestData(0, nStartTime, 1, 0);
			} else {
				nResult = mCommand.getErrorCode();
			}
		}
		Log.d(TAG, "点播处理结果：" + nResult + ", 耗时=" + (System.nanoTime() - startTime) / 1000000
				+ "ms");
		if (nResult != 0) {
			closeConnect();
		}
		
		return nResult;
	}

	protected synchronized void requestData(int nContinuous, int nStartTime,
			int nFrameCounts, int nFrameType) {
		if (!isConnected()) {
			return;
		}
		
		// The body is 36 bytes with only the first five ints set; a separate NetCommand leaves
		// mCommand's reply state alone.
		byte [] data = new byte[4 * 9];
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(mnVodId);
		buffer.putInt(nContinuous);
		buffer.putInt(nStartTime);
		buffer.putInt(nFrameCounts);
		buffer.putInt(nFrameType);

		NetCommand cmd = new NetCommand();
		cmd.createSendData(mLoginId, NetParamDef.CMD_VOD_SENDDATA, data);
		sendData(cmd.getCommandBuffer());
	}
	
	/**
	 * When already disconnected it returns at once, leaving the flags as they were; otherwise it
	 * clears them, so the next play expects a new reply and file head.
	 */
	protected synchronized void stop() {
		if (!isConnected()) {
			return;
		}
		
		mCallback = null;
		
		byte [] data = new byte[4 * 5];
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(mnVodId);
		
		mCommand.createSendData(mLoginId, NetParamDef.CMD_VOD_STOP, data);
		sendData(mCommand.getCommandBuffer());

		closeConnect();
		
		mbHandleFileHead = false;
		mbResponse = false;
		mnLastLackLength = 0;
	}
	
	/**
	 * Only sets mbPause while connected; returns false otherwise.
	 */
	protected synchronized boolean pause(byte [] cmdData) {
		if (!isConnected()) {
			return false;
		}
		
		mbPause = true;
		
		return true;
	}
	
	protected synchronized boolean replay(byte [] cmdData) {
		if (!isConnected()) {
			return false;
		}
		
		mbPause = false;
		
		return true;
	}

	protected byte getProtocalVersion() {
		return 2;
	}
	
	protected byte [] getStopData() {
		return null;
	}
	
	/**
	 * Returns the count of unused bytes, moved to the start of dataBuffer by compact.
	 */
	@Override
	protected int handleRecvData(byte[] dataBuffer, int nLength) {
		int nOffset = 0;
		int nRemainLength = nLength;
		short nCmdDataLength = 0;
		ByteBuffer buffer = ByteBuffer.wrap(dataBuffer, 0, nLength);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		// 从数据缓冲区中提取请求点播命令
		while(!mbResponse) {
			// 命令头长度为16字节
			if (nRemainLength < NetParamDef.CMD_HEAD_LENGTH) {
				break;
			}
			
			// 命令标记
			if (NetParamDef.CMD_HEAD_FLAG != buffer.getInt(nOffset)) {
				++nOffset;
				--nRemainLength;
				
				continue;
			}
			
			if (NetParamDef.CMD_VOD_START != buffer.getShort(nOffset + 8)) {
				nOffset += 4;
				nRemainLength -= 4;
				
				continue;
			}
			
			nCmdDataLength = buffer.getShort(nOffset + 10);
			// The length is read as a signed short, so a negative value is treated as no data.
			if (nCmdDataLength < 0) {
				nCmdDataLength = 0;
			}
			
			if (nRemainLength < NetParamDef.CMD_HEAD_LENGTH
					+ nCmdDataLength) {
				break;
			}
			
			mbResponse = true;
			// 设置回复命令数据
			mCommand.setRecvData(dataBuffer, nOffset, nCmdDataLength);
			
			nOffset += NetParamDef.CMD_HEAD_LENGTH + nCmdDataLength;
			nRemainLength -= NetParamDef.CMD_HEAD_LENGTH + nCmdDataLength;
		}
		
		// 处理音视频数据
		if (mbResponse && nRemainLength > 0) {
			int nDataLen = 0;
			NetDataCallback callback = mCallback;
			// 上次剩余的数据，继续提交给应用程序
			if (mnLastLackLength > 0) {
				nDataLen = (nRemainLength > mnLastLackLength ? mnLastLackLength : nRemainLength);
				
				if (callback != null) {
					callback.onNetData(NetDataCallback.DataType.DATA_TYPE_AVDATA,
							dataBuffer, nOffset, nDataLen, 0);
				}
				
				nOffset += nDataLen;
				nRemainLength -= nDataLen;
				
				mnLastLackLength -= nDataLen;
			}
			
			while(nRemainLength >= NetParamDef.CMD_HEAD_LENGTH) {
				// By default the whole remainder is forwarded, so bytes without the command flag,
				// or with an unhandled command, go to the callback as stream data.
				nDataLen = nRemainLength;

				// 处理命令
				if (NetParamDef.CMD_HEAD_FLAG == buffer.getInt(nOffset)) { // 有可能是命令数据
					short cmd = buffer.getShort(nOffset + 8);
					nCmdDataLength = buffer.getShort(nOffset + 10);
					// 文件头
					if (NetParamDef.CMD_STREAM_TYPE == cmd) {
						if (nRemainLength < NetParamDef.CMD_HEAD_LENGTH
								+ nCmdDataLength) {
							break;
						}
						
						// 提交文件头
						if (callback != null && !mbHandleFileHead) {
							// Only the first device file head is forwarded; later ones are
							// consumed and skipped.
							mbHandleFileHead = true;
							callback.onNetData(NetDataCallback.DataType.DATA_TYPE_FILEHEAD,
									dataBuffer, nOffset + 
									NetParamDef.CMD_HEAD_LENGTH, 
									nCmdDataLength, 0);
						}
						nOffset += NetParamDef.CMD_HEAD_LENGTH + nCmdDataLength;
						nRemainLength -= NetParamDef.CMD_HEAD_LENGTH + nCmdDataLength;
						
						nDataLen = 0;
					} else if (NetParamDef.CMD_VOD_SENDDATA == cmd) {	// 音视频数据（实际流数据）
						if (nRemainLength < NetParamDef.CMD_HEAD_LENGTH
								+ nCmdDataLength) {
							break;
						}
						
						nOffset += NetParamDef.CMD_HEAD_LENGTH + nCmdDataLength;
						nRemainLength -= NetParamDef.CMD_HEAD_LENGTH + nCmdDataLength;
						
						// The last int of the SENDDATA command data gives the length of the
						// payload that follows it.
						nDataLen = buffer.getInt(nOffset - 4);
						if (nDataLen > nRemainLength) {
							mnLastLackLength = nDataLen - nRemainLength;
							nDataLen = nRemainLength;
						}
					} else if (NetParamDef.CMD_VOD_STOP == cmd) {
						if (nRemainLength < NetParamDef.CMD_HEAD_LENGTH
								+ nCmdDataLength) {
							break;
						}
						
						// A stop command ends the stream, and every byte after it is dropped.
						nOffset = nLength;
						nRemainLength = 0;
						nDataLen = 0;
					}
				}
				
				if (callback != null) {
					// 非NVR设备，由客户端提交默认文件头
					if (!mbHandleFileHead && 
							NetParamDef.DeviceType.DEV_TYPE_NVR != mDeviceType) {
						mbHandleFileHead = true;
						callback.onNetData(NetDataCallback.DataType.DATA_TYPE_FILEHEAD,
								fileHead, 0, NetParamDef.FILEHEAD_LENGTH, 0);
					}
					
					if (nDataLen > 0) {
						callback.onNetData(NetDataCallback.DataType.DATA_TYPE_AVDATA,
								dataBuffer, nOffset, nDataLen, 0);
					}

				}
				
				if (nDataLen > 0) {
					nRemainLength -= nDataLen;
					nOffset += nDataLen;
				}
			}
		}
		
		// 保存剩余的数据
		if (nRemainLength > 0) {
			buffer.position(nOffset);
			buffer.compact();
		}
		
		return nRemainLength;
	}

	
}
