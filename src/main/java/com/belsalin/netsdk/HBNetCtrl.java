/*
 * Drives one device session over a TCP control connection. login fetches a code from the device on
 * a short-lived connection and hashes the password with it, then logs in and learns the channel
 * count, device type and serial number, and starts a heartbeat on a shared scheduler thread. Query
 * and configuration requests all work the same way: build a NetCommand, register it in mCmdList,
 * send its buffer, block in waitCmd for up to RESPONSE_WAIT_TIME ms, read getResult and getData,
 * then unregister it. handleRecvData, the receive hook overridden from the base class, splits
 * incoming bytes into framed messages and hands each one to a waiting command with the same
 * command value. Preview, playback and talkback streams run through separate per-channel
 * controller objects, and this class only sends their start, stop and control commands.
 */
package com.belsalin.netsdk;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One instance serves one device. mLoginId, the channel name table, the device type and the stream
 * controller arrays are filled by login and read by the later calls, so those calls do useful work
 * only after a successful login.
 */
public class HBNetCtrl extends BaseNetControl implements RealPlay {
    private static final String  TAG = HBNetCtrl.class.getSimpleName();
    //语音编码类型（语音对讲类型）
    public static final byte AUDIO_ENCODE_TYPE_G711 = 0;
    public static final byte AUDIO_ENCODE_TYPE_G722 = 1;

    /**
     * Used as the period, with TimeUnit.SECONDS, of the fixed-rate task in setTimer.
     */
    private static final int SHAKEHAND_SEND_INTERVAL = 5;   // 保持心跳的发送间隔，单位：秒
    /**
     * Every waitCmd call in this class uses this bound. login can wait up to four times in a row:
     * once for the code request, once for the login, once for the device type and once for the
     * network config.
     */
    private static final int RESPONSE_WAIT_TIME      = 10000;   // 通用消息反馈等待时间，单位：毫秒
    /**
     * The checks use length() >= this value, so names may have at most 31 characters, while the
     * login payload reserves 32 bytes for the name.
     */
    private static final byte NAME_MAX_LENGTH         = 32; //用户名最大值
    /**
     * Likewise, passwords may have at most 15 characters.
     */
    private static final byte PASSWORD_MAX_LENGTH      = 16; //用户密码最大值

    private String mHostAddress; // 服务器地址
    private int mnHostPort;      // 服务器端口
    /**
     * Sent in the header of each command. It is overwritten with the user ID from the login reply,
     * and logout leaves it as it is.
     */
    private byte[] mLoginId = new byte[4];   // 本地设备登录后获取到的用户ID

    /**
     * Created once and rebuilt on each successful login so that its header carries the new login
     * ID. The scheduler thread only reads its buffer.
     */
    private NetCommand mShakeHandCmd;
    /**
     * handleRecvData scans this list under mCmdLock to deliver replies. A command must be added
     * before its request is sent, or a reply that arrives for it finds no waiter and is skipped.
     */
    private List<NetCommand> mCmdList = new ArrayList<>();  // 存放当前正在执行的命令
    private ReentrantLock mCmdLock = new ReentrantLock();  // 控制mCmdList的同步访问
    /**
     * Serialises findRecordFile, so only one paged query runs at a time, even across channels.
     */
    private ReentrantLock mFindFileLock = new ReentrantLock();
    /**
     * Serialises the read-modify-write sequences run by setVideoParam.
     */
    private ReentrantLock mVideoParamLock = new ReentrantLock();

    private String mSerialNo = "";      // 设备序列号
    private String mEncodeType;         // 设备字符集(设备名称和通道名称采用的字符集,GB2312/UTF-8)
    private String[] mChannelName;      // 通道名称
    private String mSoftVersion = "";   // 软件版本
    private String mDeviceMode;         // 设备型号
    /**
     * Taken from byte 52 of the login reply and never negative. It bounds the channel-indexed
     * calls and sizes the controller arrays.
     */
    private int mnChannelCount;              //使用设备的通道数
    private NetParamDef.DeviceType mDeviceType;          //设备类型，区分NVR/DVR/IPC

    /**
     * Sized in login to 1 slot for a single-channel device, or to the channel count plus one
     * otherwise. Slots are filled lazily by startPreview.
     */
    private PreviewNetCtrl[] mNetPreview;   // 用于数据预览的网络管理，DVR/NVR为每个通道独立播放，IPC为单画面播放
    /**
     * Has at least as many slots as there are channels. Slots are created lazily by startPlayback
     * and may be replaced by a PlaybackNetCtrl.
     */
    private VodNetCtrl[] mNetVod;           // 用于数据回放的网络管理
    private VoiceNetCtrl mVoiceTalkback;    // 用于语音对讲的网络管理

    /**
     * Non-null while a heartbeat is scheduled. isDeviceOnline decides online from this field
     * alone.
     */
    private ScheduledFuture<?> mShakehandHandle;    // 执行心跳的任务句柄
    /**
     * Static, so every instance shares one scheduler thread, and heartbeat sends and cancellations
     * run in the order they were queued on it.
     */
    private static final ScheduledExecutorService mShakehandService = Executors.newSingleThreadScheduledExecutor();
    /**
     * 设备登录操作
     * @param name          用户名称
     * @param password      用户密码
     * @param address       设备服务器地址
     * @param port          设备服务端口号
     * @param callback      数据回调接口
     * @return 0成功，-10消息反馈超时，-17参数错误（用户名或密码为空或长度过大，地址或端口无效），-7连接创建失败，
     * 其他值为根据设备返回的登录错误转换后的错误码
     */
    public int login(String name, String password, String address, int port,
                     NetDataCallback callback) {
        // Rejects empty or over-long credentials and ports outside 1..65535 before any network
        // activity. For example, a 16-character password fails because 16 >= PASSWORD_MAX_LENGTH.
        if(name == null || name.equals("") || name.length() >= NAME_MAX_LENGTH
                || password == null || password.equals("") || password.length() >= PASSWORD_MAX_LENGTH
                || address == null || address.equals("") || port > 65535 || port <= 0) {
            return NetParamDef.ERROR_WRONG_PARAMETER;
        }

        // Stored before anything else because getMD5Code, the stream controllers and the talkback
        // controller all read these fields.
        mHostAddress = address;
        mnHostPort = port;

        // getMD5Code opens and closes a connection of its own, which is why the control connection
        // is opened again just below.
        byte[] MD5Code = getMD5Code();          // 获取MD5加密码
        if(MD5Code == null) {
            return NetParamDef.ERROR_CONNECT_FAILED;
        }

        if(!createTCPConnect(mHostAddress, mnHostPort)) {
            return NetParamDef.ERROR_CONNECT_FAILED;
        }
        // Only the first byte of the returned code takes part in hashing the password.
        byte[] cmdData = encodeAndCreateLoginData(name, password, MD5Code[0]);
        NetCommand cmd = new NetCommand();
        cmd.createSendData(mLoginId, NetParamDef.CMD_LOGIN, cmdData); // 创建登录消息
        // Registered before sending so that handleRecvData can deliver the reply to it.
        addCommand(cmd);
        sendData(cmd.getCommandBuffer());
        // Stays ERROR_RECV_TIMEOUT unless a reply arrives within RESPONSE_WAIT_TIME.
        int nResult = NetParamDef.ERROR_RECV_TIMEOUT;
        //若服务器有响应，将响应结果保存到cmd对象中
        if(cmd.waitCmd(RESPONSE_WAIT_TIME)) {
            // A nonzero result means the device accepted the request. Every getResult check in
            // this class reads it the same way.
            if( 0 != cmd.getResult()) {
                nResult = 0;
                // The device-assigned ID replaces mLoginId, so all later commands, the heartbeat
                // included, carry it.
                System.arraycopy(cmd.getUserId(), 0, mLoginId, 0, 4);

                //解析账户通道
                parseLoginResponseInfo(cmd.getData());
                //如果通道数为1时，则DeviceType = DEV_TYPE_IPC，否则发送113命令获取设备类型，后进行相应的解析操作
                if(1 == mnChannelCount) {
                    mDeviceType = NetParamDef.DeviceType.DEV_TYPE_IPC;
                }
                else {
                    // The same registered NetCommand is reused for the next request without being
                    // added again. Its one removeCommand at the end covers every request made
                    // through it.
                    cmd.createSendData(mLoginId, NetParamDef.CMD_GET_DEVTYPE, null);
                    sendData(cmd.getCommandBuffer());
                    //若服务器有响应，解析cmd对象中保存的数据
                    if(cmd.waitCmd(RESPONSE_WAIT_TIME) && 0 != cmd.getResult()) {
                        parseDeviceType(cmd.getData());
                    }
                    else {
                        // Failing to learn the type of a multi-channel device fails the whole
                        // login, which then ends in logout.
                        nResult = NetParamDef.ERROR_RECV_TIMEOUT;
                    }
                }

                // The session setup below runs only when every earlier login step succeeded.
                if(nResult == 0) {
                    // The callback is stored only on success, and logout clears it.
                    mCallback = callback;

                    if(mShakeHandCmd == null) {
                        mShakeHandCmd = new NetCommand();
                    }
                    // Rebuilt on every login, before setTimer starts sending it, because its
                    // header must carry the new login ID.
                    mShakeHandCmd.createSendData(mLoginId, NetParamDef.CMD_SHAKEHAND, null); //创建保持心跳报文
                    // From here on isDeviceOnline returns true.
                    setTimer();

                    // The serial number is optional. If this query times out, is refused or
                    // returns fewer than 24 bytes, login still succeeds and mSerialNo keeps its
                    // earlier value.
                    cmd.createSendData(mLoginId, NetParamDef.CMD_GET_NETCFG, null); // 创建获取设备配置信息报文
                    sendData(cmd.getCommandBuffer());

                    //若服务器有响应，解析cmd对象中保存的数据
                    if(cmd.waitCmd(RESPONSE_WAIT_TIME)) {
                        if( 0 != cmd.getResult() ) {
                            byte[] Info = cmd.getData();
                            if(hasLength(Info, 24)) {
                                // Bytes 20..23 become eight hex digits; for example, 0x12 0x34
                                // 0xAB 0xCD gives "1234abcd". %02x prints a negative byte as its
                                // unsigned value.
                                mSerialNo = String.format("%02x%02x%02x%02x", Info[20], Info[21], Info[22], Info[23]);
                            }
                        }
                    }

                    //根据通道数，创建预览管理对象
                    if( mNetPreview == null || mNetPreview.length <= mnChannelCount && 1 != mnChannelCount) {
                        // Reached when the array is missing, or, because && binds before ||, when
                        // it is too small for a multi-channel device (length <= count and count !=
                        // 1). For 4 channels this gives 5 slots. A later 4-channel login tests 5
                        // <= 4, which is false, so it keeps the old array and its controllers.
                        int nPreviewCount = (1 == mnChannelCount) ? 1 : (mnChannelCount + 1);
                        mNetPreview = new PreviewNetCtrl[nPreviewCount];
                    }

                    //根据通道数，创建回放管理对象
                    if(mNetVod == null || mNetVod.length < mnChannelCount) {
                        // Replaced only when too small, so a larger array from an earlier login is
                        // kept together with its controllers.
                        mNetVod = new VodNetCtrl[mnChannelCount];
                    }
                }
            }
            else {
                // On refusal, the error comes from the first payload byte when the reply has a
                // payload, and otherwise from the command's own error code.
                byte[] errorCode = cmd.getData();
                if(errorCode == null) {
                    nResult = cmd.getErrorCode();
                }
                else {
                    nResult = errorCode[0];
                }
                // Device codes come in negative, positive and, for some, hundred-range forms, and
                // each group maps to one SDK error. For example, 4, -104 and 104 all become
                // ERROR_WRONG_NAMEORPSW. Codes not listed are returned unchanged.
                switch(nResult) {
                    case -105: case 5:
                        nResult = NetParamDef.ERROR_USER_IS_FULL; break;
                    case -104: case 4: case 104:
                        nResult = NetParamDef.ERROR_WRONG_NAMEORPSW; break;
                    case -103: case 3: case 103:
                        nResult = NetParamDef.ERROR_WRONG_NAMEORPSW; break;
                    case -102: case 2:
                        nResult = NetParamDef.ERROR_MAC_NOT_MATCH; break;
                    case -101: case 1:
                        nResult = NetParamDef.ERROR_IP_NOT_MATCH; break;
                    default:
                        break;
                }
            }
        }

        // Reached on every path after the login command was registered, timeouts included.
        removeCommand(cmd);

        // Any failure after the connection was made tears the session down. logout acts only if
        // the connection is still open.
        if(nResult != 0) {
            logout();
        }

        return nResult;
    }

    /**
     * 查询指定设备是否在线接口
     * @return 在线返回true，不在线返回false
     */
    public boolean isDeviceOnline() {
        // cancelTimer clears the handle only when its queued task runs on the scheduler thread, so
        // this can still return true just after logout returns.
        if(mShakehandHandle != null) {
            return true;
        }
        return false;
    }

    /**
     * 设备退出操作
     */
    public void logout() {
        // login also calls this after a failure, when the connection may already be closed, and in
        // that case nothing is sent.
        if(isConnected()) {

            mCallback = null;

            // Only queues the heartbeat cancellation. The cancel itself runs later on the
            // scheduler thread.
            cancelTimer();

            // The logout message is built by hand as a bare header: four fixed tag bytes, the
            // login ID at 4..7 and the low byte of the command at offset 8. Every other byte stays
            // zero, so the data length field reads 0.
            byte[] cmd = new byte[NetParamDef.CMD_HEAD_LENGTH];
            cmd[0] = 'S'; // 退出登录报文
            cmd[1] = 'D';
            cmd[2] = 'V';
            cmd[3] = 'R';
            cmd[4] = mLoginId[0];
            cmd[5] = mLoginId[1];
            cmd[6] = mLoginId[2];
            cmd[7] = mLoginId[3];
            cmd[8] = NetParamDef.CMD_LOGOUT;

            sendData(cmd);

            // Once the connection is closed no more replies can arrive, so cancelWait is called on
            // each command still registered; otherwise its caller would sit out the full
            // RESPONSE_WAIT_TIME.
            closeConnect();

            // Taken because handleRecvData and other request threads use the same list.
            mCmdLock.lock();
            try {
                // 取消当前所有命令的等待
                for(NetCommand netCmd : mCmdList) {
                    netCmd.cancelWait();
                }
            } finally {
                mCmdLock.unlock();
            }

        }
    }

    /**
     * 获取设备的序列号
     * @return 序列号字符串
     */
    public String getSerialNo() {
        // Stays empty until a login's network-config query returns at least 24 bytes.
        return mSerialNo;
    }

    /**
     * 获取设备通道数
     * @return 设备通道数
     */
    public int getChannelCount() {
        // Zero before login, or when the login reply was shorter than 54 bytes.
        return mnChannelCount;
    }

    /**
     * 获取设备名称
     * @return 设备名称字符串
     */
    public String getDeviceName() {
        // Passing null selects the read branch of handleDeviceCfg. The first successful read also
        // fills mSoftVersion and mDeviceMode.
        return handleDeviceCfg(null);
    }

    /**
     * 设置设备名称
     * @param  name  设备名称字符串
     * @return 设置成功返回true，失败返回false
     */
    public boolean setDeviceName(String name) {

        if(name == null || name.equals("")) {
            return false;
        }
        // handleDeviceCfg returns the name on success and an empty string on any failure, and the
        // comparison turns that into the boolean.
        String newName = handleDeviceCfg(name);

        return !newName.equals("");
    }

    /**
     * 获取设备所有通道名称
     * @return 设备通道名称列表
     */
    public String[] getAllChannelName() {
        // Returns the cached array itself. It is filled at login and updated by handleChannelName,
        // so changes made by a caller also change the cache.
        return mChannelName;
    }

    /**
     * 设置指定通道名称
     * @param  nChannelIndex 通道索引
     * @param  name  通道名称字符串
     * @return 设置成功返回true，失败返回false
     */
    public boolean setChannelName(int nChannelIndex, String name) {

        // The index is bounded by the channel count, not by the preview array length.
        if(nChannelIndex < 0 || nChannelIndex >= mnChannelCount || name == null || name.equals("")) {
            return false;
        }

        String newName = handleChannelName(nChannelIndex, name);

        return !newName.equals("");
    }

    /**
     * 获取设备软件版本
     * @return 设备软件版本号
     */
    public String getSoftwareVersion() {
        // Stays empty until getDeviceName has succeeded once, since only the read branch of
        // handleDeviceCfg sets it.
        return (mSoftVersion == null) ? "" : mSoftVersion;
    }

    /**
     * 获取设备硬件类型，即设备型号
     * @return 设备型号
     */
    public String getDeviceMode() {
        // Likewise set only by the first getDeviceName call that gets a long enough reply.
        return (mDeviceMode == null) ? "" : mDeviceMode;
    }

    /**
     * 设置设备密码
     * @param  name 用户名称
     * @param  password 用户密码
     * @return 设置成功返回true，失败返回false
     */
    public boolean setDevicePassword(String name, String password) {

        // Same length limits as login, checked before the device is contacted.
        if(name == null || name.equals("") || name.length() >= NAME_MAX_LENGTH
                || password == null || password.equals("") || password.length() >= PASSWORD_MAX_LENGTH) {
            return false;
        }

        // handlePassword echoes the password on success and returns an empty string otherwise.
        String strNewPsw = handlePassword(name, password);

        return !strNewPsw.equals("");
    }

    /**
     * 查询零通道信息
     * @return 成功获取返回零通道信息对象，失败返回null
     */
    public ZeroChannelConfig getZeroChannelParam() {

        // Stays null when the device reports no zero-channel support, or when both config queries
        // fail.
        ZeroChannelConfig zeroChannelCfg = null;
        byte nSupportType = 0;

        NetCommand cmd = new NetCommand();
        // Byte 11 of the host-support reply decides the path. 0 skips the zero-channel queries,
        // any other value allows them, and only 2 also allows a sub stream.
        cmd.createSendData(mLoginId, NetParamDef.CMD_GET_HOST_SUPPORT_FUNC, null);
        addCommand(cmd);
        sendData(cmd.getCommandBuffer());
        //若服务器有响应，解析cmd对象中保存的数据
        if(cmd.waitCmd(RESPONSE_WAIT_TIME)) {
            if(cmd.getResult() != 0) {
                byte[] resultData = cmd.getData();
                if(hasLength(resultData, 12)) {
                    nSupportType = resultData[11];
                }
            }
        }

        // The extended query is tried first. If it is refused or times out, the older query is
        // sent, and its reply is parsed with the channel count as an extra argument.
        if(nSupportType != 0) {
            cmd.createSendData(mLoginId, NetParamDef.CMD_GET_ZEROCHAN_CFG_EX, null);
            sendData(cmd.getCommandBuffer());
            //若服务器有响应，解析cmd对象中保存的数据
            if(cmd.waitCmd(RESPONSE_WAIT_TIME) && 0 != cmd.getResult()) {
                zeroChannelCfg = new ZeroChannelConfig();
                zeroChannelCfg.parseParam(cmd.getData());
            }
            else {
                cmd.createSendData(mLoginId, NetParamDef.CMD_GET_ZEROCHAN_CFG, null);     // 零通道配置
                sendData(cmd.getCommandBuffer());
                //若服务器有响应，解析cmd对象中保存的数据
                if(cmd.waitCmd(RESPONSE_WAIT_TIME)) {
                    if( 0 != cmd.getResult() ) {
                        //解析并封装零通道配置信息
                        zeroChannelCfg = new ZeroChannelConfig();
                        zeroChannelCfg.parseParam(cmd.getData(),mnChannelCount);
                    }
                }
            }
        }

        // Sub-stream support is set only when the zero channel is enabled. It needs support type 2
        // and a build number that isValidSubStream accepts.
        if(zeroChannelCfg != null && zeroChannelCfg.isEnableZeroChannel()) {
            boolean bSupport = nSupportType == 2;
            if( bSupport )
                bSupport = isValidSubStream();
            zeroChannelCfg.setSupportSubStream(bSupport);
        }

        removeCommand(cmd);

        return zeroChannelCfg;
    }
    /**
     * Reads the build number after the first "Build" or "build" in mSoftVersion: the five letters
     * are skipped and the rest is trimmed and parsed, so "V2 Build 123" yields 123. A build at or
     * below the fixed threshold returns false. No marker, or text that does not parse, returns
     * true, and so does an empty mSoftVersion before getDeviceName has run.
     */
    private boolean isValidSubStream() {
        boolean bValid = true;
        int index = mSoftVersion.indexOf("Build");
        if( -1 == index ) {
            index = mSoftVersion.indexOf("build");
        }

        if( index >= 0 ) {
            String versionTime = mSoftVersion.substring(index+5, mSoftVersion.length()).trim();
            try {
                if( Integer.parseInt(versionTime) <= 20151116 ) {
                    bValid = false;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return bValid;
    }

    /**
     * 设置零通道视频主辅码流参数
     * @param streamType 零码流类型（主码流或辅码流）
     * @param frameRate 帧率，-1表示不修改
     * @param bitRate 视频码流，-1表示不修改
     * @return 设置成功返回0，失败返回错误码
     */
    public int setZeroChannelVideoParam(int streamType, int frameRate, int bitRate) {
        // Returns 0 without contacting the device when both values are -1.
        int nResult = 0;

        // The do/while(false) lets the early break skip both requests.
        do {
            if( (-1 == frameRate) && (-1 == bitRate) ) {
                break ;
            }

            // The extended format is tried first, and V1 only when it returns an error. The casts
            // keep the low 8 bits of streamType and the low 16 bits of frameRate, and -1 stays -1
            // through the short cast.
            nResult = setZeroChannelVideoParamV2((byte)streamType, (short)frameRate, bitRate);
            if( nResult != 0 ) {
                nResult = setZeroChannelVideoParamV1((byte)streamType, (short)frameRate, bitRate);
            }

        } while(false);

        return nResult;
    }

    /**
     * 检索录像文件，包括普通、报警、移动侦测、报警或移动侦测、报警与监测等多种录像类型
     * @param  nChannel    对应通道索引
     * @param  nFileType   录像文件类型
     * @param  startTime   检索录像文件的开始时间
     * @return 操作成功返回录像文件信息对象，失败返回null
     */
    public List<RecordFileParam> findRecordFile(int nChannel, int nFileType, Calendar startTime) {

        // Returns null for a bad channel, when no heartbeat is running, or when the first page is
        // refused or times out. An accepted reply with no files gives an empty list.
        if(nChannel < 0 || nChannel >= mnChannelCount || !isDeviceOnline()) {
            return null;
        }

        List<RecordFileParam> fileList = null;

        // Held until the end of the method, so a query on one channel waits for a running query on
        // any other.
        mFindFileLock.lock();

        // The search window runs from startTime to 23:59:59 of the same calendar day. The date
        // fields come from startTime.
        Calendar stopTime = Calendar.getInstance();
        stopTime.set(startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DAY_OF_MONTH), 23, 59, 59);

        int nStartTime = NetDataTypeTransform.calendar2Int(startTime);
        int nStopTime = NetDataTypeTransform.calendar2Int(stopTime);

        short nQueryIndex = 0;
        // A 14-byte little-endian request: channel at 0, file type at 1, start time at 2, stop
        // time at 6, page start index at 10 and page size at 12. Only the last two fields change
        // between pages.
        byte[] cmdData = new byte[14];
        ByteBuffer buffer = ByteBuffer.wrap(cmdData);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.put((byte)nChannel);         // 通道索引
        buffer.put((byte)nFileType);        // 查询类型
        buffer.putInt(nStartTime);           // 文件查询开始时间
        buffer.putInt(nStopTime);            // 文件查询结束时间

        NetCommand cmd = new NetCommand();

        addCommand(cmd);
        // Pages hold 100 records. With 250 files the index goes 0, 100, 200, and the third reply
        // yields min(250-200, 100) = 50 records; then 250 >= 250 ends the loop.
        do {
            buffer.putShort(10, nQueryIndex);   // 文件查询开始index
            buffer.putShort(12, (short)100);     // 文件查询数量
            cmd.createSendData(mLoginId, NetParamDef.CMD_QUERY_RECORDFILE, cmdData);
            sendData(cmd.getCommandBuffer());

            //若服务器有响应，解析cmd对象中保存的数据
            if (cmd.waitCmd(RESPONSE_WAIT_TIME)) {
                // A refused page ends the search, keeping any records already collected.
                if (0 == cmd.getResult()) {
                    break;
                }
                if (fileList == null) {
                    fileList = new ArrayList<>();
                }

                byte[] fileInfo = cmd.getData();
                // Each reply starts with a 4-byte total count, followed by 16-byte records.
                if (!hasLength(fileInfo, 4)) {
                    break;
                }
                ByteBuffer bufResult = ByteBuffer.wrap(fileInfo);
                bufResult.order(ByteOrder.LITTLE_ENDIAN);

                int nTotalCounts = bufResult.getInt();  // 文件在当前时间段内的总个数
                int nRemainCounts = (nTotalCounts - nQueryIndex);
                int nCurCounts = (nRemainCounts > 100) ? 100 : nRemainCounts;
                // The reply must hold every record of this page, 4 + 16 bytes per record, before
                // any are read. A short reply ends the search with the pages read so far.
                if (nCurCounts > 0 && !hasLength(fileInfo, nCurCounts * 16 + 4)) {
                    break;
                }
                nQueryIndex += nCurCounts;

                // 获取文件参数信息
                for (int i = 0; i < nCurCounts; ++i) {
                    RecordFileParam file = new RecordFileParam(fileInfo, i * 16 + 4);
                    fileList.add(file);
                }

                if (nQueryIndex >= nTotalCounts) {
                    StringBuilder text = new StringBuilder(mSerialNo);
                    text.append(" - channel ").append(nChannel);
                    text.append(" 查询到的文件总数为：").append(nTotalCounts);
                    Log.d(TAG, text.toString());
                    break;
                }
            }
            else {
                break;
            }
        }while (true);


        removeCommand(cmd);

        mFindFileLock.unlock();

        return fileList;
    }

    /**
     * 修改设备音视频参数
     * @param  nChannel    对应通道索引(NVR设备使用)
     * @param  streamType  主辅码流枚举类型（0:主码流,1:子码流）
     * @param  frameRate   帧率
     * @param  bitRate     设置码流
     * @param  audio       音频开关
     * @return 设置成功返回true，失败返回false
     */
    public boolean setVideoParam(int nChannel, int streamType, int frameRate, int bitRate, int audio) {
        if(!isDeviceOnline()) {
            return false;
        }

        boolean bResult = false;
        mVideoParamLock.lock();
        try {
            // Dispatched on the type learned at login. DEV_TYPE_UNKNOWN falls to default and
            // returns false without sending anything.
            switch(mDeviceType) {
                case DEV_TYPE_DVR:
                    bResult = setDVRVideoParam(nChannel, streamType, frameRate, bitRate, (byte)audio);
                    break;
                case DEV_TYPE_NVR:
                    bResult = setNVRVideoParam(nChannel, streamType, frameRate, bitRate, (byte)audio);
                    break;
                case DEV_TYPE_IPC:
                    bResult = setIPCVideoParam(streamType, frameRate, bitRate, (byte)audio);
                    break;
                default:
                    break;
            }
        }finally{
            mVideoParamLock.unlock();
        }

        return bResult;
    }

    /**
     * 修改语音编码类型（语音对讲类型）
     * @param type 编码类型，AUDIO_ENCODE_TYPE_G711，AUDIO_ENCODE_TYPE_G722
     * @return 设置成功返回true，失败返回false
     */
    public boolean setVoiceEncodeType(byte type) {
        // DVRs are refused without any request. Every other type, unknown included, sends the
        // one-byte request.
        if(mDeviceType == NetParamDef.DeviceType.DEV_TYPE_DVR) {
            return false;
        }

        NetCommand cmd = new NetCommand();
        byte[] encodeType = {type};

        cmd.createSendData(mLoginId, NetParamDef.CMD_SET_VOICEENCODE, encodeType);
        addCommand(cmd);
        sendData(cmd.getCommandBuffer());

        boolean bResult = false;
        if(cmd.waitCmd(RESPONSE_WAIT_TIME) && 0 != cmd.getResult()) {
            bResult = true;
        }

        removeCommand(cmd);

        return bResult;

    }

    /**
     * 启动语音对讲接口
     * @param callback 语音数据回调
     * @return 启动成功,返回true，启动失败返回false
     */
    public boolean startVioceTalkback(NetDataCallback callback) {
        // The controller is kept across sessions. When a session is already running, this returns
        // true and the new callback is not applied.
        if(mVoiceTalkback == null) {
            mVoiceTalkback = new VoiceNetCtrl();
        }
        if(mVoiceTalkback.isTalking()) {
            return true;
        }
        // play returns 0 on success. It gets the control connection's address, port and login ID.
        if(mVoiceTalkback.play(mHostAddress, mnHostPort, mLoginId, callback) == 0) {
            return true;
        }

        return false;
    }

    /**
     * 发送音频编码数据
     * @return 发送成功返回true，失败返回false
     */
    public boolean sendVoiceData(byte[] data) {
        // Returns true as soon as the data is handed to the controller, even when no talkback
        // session is running.
        if(mVoiceTalkback == null || data == null) {
            return false;
        }
        mVoiceTalkback.sendData(data);

        return true;
    }

    /**
     * 停止语音对讲操作
     */
    public void stopVoiceTalkback(){

        // The device is told to stop before the local controller closes. Nothing is sent when no
        // session is running.
        if(mVoiceTalkback != null && mVoiceTalkback.isTalking()) {
            NetCommand cmd = new NetCommand();
            cmd.createSendData(mLoginId, NetParamDef.CMD_VOICE_STOP, null);
            sendData(cmd.getCommandBuffer());

            mVoiceTalkback.stop();
        }
    }

    @Override
    public int startPreview(int nChannelIndex, int nStreamType, NetDataCallback callback) {
        // The upper bound is the preview array length, so a multi-channel device also accepts
        // index mnChannelCount, the extra slot sized in login.
        if(nChannelIndex < 0 || mNetPreview == null || nChannelIndex >= mNetPreview.length) {
            return NetParamDef.ERROR_WRONG_PARAMETER;
        }

        long beginTm = System.nanoTime();

        // Controllers are created lazily and kept for later previews in the same slot.
        if(mNetPreview[nChannelIndex] == null) {
            mNetPreview[nChannelIndex] = new PreviewNetCtrl(mDeviceType, nChannelIndex);
        }

        int nResult = mNetPreview[nChannelIndex].play(mHostAddress, mnHostPort, (byte) nStreamType, mLoginId, callback);

        // Logs the start time in milliseconds, computed as elapsed nanoseconds divided by 1000000.
        StringBuilder previewResult = new StringBuilder(mSerialNo);
        previewResult.append(" - channel ").append(nChannelIndex);
        previewResult.append(" - ").append(nStreamType);
        previewResult.append(" 开启预览耗时：").append((System.nanoTime() - beginTm)/1000000L).append(" ms");
        Log.d(TAG, previewResult.toString());

        return nResult;
    }

    @Override
    public void stopPreview(int nChannelIndex) {
        if(nChannelIndex < 0 || mNetPreview == null || nChannelIndex >= mNetPreview.length) {
            return;
        }

        // The stop payload comes from the preview controller, and the device is told before the
        // controller stops locally. A slot that was never started does nothing.
        if( mNetPreview[nChannelIndex] != null) {
            byte[] data = mNetPreview[nChannelIndex].getStopCmdData();

            NetCommand cmd = new NetCommand();
            cmd.createSendData(mLoginId, NetParamDef.CMD_REALPLAY_STOP, data);
            sendData(cmd.getCommandBuffer());

            mNetPreview[nChannelIndex].stop();
        }
    }

    /**
     * 启动回放功能
     * @param  nChannelIndex    回放通道索引
     * @param  StartTime        回放录像开始时间
     * @param  StopTime         回放录像结束时间
     * @return 回放成功返回0，失败返回相应错误码
     */
    public int startPlayback(int nChannelIndex, Calendar StartTime, Calendar StopTime, NetDataCallback callback) {
        // Needs a running heartbeat. StartTime after StopTime is a parameter error, while equal
        // times are allowed.
        if(!isDeviceOnline()) {
            return NetParamDef.ERROR_CONNECT_FAILED;
        }

        if(nChannelIndex < 0 || mNetVod == null || nChannelIndex >= mNetVod.length || StartTime.after(StopTime)) {
            return NetParamDef.ERROR_WRONG_PARAMETER;
        }

        if(mNetVod[nChannelIndex] == null) {
            mNetVod[nChannelIndex] = new VodNetCtrl(mDeviceType);
        }

        int nStartTime = NetDataTypeTransform.calendar2Int(StartTime);
        int nStopTime = NetDataTypeTransform.calendar2Int(StopTime);

        int nResult = mNetVod[nChannelIndex].play(mHostAddress, mnHostPort, (byte)nChannelIndex, (byte)0, mLoginId, nStartTime, nStopTime, callback);
        // When the first attempt fails and the controller reports protocol version 2, the slot is
        // replaced by a PlaybackNetCtrl and play is tried once more with the same arguments. The
        // second result is the one returned.
        if(nResult != 0) {
            // 播放失败且协议版本为2时，改用PlaybackNetCtrl重新尝试播放
            if(2 == mNetVod[nChannelIndex].getProtocalVersion()) {
                mNetVod[nChannelIndex] = new PlaybackNetCtrl(mDeviceType);
                nResult = mNetVod[nChannelIndex].play(mHostAddress, mnHostPort, (byte)nChannelIndex, (byte)0, mLoginId, nStartTime, nStopTime, callback);
            }
        }
        return nResult;
    }

    /**
     * 向服务主动请求回放录像流数据
     * @param nChannelIndex 指定通道索引号
     * @param nFrameCount 接收到的回调帧个数
     * @return 若成功则返回true;否则，返回false
     */
    public boolean getPlaybackData(int nChannelIndex, int nFrameCount) {
        // Returns true once the request is handed to the controller; its outcome is not checked.
        if(nChannelIndex < 0 || mNetVod == null || nChannelIndex >= mNetVod.length || mNetVod[nChannelIndex] == null) {
            return false;
        }

        mNetVod[nChannelIndex].requestData(1, 0, nFrameCount, 0);
        return true;
    }

    /**
     * 停止回放操作
     */
    public void stopPlayback(int nChannelIndex) {

        if(nChannelIndex < 0 || mNetVod == null || nChannelIndex >= mNetVod.length || mNetVod[nChannelIndex] == null) {
            return;
        }

        // The device stop command is sent only when the controller supplies stop data. The local
        // stop happens either way.
        byte[] stopData = mNetVod[nChannelIndex].getStopData();
        if(stopData != null) {
            NetCommand cmd = new NetCommand();
            cmd.createSendData(mLoginId, NetParamDef.CMD_PLAYBACK_STOP, stopData);
            sendData(cmd.getCommandBuffer());
        }

        mNetVod[nChannelIndex].stop();
    }

    /**
     * 控制回放的接口
     * @param  nChannel     回放所指定的通道
     * @param  nControlType 回放控制状态（0:继续播放，1:暂停）
     * @return 成功返回true，失败返回false
     */
    public boolean controlPlayback(int nChannel, int nControlType) {

        // Bounds use the channel count, and after login mNetVod has at least that many slots.
        if( nChannel < 0 || nChannel >= mnChannelCount
                || (mNetVod == null) || ( mNetVod[nChannel] == null) ) {
            return false;
        }

        byte[] cmdData = null;
        boolean bResult = false;

        // Type 0 resumes and type 1 pauses; any other type returns false. With protocol version 1
        // the controller fills an 8-byte buffer, which is sent as a playback-control command only
        // when the controller reports success. Other versions are handled by the controller alone,
        // with a null buffer.
        switch( nControlType ) {
            case 0:
                if( 1 == mNetVod[nChannel].getProtocalVersion() ) {
                    cmdData = new byte[8];

                    bResult = mNetVod[nChannel].replay(cmdData);
                    if( bResult ) {

                        NetCommand cmd = new NetCommand();
                        cmd.createSendData(mLoginId, NetParamDef.CMD_PLAYBACK_CONTROL, cmdData);
                        sendData(cmd.getCommandBuffer());
                    }
                } else {
                    bResult = mNetVod[nChannel].replay(null);
                }
                break;

            case 1:
                if( 1 == mNetVod[nChannel].getProtocalVersion() ) {
                    cmdData = new byte[8];

                    bResult = mNetVod[nChannel].pause(cmdData);
                    if( bResult ) {

                        NetCommand cmd = new NetCommand();
                        cmd.createSendData(mLoginId, NetParamDef.CMD_PLAYBACK_CONTROL, cmdData);
                        sendData(cmd.getCommandBuffer());
                    }
                } else {
                    bResult = mNetVod[nChannel].pause(null);
                }
                break;

            default:
                break;
        }

        return bResult;
    }

    /**
     * PTZ云台控制操作
     * @param  nChannel 云台控制对应通道索引。
     * @param  action PTZ动作枚举类型
     * @param  nSpeed PTZ控制速度
     * @param  nPreset 预置点
     * @return 总是返回true
     */
    @Override
    public boolean controlPTZ(int nChannel, NetParamDef.PTZAction action, int nSpeed, int nPreset) {
        // A 17-byte little-endian payload: the channel byte, then action, a zero parameter, preset
        // and speed as ints. No reply is awaited, so the returned true says nothing about what the
        // device did.
        byte[] cmdData = new byte[17];

        ByteBuffer buffer = ByteBuffer.wrap(cmdData);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.put((byte)nChannel);         //通道索引
        buffer.putInt(action.getValue());   //云台动作
        buffer.putInt(0);                  //云台参数
        buffer.putInt(nPreset);            //预置点
        buffer.putInt(nSpeed);             //速度

        NetCommand cmd = new NetCommand();
        cmd.createSendData(mLoginId, NetParamDef.CMD_PTZ_CONTROL, cmdData);
        sendData(cmd.getCommandBuffer());

        return true;
    }

    /**
     * 刷新缓冲区中的数据帧
     */
    public void refreshFlash() {
        // The command is not registered, so handleRecvData skips any reply to it.
        NetCommand cmd = new NetCommand();
        cmd.createSendData(mLoginId, NetParamDef.CMD_REFRESH_FLASH, null);
        sendData(cmd.getCommandBuffer());
    }


    /**
     * 获取本地设备MD5加密码
     * @return 返回MD5加密码，失败返回null
     */
    private byte[] getMD5Code(){
        // Uses a connection of its own, closed before returning, so login must connect again
        // afterwards. Returns the reply payload, or null on connect failure, timeout or refusal.
        byte[] response = null;
        if(!createTCPConnect(mHostAddress, mnHostPort)) {
            return response;
        }
        NetCommand cmd = new NetCommand();
        cmd.createSendData(mLoginId, NetParamDef.CMD_GET_MD5CODE, null);
        addCommand(cmd);

        sendData(cmd.getCommandBuffer());

        if(cmd.waitCmd(RESPONSE_WAIT_TIME) && 0 != cmd.getResult()) {
            response = cmd.getData();
        }
        removeCommand(cmd);
        closeConnect();
        return response;

    }

    /**
     * 对用户名和密码进行MD5加密
     * @param  name 用户名称
     * @param  password 用户密码
     * @param  MD5Code  MD5加密码
     * @return 返回加密后的数据包
     */
    private byte[] encodeAndCreateLoginData(String name, String password, byte MD5Code) {
        // byHash is passed to MD5enc as a 16-byte output buffer. The password bytes use the
        // platform default charset.
        byte[] byHash = new byte[16];
        HBMD5Encode encode = new HBMD5Encode();
        byte[] byPassword = password.getBytes();
        encode.MD5enc(MD5Code, byPassword, byPassword.length, byHash);

        // A 56-byte login payload: name in bytes 0..31, hash in 32..47, name length at 48 and the
        // hash length 16 at 52. All other bytes stay zero.
        byte[] loginData = new byte[56];
        byte[] byName = name.getBytes();
        int nNameLen = Math.min(byName.length, NAME_MAX_LENGTH);   // the name field holds 32 bytes
        System.arraycopy(byName, 0, loginData, 0, nNameLen);
        System.arraycopy(byHash, 0, loginData, 32, 16);
        // A name that encodes to more than 32 bytes, which multibyte characters can cause even
        // within the 31-character limit, is cut, and its length is sent as 32.
        loginData[48] = (byte)nNameLen;
        loginData[52] = 16;

        return loginData;
    }

    /**
     * 解析本地设备账号通道
     * @param  Info 设备登录认证信息
     */
    private void parseLoginResponseInfo(byte[] Info) {
        // A reply shorter than 54 bytes gives zero channels and UTF-8. Byte 52 is the channel
        // count, with negative values clamped to 0, and a byte 53 equal to 1 selects GB2312.
        boolean bValidInfo = hasLength(Info, 54);
        mnChannelCount = bValidInfo ? Math.max(Info[52], 0) : 0;
        mEncodeType = (bValidInfo && 1 == Info[53]) ? "GB2312" : "UTF-8";
        //实例化通道名称数组
        if( mChannelName == null || mChannelName.length != mnChannelCount ){
            // The array is reused when the count is unchanged and replaced otherwise, so names
            // from a previous login are overwritten below.
            mChannelName = new String[mnChannelCount];
        }
        //循环解出设备通道名称信息
        int nPos = 86;
        int nValidCounts = 0;
        for(byte i = 0; i < mnChannelCount; ++i) {
            nValidCounts = hasLength(Info, nPos + 32)
                    ? NetDataTypeTransform.getValidCharacterCounts( Info, nPos, 32 ) : 0;
            if( nValidCounts == 0 ) {
                mChannelName[i] = "";
            }
            else {
                try {
                    mChannelName[i] = new String(Info, nPos, nValidCounts, mEncodeType);
                } catch (UnsupportedEncodingException e) {
                    mChannelName[i] = "";
                    Log.w(TAG,"parse channel name error: UnsupportedEncodingException");
                }
            }

            nPos += 32;
        }
    }

    /**
     * 解析本地设备登录后返回的设备类型
     * @param  Info 设备返回的类型数据
     */
    private void parseDeviceType(byte[] Info) {
        // Reset to unknown first, so a reply shorter than 4 bytes, or one matching neither
        // pattern, leaves DEV_TYPE_UNKNOWN, which setVideoParam refuses. A 'T' in byte 1 with one
        // of three fixed values in byte 0 means DVR, and the characters N, V, R, s in bytes 0..3
        // mean NVR.
        mDeviceType = NetParamDef.DeviceType.DEV_TYPE_UNKNOWN;
        if(!hasLength(Info, 4)) {
            return;
        }
        if(Info[1] == 'T' && (Info[0] == 0x37 || Info[0] == 0x38 || Info[0] == 0x39)) {
            mDeviceType = NetParamDef.DeviceType.DEV_TYPE_DVR;
        }
        else if(Info[0] == 'N' && Info[1] == 'V' && Info[2] == 'R' && Info[3] == 's') {
            mDeviceType = NetParamDef.DeviceType.DEV_TYPE_NVR;
        }
    }

    /**
     * 设备配置相关操作接口
     * @param  name 设备名称
     * @return 操作成功返回设备名称，失败返回“”
     */
    private String handleDeviceCfg(String name) {
        // Both modes first read the whole config. NVRs use the extended commands, and every other
        // type, unknown included, uses the plain ones. A reply shorter than 36 bytes counts as
        // failure and returns an empty string.
        if(!isDeviceOnline()) {
            return "";
        }

        String responseName = "";

        short cmdValue = (mDeviceType == NetParamDef.DeviceType.DEV_TYPE_NVR)
                ? NetParamDef.CMD_GET_DEVCFG_EX
                : NetParamDef.CMD_GET_DEVCFG;

        NetCommand cmd = new NetCommand();
        cmd.createSendData(mLoginId, cmdValue, null);
        addCommand(cmd);

        sendData(cmd.getCommandBuffer());

        if( cmd.waitCmd(RESPONSE_WAIT_TIME) && 0 != cmd.getResult() && hasLength(cmd.getData(), 36) ) {

            try{
                byte[] cfgData = cmd.getData();
                // A null name means read: the name takes 32 bytes at offset 4 and is decoded with
                // the device charset.
                if(name == null) {
                    //解析设备名称
                    int nValidCounts = NetDataTypeTransform.getValidCharacterCounts(cfgData, 4, 32);
                    responseName = new String(cfgData, 4, nValidCounts, mEncodeType);

                    // Version and model are parsed only once, on the first read whose reply is
                    // long enough: 188 bytes for NVRs and 160 for the other types.
                    if(mSoftVersion.length() == 0 && hasLength(cfgData,
                            (mDeviceType == NetParamDef.DeviceType.DEV_TYPE_NVR) ? 188 : 160)) {
                        String strVersion1 = "";
                        String strVersion2 = "";
                        // DVR and IPC: two 16-byte version parts at 92 and 108, and the model in
                        // 16 bytes at 144.
                        if(mDeviceType == NetParamDef.DeviceType.DEV_TYPE_DVR || mDeviceType == NetParamDef.DeviceType.DEV_TYPE_IPC) {
                            nValidCounts = NetDataTypeTransform.getValidCharacterCounts(cfgData, 92, 16);
                            strVersion1 = new String(cfgData, 92, nValidCounts, mEncodeType);

                            nValidCounts = NetDataTypeTransform.getValidCharacterCounts(cfgData, 108, 16);
                            strVersion2 = new String(cfgData, 108, nValidCounts, mEncodeType);

                            nValidCounts = NetDataTypeTransform.getValidCharacterCounts(cfgData, 144, 16);
                            mDeviceMode = new String(cfgData, 144, nValidCounts, mEncodeType);
                        }
                        else if(mDeviceType == NetParamDef.DeviceType.DEV_TYPE_NVR) {
                            // NVR: a 64-byte version part at 92 and a 32-byte part at 156. The
                            // model is the first part up to its first space; for example, "AB12
                            // V3" gives "AB12".
                            nValidCounts = NetDataTypeTransform.getValidCharacterCounts(cfgData, 92, 64);
                            strVersion1 = new String(cfgData, 92, nValidCounts, mEncodeType);

                            nValidCounts = NetDataTypeTransform.getValidCharacterCounts(cfgData, 156, 32);
                            strVersion2 = new String(cfgData, 156, nValidCounts, mEncodeType);

                            int nSpace = strVersion1.indexOf(' ');
                            mDeviceMode = (nSpace >= 0) ? strVersion1.substring(0, nSpace) : strVersion1;
                        }
                        // For an unknown device type both parts stay empty, so mSoftVersion stays
                        // empty and the parse is tried again on the next read.
                        mSoftVersion = strVersion1 + strVersion2;
                        Log.d(TAG,"设备型号= " + mDeviceMode + ", 软件版本= " + mSoftVersion );
                    }
                }
                else {
                    //设置设备名称
                    byte[] nameSrc = name.getBytes(mEncodeType);
                    // The name is encoded in the device charset, zero-padded or cut to 32 bytes
                    // and written over offset 4 of the config just read, so every other field goes
                    // back unchanged.
                    byte[] byName = new byte[32];
                    System.arraycopy(nameSrc, 0, byName, 0, nameSrc.length < 32 ? nameSrc.length : 32);
                    System.arraycopy(byName, 0, cfgData, 4, byName.length);

                    cmdValue = (mDeviceType == NetParamDef.DeviceType.DEV_TYPE_NVR)
                            ? NetParamDef.CMD_SET_DEVCFG_EX : NetParamDef.CMD_SET_DEVCFG;
                    cmd.createSendData(mLoginId, cmdValue, cfgData);
                    sendData(cmd.getCommandBuffer());

                    //返回设置的设备名
                    if(cmd.waitCmd(RESPONSE_WAIT_TIME)) {
                        if(0 != cmd.getResult()) {
                            // Success echoes the requested name, not a value read back from the
                            // device.
                            responseName = name;
                        }
                    }
                }
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Reached on every path after addCommand, so the command is always unregistered.
        removeCommand(cmd);
        return responseName;
    }

    /**
     * 设备通道信息操作接口
     * @param  nChannelIndex 通道索引
     * @param  name 通道名称
     * @return 操作成功返回通道名称，失败返回“”
     */
    private String handleChannelName(int nChannelIndex, String name) {

        if(!isDeviceOnline()) {
            return "";
        }

        String responseName = "";

        // Like handleDeviceCfg: NVRs use the extended commands and all other types the plain ones.
        // The request payload is the channel index as one byte.
        short cmdValue = (NetParamDef.DeviceType.DEV_TYPE_NVR == mDeviceType)
                ? NetParamDef.CMD_GET_CHANNELCFG_EX
                : NetParamDef.CMD_GET_CHANNELCFG;

        NetCommand cmd = new NetCommand();
        byte[] cmdData = {(byte)nChannelIndex};
        cmd.createSendData(mLoginId, cmdValue, cmdData);

        addCommand(cmd);
        sendData(cmd.getCommandBuffer());

        if(cmd.waitCmd(RESPONSE_WAIT_TIME)) {
            // The minimum lengths cover the 32-byte name field: it starts at offset 4 for NVRs (36
            // bytes) and at offset 5 for the others (37 bytes).
            if(0 != cmd.getResult() && hasLength(cmd.getData(),
                    (NetParamDef.DeviceType.DEV_TYPE_NVR == mDeviceType) ? 36 : 37)) {
                try {
                    byte[] cfgData = cmd.getData();
                    int nPos = (NetParamDef.DeviceType.DEV_TYPE_NVR == mDeviceType) ? 4 : 5;
                    if(name == null) {
                        int nValidCounts = NetDataTypeTransform.getValidCharacterCounts(cfgData, nPos, 32);
                        responseName = new String(cfgData, nPos, nValidCounts, mEncodeType);
                        // The cache is updated only with text the device returned or accepted,
                        // never on failure.
                        mChannelName[nChannelIndex] = responseName;
                    }
                    else {
                        byte[] nameSrc = name.getBytes(mEncodeType);
                        byte[] byName = new byte[32];
                        System.arraycopy(nameSrc, 0, byName, 0, nameSrc.length < 32 ? nameSrc.length : 32);
                        System.arraycopy(byName, 0, cfgData, nPos, byName.length);

                        cmdValue = (mDeviceType == NetParamDef.DeviceType.DEV_TYPE_NVR)
                                ? NetParamDef.CMD_SET_CHANNELCFG_EX : NetParamDef.CMD_SET_CHANNELCFG;
                        cmd.createSendData(mLoginId, cmdValue, cfgData);
                        sendData(cmd.getCommandBuffer());

                        //返回设置的通道名
                        if(cmd.waitCmd(RESPONSE_WAIT_TIME)) {
                            if(0 != cmd.getResult()) {
                                responseName = name;
                                mChannelName[nChannelIndex] = responseName;
                            }
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        removeCommand(cmd);
        return responseName;
    }

    /**
     * 设备密码修改操作接口
     * @param  name 用户名称
     * @param password 用户密码
     * @return 操作成功返回用户密码，失败返回“”
     */
    private String handlePassword(String name, String password) {
        if(!isDeviceOnline()) {
            return "";
        }

        String strNewPsw = "";

        NetCommand cmd = new NetCommand();
        cmd.createSendData(mLoginId, NetParamDef.CMD_GET_USERCFG, null);
        addCommand(cmd);

        sendData(cmd.getCommandBuffer());

        // The user table is read whole. UserParameter.setPassword gets the reply, name and
        // password, and only when it returns true is the same userData array sent back as the new
        // table.
        if( cmd.waitCmd(RESPONSE_WAIT_TIME) && 0 !=cmd.getResult() ) {

            byte[] userData = cmd.getData();
            UserParameter userParam = new UserParameter(mEncodeType);                                   // 设置密码
            if(userParam.setPassword(userData, name, password)) {
                cmd.createSendData(mLoginId, NetParamDef.CMD_SET_USERCFG, userData);

                sendData(cmd.getCommandBuffer());

                //根据设置结果，通知用户该操作是否成功
                if(cmd.waitCmd(RESPONSE_WAIT_TIME)) {
                    if(0 != cmd.getResult()) {
                        strNewPsw = password;
                    }
                }
            }
        }

        removeCommand(cmd);

        return strNewPsw;
    }

    /**
     * Reads the 30-byte parameter block, patches the requested stream and writes the block back
     * only when a value changed. The request holds the channel, the block size 30 as an int and
     * 0xFF at byte 5. An argument of -1 leaves its field as it is, and a streamType other than 0
     * or 1 changes nothing. With no change, a successful read alone gives true.
     */
    private boolean setDVRVideoParam(int nChannel, int streamType, int frameRate, int bitRate, byte audio) {
        int nStructSize = 30;
        byte[] cmdData = new byte[nStructSize];
        ByteBuffer buf = ByteBuffer.wrap(cmdData);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        buf.put((byte) nChannel);
        buf.putInt(nStructSize);
        buf.put((byte) 0xFF);
        NetCommand cmd = new NetCommand();
        cmd.createSendData(mLoginId, NetParamDef.CMD_GET_VIDEOPARAM, cmdData);
        addCommand(cmd);
        sendData(cmd.getCommandBuffer());
        boolean bResult = false;
        if (cmd.waitCmd(RESPONSE_WAIT_TIME) && 0 != cmd.getResult() && hasLength(cmd.getData(), 30)) {
            bResult = true;
            byte[] byVideoParam = cmd.getData();

            buf = ByteBuffer.wrap(byVideoParam);
            buf.order(ByteOrder.LITTLE_ENDIAN);

            // 保存基本的配置参数
            boolean bModify = false;
            // Main stream: audio at 6, bitrate as an int at 10 with flag byte 8 set to 1, and
            // frame rate as an int at 14.
            if(streamType == 0) {
                // 保存音频信息
                if(audio != -1 && byVideoParam[6] != audio) {
                    bModify = true;
                    byVideoParam[6] = audio;
                }
                // 保存码率信息
                if(bitRate != -1 && buf.getInt(10) != bitRate) {
                    bModify = true;
                    byVideoParam[8] = 1;
                    buf.putInt(10, bitRate);
                }
                // 保存帧率信息
                if(frameRate != -1 && buf.getInt(14) != frameRate) {
                    bModify = true;
                    buf.putInt(14, frameRate);
                }
            }
            else if(1 == streamType) {
                // The sub stream uses the same layout 12 bytes further on: audio at 18, flag at
                // 20, bitrate at 22 and frame rate at 26.
                if(audio != -1 && byVideoParam[18] != audio) {
                    bModify = true;
                    byVideoParam[18] = audio;
                }
                // 保存码率信息
                if(bitRate != -1 && buf.getInt(22) != bitRate) {
                    bModify = true;
                    byVideoParam[20] = 1;
                    buf.putInt(22, bitRate);
                }
                // 保存帧率信息
                if(frameRate != -1 && buf.getInt(26) != frameRate) {
                    bModify = true;
                    buf.putInt(26, frameRate);
                }
            }

            // bResult is reset so that true now requires the write to be accepted.
            if(bModify) {
                bResult = false;
                cmd.createSendData(mLoginId, NetParamDef.CMD_SET_VIDEOPARAM, byVideoParam);
                sendData(cmd.getCommandBuffer());
                if (cmd.waitCmd(RESPONSE_WAIT_TIME) && 0 != cmd.getResult()) {
                    bResult = true;
                }
            }
        }

        removeCommand(cmd);

        return bResult;
    }

    /**
     * Reads the extended block for one channel and stream, and the reply must be at least 567
     * bytes. Frame rate, bitrate and audio are single bytes at 564, 565 and 566, and byte 561 is
     * set to 1 whenever the bitrate is written. The casts keep the low 8 bits of each value.
     */
    private boolean setNVRVideoParam(int nChannel, int streamType, int frameRate, int bitRate, byte audio) {
        byte[] cmdData = {(byte)nChannel, (byte)streamType};

        NetCommand cmd = new NetCommand();
        cmd.createSendData(mLoginId, NetParamDef.CMD_GET_VIDEOPARAM_EX, cmdData);
        addCommand(cmd);

        sendData(cmd.getCommandBuffer());

        boolean bResult = false;
        if( cmd.waitCmd(RESPONSE_WAIT_TIME) && 0 !=cmd.getResult() && hasLength(cmd.getData(), 567) ) {

            bResult = true;

            byte[] byVideoParam = cmd.getData();

            boolean bModify = false;
            // 帧率检测处理
            if(frameRate != -1 && byVideoParam[564] != frameRate) {
                bModify = true;
                byVideoParam[564] = (byte)frameRate;
            }
            // 码率检测处理
            if(bitRate != -1 && byVideoParam[565] != bitRate) {
                bModify = true;
                byVideoParam[561] = 1;
                byVideoParam[565] = (byte)bitRate;
            }

            if(audio != -1 && byVideoParam[566] != audio) {
                bModify = true;
                byVideoParam[566] = audio;
            }

            if(bModify) {
                bResult = false;

                cmd.createSendData(mLoginId, NetParamDef.CMD_SET_VIDEOPARAM_EX, byVideoParam);

                sendData(cmd.getCommandBuffer());

                //根据设置结果，通知用户该操作是否成功
                if(cmd.waitCmd(RESPONSE_WAIT_TIME)) {
                    if(0 != cmd.getResult()) {
                        bResult = true;
                    }
                }
            }
        }

        removeCommand(cmd);

        return bResult;
    }

    /**
     * The device numbers streams from 1, so streamType 0 requests block 1 and streamType 1
     * requests block 2. The reply must be at least 534 bytes.
     */
    private boolean setIPCVideoParam(int streamType, int frameRate, int bitRate, byte audio) {
        byte type = (byte)(streamType + 1);
        byte[] cmdData = new byte[]{type,0,0,0};
        NetCommand cmd = new NetCommand();
        cmd.createSendData(mLoginId, NetParamDef.CMD_GET_IPC_WORKPARAM, cmdData);
        addCommand(cmd);

        sendData(cmd.getCommandBuffer());
        boolean bResult = false;
        if (cmd.waitCmd(RESPONSE_WAIT_TIME) && 0 != cmd.getResult() && hasLength(cmd.getData(), 534)) {
            bResult = true;
            boolean bModify = false;
            byte[] byVideoParam = cmd.getData();
            ByteBuffer buf = ByteBuffer.wrap(byVideoParam);
            buf.order(ByteOrder.LITTLE_ENDIAN);

            // 编码模式
            if( 2 != byVideoParam[4] ) {
                // Byte 4 is forced to 2, so a block holding any other value there is written back
                // even when every argument is -1.
                bModify = true;
                byVideoParam[4] = 2;
            }
            //处理音频开关
            if(byVideoParam[6] != 0 && audio != -1 ) {
                // Audio is rewritten only when byte 6 is nonzero, and it is stored as audio+1, so
                // audio 0 writes 1 and audio 1 writes 2.
                bModify = true;
                byVideoParam[6] = (byte)(audio+1);
            }
            //帧率检测处理
            if(frameRate != -1 && frameRate != byVideoParam[10] ) {
                bModify = true;
                byVideoParam[10] = (byte)frameRate;
            }
            // 码率检测处理
            if( bitRate != -1 && bitRate != buf.getInt(508) ){
                bModify = true;
                // The bitrate is an int at 508, and byte 533 is set to 2 along with it.
                buf.putInt(508, bitRate);
                byVideoParam[533] = 2;
            }

            if(bModify) {
                bResult = false;
                cmd.createSendData(mLoginId, NetParamDef.CMD_SET_IPC_WORKPARAM, byVideoParam);
                sendData(cmd.getCommandBuffer());
                if (cmd.waitCmd(RESPONSE_WAIT_TIME) && 0 != cmd.getResult()) {
                    bResult = true;
                }
            }
        }

        removeCommand(cmd);

        return bResult;
    }

    /**
     * Sent without waiting for a reply; the payload is just the channel index.
     */
    private void requestKeyFrame(int nChannelIndex) {
        byte[] data = {(byte)nChannelIndex};

        NetCommand cmd = new NetCommand();
        cmd.createSendData(mLoginId, NetParamDef.CMD_MAKE_KETFRAME, data);
        sendData(cmd.getCommandBuffer());
    }

    /**
     * Reads the older zero-channel block for the given stream, patches the bitrate (int at 136)
     * and frame rate (short at 140), and writes the block back with streamType at byte 150. A
     * reply shorter than 151 bytes returns ERROR_RECV_TIMEOUT, and a refusal returns the command's
     * error code.
     */
    private int setZeroChannelVideoParamV1(byte streamType, short frameRate, int bitRate) {
        int nResult = NetParamDef.ERROR_RECV_TIMEOUT;

        NetCommand cmd = new NetCommand();
        byte[] data = {streamType};
        cmd.createSendData(mLoginId, NetParamDef.CMD_GET_ZEROCHAN_CFG, data);
        addCommand(cmd);
        sendData(cmd.getCommandBuffer());

        if(cmd.waitCmd(RESPONSE_WAIT_TIME)) {
            if( 0 != cmd.getResult() ) {
                byte[] responseData = cmd.getData();
                // This early return skips the common removal below, so it unregisters the command
                // itself.
                if( !hasLength(responseData, 151) ) {
                    removeCommand(cmd);
                    return nResult;
                }
                ByteBuffer buffer = ByteBuffer.wrap(responseData);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                boolean bModify = false;
                if( (-1 != bitRate) && bitRate != buffer.getInt(136) ) {
                    bModify = true;
                    buffer.putInt(136, bitRate);
                }
                if( (-1 != frameRate) && frameRate != buffer.getShort(140) ) {
                    bModify = true;
                    buffer.putShort(140, frameRate);
                }

                // nResult becomes 0 after a write is accepted, or when the stored values already
                // match and nothing is written.
                if( bModify ) {
                    buffer.put(150, streamType);
                    cmd.createSendData(mLoginId, NetParamDef.CMD_SET_ZEROCHAN_CFG, responseData);
                    sendData(cmd.getCommandBuffer());
                    if(cmd.waitCmd(RESPONSE_WAIT_TIME)) {
                        if(0 != cmd.getResult()) {
                            nResult = 0;
                        }
                        else {
                            nResult = cmd.getErrorCode();
                        }
                    }
                }
                else {
                    nResult = 0;
                }
            }
            else {
                nResult = cmd.getErrorCode();
            }
        }

        removeCommand(cmd);

        return nResult;
    }

    /**
     * Works like V1 on the extended block: bitrate at 140, frame rate at 144 and streamType at
     * 153, with at least 154 bytes required. A nonzero return from here makes
     * setZeroChannelVideoParam try V1.
     */
    private int setZeroChannelVideoParamV2(byte streamType, short frameRate, int bitRate) {
        int nResult = NetParamDef.ERROR_RECV_TIMEOUT;

        NetCommand cmd = new NetCommand();
        byte[] data = {streamType};
        cmd.createSendData(mLoginId, NetParamDef.CMD_GET_ZEROCHAN_CFG_EX, data);
        addCommand(cmd);
        sendData(cmd.getCommandBuffer());

        if(cmd.waitCmd(RESPONSE_WAIT_TIME)) {
            if( 0 != cmd.getResult() ) {
                byte[] responseData = cmd.getData();
                if( !hasLength(responseData, 154) ) {
                    removeCommand(cmd);
                    return nResult;
                }
                ByteBuffer buffer = ByteBuffer.wrap(responseData);
                buffer.order(ByteOrder.LITTLE_ENDIAN);

                boolean bModify = false;
                if( (-1 != bitRate) && bitRate != buffer.getInt(140) ) {
                    bModify = true;
                    buffer.putInt(140, bitRate);
                }
                if( (-1 != frameRate) && frameRate != buffer.getShort(144) ) {
                    bModify = true;
                    buffer.putShort(144, frameRate);
                }

                if( bModify ) {
                    buffer.put(153, streamType);
                    cmd.createSendData(mLoginId, NetParamDef.CMD_SET_ZEROCHAN_CFG_EX, responseData);
                    sendData(cmd.getCommandBuffer());
                    if(cmd.waitCmd(RESPONSE_WAIT_TIME)) {
                        if(0 != cmd.getResult()) {
                            nResult = 0;
                        }
                        else {
                            nResult = cmd.getErrorCode();
                        }
                    }
                }
                else {
                    nResult = 0;
                }
            }
            else {
                nResult = cmd.getErrorCode();
            }
        }

        removeCommand(cmd);

        return nResult;
    }

    /**
     * 设置定时器，定时向服务器发送探测包
     */
    private void setTimer() {
        // The first heartbeat is sent immediately, then one every SHAKEHAND_SEND_INTERVAL seconds.
        // A heartbeat left from an earlier login is cancelled first.
        cancelTimer();
        mShakehandHandle = mShakehandService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Runs on the shared scheduler thread. login rebuilds mShakeHandCmd only before it
                // calls setTimer.
                sendData(mShakeHandCmd.getCommandBuffer());
            }
        }, 0, SHAKEHAND_SEND_INTERVAL, TimeUnit.SECONDS);
    }

    /**
     * cancel定时服务
     */
    private void cancelTimer() {
        final ScheduledFuture<?> handle = mShakehandHandle;
        if(handle != null) {
            // The cancellation runs as a task on the heartbeat thread, so it never overlaps a
            // heartbeat send. It cancels the heartbeat of this moment, not one a later login starts.
            mShakehandService.schedule(new Runnable() {
                @Override
                public void run() {
                    handle.cancel(true);
                    // isDeviceOnline turns false only at this point, not when logout returns.
                    if(mShakehandHandle == handle) {
                        mShakehandHandle = null;
                    }
                }
            }, 0, TimeUnit.SECONDS);
        }
    }

    /**
     * 将cmd对象添加到mCmdList列表中
     * @param  cmd 命令对象
     */
    private void addCommand(NetCommand cmd){
        // The release sits in finally so that an exception from the list cannot leave the lock
        // held.
        mCmdLock.lock();
        try {
            mCmdList.add(cmd);
        } finally {
            mCmdLock.unlock();
        }
    }

    /**
     * 将cmd对象从mCmdList列表中删除
     * @param  cmd 命令对象
     */
    private void removeCommand(NetCommand cmd){
        mCmdLock.lock();
        try {
            mCmdList.remove(cmd);
        } finally {
            mCmdLock.unlock();
        }
    }

    /**
     * The common length guard for device replies: a null reply and a short one both count as
     * missing.
     */
    private static boolean hasLength(byte[] data, int nLength) {
        return data != null && data.length >= nLength;
    }

    @Override
    protected int handleRecvData(byte[] dataBuffer,int nLength) {
        int nOffset = 0;
        int nRemainLength = nLength;
        ByteBuffer buffer = ByteBuffer.wrap(dataBuffer, 0 ,nLength);
        // Every ByteBuffer in this class is little-endian, as are all multi-byte fields.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        while(nRemainLength >= NetParamDef.CMD_HEAD_LENGTH) {
            // The header holds the tag as an int at offset 0, the command value as a short at 8
            // and the data length as a short at 10, all little-endian.
            int nMsgTag = buffer.getInt(nOffset);
            // 消息头标识不符时丢弃剩余数据
            if(NetParamDef.CMD_HEAD_FLAG != nMsgTag) {
                nRemainLength = 0;
                break;
            }

            short nDataLength = buffer.getShort(nOffset + 10);
            // A length that reads negative as a signed short, anything above 32767 on the wire, is
            // treated as 0.
            if(nDataLength < 0) {
                nDataLength = 0;
            }
            // An incomplete message stops the parse and its bytes are kept; for example, with 30
            // bytes left and a header announcing 40 data bytes, all 30 bytes stay.
            if(nDataLength + NetParamDef.CMD_HEAD_LENGTH > nRemainLength) {
                break;
            }

            short cmdValue = buffer.getShort(nOffset + 8);
            // Heartbeat replies are consumed without delivery. Any other message goes to the first
            // registered command with the same value that is still waiting; if there is none, the
            // message is skipped.
            if(cmdValue != NetParamDef.CMD_SHAKEHAND) {
                mCmdLock.lock();
                for(NetCommand cmd : mCmdList) {
                    if(cmdValue == cmd.getCommandValue()
                            && cmd.isWaitForResponse()){
                        if(nDataLength < 0){
                            nDataLength = 0;
                        }
                        // The command gets the buffer, the message's start offset and its data
                        // length.
                        cmd.setRecvData(dataBuffer, nOffset, nDataLength);
                        break;
                    }
                }
                mCmdLock.unlock();
            }

            nOffset += nDataLength + NetParamDef.CMD_HEAD_LENGTH;
            nRemainLength -= nDataLength + NetParamDef.CMD_HEAD_LENGTH;
        }

        // compact copies the bytes from nOffset up to nLength down to index 0 of dataBuffer,
        // because the buffer wraps that array from offset 0. For example, with nLength 100 and
        // complete messages ending at 70, 30 bytes move to the front and 30 is returned.
        if(nRemainLength > 0) {
            buffer.position(nOffset);
            buffer.compact();
        }

        return nRemainLength;
    }

}
