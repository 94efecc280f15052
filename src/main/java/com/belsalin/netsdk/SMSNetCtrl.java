/*
 * Keeps one DVR session, made of an address, port, serial number and channel count, and one lazily
 * created preview controller and playback controller per channel. login only checks and stores
 * these values and resizes the per-channel arrays, so it must run before any preview, playback,
 * PTZ or record search call. findRecordFile opens its own TCP connection and builds an XML query
 * with the shared command object. It sends the query and waits for the reply, which handleRecvData
 * cuts out of the length-prefixed packet stream and hands to that same command. It then parses
 * each Slice in the reply into a RecordFileParam.
 */
package com.belsalin.netsdk;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * DVR网络通讯控制
 *
 */

public class SMSNetCtrl extends BaseNetControl implements RealPlay {


    private static final String TAG = SMSNetCtrl.class.getSimpleName();
    //等待响应超时时间
    protected static final int RESPONSE_WAIT_TIME = 12000;

    private String mHostAddress;
    private int mnHostPort;
    private String mSerialNo;  //序列号
    private int mnChannelCount;  //通道数

    //实时预览
    private SMSPeviewNetCtrl[] mPreview;

    //回放
    private SmsPlaybackNetCtrl[] mPlayback;

    //通讯命令
    private SMSNetCommand mCommand;


    /**
     * 登录
     *
     * @param address 服务器地址
     * @param nPort   端口
     * @param serialNo  序列号
     * @param nChannelCount  通道数
     * @return 0为成功，负值为失败
     */
    public int login(String address, int nPort, String serialNo, int nChannelCount) {

        // Port must be 1..65535, the serial number non-empty and the channel count positive; on
        // rejection the previous login state is left as it was.
        if (address == null || address.isEmpty()
                || nPort <= 0
                || 65535 < nPort
                || serialNo == null || serialNo.isEmpty()
                || nChannelCount <= 0) {
            return NetParamDef.ERROR_WRONG_PARAMETER;
        }

        mHostAddress = address;
        mnHostPort = nPort;
        mSerialNo = serialNo;

        // The arrays are rebuilt only on the first login or when the channel count changes; a
        // re-login with the same count keeps the existing controllers, which get the new address
        // on their next play call because play takes it as an argument.
        if(mPreview == null || nChannelCount != mnChannelCount) {

            //停止旧的预览和回放
            for (int i = 0; mPreview != null && i < mnChannelCount; i++) {
                stopPreview(i);
                stopPlayback(i);
            }
            mPreview = new SMSPeviewNetCtrl[nChannelCount];
            mPlayback = new SmsPlaybackNetCtrl[nChannelCount];

        }


        // Set only after the arrays so the loop above used the old count; every later index check
        // compares against this value.
        mnChannelCount = nChannelCount;

        return 0;
    }


    /**
     * 开始预览
     *
     * @param nChannelIndex 通道号
     * @param nStreamType    预览码流类型
     * @param callback      数据回调函数
     * @return 0为成功,负数表示失败
     */
    @Override
    public int startPreview(int nChannelIndex, int nStreamType, NetDataCallback callback) {

        if (mPreview == null
                || nChannelIndex < 0
                || nChannelIndex >= mnChannelCount) {
            return NetParamDef.ERROR_WRONG_PARAMETER;
        }

        // Controllers are created on first use and reused across later start and stop calls on the
        // same channel.
        if(mPreview[nChannelIndex] == null) {

            mPreview[nChannelIndex] = new SMSPeviewNetCtrl();

        }

        return mPreview[nChannelIndex].play(mHostAddress, mnHostPort, mSerialNo, nChannelIndex, nStreamType, callback);
    }


    /**
     * 结束预览
     *
     * @param nChannelIndex 通道号
     */
    @Override
    public void stopPreview(int nChannelIndex) {

        if (nChannelIndex >= 0 && nChannelIndex < mnChannelCount) {

            if(mPreview != null && mPreview[nChannelIndex] != null) {

                mPreview[nChannelIndex].stop();
            }
        }
    }

    /**
     * 开启回放
     * @param nChannel   通道号
     * @param StartTime  回放开始时间
     * @param StopTime   回放结束时间
     * @param callback   回调
     * @return 0为成功,负数表示失败
     */
    public  int startPlayback(int nChannel, Calendar StartTime, Calendar StopTime, NetDataCallback callback) {

        if (nChannel < 0 || nChannel >= mnChannelCount) {
            return NetParamDef.ERROR_WRONG_PARAMETER;
        }

        if(mPlayback[nChannel] == null){
            mPlayback[nChannel] = new SmsPlaybackNetCtrl();
        }

        // The fixed 0 is passed in the slot where preview passes its stream type.
        return mPlayback[nChannel].play(mHostAddress, mnHostPort, mSerialNo, nChannel, 0, StartTime, StopTime, callback);
    }


    /**
     * 停止回放
     * @param nChannel   通道号
     */
    public  void stopPlayback(int nChannel) {

        if (nChannel < 0 || nChannel >= mnChannelCount) {
            return;
        }

        if (mPlayback[nChannel] == null){
            return;
        }

        mPlayback[nChannel].stop();
    }


    /**
     * 控制云台
     *
     * @param nChannel 通道号
     * @param action   操作命令
     * @param nSpeed   操作时速度，值越大转的越快
     * @param nPreset  操作预置点
     * @return 命令已发送返回true，否则返回false
     */
    @Override
    public  boolean controlPTZ(int nChannel, NetParamDef.PTZAction action, int nSpeed, int nPreset) {

        if (nChannel < 0 || nChannel >= mnChannelCount || mPreview == null) {
            return false;
        }

        if (mPreview[nChannel] == null){
            return false;
        }

        // Speed is reduced to a small step: nSpeed 100 gives 1 + 100/37 = 3, and nSpeed 0 gives 1.
        // A non-zero preset replaces it, so the same value carries either a speed step or a preset
        // number.
        int nValue = 1 + nSpeed / 37;
        nValue = 0 == nPreset ? nValue : nPreset;

        return mPreview[nChannel].controlPTZ(action.getAction(), nValue);
    }


    /**
     * 获取文件列表
     *
     * @param nChannel  通道号
     * @param nFileType 录像文件类型
     * @param startTime 文件起始时间
     * @return 返回文件列表，失败时返回null
     */

    public List<RecordFileParam> findRecordFile(int nChannel, int nFileType, Calendar startTime) {

        if (nChannel < 0 || nChannel >= mnChannelCount) {
            return null;
        }

        // The connection is made per call; every path after this point reaches closeConnect below.
        if(!createTCPConnect(mHostAddress, mnHostPort)){
            return null;
        }

        if (mCommand == null){
            mCommand = new SMSNetCommand();
        }

        List<RecordFileParam> fileList = null;

        // Maps the request bit values to the device's trigger codes: 0x01→1, 0x02→2, 0x04→3,
        // 0x08→4. 0xFF and any other value become 0.
        switch (nFileType){
            case 0x01:
                nFileType = 1;
                break;
            case 0x02:
                nFileType = 2;
                break;
            case 0x04:
                nFileType = 3;
                break;
            case 0x08:
                nFileType = 4;
                break;
            case 0xFF:
                nFileType = 0;
                break;
            default:
                nFileType = 0;
                break;
        }

        // Calendar months are zero-based, hence the +1. The query spans from the given time to
        // 23:59:59 of the same day.
        int year = startTime.get(Calendar.YEAR);
        int month = startTime.get(Calendar.MONTH) + 1;
        int day = startTime.get(Calendar.DAY_OF_MONTH);
        int hour = startTime.get(Calendar.HOUR_OF_DAY);
        int minute = startTime.get(Calendar.MINUTE);
        int second = startTime.get(Calendar.SECOND);

        String strCmd = String.format(Locale.CHINA, "<TYPE>GetRcdFileTime</TYPE><DVRName>%s</DVRName><ChnNo>%d</ChnNo>" +
                "<TriggerType>%d</TriggerType>" +
                "<Year1>%d</Year1><Month1>%d</Month1><Day1>%d</Day1><Hour1>%d</Hour1><Minute1>%d</Minute1><Second1>%d</Second1>" +
                "<Year2>%d</Year2><Month2>%d</Month2><Day2>%d</Day2><Hour2>%d</Hour2><Minute2>%d</Minute2><Second2>%d</Second2>",
                mSerialNo, nChannel, nFileType,
                year, month, day, hour, minute, second,
                year, month, day, 23, 59, 59);

        mCommand.createSendData(NetParamDef.SMS_DATATYPE_REAL_XML, NetParamDef.SMS_DATATYPE_REAL_XML, strCmd);
        sendData(mCommand.getSendBuffer());

        // On timeout fileList stays null and null is returned after the connection is closed.
        if(mCommand.waitCmd(RESPONSE_WAIT_TIME)){

            String strResponse = mCommand.getResponseXML();

            try {

                // The reply is encoded and parsed as GB2312 on both sides so the parser's declared
                // charset matches the bytes.
                InputStream resultStream = new ByteArrayInputStream(strResponse.getBytes("GB2312"));
                XmlPullParser xmlParser = Xml.newPullParser();
                xmlParser.setInput(resultStream, "GB2312");

                int eventType = xmlParser.getEventType();

                RecordFileParam file = null;

                while (XmlPullParser.END_DOCUMENT != eventType){

                    switch (eventType){
                        case XmlPullParser.START_DOCUMENT:   //文档开始
                            // The list is created at document start, so a reply with no Slice
                            // elements yields an empty list rather than null.
                            fileList = new ArrayList<RecordFileParam>();
                            break;

                        case XmlPullParser.START_TAG:            //标签开始
                            // Result is only logged; nextText consumes its text so the loop
                            // continues after it.
                            if ("Result".equals(xmlParser.getName())){
                                Log.d(TAG, "录像文件总数： " + xmlParser.nextText());
                            } else if("Slice".equals(xmlParser.getName())){
                                // Each Slice starts a new entry that the Start, End and Trigger
                                // tags that follow fill in.
                                file = new RecordFileParam();
                                file.mChannelIndex = (byte)nChannel;
                            } else if ("Start".equals(xmlParser.getName())){
                                String strTime = xmlParser.nextText();
                                file.mStartTime = stringToCalendar(strTime);
                            } else if ("End".equals(xmlParser.getName())){
                                String strTime = xmlParser.nextText();
                                file.mStopTime = stringToCalendar(strTime);
                            } else if ("Trigger".equals(xmlParser.getName())){


                                int fileType = Integer.parseInt(xmlParser.nextText());


                                // Reverses the request mapping back to bit values: trigger 3→4 and
                                // 4→8, while 0 and unknown codes become -1.
                                switch (fileType){
                                    case 0:   //不存在录像
                                        file.mFileType = -1;
                                        break;

                                    case 1:   //定时录像
                                        file.mFileType = 1;
                                        break;
                                    case 2:   //手动录像
                                        file.mFileType = 2;
                                        break;
                                    case 3:   //报警录像
                                        file.mFileType = 4;
                                        break;
                                    case 4:   //动测录像
                                        file.mFileType = 8;
                                        break;

                                    default:
                                        file.mFileType = -1;
                                        break;
                                }
                            }
                            break;

                        case XmlPullParser.END_TAG:            //标签结束
                            // Slice结束时将该文件加入列表
                            if ("Slice".equals(xmlParser.getName())){

                                // An entry is added only when its Slice closes, so partly filled
                                // slices are never added before their end tag.
                                fileList.add(file);
                                file = null;
                            }
                            break;

                        default:
                            break;
                    }

                    eventType = xmlParser.next();
                }



            } catch (UnsupportedEncodingException e) {
                // getBytes throws before parsing starts, so fileList is still null here.
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                // A parse or read error discards any partial list and null is returned.
                fileList = null;
            } catch (IOException e) {
                e.printStackTrace();
                fileList = null;
            }

        }

        closeConnect();

        return fileList;
    }

    /**
     * Reads fields at fixed positions: year 0-3, month 5-6, day 8-9, hour 11-12, minute 14-15,
     * second 17-18. The separator characters at 4, 7, 10, 13 and 16 are never checked. A
     * non-numeric field makes it return null.
     */
    private Calendar stringToCalendar(String time) {

        Calendar calendar = null;

        try {
            int year = Integer.parseInt(time.substring(0, 4));
            int month = Integer.parseInt(time.substring(5, 7));
            int day = Integer.parseInt(time.substring(8, 10));
            int hour = Integer.parseInt(time.substring(11, 13));
            int minute = Integer.parseInt(time.substring(14, 16));
            int second = Integer.parseInt(time.substring(17, 19));

            calendar = Calendar.getInstance();
            // The month is made zero-based, and milliseconds are cleared so none are left over
            // from the current time that getInstance filled in.
            calendar.set(year, month - 1, day, hour, minute, second);
            calendar.set(Calendar.MILLISECOND, 0);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return calendar;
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

        // Fewer bytes than one header cannot be framed, so they are all reported as unprocessed
        // and kept for the next call.
        if (nLength < NetParamDef.SMS_CMD_HEAD_LENGTH) {
            //表示数据较少，暂时不处理
            return nLength;
        }

        int nOffset = 0;
        int nRemainLen = nLength;
        int nPacketLen;

        ByteBuffer buffer = ByteBuffer.wrap(dataBuffer, 0, nLength);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        while (nRemainLen >= NetParamDef.SMS_CMD_HEAD_LENGTH) {

            // Each packet starts with its total length, header included, as a little-endian int.
            nPacketLen = buffer.getInt(nOffset);

            // A length shorter than the header breaks the framing, so everything received is
            // dropped by reporting 0 bytes left.
            if (nPacketLen < NetParamDef.SMS_CMD_HEAD_LENGTH) {

                nOffset = nLength;  //全部丢掉
                nRemainLen = 0;
                break;
            }

            // A packet that is not fully received stays in the buffer and is retried once more
            // bytes arrive.
            if (nRemainLen < nPacketLen) {
                //表示单个包长度不够，跳出循环
                break;
            }

            // The type byte at offset 6 must match the reply the command is waiting for; other
            // packets are skipped. Only the payload length, total minus header, is passed on.
            if (mCommand.getWaitCommandType() == buffer.get(nOffset + 6)) {
                mCommand.setRecvData(dataBuffer, nOffset, nPacketLen - NetParamDef.SMS_CMD_HEAD_LENGTH);
            }

            nOffset += nPacketLen;
            nRemainLen -= nPacketLen;
        }

        // The buffer wraps dataBuffer itself, so compact moves the unparsed tail to index 0. For
        // example, with 100 bytes and 80 consumed, the last 20 bytes move to the start and 20 is
        // returned.
        if (nRemainLen > 0) {

            buffer.position(nOffset);
            buffer.compact();
        }

        return nRemainLen;
    }
}
