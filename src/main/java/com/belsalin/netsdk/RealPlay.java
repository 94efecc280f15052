package com.belsalin.netsdk;

/**
 * FileName    : RealPlay.java
 * 实时预览
 */
public interface RealPlay {
	/**
	 * 开始实时预览
	 * @param nChannelIndex 通道号
	 * @param nStreamType 码流类型：0为主码流，1为子码流
	 */
	public int startPreview(int nChannelIndex, int nStreamType, BaseNetControl.NetDataCallback callback);
	
	/**
	 * 停止实时预览
	 * @param nChannelIndex 通道号
	 */
	public void stopPreview(int nChannelIndex);
	
	/**
	 * 云台控制
	 * nChannelIndex 通道号
	 * nAction 控制动作
	 * nSpeed 云台动作速度
	 * nParam 特殊（控制）参数
	 * @return bool 
	 */
	public boolean controlPTZ(int nChannelIndex, NetParamDef.PTZAction nAction, int nSpeed, int nParam);
}
