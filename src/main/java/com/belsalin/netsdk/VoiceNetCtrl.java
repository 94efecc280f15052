/*
 * Starts a voice talk session over a binary command link and passes the device's audio stream to a
 * callback. play sends VOICE_START with no data and waits on mCommand, which handleRecvData fills
 * when it finds a VOICE_START header. After that reply, handleRecvData sends all later bytes as AV
 * data, first sending the shared default file head once. stop closes the link and clears the
 * talking, reply and file-head flags.
 */
package com.belsalin.netsdk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VoiceNetCtrl extends BaseNetControl {

	private static final int RESPONSE_WAIT_TIME = 12000;
	/**
	 * Shared by every instance and built once: the FILEHEAD_STREAMV30 tag followed by zeros.
	 */
	private static final byte [] fileHead;
	
	private NetCommand mCommand;
	private boolean mbResponse;
	private boolean mbTalking;
	private boolean mbHandleFileHead;
	
	static {
		fileHead = new byte[NetParamDef.FILEHEAD_LENGTH];
		System.arraycopy(NetParamDef.FILEHEAD_STREAMV30.getBytes(), 0, 
				fileHead, 0, NetParamDef.FILEHEAD_STREAMV30.length());
	}
	
	protected VoiceNetCtrl() {
	}

	/**
	 * Returns 0 on success, ERROR_CONNECT_FAILED, ERROR_RECV_TIMEOUT, or the device error code;
	 * mbResponse is cleared first so the reply search starts over.
	 */
	protected synchronized int play(String address, int nPort, 
			byte [] loginId, NetDataCallback callback) {
		int nResult = NetParamDef.ERROR_RECV_TIMEOUT;
		
		mbResponse = false;
		
		if (!createTCPConnect(address, nPort)) {
			return NetParamDef.ERROR_CONNECT_FAILED;
		}
		
		if (mCommand == null) {
			mCommand = new NetCommand();
		}
		
		// 请求对讲
		mCommand.createSendData(loginId, NetParamDef.CMD_VOICE_START, null);
		sendData(mCommand.getCommandBuffer());

		if (mCommand.waitCmd(RESPONSE_WAIT_TIME)) {
			if (mCommand.getResult() != 0) {
				mbTalking = true;
				mCallback = callback;
				nResult = 0;
			} else {
				nResult = mCommand.getErrorCode();
			}
		}
		
		if (nResult != 0) {
			closeConnect();
		}
		
		return nResult;
	}
	
	protected boolean isTalking() {
		return mbTalking;
	}
	
	protected synchronized void stop() {
		closeConnect();
		
		mCallback = null;
		
		mbTalking = false;
		mbResponse = false;
		mbHandleFileHead = false;
	}

	@Override
	protected int handleRecvData(byte[] dataBuffer, int nLength) {
		// 命令头长度为16字节
		if (nLength < NetParamDef.CMD_HEAD_LENGTH)
		{
			return nLength;
		}
		
		int nOffset = 0;
		int nRemainLen = nLength;
		ByteBuffer buffer = ByteBuffer.wrap(dataBuffer, 0, nLength);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		while(!mbResponse) {
			if (nRemainLen < NetParamDef.CMD_HEAD_LENGTH) {
				break;
			}
			
			// 命令标记
			if (NetParamDef.CMD_HEAD_FLAG != buffer.getInt(nOffset)) {
				++nOffset;
				--nRemainLen;
				
				continue;
			}
			
			if (NetParamDef.CMD_VOICE_START != buffer.getShort(nOffset + 8)) {
				nOffset += 4;
				nRemainLen -= 4;
				
				continue;
			}
			
			mbResponse = true;
			mCommand.setRecvData(dataBuffer, nOffset, (short)0);
			
			nOffset += NetParamDef.CMD_HEAD_LENGTH;
			nRemainLen -= NetParamDef.CMD_HEAD_LENGTH;
		}
		
		if (mbResponse && nRemainLen > 0) {
			NetDataCallback callback = mCallback;
			if (callback != null) {
				if (!mbHandleFileHead) {
					mbHandleFileHead = true;
					callback.onNetData(NetDataCallback.DataType.DATA_TYPE_FILEHEAD, 
							fileHead, 0, NetParamDef.FILEHEAD_LENGTH, 0);
				}
				
				callback.onNetData(NetDataCallback.DataType.DATA_TYPE_AVDATA, 
						dataBuffer, nOffset, nRemainLen, 0);
			}
			
			// All remaining bytes count as used even when no callback is set, so nothing carries
			// over and 0 is returned.
			nOffset = nLength;
			nRemainLen = 0;
		}
		
		if (nRemainLen > 0) {
			buffer.position(nOffset);
			buffer.compact();
		}

		return nRemainLen;
	}
}
