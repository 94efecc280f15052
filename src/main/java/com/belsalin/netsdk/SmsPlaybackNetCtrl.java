/*
 * Requests recorded video for one channel and time range with an XML command over TCP, then
 * rebuilds the streamed packets into whole frames for a callback. play connects, sends a
 * GetRcdFile request and waits on mCommand, which handleRecvData fills when an XML packet arrives.
 * A reply containing SUCCESS stores the callback and sends an ImOK message. handleRecvData splits
 * received bytes into length-prefixed packets: byte 6 of each header picks XML reply or playback
 * data, and byte 7 picks file head, video frame or audio. Frame pieces collect in mFrameData
 * across calls until a header marks the last piece, and stop drops any partial frame.
 */
package com.belsalin.netsdk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class SmsPlaybackNetCtrl extends SMSNetCtrl{

	/**
	 * Time limit passed to waitCmd for the reply to the GetRcdFile request.
	 */
	private static final int RESPONSE_WAIT_TIME = 12000;
	/**
	 * Growth step for the frame buffer, 16384 bytes; the buffer starts at two steps, 32768 bytes.
	 */
	private static final int INCREASE_STEP_LENGTH = 256 * 64;
	
	private SMSNetCommand mCommand;
	/**
	 * Holds the frame being assembled; mRecvFrameLen counts its filled bytes and returns to zero
	 * after each delivered frame.
	 */
	private byte [] mFrameData = new byte[INCREASE_STEP_LENGTH * 2];
	private int mRecvFrameLen;
	
	protected SmsPlaybackNetCtrl() {
		// Read buffer holds one largest command: header plus maximum data length.
		mnReadBufferLength = NetParamDef.SMS_CMD_DATA_LENGTH_MAX + NetParamDef.SMS_CMD_HEAD_LENGTH;
	}
	
	/**
	 * Returns 0 on success, ERROR_CONNECT_FAILED when the connection fails, or ERROR_RECV_TIMEOUT
	 * when no reply arrives in time or the reply lacks SUCCESS; after a connect, any failure
	 * closes the connection.
	 */
	protected synchronized int play(String address, int nPort, String serialNo, int nChannel, 
			int nType, Calendar startTime, Calendar stopTime, NetDataCallback callback) {
		int nResult = NetParamDef.ERROR_RECV_TIMEOUT;
		
		if (!createTCPConnect(address, nPort)) {
			return NetParamDef.ERROR_CONNECT_FAILED;
		}
		
		if (mCommand == null) {
			mCommand = new SMSNetCommand();
		}
		
		// Calendar.MONTH counts from zero, so January (0) is sent as 1; the other fields are sent
		// as read.
		String strCmd = String.format(
			Locale.CHINA, 
			"<TYPE>GetRcdFile</TYPE>"
			+ "<DVRName>%s</DVRName>"
			+ "<ChnNo>%d</ChnNo>"
			+ "<TriggerType>%d</TriggerType>"
			+ "<Year1>%d</Year1>"
			+ "<Month1>%d</Month1>"
			+ "<Day1>%d</Day1>"
			+ "<Hour1>%d</Hour1>"
			+ "<Minute1>%d</Minute1>"
			+ "<Second1>%d</Second1>"
			+ "<Year2>%d</Year2>"
			+ "<Month2>%d</Month2>"
			+ "<Day2>%d</Day2>"
			+ "<Hour2>%d</Hour2>"
			+ "<Minute2>%d</Minute2>"
			+ "<Second2>%d</Second2>",
			serialNo,
			nChannel,
			nType,
			startTime.get(Calendar.YEAR),
			startTime.get(Calendar.MONTH) + 1,
			startTime.get(Calendar.DAY_OF_MONTH),
			startTime.get(Calendar.HOUR_OF_DAY),
			startTime.get(Calendar.MINUTE),
			startTime.get(Calendar.SECOND),
			stopTime.get(Calendar.YEAR),
			stopTime.get(Calendar.MONTH) + 1,
			stopTime.get(Calendar.DAY_OF_MONTH),
			stopTime.get(Calendar.HOUR_OF_DAY),
			stopTime.get(Calendar.MINUTE),
			stopTime.get(Calendar.SECOND)
		);
		
		mCommand.createSendData(NetParamDef.SMS_DATA_TYPE_VOD_INFO, NetParamDef.SMS_DATATYPE_REAL_XML, strCmd);
		sendData(mCommand.getSendBuffer());

		// waitCmd can only succeed after handleRecvData passes an XML packet to
		// mCommand.setRecvData.
		if (mCommand.waitCmd(RESPONSE_WAIT_TIME)) {
			String strResponse = mCommand.getResponseXML();
			
			if (strResponse.contains("SUCCESS")) {
				// The callback is stored before ImOK is sent, so frames streamed after ImOK find
				// it set.
				mCallback = callback;
				nResult = 0;
				// 发送开始命令
				strCmd = "<TYPE>ImOK</TYPE>";
				mCommand.createSendData(NetParamDef.SMS_DATA_TYPE_VOD_INFO, NetParamDef.SMS_DATATYPE_REAL_XML, strCmd);
				sendData(mCommand.getSendBuffer());
			}
		}
		
		if (nResult != 0) {
			closeConnect();
		}
		
		return nResult;
	}
	
	protected synchronized void stop() {
		mCallback = null;
		closeConnect();
		// Clearing the count drops any partly built frame, so the next play starts its first frame
		// at offset 0.
		mRecvFrameLen = 0;
	}

	/**
	 * Returns the count of unused bytes, which compact has moved to the start of dataBuffer so the
	 * next read can append to them.
	 */
	@Override
	protected int handleRecvData(byte[] dataBuffer, int nLength) {
		// 包头长度为28字节
		if (nLength < NetParamDef.SMS_CMD_HEAD_LENGTH) {
			return nLength;
		}
		
		int nOffset = 0;
		int nRemainLen = nLength;
		ByteBuffer buffer = ByteBuffer.wrap(dataBuffer, 0, nLength);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		while(nRemainLen >= NetParamDef.SMS_CMD_HEAD_LENGTH) {
			// The first header field is the little-endian length of the whole packet, header
			// included; with the 28-byte header, a length of 1028 leaves 1000 payload bytes.
			int nPacketLen = buffer.getInt(nOffset);

			// 包长度不足包头长度，丢弃缓冲区中的数据
			if (nPacketLen < NetParamDef.SMS_CMD_HEAD_LENGTH) {
				// A length smaller than a header cannot be walked past, so all buffered bytes are
				// dropped and 0 is returned.
				nOffset = nLength;
				nRemainLen = 0;
				break;
			}

			// An incomplete packet stops the loop; its bytes are kept for the next call.
			if (nRemainLen < nPacketLen) {
				break;
			}
			
			int nCurPacketDataLen = nPacketLen - NetParamDef.SMS_CMD_HEAD_LENGTH;
			switch(buffer.get(nOffset + 6)) {
			case NetParamDef.SMS_DATATYPE_REAL_XML:
				mCommand.setRecvData(dataBuffer, nOffset, nCurPacketDataLen);
				break;
			case NetParamDef.SMS_DATA_TYPE_VOD_DATA:
				NetDataCallback.DataType type = NetDataCallback.DataType.DATA_TYPE_UNKNOWN;
				NetDataCallback callback = mCallback;
				
				switch(buffer.get(nOffset + 7)) {
				// 文件头
				case NetParamDef.SMS_FRAME_TYPE_HEAD:
					// The payload must hold eight 32-bit fields and the codec byte after them at
					// offset 32, so at least 33 bytes.
					if (nCurPacketDataLen < 8 * 4 + 1) {
						break;
					}
					type = NetDataCallback.DataType.DATA_TYPE_FILEHEAD;
					// A fresh head is built: the FILEHEAD_STREAMMEDIA tag at the start, video
					// format at 16, fields 0 to 2 as shorts at 20 to 24, audio format at 28, field
					// 4 at 32, and fields 6 and 5 as shorts at 36 and 38.
					byte [] fileHead = new byte [NetParamDef.FILEHEAD_LENGTH];
					ByteBuffer bfFileHead = ByteBuffer.wrap(fileHead);
					bfFileHead.order(ByteOrder.LITTLE_ENDIAN);
					bfFileHead.put(NetParamDef.FILEHEAD_STREAMMEDIA.getBytes());
					int nPosition = nOffset + NetParamDef.SMS_CMD_HEAD_LENGTH;
					// 视频类型
					int nVideoFormat = NetParamDef.PLAY_VIDEO_FORMAT_H264;
					switch(buffer.get(nPosition + 8 * 4))
					{
					// H.264
					case 0x1C:
						nVideoFormat = NetParamDef.PLAY_VIDEO_FORMAT_H264;
						break;
					default:
						break;
					}
					// 视频格式
					bfFileHead.putInt(16, nVideoFormat);
					bfFileHead.putShort(20, (short)buffer.getInt(nPosition + 0 * 4));
					bfFileHead.putShort(22, (short)buffer.getInt(nPosition + 1 * 4));
					bfFileHead.putShort(24, (short)buffer.getInt(nPosition + 2 * 4));
					
					// 音频类型
					int nAudioFormat = NetParamDef.PLAY_AUDIO_FORMAT_G711_ALAW;
					// 0x10007 maps to G.711 A-law and 0x15001 to MP3; any other code keeps the
					// A-law default.
					switch (buffer.getInt(nPosition + 3 * 4)) {
					case 0x10007:
						nAudioFormat = NetParamDef.PLAY_AUDIO_FORMAT_G711_ALAW;
						break;
					case 0x15001:
						nAudioFormat = NetParamDef.PLAY_AUDIO_FORMAT_MP3;
						break;
					default:
						break;
					}
					bfFileHead.putInt(32, buffer.getInt(nPosition + 4 * 4));
					// 音频格式
					bfFileHead.putInt(28, nAudioFormat);
					bfFileHead.putShort(36, (short)buffer.getInt(nPosition + 6 * 4));
					bfFileHead.putShort(38, (short)buffer.getInt(nPosition + 5 * 4));
					
					if (callback != null) {
						callback.onNetData(NetDataCallback.DataType.DATA_TYPE_FILEHEAD, 
								fileHead, 0, NetParamDef.FILEHEAD_LENGTH, 0);
					}
					break;
				case NetParamDef.SMS_FRAME_TYPE_BP:
					type = NetDataCallback.DataType.DATA_TYPE_PFRAME;
				case NetParamDef.SMS_FRAME_TYPE_I:
					if (NetDataCallback.DataType.DATA_TYPE_UNKNOWN == type) {
						type = NetDataCallback.DataType.DATA_TYPE_IFRAME;
					}
				case NetParamDef.SMS_FRAME_TYPE_AUDIO:
					if (NetDataCallback.DataType.DATA_TYPE_UNKNOWN == type) {
						type = NetDataCallback.DataType.DATA_TYPE_AUDIO;
					}
					// 扩充帧缓冲区
					if (mRecvFrameLen + nCurPacketDataLen > mFrameData.length) {
						int nNewLength = INCREASE_STEP_LENGTH + mFrameData.length;
						
						byte [] frameBuffer = new byte [nNewLength];
						System.arraycopy(mFrameData, 0, frameBuffer, 0, mRecvFrameLen);
						mFrameData = frameBuffer;
					}
					// 保存帧数据
					System.arraycopy(dataBuffer, 
							nOffset + NetParamDef.SMS_CMD_HEAD_LENGTH, 
							mFrameData, mRecvFrameLen, nCurPacketDataLen);
					mRecvFrameLen += nCurPacketDataLen;
					// 最后一帧
					if (1 == buffer.get(nOffset + 25)) {
						if (callback != null) {
							// 时间戳
							int timeH = buffer.getInt(nOffset + 8);
							int timeL = buffer.getInt(nOffset + 12);
							
							long timestamp = NetDataTypeTransform.int2long(timeH, timeL);
							
							timestamp += TimeZone.getDefault().getRawOffset();
							
							// The callback gets mFrameData itself, which later frames overwrite.
							callback.onNetData(type, mFrameData, 
								0, mRecvFrameLen, timestamp);
						}
						
						mRecvFrameLen = 0;
					}
					
					break;

				default:
					break;
				}
				break;

			default:
				break;
			}
			
			// Every full packet is skipped by its length, including types that are not handled.
			nOffset += nPacketLen;
			nRemainLen -= nPacketLen;
		}
		
		// 保存剩余的数据
		if (nRemainLen > 0) {
			buffer.position(nOffset);
			buffer.compact();
		}
		
		return nRemainLen;
	}

}
