package com.belsalin.netsdk;

public class NetParamDef 
{
	enum DeviceType 
	{
		DEV_TYPE_UNKNOWN, 
		DEV_TYPE_DVR,		// DVR
		DEV_TYPE_NVR,		// NVR
		DEV_TYPE_IPC 		// IPC
	}
	
	/**
	 * Each action pairs a numeric code with a text name. The direction and focus codes run from
	 * 65548 to 65557 without gaps, and ALL_STOP stands apart at 65576.
	 */
	public enum PTZAction 
	{
		TURN_UP(65548, "Up"),
		TURN_DOWN(65549, "Down"),
		TURN_LEFT(65550, "Left"),
		TURN_RIGHT(65551, "Right"),
		TURN_LEFT_UP(65552, "LeftUp"),
		TURN_LEFT_DOWN(65553, "LeftDown"),
		TURN_RIGHR_UP(65554, "RightUp"),
		TURN_RIGHR_DOWN(65555, "RightDown"),
		FOCUS_NEAR(65556, "Focus_Dec"),
		FOCUS_FAR(65557, "Focus_Add"),
		ALL_STOP(65576, "UpStop");

		private int _value;
		private String _action;

		PTZAction(int value, String action) 
		{
			this._value = value;
			this._action = action;
		}

		public int getValue() 
		{
			return _value;
		}
		
		public String getAction() {
			return _action;
		}
	}
	

/*************************** 数据命令头 [16]byts *****************************/
	static final short CMD_HEAD_LENGTH = 16;					// 命令头数据长度 16bytes
	/**
	 * NetCommand writes this with putInt in little-endian order, so the first byte on the wire is
	 * 0x53 and the last is 0x52. Header layout: flag 0-3, user ID 4-7, command 8-9, data length
	 * 10-11, reserved 12-15. Responses carry the result at 12-13 and the error code at 14-15.
	 */
	static final int CMD_HEAD_FLAG = 0x52564453; 	        	// 'RVDS'

/*************************************数据类型定义 ***********************************/

	//8字节流媒体头定义
	static final byte SMS_DATATYPE_REAL_XML = 0x09;			// 实时视频传输中的XML交换
	static final byte SMS_DATATYPE_PTZ_CMD = 0x0c;			// 实时视频传输中的PTZ控制命令
	static final byte SMS_DATATYPE_MEDIA_DATA = 0x0D;		// 视频传输中的 视频数据
	//视频点播数据定义
	static final byte SMS_DATA_TYPE_VOD_INFO = 0x0011;		// 视频信息
	/**
	 * The video-on-demand data types fit in a single byte despite their four-digit hex notation.
	 */
	static final byte SMS_DATA_TYPE_VOD_DATA = 0x0012;		// 视频数据
	//帧类型定义	
	static final byte SMS_FRAME_TYPE_BP = 0x00;				//BP帧
	static final byte SMS_FRAME_TYPE_I = 0x01;				//I帧						
	static final byte SMS_FRAME_TYPE_HEAD = 0x02;			//文件头
	static final byte SMS_FRAME_TYPE_SPECIAL = 0x03;		//一些特殊的帧
	static final byte SMS_FRAME_TYPE_AUDIO = 0x04;			//音频帧
	//文件头标志定义
	static final String FILEHEAD_STREAMV30 = "HBGKSTREAMV30";	//流编码2 文件头标志
	static final String FILEHEAD_STREAMMEDIA = "HBGKSTREAMMEDIA";//流编码3 文件头标志
	static final String FILEHEAD_STREAMV20 = "HBGK7000T";		//流编码1 文件头标志
	/**
	 * All three file header marker strings are 9 to 15 characters, shorter than this 64-byte
	 * header.
	 */
	static final int FILEHEAD_LENGTH = 64;					//文件头长度大小定义
	//视频帧中各种编码类型定义
	public static final int PLAY_VIDEO_FORMAT_H264 = 0x34363248;		// H264
	public static final int PLAY_VIDEO_FORMAT_H265 = 0x35363248;		// H265
	//音频帧中各种编码类型定义
	public static final int PLAY_AUDIO_FORMAT_G722_BELSALIN = 0x48323237;// 自定义的G722
	/**
	 * The last byte is 0x20, a space that pads the name to four characters.
	 */
	public static final int PLAY_AUDIO_FORMAT_AAC = 0x20434141;			// aac
	public static final int PLAY_AUDIO_FORMAT_G711_ALAW = 0x41313137;	// G711 A律
	public static final int PLAY_AUDIO_FORMAT_G711_ULAW = 0x55313137;	// G711 U律
	public static final int PLAY_AUDIO_FORMAT_MP3 = 0x2033504D;			// mp3
	
	//实时视频传输数据头定义
	static final int SMS_CMD_HEAD_LENGTH = 28;				// 数据头数据长度 28bytes
	/**
	 * That is 8192 bytes of data per packet.
	 */
	static final int SMS_CMD_DATA_LENGTH_MAX = 8*1024;		// 数据包数据长度 8k
	
/*************************** 网络命令编码 [Command] *****************************/
	static final short CMD_LOGIN =  0;						// 登录
	/**
	 * Command codes go out in a 2-byte field, so they may exceed 255.
	 */
	static final short CMD_LOGOUT =  1;						// 注销
	static final short CMD_REALPLAY = 2;					// 请求开始实时视频传输
	static final short CMD_REALPLAY_STOP = 3;				// 请求停止实时视频传输
	
	static final short CMD_MAKE_KETFRAME = 6;				// 请求生成关键帧
	static final short CMD_PTZ_CONTROL = 7;					// PTZ (pan [左右], tilt [上下], zoom [放大 +])
	
	static final short CMD_VOICE_START = 27;				// 开始语音传输
	static final short CMD_VOICE_STOP = 28;					// 停止语音传输

	static final short CMD_GET_DEVCFG = 38;					// 获取日期时间、时区等参数
	static final short CMD_SET_DEVCFG = 39;					// 设置日期时间、时区等参数
	static final short CMD_GET_NETCFG = 40;					// 获取设备网络配置信息 _UCNET_CONFIG
	
	static final short CMD_GET_CHANNELCFG = 42;				// 获取当前设备支持的 通道名称、名称偏移、OSD配置 参数
	static final short CMD_SET_CHANNELCFG = 43;				// 设置当前设备支持的 通道名称、名称偏移、OSD配置 参数
	static final short CMD_GET_VIDEOPARAM = 44;				// 获取当前设备支持的 视频参数配置（色彩、效果等） _UC_PRODUCT等
	static final short CMD_SET_VIDEOPARAM = 45;				// 设置当前设备支持的 视频参数配置（色彩、效果等） _UC_PRODUCT等
	static final short CMD_GET_USERCFG = 56;				// 获取当前设备支持的 用户相关参数配置
	static final short CMD_SET_USERCFG = 57;				// 设置当前设备支持的 用户相关参数配置

	static final short CMD_GET_MD5CODE = 64;				// 获取md5 字符串（用于数据校验，处理升级文件更新等操作）
	static final short CMD_REFRESH_FLASH = 65;				// 刷新Flash	
	
	//历史视频查询 及 回放启动
	static final short CMD_QUERY_RECORDFILE = 69;			// 查询指定时间段内的录像文件
	static final short CMD_PLAYBACK_START = 74;				// 开始历史视频回放（指定时间回放）以及 组合录像下载
	static final short CMD_PLAYBACK_STOP = 79;				// 停止历史视频回放
	/**
	 * Listed out of numeric order: 76 sits after 79.
	 */
	static final short CMD_PLAYBACK_CONTROL = 76;			// 设置历史视频回放方式 （3倍慢放，1倍速播放， 单步播放）
	
	//视频点播
	static final short CMD_VOD_START = 86;					// 开始视频点播
	static final short CMD_VOD_SENDDATA = 87;				// 发送视频点播数据
	static final short CMD_VOD_STOP = 89;					// 停止视频点播
	
	static final short CMD_GET_HOST_SUPPORT_FUNC = 93;		// 获取设备支持的功能列表
	static final short CMD_GET_DEVTYPE = 113;				// 获取设备类型
	static final short CMD_GET_ZEROCHAN_CFG = 168;			// 获取 零通道配置
	static final short CMD_SET_ZEROCHAN_CFG = 169;			// 设置 零通道配置

	static final short CMD_GET_IPC_WORKPARAM = 176;			// 获取 IPC 主控器工作参数
	static final short CMD_SET_IPC_WORKPARAM = 177;			// 设置 IPC 主控器工作参数
	
	static final short CMD_STREAM_TYPE = 192;				// 码流类型（1代表TCP，2代表UDP）	

	static final short CMD_GET_DEVCFG_EX = 198;				// 获取日期时间、时区、网络等参数 _UC_PRODUCTEX等
	static final short CMD_SET_DEVCFG_EX = 199;				// 设置日期时间、时区、网络等参数 _UC_PRODUCTEX等
	
	static final short CMD_GET_CHANNELCFG_EX = 210;			// 获取当前设备支持的 通道名称、名称偏移、OSD配置 参数 _UC_PRODUCTEX等
	static final short CMD_SET_CHANNELCFG_EX = 211;			// 设置当前设备支持的 通道名称、名称偏移、OSD配置 参数 _UC_PRODUCTEX等
	static final short CMD_GET_VIDEOPARAM_EX = 212;			// 获取当前设备支持的 视频参数配置（色彩、效果等） _UC_PRODUCTEX等
	static final short CMD_SET_VIDEOPARAM_EX = 213;			// 设置当前设备支持的 视频参数配置（色彩、效果等） _UC_PRODUCTEX等
	
	static final short CMD_SET_VOICEENCODE = 222;			// 设置语音编码
	
	static final short CMD_SHAKEHAND = 255;					// 心跳包

	/**
	 * 261 and 262 need the full 2-byte command field.
	 */
	static final short CMD_GET_ZEROCHAN_CFG_EX = 261;		// 获取 零通道配置
	static final short CMD_SET_ZEROCHAN_CFG_EX = 262;		// 设置 零通道配置
	
	/**
	 * SDK返回码定义
	 */
	public static final short ERROR_SUCCESS = 0;
	/**
	 * Success is zero and failures are negative; gaps in the numbering are values not defined
	 * here.
	 */
	public static final short ERROR_WRONG_NAMEORPSW = -1;
	public static final short ERROR_PERMISSION_DENIED = -2;
	public static final short ERROR_NOT_INIT = -3;
	public static final short ERROR_WRONG_CHANNEL = -4;
	public static final short ERROR_OVER_MAXLINK = -5;
	public static final short ERROR_VERSION_NOT_MATCHED = -6;
	public static final short ERROR_CONNECT_FAILED = -7;
	public static final short ERROR_RECV_TIMEOUT = -10;
	public static final short ERROR_NO_PERMISSION = -13;
	public static final short ERROR_WRONG_PARAMETER = -17;
	public static final short ERROR_WRONG_CHANNELSTATE = -18;
	public static final short ERROR_NOT_SUPPORT = -23;
	public static final short ERROR_IP_NOT_MATCH = -55;
	public static final short ERROR_MAC_NOT_MATCH = -56;
	public static final short ERROR_USER_IS_FULL = -105;

}
