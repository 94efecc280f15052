package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN, not a real device: a plain test peer for one video device (DVR, NVR or IPC camera) and
 * for the streaming media server (SMS) that relays it. It answers the UDP search, the device's TCP
 * commands and stream connections, and the media server's XML requests, as far as the SDK in
 * src/main sends and reads them. Its state starts from factory values; set commands change it and
 * get commands return it.
 *
 * Start: java stubs/DeviceStandIn.java TYPE TCP_PORT UDP_PORT [SMS_PORT]   (TYPE: DVR, NVR or IPC)
 */
public class DeviceStandIn {
    static final int FLAG = 0x52564453;                 // "SDVR" little-endian
    static final byte[] UDP_HEAD = "HBneTautOf8inDp_@".getBytes(StandardCharsets.US_ASCII);
    static final Charset GB2312 = Charset.forName("GB2312");
    static final int FRAME_MS = 40;                     // pace of live and v1 playback streams

    public final String type;
    public final int channels;
    public final byte[] serial;
    private final boolean nvr, dvr, ipc;
    private final ServerSocket tcp;
    private final DatagramSocket udp;
    private final ServerSocket sms;
    private volatile boolean closed;
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private final List<Stream> streams = new CopyOnWriteArrayList<>();
    private final Random random = new Random();
    private volatile int challenge;
    private int nextLoginId = 0x1001;
    private int nextPlaybackId = 1;
    private final List<Integer> loginIds = new CopyOnWriteArrayList<>();

    // Device state, kept in the layouts the SDK reads and writes.
    private byte[] deviceConfig;                        // 38/39 or 198/199
    private final byte[][] channelConfig;               // 42/43 or 210/211, channel at byte 0
    private byte[] users;                               // 56/57
    private final byte[][][] video;                     // [channel][stream] 44/45, 212/213, 176/177
    private final byte[][] zeroV2 = new byte[2][];      // [stream] 261/262 (NVR)
    private final byte[][] zeroV1 = new byte[2][];      // [stream] 168/169 (DVR)
    private byte voiceEncodeType;
    private final List<Recording> recordings = new ArrayList<>();

    /** What arrived without a reply: PTZ (channel, action, speed, preset), flash refreshes, audio, SMS PTZ. */
    public final List<int[]> ptzCommands = new CopyOnWriteArrayList<>();
    public volatile int flashRefreshes;
    public final ByteArrayOutputStream playedAudio = new ByteArrayOutputStream();
    public final List<String> smsPtzCommands = new CopyOnWriteArrayList<>();

    static class Recording {
        final int channel, fileType;                    // fileType: 1 schedule, 2 manual, 4 alarm, 8 motion
        final long start, end;                          // epoch ms, end inclusive
        Recording(int channel, int fileType, long start, long end) {
            this.channel = channel; this.fileType = fileType; this.start = start; this.end = end;
        }
    }

    static class Stream {
        final String kind;                              // preview, talk, vod, playback, sms
        final Socket socket;
        final int loginId;
        int id;
        volatile boolean paused;
        Stream(String kind, Socket socket, int loginId) {
            this.kind = kind; this.socket = socket; this.loginId = loginId;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: java stubs/DeviceStandIn.java DVR|NVR|IPC TCP_PORT UDP_PORT [SMS_PORT]");
            System.exit(2);
        }
        DeviceStandIn device = new DeviceStandIn(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]),
                args.length > 3 ? Integer.parseInt(args[3]) : -1);
        System.out.println(device.type + " stand-in " + device.serialText() + " listening: TCP " + device.tcpPort()
                + ", UDP " + device.udpPort() + (device.sms != null ? ", SMS " + device.smsPort() : ""));
        Thread.currentThread().join();                  // serve until stopped
    }

    /** Port 0 takes a free port; an SMS port below 0 starts no media server. */
    public DeviceStandIn(String type, int tcpPort, int udpPort, int smsPort) throws IOException {
        this.type = type;
        nvr = type.equals("NVR");
        dvr = type.equals("DVR");
        ipc = type.equals("IPC");
        if (!nvr && !dvr && !ipc) {
            throw new IllegalArgumentException("type must be DVR, NVR or IPC: " + type);
        }
        channels = ipc ? 1 : 4;
        serial = nvr ? new byte[]{(byte) 0xe8, 0, 0, 2} : dvr ? new byte[]{(byte) 0xd7, 0, 0, 1} : new byte[]{(byte) 0xc9, 0, 0, 3};
        channelConfig = new byte[channels][];
        video = new byte[channels][2][];
        factoryState();
        tcp = new ServerSocket(tcpPort);
        udp = new DatagramSocket(udpPort);
        sms = smsPort >= 0 ? new ServerSocket(smsPort) : null;
        start(() -> acceptLoop(tcp, false));
        start(this::searchLoop);
        if (sms != null) {
            start(() -> acceptLoop(sms, true));
        }
    }

    public int tcpPort() { return tcp.getLocalPort(); }
    public int udpPort() { return udp.getLocalPort(); }
    public int smsPort() { return sms.getLocalPort(); }
    public String serialText() { return String.format("%02x%02x%02x%02x", serial[0], serial[1], serial[2], serial[3]); }

    /** The device goes away: every socket closes. */
    public void close() {
        closed = true;
        udp.close();
        closeQuietly(tcp);
        if (sms != null) {
            closeQuietly(sms);
        }
        for (Socket s : sockets) {
            closeQuietly(s);
        }
    }

    private void factoryState() {
        int recordLength = nvr ? 188 : 160;
        deviceConfig = new byte[recordLength];
        putText(deviceConfig, 4, 32, type + " stand-in");
        if (nvr) {
            putText(deviceConfig, 92, 64, "NVR-3104 V2.1.0");
            putText(deviceConfig, 156, 32, " Build 20170512");
        } else {
            putText(deviceConfig, 92, 16, dvr ? "V4.0.2" : "V1.5.0");
            putText(deviceConfig, 108, 16, dvr ? " Build 20160301" : " Build 20150101");
            putText(deviceConfig, 144, 16, dvr ? "DVR-8104" : "IPC-2130");
        }
        for (int ch = 0; ch < channels; ch++) {
            channelConfig[ch] = new byte[nvr ? 36 : 37];
            channelConfig[ch][0] = (byte) ch;
            putText(channelConfig[ch], nvr ? 4 : 5, 32, "Camera " + (ch + 1));
            for (int st = 0; st < 2; st++) {             // a DVR keeps both streams in one record
                video[ch][st] = dvr && st == 1 ? video[ch][0] : videoRecord(ch, st);
            }
        }
        users = new byte[4 + 378];
        putText(users, 4, 32, "admin");
        putText(users, 4 + 32, 16, "123456");
        for (int st = 0; st < 2; st++) {
            if (nvr) {
                zeroV2[st] = new byte[1180];
                ByteBuffer b = le(zeroV2[st]);
                b.putInt(0, 1);
                zeroV2[st][155] = (byte) channels;
                for (int i = 0; i < channels; i++) {   // 2 x 2 tiles on the 10000 scale
                    zeroV2[st][4 + i] = (byte) (i + 1);
                    b.putShort(156 + 8 * i, (short) (i % 2 * 5000));
                    b.putShort(158 + 8 * i, (short) (i / 2 * 5000));
                    b.putShort(160 + 8 * i, (short) 5000);
                    b.putShort(162 + 8 * i, (short) 5000);
                }
                b.putInt(140, st == 0 ? 2048 : 512);
                b.putShort(144, (short) (st == 0 ? 25 : 15));
                zeroV2[st][153] = (byte) st;
            } else if (dvr) {
                zeroV1[st] = new byte[151];
                zeroV1[st][0] = 1;
                for (int i = 0; i < channels; i++) {
                    zeroV1[st][4 + i] = (byte) (i + 1);
                }
                le(zeroV1[st]).putInt(136, st == 0 ? 1024 : 256);
                le(zeroV1[st]).putShort(140, (short) (st == 0 ? 25 : 12));
                zeroV1[st][150] = (byte) st;
            }
        }
        // One day of 10-minute files from midnight, every channel; each hour's :30 file is a motion file.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        for (int ch = 0; ch < channels; ch++) {
            for (int i = 0; i < 144; i++) {
                long start = day.getTimeInMillis() + i * 600_000L;
                recordings.add(new Recording(ch, i % 6 == 3 ? 8 : 1, start, start + 599_000L));
            }
        }
    }

    private byte[] videoRecord(int ch, int st) {
        byte[] r;
        if (dvr) {
            r = new byte[30];
            r[0] = (byte) ch;
            ByteBuffer b = le(r);
            b.putInt(10, 2048);
            b.putInt(14, 25);
            b.putInt(22, 512);
            b.putInt(26, 15);
        } else if (nvr) {
            r = new byte[567];
            r[0] = (byte) ch;
            r[1] = (byte) st;
            r[564] = (byte) (st == 0 ? 25 : 15);
            r[565] = (byte) (st == 0 ? 12 : 6);
        } else {
            r = new byte[534];
            r[0] = (byte) (st + 1);
            r[4] = 1;
            r[6] = 1;                                    // 1 audio off, 2 on (0: no audio)
            r[10] = (byte) (st == 0 ? 25 : 15);
            le(r).putInt(508, st == 0 ? 4096 : 1024);
        }
        return r;
    }

    // ---------------------------------------------------------------- what a test can read

    public synchronized String deviceName() { return text(deviceConfig, 4, 32); }
    public synchronized String channelName(int ch) { return text(channelConfig[ch], nvr ? 4 : 5, 32); }
    public synchronized byte voiceEncodeType() { return voiceEncodeType; }
    public synchronized int zeroFrameRate(int st) { return nvr ? le(zeroV2[st]).getShort(144) : le(zeroV1[st]).getShort(140); }
    public synchronized int zeroBitRate(int st) { return nvr ? le(zeroV2[st]).getInt(140) : le(zeroV1[st]).getInt(136); }

    public synchronized int frameRate(int ch, int st) {
        byte[] r = video[ch][st];
        return dvr ? le(r).getInt(st == 0 ? 14 : 26) : nvr ? r[564] : r[10];
    }

    public synchronized int bitRate(int ch, int st) {
        byte[] r = video[ch][st];
        return dvr ? le(r).getInt(st == 0 ? 10 : 22) : nvr ? r[565] : le(r).getInt(508);
    }

    public synchronized int audio(int ch, int st) {
        byte[] r = video[ch][st];
        return dvr ? r[st == 0 ? 6 : 18] : nvr ? r[566] : r[6];
    }

    public int openStreams(String kind) {
        int n = 0;
        for (Stream s : streams) {
            if (s.kind.equals(kind) && !s.socket.isClosed()) {
                n++;
            }
        }
        return n;
    }

    // ---------------------------------------------------------------- search (UDP)

    private void searchLoop() {
        byte[] in = new byte[512];
        while (!closed) {
            try {
                DatagramPacket p = new DatagramPacket(in, in.length);
                udp.receive(p);
                if (p.getLength() < 25 || in[24] != (byte) 0xa8
                        || !Arrays.equals(Arrays.copyOf(in, UDP_HEAD.length), UDP_HEAD)) {
                    continue;
                }
                byte[] out = new byte[89];
                System.arraycopy(UDP_HEAD, 0, out, 0, UDP_HEAD.length);
                out[24] = (byte) 0x8a;
                System.arraycopy(serial, 0, out, 27, 4);
                byte[] ip = localAddressTowards(p.getAddress()).getAddress();
                for (int i = 0; i < 4; i++) {
                    out[31 + i] = ip[3 - i];
                }
                le(out).putShort(39, (short) tcpPort());
                synchronized (this) {
                    putText(out, 41, 32, deviceName());
                }
                udp.send(new DatagramPacket(out, out.length, p.getAddress(), p.getPort()));
            } catch (IOException e) {
                if (!closed) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static InetAddress localAddressTowards(InetAddress peer) throws IOException {
        try (DatagramSocket probe = new DatagramSocket()) {
            probe.connect(peer, 9);
            return probe.getLocalAddress();
        }
    }

    // ---------------------------------------------------------------- TCP

    private void acceptLoop(ServerSocket server, boolean mediaServer) {
        while (!closed) {
            try {
                Socket s = server.accept();
                sockets.add(s);
                start(() -> {
                    try {
                        if (mediaServer) {
                            serveMedia(s);
                        } else {
                            serveDevice(s);
                        }
                    } catch (IOException e) {
                        // the peer went away
                    } finally {
                        closeQuietly(s);
                        sockets.remove(s);
                    }
                });
            } catch (IOException e) {
                if (!closed) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** One message: the 16-byte header and its body. */
    static class Message {
        int loginId, command;
        byte[] body;
    }

    private static Message read(DataInputStream in) throws IOException {
        byte[] head = new byte[16];
        in.readFully(head);
        ByteBuffer b = le(head);
        if (b.getInt(0) != FLAG) {
            throw new IOException("bad header");
        }
        Message m = new Message();
        m.loginId = b.getInt(4);
        m.command = b.getShort(8) & 0xFFFF;
        m.body = new byte[b.getShort(10) & 0xFFFF];
        in.readFully(m.body);
        return m;
    }

    private static byte[] packet(int loginId, int command, int result, int error, byte[] body) {
        int n = body == null ? 0 : body.length;
        ByteBuffer b = le(new byte[16 + n]);
        b.putInt(FLAG).putInt(loginId).putShort((short) command).putShort((short) n)
                .putShort((short) result).putShort((short) error);
        if (n > 0) {
            b.put(body);
        }
        return b.array();
    }

    private static void send(Socket s, byte[] data) throws IOException {
        OutputStream out = s.getOutputStream();
        synchronized (out) {
            out.write(data);
            out.flush();
        }
    }

    private void serveDevice(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        Message m = read(in);
        switch (m.command) {
            case 64:
                challenge = random.nextInt(256);
                send(s, packet(0, 64, 1, 0, new byte[]{(byte) challenge, 0, 0, 0}));
                drain(in, null);                         // the SDK closes it
                return;
            case 0:
                int loginId = login(s, m);
                if (loginId != 0) {
                    control(s, in, loginId);
                }
                return;
            case 2:
                preview(s, in, m);
                return;
            case 27:
                talk(s, in, m);
                return;
            case 86:
                vod(s, in, m);
                return;
            case 74:
                playbackV1(s, in, m);
                return;
            default:
                send(s, packet(m.loginId, m.command, 0, -13, null));
        }
    }

    private int login(Socket s, Message m) throws IOException {
        byte[] body = m.body;
        int error = 3;
        if (body.length >= 56) {
            String name = new String(body, 0, Math.min(body[48] & 0xFF, 32), StandardCharsets.UTF_8);
            byte[] hash = Arrays.copyOfRange(body, 32, 48);
            synchronized (this) {
                for (int pos = 4; pos + 378 <= users.length; pos += 378) {
                    if (name.equals(text(users, pos, 32))) {
                        error = Arrays.equals(hash, loginHash(challenge, text(users, pos + 32, 16))) ? 0 : 4;
                    }
                }
            }
        }
        if (error != 0) {
            send(s, packet(0, 0, 0, 0, new byte[]{(byte) error}));
            return 0;
        }
        int loginId;
        byte[] reply = new byte[86 + 32 * channels];
        synchronized (this) {
            loginId = nextLoginId++;
            reply[52] = (byte) channels;
            for (int ch = 0; ch < channels; ch++) {
                putText(reply, 86 + 32 * ch, 32, channelName(ch));
            }
        }
        loginIds.add(loginId);
        send(s, packet(loginId, 0, 1, 0, reply));
        return loginId;
    }

    static byte[] loginHash(int challenge, String password) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update((byte) challenge);
            md5.update(password.getBytes(StandardCharsets.UTF_8));
            md5.update(new byte[16]);
            return md5.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void control(Socket s, DataInputStream in, int loginId) throws IOException {
        try {
            while (!closed) {
                Message m = read(in);
                if (m.command == 1) {
                    return;
                }
                byte[] reply = command(m.command, m.body, loginId);
                if (reply != null) {
                    send(s, reply);
                }
            }
        } finally {
            loginIds.remove((Integer) loginId);
        }
    }

    private byte[] accept(int loginId, int command, byte[] body) { return packet(loginId, command, 1, 0, body); }

    private byte[] reject(int loginId, int command, int error) { return packet(loginId, command, 0, error, null); }

    /** One control command; null when the device sends no reply. */
    private synchronized byte[] command(int cmd, byte[] body, int id) throws IOException {
        ByteBuffer b = le(body);
        switch (cmd) {
            case 255:
                return packet(id, 255, 1, 0, null);
            case 113:
                return accept(id, cmd, (nvr ? "NVRs" : "8T04").getBytes(StandardCharsets.US_ASCII));
            case 40: {
                byte[] net = new byte[24];
                System.arraycopy(serial, 0, net, 20, 4);
                return accept(id, cmd, net);
            }
            case 38: case 198:
                return (cmd == 198) == nvr ? accept(id, cmd, deviceConfig) : reject(id, cmd, -23);
            case 39: case 199:
                if ((cmd == 199) != nvr || body.length < deviceConfig.length) {
                    return reject(id, cmd, -17);
                }
                deviceConfig = body.clone();
                return accept(id, cmd, null);
            case 42: case 210:
                if ((cmd == 210) != nvr || body.length < 1 || body[0] < 0 || body[0] >= channels) {
                    return reject(id, cmd, -4);
                }
                return accept(id, cmd, channelConfig[body[0]]);
            case 43: case 211:
                if ((cmd == 211) != nvr || body.length < channelConfig[0].length || body[0] < 0 || body[0] >= channels) {
                    return reject(id, cmd, -4);
                }
                channelConfig[body[0]] = body.clone();
                return accept(id, cmd, null);
            case 56:
                return accept(id, cmd, users);
            case 57:
                if (body.length != users.length) {
                    return reject(id, cmd, -17);
                }
                users = body.clone();
                return accept(id, cmd, null);
            case 93: {
                byte[] functions = new byte[12];
                functions[11] = (byte) (nvr ? 2 : dvr ? 1 : 0);
                return accept(id, cmd, functions);
            }
            case 261: case 168: {
                byte[][] records = cmd == 261 ? zeroV2 : zeroV1;
                int st = body.length > 0 ? body[0] : 0;
                return records[0] == null || st < 0 || st > 1 ? reject(id, cmd, -23) : accept(id, cmd, records[st]);
            }
            case 262: case 169: {
                byte[][] records = cmd == 262 ? zeroV2 : zeroV1;
                int at = cmd == 262 ? 153 : 150;
                if (records[0] == null || body.length < records[0].length || body[at] < 0 || body[at] > 1) {
                    return reject(id, cmd, -17);
                }
                records[body[at]] = body.clone();
                return accept(id, cmd, null);
            }
            case 69:
                return findRecordings(id, b);
            case 44:
                return !dvr || body.length < 1 || body[0] < 0 || body[0] >= channels
                        ? reject(id, cmd, -4) : accept(id, cmd, video[body[0]][0]);
            case 45:
                if (!dvr || body.length < 30 || body[0] < 0 || body[0] >= channels) {
                    return reject(id, cmd, -4);
                }
                video[body[0]][0] = body.clone();
                video[body[0]][1] = video[body[0]][0];
                return accept(id, cmd, null);
            case 212: case 213:
                if (!nvr || body.length < 2 || body[0] < 0 || body[0] >= channels || body[1] < 0 || body[1] > 1
                        || (cmd == 213 && body.length < 567)) {
                    return reject(id, cmd, -4);
                }
                if (cmd == 212) {
                    return accept(id, cmd, video[body[0]][body[1]]);
                }
                video[body[0]][body[1]] = body.clone();
                return accept(id, cmd, null);
            case 176: case 177:
                if (!ipc || body.length < 1 || body[0] < 1 || body[0] > 2 || (cmd == 177 && body.length < 534)) {
                    return reject(id, cmd, -17);
                }
                if (cmd == 176) {
                    return accept(id, cmd, video[0][body[0] - 1]);
                }
                video[0][body[0] - 1] = body.clone();
                return accept(id, cmd, null);
            case 222:
                if (dvr || body.length < 1) {
                    return reject(id, cmd, -23);
                }
                voiceEncodeType = body[0];
                return accept(id, cmd, null);
            case 7:
                if (body.length >= 17) {
                    ptzCommands.add(new int[]{body[0], b.getInt(1), b.getInt(13), b.getInt(9)});
                }
                return null;
            case 65:
                flashRefreshes++;
                return null;
            case 3:                                      // [channel, stream, the SDK's port]
                if (body.length >= 4) {
                    closeStreams("preview", id, -1, b.getShort(2) & 0xFFFF);
                }
                return null;
            case 28:
                closeStreams("talk", id, -1, -1);
                return null;
            case 76:                                     // [id int, 1 pause | 0 resume]
                if (body.length >= 5) {
                    for (Stream st : streams) {
                        if (st.kind.equals("playback") && st.id == b.getInt(0)) {
                            st.paused = body[4] == 1;
                        }
                    }
                }
                return null;
            case 79:
                if (body.length >= 4) {
                    closeStreams("playback", -1, b.getInt(0), -1);
                }
                return null;
            default:
                return reject(id, cmd, -23);
        }
    }

    private void closeStreams(String kind, int loginId, int id, int remotePort) {
        for (Stream st : streams) {
            if (st.kind.equals(kind) && (loginId < 0 || st.loginId == loginId) && (id < 0 || st.id == id)
                    && (remotePort < 0 || st.socket.getPort() == remotePort)) {
                closeQuietly(st.socket);
            }
        }
    }

    private byte[] findRecordings(int id, ByteBuffer b) {
        if (b.capacity() < 14) {
            return reject(id, 69, -17);
        }
        int ch = b.get(0), fileType = b.get(1) & 0xFF;
        long from = unpack(b.getInt(2)), to = unpack(b.getInt(6));
        int index = b.getShort(10), page = b.getShort(12);
        List<Recording> found = recordings(ch, fileType, from, to);
        int count = Math.max(0, Math.min(page, found.size() - index));
        ByteBuffer out = le(new byte[4 + 16 * count]);
        out.putInt(found.size());
        for (int i = 0; i < count; i++) {
            Recording r = found.get(index + i);
            out.putInt(pack(r.start)).putInt(pack(r.end)).putInt((int) ((r.end - r.start) / 1000 + 1) * 65536)
                    .put((byte) r.channel).put((byte) r.fileType).put((byte) 0).put((byte) 0);
        }
        return accept(id, 69, out.array());
    }

    /** The recordings of a channel and kind (0xFF any) that overlap [from, to]. */
    private synchronized List<Recording> recordings(int ch, int fileType, long from, long to) {
        List<Recording> found = new ArrayList<>();
        for (Recording r : recordings) {
            if (r.channel == ch && (fileType == 0xFF || (r.fileType & fileType) != 0) && r.start <= to && r.end >= from) {
                found.add(r);
            }
        }
        return found;
    }

    /** The times, one a second, in [from, to] that a recording of the channel covers. */
    private List<Long> recordedSeconds(int ch, long from, long to) {
        List<Long> times = new ArrayList<>();
        for (Recording r : recordings(ch, 0xFF, from, to)) {
            for (long t = Math.max(r.start, from); t <= Math.min(r.end, to); t += 1000) {
                times.add(t);
            }
        }
        return times;
    }

    // ---------------------------------------------------------------- device stream connections

    private Stream openStream(String kind, Socket s, int loginId) {
        Stream st = new Stream(kind, s, loginId);
        streams.add(st);
        return st;
    }

    static byte[] frame(int ch, int st, long time) {
        return String.format("ch=%d stream=%d time=%tF %<tT;", ch, st, time).getBytes(StandardCharsets.US_ASCII);
    }

    private byte[] head(int ch, int st) {
        byte[] head = new byte[64];
        putText(head, 0, 64, "HBGKSTREAMV30 " + type + " ch=" + ch + " stream=" + st);
        return head;
    }

    private void preview(Socket s, DataInputStream in, Message m) throws IOException {
        int ch = m.body.length > 1 ? m.body[0] : -1, st = m.body.length > 1 ? m.body[1] : 0;
        boolean zero = ch == channels && !ipc;
        if (!loginIds.contains(m.loginId) || ch < 0 || (ch >= channels && !zero)) {
            send(s, reject(m.loginId, 2, loginIds.contains(m.loginId) ? -4 : -13));
            return;
        }
        Stream stream = openStream("preview", s, m.loginId);
        send(s, accept(m.loginId, 2, null));
        if (nvr) {
            send(s, packet(m.loginId, 0xC0, 1, 0, head(ch, st)));
        }
        start(() -> {
            try {
                while (!s.isClosed()) {
                    send(s, frame(ch, st, System.currentTimeMillis()));
                    Thread.sleep(FRAME_MS);
                }
            } catch (IOException | InterruptedException e) {
                closeQuietly(s);
            }
        });
        drain(in, stream);
    }

    private void talk(Socket s, DataInputStream in, Message m) throws IOException {
        if (!loginIds.contains(m.loginId)) {
            send(s, reject(m.loginId, 27, -13));
            return;
        }
        Stream stream = openStream("talk", s, m.loginId);
        send(s, accept(m.loginId, 27, null));
        byte[] buf = new byte[4096];
        try {
            int n;
            while ((n = in.read(buf)) > 0) {
                synchronized (playedAudio) {
                    playedAudio.write(buf, 0, n);   // the device plays it
                }
                send(s, Arrays.copyOf(buf, n));      // and hears it back
            }
        } finally {
            streams.remove(stream);
        }
    }

    /** Playback v2 (86/87/89): frames on request. A DVR knows only v1. */
    private void vod(Socket s, DataInputStream in, Message m) throws IOException {
        ByteBuffer b = le(m.body);
        int ch = m.body.length >= 84 ? m.body[0] : -1;
        if (dvr || !loginIds.contains(m.loginId) || ch < 0 || ch >= channels) {
            send(s, reject(m.loginId, 86, dvr ? -23 : -4));
            return;
        }
        int st = m.body[68];
        long from = unpack(b.getInt(4)), to = unpack(b.getInt(8));
        List<Long> times = recordedSeconds(ch, from, to);
        Stream stream = openStream("vod", s, m.loginId);
        synchronized (this) {
            stream.id = nextPlaybackId++;
        }
        send(s, accept(m.loginId, 86, le(new byte[4]).putInt(0, stream.id).array()));
        boolean headSent = false;
        int next = 0;
        try {
            while (true) {
                Message req = read(in);
                if (req.command == 89) {
                    return;
                }
                if (req.command != 87 || req.body.length < 16) {
                    continue;
                }
                ByteBuffer r = le(req.body);
                if (r.getInt(4) == 0) {                  // from the start time given
                    long at = unpack(r.getInt(8));
                    next = 0;
                    while (next < times.size() && times.get(next) < at) {
                        next++;
                    }
                }
                if (!headSent) {
                    headSent = true;
                    send(s, packet(m.loginId, 192, 1, 0, head(ch, st)));
                }
                for (int i = 0; i < r.getInt(12) && next < times.size(); i++, next++) {
                    byte[] data = frame(ch, st, times.get(next));
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    out.write(packet(m.loginId, 87, 1, 0, le(new byte[4]).putInt(0, data.length).array()));
                    out.write(data);
                    send(s, out.toByteArray());
                }
                if (next >= times.size()) {
                    send(s, packet(m.loginId, 89, 1, 0, null));
                }
            }
        } finally {
            streams.remove(stream);
        }
    }

    /** Playback v1 (74): a paced stream that 76 pauses and resumes and 79 stops. */
    private void playbackV1(Socket s, DataInputStream in, Message m) throws IOException {
        ByteBuffer b = le(m.body);
        int ch = m.body.length >= 11 ? m.body[0] : -1;
        if (!loginIds.contains(m.loginId) || ch < 0 || ch >= channels) {
            send(s, reject(m.loginId, 74, -4));
            return;
        }
        int st = m.body[10];
        List<Long> times = recordedSeconds(ch, unpack(b.getInt(2)), unpack(b.getInt(6)));
        Stream stream = openStream("playback", s, m.loginId);
        synchronized (this) {
            stream.id = nextPlaybackId++;
        }
        send(s, accept(m.loginId, 74, le(new byte[4]).putInt(0, stream.id).array()));
        if (nvr) {
            send(s, packet(m.loginId, 0xC0, 1, 0, head(ch, st)));
        }
        start(() -> {
            try {
                for (int i = 0; i < times.size() && !s.isClosed(); ) {
                    if (!stream.paused) {
                        send(s, frame(ch, st, times.get(i++)));
                    }
                    Thread.sleep(FRAME_MS / 2);
                }
            } catch (IOException | InterruptedException e) {
                closeQuietly(s);
            }
        });
        drain(in, stream);
    }

    private void drain(DataInputStream in, Stream stream) throws IOException {
        try {
            while (in.read() >= 0) {
                // nothing more is asked on this connection
            }
        } finally {
            streams.remove(stream);
        }
    }

    // ---------------------------------------------------------------- media server (SMS)

    static byte[] smsPacket(int type, int frameType, long time, boolean last, byte[] body) {
        ByteBuffer b = le(new byte[28 + body.length]);
        b.putInt(28 + body.length).put((byte) 0).put((byte) 9).put((byte) type).put((byte) frameType);
        b.putInt((int) (time >>> 32)).putInt((int) time);
        b.put(24, (byte) 1).put(25, (byte) (last ? 1 : 0));
        b.position(28);
        b.put(body);
        return b.array();
    }

    private static String readSms(DataInputStream in) throws IOException {
        byte[] head = new byte[28];
        in.readFully(head);
        int length = le(head).getInt(0);
        if (length < 28 || length > 28 + 65536) {
            throw new IOException("bad packet length");
        }
        byte[] body = new byte[length - 28];
        in.readFully(body);
        return new String(body, GB2312);
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static int intTag(String xml, String name) {
        try {
            return Integer.parseInt(tag(xml, name).trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Year, month (1-12), day, hour, minute, second of field set n (1 or 2). */
    private static long smsTime(String xml, int n) {
        Calendar c = Calendar.getInstance();
        c.set(intTag(xml, "Year" + n), intTag(xml, "Month" + n) - 1, intTag(xml, "Day" + n),
                intTag(xml, "Hour" + n), intTag(xml, "Minute" + n), intTag(xml, "Second" + n));
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static String smsTimeText(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return String.format("%04d-%02d-%02d %02d:%02d:%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    private boolean knownChannel(String xml) {
        int ch = intTag(xml, "ChnNo");
        return serialText().equals(tag(xml, "DVRName")) && ch >= 0 && ch < channels;
    }

    private void serveMedia(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        String xml = readSms(in);
        String kind = tag(xml, "TYPE");
        if ("GetRcdFileTime".equals(kind)) {
            send(s, smsPacket(9, 0, 0, true, slices(xml).getBytes(GB2312)));
            return;
        }
        boolean live = "StartStream".equals(kind);
        int ch = intTag(xml, "ChnNo"), st = live ? intTag(xml, "StreamType") : 0;
        List<Long> times = live ? null : recordedSeconds(ch, smsTime(xml, 1), smsTime(xml, 2));
        boolean ok = knownChannel(xml) && (live || !times.isEmpty());
        send(s, smsPacket(9, 0, 0, true, ("<TYPE>" + kind + "</TYPE><Result>" + (ok ? "SUCCESS" : "FAILED")
                + "</Result>").getBytes(GB2312)));
        if (!ok || !(live || "GetRcdFile".equals(kind))) {
            return;
        }
        Stream stream = openStream("sms", s, 0);
        try {
            while (true) {
                String next = readSms(in);
                if (next.contains("<TYPE>ImOK</TYPE>")) {
                    start(() -> smsMedia(s, live ? 13 : 18, ch, st, times));
                } else if (next.contains("<TYPE>PTZ</TYPE>")) {
                    smsPtzCommands.add(next);
                }
            }
        } finally {
            streams.remove(stream);
        }
    }

    /** Head, then frames (one I frame in ten, audio between): live ones now, played ones at their recorded times. */
    private void smsMedia(Socket s, int type, int ch, int st, List<Long> times) {
        try {
            ByteBuffer head = le(new byte[33]);
            head.putInt(st == 0 ? 1920 : 640).putInt(st == 0 ? 1080 : 360).putInt(25).putInt(0x10007)
                    .putInt(8000).putInt(16).putInt(1).put(32, (byte) 28);   // 28: H.264
            send(s, smsPacket(type, 2, 0, true, head.array()));
            for (int k = 0; !s.isClosed() && (times == null || k < times.size()); k++) {
                long time = times == null ? System.currentTimeMillis() : times.get(k);
                int frameType = k % 10 == 0 ? 1 : k % 2 == 1 ? 4 : 0;
                byte[] data = Arrays.copyOf(frame(ch, st, time), frameType == 1 ? 20000 : frameType == 0 ? 1500 : 320);
                for (int at = 0; at < data.length; at += 8192) {
                    int n = Math.min(8192, data.length - at);
                    send(s, smsPacket(type, frameType, time, at + n == data.length, Arrays.copyOfRange(data, at, at + n)));
                }
                Thread.sleep(FRAME_MS / 4);
            }
        } catch (IOException | InterruptedException e) {
            closeQuietly(s);
        }
    }

    /** GetRcdFileTime: the recordings as slices, one a run of files of the same trigger, as many as fit a packet. */
    private String slices(String xml) {
        if (!knownChannel(xml)) {
            return "<Result>0</Result>";
        }
        int trigger = intTag(xml, "TriggerType");
        int fileType = trigger >= 1 && trigger <= 4 ? 1 << (trigger - 1) : 0xFF;
        List<Recording> found = recordings(intTag(xml, "ChnNo"), fileType, smsTime(xml, 1), smsTime(xml, 2));
        List<String> slices = new ArrayList<>();
        int length = 0;
        for (int i = 0; i < found.size(); ) {
            Recording first = found.get(i), last = first;
            while (++i < found.size() && found.get(i).fileType == first.fileType && found.get(i).start == last.end + 1000) {
                last = found.get(i);
            }
            String slice = "<Slice><Start>" + smsTimeText(first.start) + "</Start><End>" + smsTimeText(last.end)
                    + "</End><Trigger>" + (Integer.numberOfTrailingZeros(first.fileType) + 1) + "</Trigger></Slice>";
            if ((length += slice.length()) > 8000) {
                break;
            }
            slices.add(slice);
        }
        return "<Response><Result>" + slices.size() + "</Result>" + String.join("", slices) + "</Response>";
    }

    // ---------------------------------------------------------------- helpers

    private static void start(Runnable r) {
        Thread t = new Thread(r, "device-stand-in");
        t.setDaemon(true);
        t.start();
    }

    static ByteBuffer le(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void putText(byte[] to, int at, int size, String text) {
        Arrays.fill(to, at, at + size, (byte) 0);
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(b, 0, to, at, Math.min(b.length, size));
    }

    private static String text(byte[] from, int at, int size) {
        int n = 0;
        while (n < size && from[at + n] != 0) {
            n++;
        }
        return new String(from, at, n, StandardCharsets.UTF_8);
    }

    /** Packed time: second 0-5, minute 6-11, hour 12-16, day 17-21, month (1-12) 22-25, year - 2000 26-31. */
    static int pack(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c.get(Calendar.SECOND) | c.get(Calendar.MINUTE) << 6 | c.get(Calendar.HOUR_OF_DAY) << 12
                | c.get(Calendar.DAY_OF_MONTH) << 17 | (c.get(Calendar.MONTH) + 1) << 22 | (c.get(Calendar.YEAR) - 2000) << 26;
    }

    static long unpack(int packed) {
        Calendar c = Calendar.getInstance();
        c.set(2000 + (packed >>> 26), (packed >> 22 & 0xF) - 1, packed >> 17 & 0x1F, packed >> 12 & 0x1F,
                packed >> 6 & 0x3F, packed & 0x3F);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
