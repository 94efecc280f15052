/*
 * Manages one TCP client connection for a subclass. createTCPConnect closes any earlier
 * connection, then connects on a helper thread and waits for it. On success that thread starts a
 * receive thread, which appends socket bytes to one buffer and passes it to the subclass's
 * handleRecvData. The receive loop reports a lost link through NetDataCallback.onDisconnected,
 * either when the peer closes or when no data arrives for mnNoDataThreshold. The socket, stream
 * and thread fields are shared across these threads and are cleared together by closeConnect.
 */
package com.belsalin.netsdk;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

// 网络连接控制基类，实现基础的socket读、写、建立连接、断开连接
public abstract class BaseNetControl {

	// 建立TCP超时时间，单位毫秒
	private static final int CONNECT_WAIT_TIME = 6000;
	// socket read等待时间，单位毫秒
	private static final int READ_WAIT_TIME = 10000;

	private static final String TAG = "BaseNetControl";

	public static interface NetDataCallback {
		// 网络中实时数据回调，无需分局包分析
		static enum DataType {
			// 未知数据类型，未解析到正确数据
			DATA_TYPE_UNKNOWN, // 默认数据类型
			DATA_TYPE_FILEHEAD, // 文件头
			DATA_TYPE_AVDATA, // 音视频块数据
			DATA_TYPE_IFRAME, // I帧数据
			DATA_TYPE_PFRAME,// P帧数据
			DATA_TYPE_AUDIO; // 音频数据
		};

		void onDisconnected(); // tcp连接断开回调

		// 数据回调
		void onNetData(DataType type, byte[] data, int startIndex, int length,
				long timeMS);
	};

	protected int mnReadBufferLength = 8 * 1024; // 读取缓冲区长度
	protected NetDataCallback mCallback; // 数据回调
	protected boolean mbPause = false;// 是否保持原连接 不断开.
	protected int mnLocalPort; // 本地port
	/**
	 * Compared with differences of System.nanoTime(), so the unit is nanoseconds and 20 × 10^9 ns
	 * is 20 s. With the 10 s read timeout, an idle link is seen at the first timeout (10 s, under
	 * the threshold, so the loop retries) and dropped at the second (about 20 s).
	 */
	protected long mnNoDataThreshold = 20L * 1000 * 1000 * 1000; // 20s 无数据阀值，超过则断开连接
	private long mnLastDataTime = System.nanoTime(); // 最后读到数据的时间
	/**
	 * Volatile because the connect thread assigns it while the caller of createTCPConnect and the
	 * receive thread read it.
	 */
	private volatile Socket mSocket; // tcp socket
	private DataOutputStream mStreamWrite; // socket输出流
	private DataInputStream mStreamRead; // socket输入流
	private Thread mRecvThread; // 接收数据线程

	private Thread mSendThread; // 发送线程

	// TCP建立连接线程
	private class ConnectRunnable implements Runnable {

		String mAddress;
		int mnPort;

		ConnectRunnable(String address, int port) {
			mAddress = address;
			mnPort = port;
		}

		@Override
		public void run() {
			// The socket is published before connecting. The catch below sets it back to null, and
			// that is how createTCPConnect tells success from failure.
			mSocket = new Socket();

			InetSocketAddress remoteAddr = new InetSocketAddress(mAddress,
					mnPort);
			try {
				mSocket.connect(remoteAddr, CONNECT_WAIT_TIME);
				mnLocalPort = mSocket.getLocalPort();
				// The read timeout wakes a blocked read every 10 s so the receive loop can check
				// how long the link has been silent.
				mSocket.setSoTimeout(READ_WAIT_TIME); // 服务器 返回值 超时时间
				mStreamWrite = new DataOutputStream(mSocket.getOutputStream());
				mStreamRead = new DataInputStream(mSocket.getInputStream());
				mnLastDataTime = System.nanoTime(); // 新连接从此刻开始计算无数据时间

				// Started only after both streams are set, since the receive loop runs only while
				// mStreamRead is non-null.
				mRecvThread = new Thread(new ReceiveRunnable());
				mRecvThread.start(); // 启动接收服务器数据线程

			} catch (IOException e) {
				Log.w(TAG, BaseNetControl.this + " createTCPConnect error close()");
				try {
					if (mSocket != null) {
						if (mStreamRead != null) {
							mStreamRead.close();
							mStreamRead = null;
						}
						if (mStreamWrite != null) {
							mStreamWrite.close();
							mStreamWrite = null;
						}
						mSocket.close();
						mSocket = null;
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}

	}

	private class ReceiveRunnable implements Runnable {

		@Override
		public void run() {

			byte[] brecv = new byte[mnReadBufferLength]; // 存储接收服务器数据
			int length = 0;
			int startIndex = 0;
			// Ends once closeConnect closes the socket or nulls the stream.
			while ((null != mStreamRead) && !mSocket.isClosed()) {

				try {
					// startIndex is the value returned by handleRecvData, the count of bytes kept
					// at the front of brecv; a negative return is treated as 0.
					startIndex = startIndex < 0 ? 0 : startIndex; // 新数据添加到分析缓冲区的起始位置
					length = mStreamRead.read(brecv, startIndex,
							mnReadBufferLength - startIndex);
				} catch (IOException e) {
					// 读取超时会抛SocketTimeoutException
					Log.w(TAG, BaseNetControl.this + "recv IOException" + e.getClass().toString());
					// A timeout alone is not fatal. Unless mbPause is set, the link is declared
					// lost only once the gap since the last data reaches mnNoDataThreshold;
					// otherwise the read is retried.
					if (!mbPause
							&& (System.nanoTime() - mnLastDataTime >= mnNoDataThreshold)) {
						final NetDataCallback callback = mCallback;
						if (null != callback)
							callback.onDisconnected();
						Log.i(TAG, BaseNetControl.this + "接收数据超时，设备离线");
						return;
					}
					continue;
				}
				if (-1 != length) { // -1 表示断开连接
					mnLastDataTime = System.nanoTime(); // 收到sdk服务器返回数据
					startIndex += length;
					// Example: with an 8192-byte buffer, 100 bytes read at index 0 give startIndex
					// 100. If the subclass leaves 20 unparsed bytes at the front and returns 20,
					// the next read appends at index 20 with room for 8172 bytes.
					startIndex = handleRecvData(brecv, startIndex);
				} else {
					Log.i(TAG, BaseNetControl.this + "对端关闭socket");
					final NetDataCallback callback = mCallback;
					if (null != callback)
						callback.onDisconnected();
					break;
				}
			}
		}
	};

	// 创建tcp连接
	protected synchronized boolean createTCPConnect(String address, int port) {
		closeConnect(); // 先关闭上一次的连接
		// The connect runs on its own thread but is joined below, so this method returns only
		// after the attempt ends. It reports true exactly when mSocket is still set.
		Thread connectThread = new Thread(new ConnectRunnable(address, port));
		connectThread.start();
		if (connectThread.isAlive()) {
			try {
				connectThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (null != mSocket) {
			return true;
		} else {
			return false;
		}
	}

	// 给子类使用
	protected boolean isConnected() {
		if (null != mSocket && !mSocket.isClosed()) {
			return true;
		}
		return false;
	}

	// socket数据发送
	protected void sendData(final byte[] data) {

		try {

			if (null != data && null != mStreamWrite) {
				mStreamWrite.write(data);
				mStreamWrite.flush();
			}

		} catch (IOException e) {
			e.printStackTrace();

		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}

	// 断开连接
	protected synchronized void closeConnect() {
		// 关闭网络连接
		if (null != mSocket) {
			try {
				// Closing the socket first makes a read blocked in the receive thread fail and its
				// loop end, so the join below can return.
				mSocket.close();
				if (null != mStreamWrite)
					mStreamWrite.close();
				if (null != mStreamRead)
					mStreamRead.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			//等待相关线程退出
			if (null != mSendThread && mSendThread.isAlive()) {
				try {
					// One byte is written before joining the send thread.
					byte[] data = new byte[1];
					sendData(data);
					mSendThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (null != mRecvThread && mRecvThread.isAlive()) {
				try {
					mRecvThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Cleared so that isConnected reports false and the next createTCPConnect starts from
			// empty state.
			mSocket = null;
			mStreamWrite = null;
			mStreamRead = null;
			mSendThread = null;
			mRecvThread = null;
		}
	}

	// 接收数据处理
	protected abstract int handleRecvData(byte[] buffer, int bufLen);
}
