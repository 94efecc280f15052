/*
 * Runs one channel's live stream over its own TCP connection. play sends StartStream, waits for
 * the reply, and only on a SUCCESS reply sends ImOK, stores the callback and marks the stream as
 * playing. handleRecvData then splits incoming bytes into length-prefixed packets and sends XML
 * replies to the command object. It joins media packets into whole frames in a growing buffer, and
 * turns stream-head packets into a fixed-layout header for the callback. play, stop and controlPTZ
 * are synchronized with each other, but handleRecvData is not, so it copies the callback once per
 * packet.
 */
package com.belsalin.netsdk;

import com.belsalin.netsdk.BaseNetControl.NetDataCallback.DataType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 实时预览
 *
 */
public class SMSPeviewNetCtrl extends BaseNetControl {

    //等待响应超时时间
    private static final int RESPONSE_WAIT_TIME = 12000;
    //帧缓冲扩容步长
    private static final int INCREASE_STEP_LENGTH = 16384;

    protected SMSPeviewNetCtrl() {

        // The read buffer holds one largest packet plus its header, so a full packet can always be
        // framed.
        mnReadBufferLength = NetParamDef.SMS_CMD_DATA_LENGTH_MAX + NetParamDef.SMS_CMD_HEAD_LENGTH;
    }

    //通讯协议
    private SMSNetCommand mCommand;


    /**
     * Collects the packets of the frame being received; it grows as needed and never shrinks, and
     * mRecvFrameLen counts the bytes held so far.
     */
    private byte[] mFrameData =new byte [32768];
    private int    mRecvFrameLen;

    private boolean mbPlaying;


    /**
     * 实时播放
     *
     * @param address   设备地址
     * @param nPort     设备端口
     * @param serialNo  序列号
     * @param nChannel  通道号(以0为基准)
     * @param nStreamType   视频码流类型
     * @param callback     数据回调函数
     * @return 0为成功，负值为失败
     */

    protected synchronized int play(String address, int nPort, String serialNo, int nChannel, int nStreamType, BaseNetControl.NetDataCallback callback) {

        if (serialNo == null || serialNo.length() == 0) {
            return NetParamDef.ERROR_WRONG_PARAMETER;
        }

        if(!createTCPConnect(address, nPort)){
            return NetParamDef.ERROR_CONNECT_FAILED;
        }

        if(mCommand == null){
            mCommand = new SMSNetCommand();
        }

        // Stays the result unless a reply arrives within the wait time and contains SUCCESS.
        int nResult = NetParamDef.ERROR_USER_IS_FULL;
        String strCmd = String.format(Locale.CHINA, "<TYPE>StartStream</TYPE><DVRName>%s</DVRName><ChnNo>%d</ChnNo>" +
                                                     "<StreamType>%d</StreamType><TType>1</TType>",
                                                     serialNo, nChannel, nStreamType);

        mCommand.createSendData(NetParamDef.SMS_DATATYPE_PTZ_CMD, NetParamDef.SMS_DATATYPE_REAL_XML, strCmd);
        sendData(mCommand.getSendBuffer());

        if (mCommand.waitCmd(RESPONSE_WAIT_TIME)){

            String strResponse = mCommand.getResponseXML();

            // The reply is only checked for containing the text SUCCESS, not parsed.
            if(strResponse.contains("SUCCESS")){

                mbPlaying = true;
                mCallback = callback;
                nResult = 0;


                //发送ImOK命令
                strCmd = "<TYPE>ImOK</TYPE>";
                mCommand.createSendData(NetParamDef.SMS_DATATYPE_PTZ_CMD, NetParamDef.SMS_DATATYPE_REAL_XML, strCmd);
                sendData(mCommand.getSendBuffer());

            }
        }

        // Any failure closes the connection, so a retry starts on a fresh socket.
        if(nResult != 0){

            mbPlaying = false;
            closeConnect();
        }

        return nResult;
    }




    /**
     * 停止播放
     */
    protected synchronized void stop() {

        // The callback is cleared first; handleRecvData reads it for each packet, so frames stop
        // being delivered.
        mCallback = null;
        mbPlaying = false;
        closeConnect();
        // A partly received frame is dropped so the next play starts with an empty buffer.
        mRecvFrameLen = 0;  //丢弃未收完的帧
    }



    /**
     * 控制云台
     *
     * @param action 操作命令
     * @param nSpeed 速度或预置点，-1表示不带该参数
     * @return 命令已发送返回true，否则返回false
     */
    protected synchronized boolean controlPTZ(String action, int nSpeed) {

        // PTZ works only after a successful play, which also guarantees mCommand exists.
        if(!mbPlaying || action == null || action.length() == 0){
            return false;
        }

        String strCmd;

        // Passing -1 leaves out the Speed_Pos_AssNo element entirely.
        if(-1 == nSpeed){

            strCmd = String.format("<TYPE>PTZ</TYPE><PtzID>%s</PtzID>", action);
        } else {
            strCmd = String.format(Locale.CHINA, "<TYPE>PTZ</TYPE><PtzID>%s</PtzID><Speed_Pos_AssNo>%d</Speed_Pos_AssNo>", action, nSpeed);
        }

        mCommand.createSendData(NetParamDef.SMS_DATATYPE_PTZ_CMD, NetParamDef.SMS_DATATYPE_REAL_XML, strCmd);
        sendData(mCommand.getSendBuffer());

        return true;
    }



    /**
     * 处理网络数据
     *
     * @param dataBuffer 网络接收到的原始数据
     * @param nLength    数据长度
     * @return 返回未处理的数据长度
     */
    @Override
    protected int handleRecvData(byte[] dataBuffer, int nLength) {

        if (nLength < NetParamDef.SMS_CMD_HEAD_LENGTH) {
            //表示数据较少，暂时不处理
            return nLength;
        }

        int nOffset = 0;
        int nRemainLen = nLength;
        int nPacketLen = 0;
        int nCurPacketDataLen = 0;

        ByteBuffer buffer = ByteBuffer.wrap(dataBuffer, 0, nLength);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        while (nRemainLen >= NetParamDef.SMS_CMD_HEAD_LENGTH) {

            // Same framing as the session class: a little-endian total length, a type byte at 6,
            // and for media a frame-type byte at 7.
            nPacketLen = buffer.getInt(nOffset);

            if (nPacketLen < NetParamDef.SMS_CMD_HEAD_LENGTH) {

                nOffset = nLength;  //全部丢掉
                nRemainLen = 0;
                break;
            }

            if (nRemainLen < nPacketLen) {
                //表示单个包长度不够，跳出循环
                break;
            }

            nCurPacketDataLen = nPacketLen - NetParamDef.SMS_CMD_HEAD_LENGTH;
            DataType type = DataType.DATA_TYPE_UNKNOWN;
            // Read once so a stop on another thread that clears mCallback cannot make it null
            // between the check and the call.
            NetDataCallback callback = mCallback;

            switch (buffer.get(nOffset + 6)){

                case NetParamDef.SMS_DATATYPE_REAL_XML:
                    mCommand.setRecvData(dataBuffer, nOffset, nCurPacketDataLen);
                    break;

                case NetParamDef.SMS_DATATYPE_MEDIA_DATA:  //音视频数据帧

                    switch (buffer.get(nOffset + 7)){    //帧类型

                        case NetParamDef.SMS_FRAME_TYPE_AUDIO:  // 音频帧

                            if(DataType.DATA_TYPE_UNKNOWN == type){

                                type = DataType.DATA_TYPE_AUDIO;
                            }

                        case NetParamDef.SMS_FRAME_TYPE_BP:   //P帧

                            if(DataType.DATA_TYPE_UNKNOWN == type){

                                type = DataType.DATA_TYPE_PFRAME;
                            }

                        case NetParamDef.SMS_FRAME_TYPE_I:   //I帧


                            if(DataType.DATA_TYPE_UNKNOWN == type){

                                type = DataType.DATA_TYPE_IFRAME;
                            }





                            // Grows by at least the step. For example, a 32768-byte buffer holding
                            // 30000 bytes that receives 5000 more becomes max(49152, 35000) =
                            // 49152 bytes, and only the 30000 held bytes are copied.
                            if(mRecvFrameLen + nCurPacketDataLen > mFrameData.length){

                                int nNewLength = Math.max(mFrameData.length + INCREASE_STEP_LENGTH, mRecvFrameLen + nCurPacketDataLen);
                                byte[] frameBuffer = new byte[nNewLength];
                                System.arraycopy(mFrameData, 0, frameBuffer, 0, mRecvFrameLen);
                                mFrameData = frameBuffer;
                            }

                            System.arraycopy(dataBuffer, nOffset + NetParamDef.SMS_CMD_HEAD_LENGTH, mFrameData, mRecvFrameLen, nCurPacketDataLen);
                            mRecvFrameLen += nCurPacketDataLen;

                            // A value of 1 in the byte at offset 25 marks the frame's last packet.
                            // The callback gets mFrameData itself, which is reused for the next
                            // frame once the length is reset.
                            if(1 == buffer.get(nOffset + 25)){   //该包是这帧的最后一个包


                                if(null != callback){    //视频数据回调


                                    // The two ints at offsets 8 and 12 are joined into one
                                    // timestamp, then the default time zone's raw offset is added,
                                    // with no daylight saving adjustment.
                                    int timeH = buffer.getInt(nOffset + 8);
                                    int timeL = buffer.getInt(nOffset + 12);
                                    long timestamp = NetDataTypeTransform.int2long(timeH, timeL);
                                    timestamp += TimeZone.getDefault().getRawOffset();
                                    callback.onNetData(type, mFrameData, 0, mRecvFrameLen, timestamp);
                                }


                                mRecvFrameLen = 0;
                            }
                            break;

                        case NetParamDef.SMS_FRAME_TYPE_HEAD:   //文件头

                            // The payload must hold at least 33 bytes because the byte at payload
                            // offset 32 is read; shorter head packets are ignored.
                            if (nCurPacketDataLen < 33) {
                                break;
                            }

                            type = DataType.DATA_TYPE_FILEHEAD;
                            byte[] fileHead = new byte[NetParamDef.FILEHEAD_LENGTH];
                            ByteBuffer bfFileHead = ByteBuffer.wrap(fileHead);
                            bfFileHead.order(ByteOrder.LITTLE_ENDIAN);

                            bfFileHead.put(NetParamDef.FILEHEAD_STREAMMEDIA.getBytes());

                            int nPosition = nOffset + NetParamDef.SMS_CMD_HEAD_LENGTH;

                            int nVideoFormat = NetParamDef.PLAY_VIDEO_FORMAT_H264;
                            // Only code 28 is recognised, and every other value keeps the H264
                            // default.
                            switch (buffer.get(nPosition + 32)){
                                case 28:   //H264
                                    nVideoFormat = NetParamDef.PLAY_VIDEO_FORMAT_H264;
                                    break;
                                default:
                                    break;
                            }

                            bfFileHead.putInt(16, nVideoFormat);
                            // Device ints are cut to shorts for the 16-bit header slots.
                            bfFileHead.putShort(20, (short)buffer.getInt(nPosition));  //宽度
                            bfFileHead.putShort(22, (short)buffer.getInt(nPosition + 4)); //高度
                            bfFileHead.putShort(24, (short)buffer.getInt(nPosition + 8));


                            int nAudioFormat = NetParamDef.PLAY_AUDIO_FORMAT_G711_ALAW;
                            // 0x10007 maps to A-law and 0x15001 to MP3; any other value keeps the
                            // A-law default.
                            switch (buffer.getInt(nPosition + 12)){
                                case 0x10007:
                                    nAudioFormat = NetParamDef.PLAY_AUDIO_FORMAT_G711_ALAW;
                                    break;

                                case 0x15001:  // MP3
                                    nAudioFormat = NetParamDef.PLAY_AUDIO_FORMAT_MP3;
                                    break;

                            }

                            bfFileHead.putInt(28, nAudioFormat);

                            bfFileHead.putInt(32, buffer.getInt(nPosition + 16));

                            // Payload offset 24 goes to header offset 36 and payload offset 20 to
                            // offset 38, in that crossed order.
                            bfFileHead.putShort(36, (short)buffer.getInt(nPosition + 24));
                            bfFileHead.putShort(38, (short)buffer.getInt(nPosition + 20));

                            if(null != callback){    //回调

                                // The stream header is delivered with timestamp 0 and does not
                                // touch the frame buffer.
                                callback.onNetData(DataType.DATA_TYPE_FILEHEAD, fileHead, 0, fileHead.length, 0);
                            }


                            break;
                        default:
                            break;

                    }

                    break;
            }

            nOffset += nPacketLen;
            nRemainLen -= nPacketLen;
        }

        // Moves the unparsed tail to the start of dataBuffer, just as in the session class, so the
        // caller can append after the returned length.
        if (nRemainLen > 0) {

            buffer.position(nOffset);
            buffer.compact();
        }

        return nRemainLen;
    }
}
