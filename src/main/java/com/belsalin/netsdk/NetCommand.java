package com.belsalin.netsdk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 网络命令发送
 * @method createSendData， 生成命令数据包
 */
public class NetCommand
{
	private byte[] mUserId;				// 用户ID
	private short mnErrorCode;			// 错误编码
	private short mnResult;				// 响应码
	private byte[] mDataBuffer;			// 数据缓冲区
	private byte[] mSendBuffer;			// 发送缓冲区
	private boolean mbWaitForResponse;	//是否等待服务器回应
	private boolean mbWaitSuccess;	//是否等待成功标志
	private short mCommandValue;	//命令值

	// 根据send命令生成发送的命令数据包
	// userId 用户ID
	// cmdSend 发送命令
	// cmdData 命令数据
	void createSendData(byte[] userId, short cmdSend, byte[] cmdData)
	{
		// Builds a 16-byte header plus cmdData. userId must be exactly 4 bytes, since the command
		// code is written right after it. The buffer is kept when the total length is unchanged,
		// and bytes 12-15 are never written, so they stay zero.
		mCommandValue = cmdSend;
		mbWaitForResponse = true;
		mbWaitSuccess = false;
		
		// The length goes out in a 2-byte field, so cmdData must stay under 32768 bytes.
		short nDataLen = (short) ((cmdData == null) ? 0 : cmdData.length);			// 命令数据长度
		int nTotalLen = NetParamDef.CMD_HEAD_LENGTH + nDataLen;	// 命令包长度
		if (mSendBuffer == null || nTotalLen != mSendBuffer.length) 
		{
			mSendBuffer = new byte[nTotalLen];
		}
		
		ByteBuffer buf = ByteBuffer.wrap(mSendBuffer);
		buf.order(ByteOrder.LITTLE_ENDIAN);	// 设置为小端字节序
		buf.putInt(NetParamDef.CMD_HEAD_FLAG);	// 1-4 命令头标志
		buf.put(userId);						// 5-8 用户ID UserID
		buf.putShort(cmdSend);			// 9-10 命令码 Command
		buf.putShort(nDataLen);			// 11-12 数据长度 DataLength
		// 13-16 保留 4bytes
		
		if (nDataLen > 0) 
		{
			buf.position(NetParamDef.CMD_HEAD_LENGTH);
			buf.put(cmdData);				// 更新数据
		} 
	}
	
	//等待服务器回复
	boolean waitCmd(long nWaitTime)
	{
		// Only setRecvData sets this to true, so a reply recorded since createSendData returns at
		// once. A wait time of 0 waits until notified. A timeout, cancelWait or an interrupt all
		// return false.
		try 
		{
			synchronized (this) 
			{
				if (!mbWaitSuccess)
				{
					this.wait(nWaitTime);
				}
			}
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		///返回是否得到正常回应
		return mbWaitSuccess;
	}
	//取消等待服务器回复
	void cancelWait() 
	{
		mbWaitForResponse = false;
		mbWaitSuccess = false;
		synchronized (this) 
		{
			this.notify();
		}
	}
	
	// 设置接收的数据
	void setRecvData(byte[] data, int nOffset, short nLength) 
	{
		// nOffset counts from the start of data, and nLength counts payload bytes after the
		// 16-byte header. Bad bounds return with nothing changed, so a waiter sees a timeout.
		if (data == null || nOffset < 0 || nLength < 0
				|| nOffset + NetParamDef.CMD_HEAD_LENGTH + nLength > data.length)
		{
			return;
		}

		mbWaitForResponse = false;
		
		ByteBuffer buf = ByteBuffer.wrap(data, nOffset, NetParamDef.CMD_HEAD_LENGTH + nLength);
		buf.order(ByteOrder.LITTLE_ENDIAN);	// 设置为小端字节序

		// 当前用户ID为空时保存
		if (mUserId == null) 
		{
			mUserId = new byte[4];
			// Only the first response sets the user ID; later responses never replace it.
			System.arraycopy(data, nOffset + 4, mUserId, 0, 4);
		}
		
		// The wrapped buffer still indexes from the array start, so nOffset must be added to these
		// absolute reads.
		mnResult = buf.getShort(nOffset + 12); // 响应码
		mnErrorCode = buf.getShort(nOffset + 14); // 错误码

		if (nLength > 0) 
		{
			// The data buffer only grows. After a shorter or empty payload, bytes past nLength
			// still hold earlier data, so callers need the length from elsewhere.
			if (mDataBuffer == null || nLength > mDataBuffer.length) 
			{
					mDataBuffer = new byte[nLength];
			}

			System.arraycopy(data, nOffset + NetParamDef.CMD_HEAD_LENGTH, mDataBuffer, 0, nLength); // 数据
		}

		mbWaitSuccess = true;
		synchronized (this) 
		{
			this.notify();
		}
	}

	// 获取命令
	short getCommandValue() 
	{
		return mCommandValue;
	}

	// 获取响应码
	short getResult() 
	{
		return mnResult;
	}

	// 获取错误码
	short getErrorCode() 
	{
		return mnErrorCode;
	}

	// 获取发送的命令缓冲区
	byte[] getCommandBuffer() 
	{
		return mSendBuffer;
	}

	// 获取数据缓冲区
	byte[] getData() 
	{
		return mDataBuffer;
	}

	// 获取用户ID
	byte[] getUserId() 
	{
		return mUserId;
	}

	// 是否等待回应
	boolean isWaitForResponse() 
	{
		return mbWaitForResponse;
	}
}
