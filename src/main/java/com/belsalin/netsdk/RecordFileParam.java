/*
 * Decodes one 16-byte little-endian record file entry: start and stop times (4 bytes each), size
 * (4), then channel, file type and stream type (1 each). Getters expose the fields, and
 * modifyStopTime replaces the stop time.
 */
package com.belsalin.netsdk;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

/**
 * FileName    : RecordFileParam.java
 */
public class RecordFileParam {
	protected Calendar mStartTime, mStopTime;
	protected long mFileSize;
	protected byte mChannelIndex, mFileType, mStreamType;
	
	protected RecordFileParam(){
		
	}
	
	protected RecordFileParam(byte[] fileInfo, int nOffset){
		assert fileInfo != null;
		
		try{
			// Throws if nOffset+16 passes the array end. The catch then leaves times null and
			// numbers zero. The position stays absolute to the array, hence 8+nOffset below.
			ByteBuffer buffer = ByteBuffer.wrap(fileInfo, nOffset, 16);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			
			mStartTime = NetDataTypeTransform.byteArray2Calender(fileInfo, nOffset);
			mStopTime = NetDataTypeTransform.byteArray2Calender(fileInfo, 4+nOffset);
			buffer.position(8+nOffset);
			// Signed int widened to long. FF FF FF FF reads as -1.
			mFileSize = buffer.getInt();
			mChannelIndex = buffer.get();
			mFileType = buffer.get();
			mStreamType = buffer.get();
		}catch(IndexOutOfBoundsException e){
			e.printStackTrace();
		}catch (BufferUnderflowException e) {
			e.printStackTrace();
		}
	}
	
	public Calendar getStartTime(){
		return mStartTime;
	}
	
	public Calendar getStopTime(){
		return mStopTime;
	}
	
	public byte getFileType(){
		return mFileType;
	}
	
	public byte getChannel(){
		return mChannelIndex;
	}
	
	public byte getStreamType(){
		return mStreamType;
	}
	
	public long getFileSize(){
		return mFileSize;
	}

	public void modifyStopTime(Calendar time) {
		// A null time is ignored.
		if(null != time){
			mStopTime = time;
		}
	}
}
