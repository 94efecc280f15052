/*
 * Drives HBSearchDevice and HBNetCtrl against DeviceStandIn instances over loopback UDP and TCP.
 * It also calls parsers for search answers, user tables, zero-channel layouts and control-message
 * splitting directly with hand-built byte arrays. Tests build devices and logins through device()
 * and login(), which record them so tearDown can log out every controller before closing every
 * device. waitFor polls for state that background threads change, and today builds the local times
 * the recording queries use.
 */
package com.belsalin.netsdk;

import static org.junit.Assert.*;

import android.graphics.Rect;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

import stubs.DeviceStandIn;

/** Jobs 1-11, 15 and 16 through HBSearchDevice and HBNetCtrl against the stand-in device. */
public class DeviceJobsTest {
    /**
     * Filled by device() and login() only; tearDown empties neither list, because JUnit makes a
     * new instance for each test.
     */
    private final List<DeviceStandIn> devices = new ArrayList<>();
    private final List<HBNetCtrl> logins = new ArrayList<>();

    /**
     * Registers the new device for tearDown; the three numeric arguments are passed to
     * DeviceStandIn as 0, 0, -1.
     */
    DeviceStandIn device(String type) throws Exception {
        DeviceStandIn d = new DeviceStandIn(type, 0, 0, -1);
        devices.add(d);
        return d;
    }

    /**
     * Logs in over loopback with the account DeviceStandIn accepts (admin / 123456, as job2
     * shows). The test fails unless login returns 0, and the controller is kept for tearDown.
     */
    HBNetCtrl login(DeviceStandIn d) {
        HBNetCtrl ctrl = new HBNetCtrl();
        assertEquals(0, ctrl.login("admin", "123456", "127.0.0.1", d.tcpPort(), null));
        logins.add(ctrl);
        return ctrl;
    }

    /**
     * Polls up to 100 times, 50 ms apart (about five seconds), and returns as soon as the
     * condition holds. The last check is an assertion, so a condition that never becomes true
     * fails the test.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Returns today's date at the given local time with milliseconds cleared, so getTimeInMillis
     * equals the times the device reports for recordings.
     */
    static Calendar today(int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    @After
    public void tearDown() {
        logins.forEach(HBNetCtrl::logout);
        devices.forEach(DeviceStandIn::close);
    }

    @Test
    public void job1_searchFindsTheDeviceOnceAndDropsItsOwnRequestAndDuplicates() throws Exception {
        DeviceStandIn d = device("NVR");
        // Builds a 25-byte search request: the 17-byte head HBSearchDevice uses, then 0xa8 at
        // offset 24. searchAnswerRules shows parseSearchData rejects that mark.
        byte[] request = new byte[25];
        System.arraycopy(HBSearchDevice.HB_UDP_HEAD, 0, request, 0, 17);
        request[24] = (byte) 0xa8;
        try (DatagramSocket probe = new DatagramSocket()) {
            probe.setSoTimeout(3000);
            InetAddress local = InetAddress.getByName("127.0.0.1");
            // Asking DeviceStandIn directly yields one real 89-byte answer, which the echo thread
            // replays later.
            probe.send(new DatagramPacket(request, 25, local, d.udpPort()));
            DatagramPacket answer = new DatagramPacket(new byte[89], 89);
            probe.receive(answer);
            // The assertion of exactly one device below proves the search drops both the replayed
            // answer and the replayed request that this thread sends to its listen port.
            Thread echo = new Thread(() -> {
                try {
                    Thread.sleep(300);   // while the search listens: the same answer again, and a request
                    probe.send(new DatagramPacket(answer.getData(), 89, local, HBSearchDevice.LISTEN_PORT));
                    probe.send(new DatagramPacket(request, 25, local, HBSearchDevice.LISTEN_PORT));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            echo.start();
            // These properties send the search's request to loopback at the UDP port of
            // DeviceStandIn.
            System.setProperty("netsdk.search.address", "127.0.0.1");
            System.setProperty("netsdk.search.port", String.valueOf(d.udpPort()));
            List<HBSearchedDeviceInfo> found = HBSearchDevice.searchDevice();
            echo.join();
            assertEquals(1, found.size());
            assertEquals(d.serialText(), found.get(0).serialNo);
            assertEquals("127.0.0.1", found.get(0).ip);
            assertEquals(d.tcpPort(), found.get(0).port);
            assertEquals("NVR stand-in", found.get(0).name);
        }
    }

    @Test
    public void searchAnswerRules() {
        // Builds an 89-byte answer by hand: the search head, 0x8a at offset 24, eight bytes from
        // offset 27, a little-endian port at 39 and the name from 41.
        byte[] answer = new byte[89];
        System.arraycopy(HBSearchDevice.HB_UDP_HEAD, 0, answer, 0, 17);
        answer[24] = (byte) 0x8a;
        byte[] fields = {0x01, (byte) 0xab, 0x00, (byte) 0xff, 9, 1, (byte) 168, (byte) 192};
        System.arraycopy(fields, 0, answer, 27, 8);
        ByteBuffer.wrap(answer).order(ByteOrder.LITTLE_ENDIAN).putShort(39, (short) 40000);
        System.arraycopy("cam".getBytes(), 0, answer, 41, 3);
        HBSearchedDeviceInfo info = HBSearchDevice.parseSearchData(answer);
        assertEquals("01ab00ff", info.serialNo);
        assertEquals("192.168.1.9", info.ip);
        assertEquals(40000, info.port);
        assertEquals("cam", info.name);

        // Each change below makes parsing return null: one byte short of 89, the request mark 0xa8
        // at offset 24, or an altered byte inside the 17-byte head.
        assertNull(HBSearchDevice.parseSearchData(Arrays.copyOf(answer, 88)));
        answer[24] = (byte) 0xa8;
        assertNull(HBSearchDevice.parseSearchData(answer));
        answer[24] = (byte) 0x8a;
        answer[3] = 'x';
        assertNull(HBSearchDevice.parseSearchData(answer));
    }

    @Test
    public void job2_loginStaysOnlineAndLogsOut() throws Exception {
        DeviceStandIn d = device("DVR");
        HBNetCtrl ctrl = new HBNetCtrl();
        // A wrong password and an unknown user both give -1, and an empty user name gives -17, the
        // same code the argument checks return. None of these leaves the controller online.
        assertEquals(-1, ctrl.login("admin", "wrong", "127.0.0.1", d.tcpPort(), null));
        assertEquals(-1, ctrl.login("nobody", "123456", "127.0.0.1", d.tcpPort(), null));
        assertEquals(-17, ctrl.login("", "123456", "127.0.0.1", d.tcpPort(), null));
        assertFalse(ctrl.isDeviceOnline());
        CountDownLatch gone = new CountDownLatch(1);
        // The latch counts only onDisconnected calls.
        assertEquals(0, ctrl.login("admin", "123456", "127.0.0.1", d.tcpPort(), new BaseNetControl.NetDataCallback() {
            public void onDisconnected() { gone.countDown(); }
            public void onNetData(DataType type, byte[] data, int start, int length, long time) { }
        }));
        assertTrue(ctrl.isDeviceOnline());
        // A logout the client asked for must not call onDisconnected; the latch still reads 1
        // after the controller goes offline.
        ctrl.logout();
        waitFor(() -> !ctrl.isDeviceOnline());
        assertEquals(1, gone.getCount());

        assertEquals(0, ctrl.login("admin", "123456", "127.0.0.1", d.tcpPort(), new BaseNetControl.NetDataCallback() {
            public void onDisconnected() { gone.countDown(); }
            public void onNetData(DataType type, byte[] data, int start, int length, long time) { }
        }));
        // Closing the device side instead does call onDisconnected, within ten seconds.
        d.close();
        assertTrue(gone.await(10, TimeUnit.SECONDS));
        ctrl.logout();

        // A port that was just bound and released has no listener, so the connection is refused
        // and login returns -7.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        assertEquals(-7, new HBNetCtrl().login("admin", "123456", "127.0.0.1", closedPort, null));
    }

    @Test
    public void loginMapsDeviceErrorsAndChecksArguments() throws Exception {
        // device error (a reply byte, or the header's error code when there is no body) -> SDK code
        int[][] cases = {{5, -105}, {4, -1}, {3, -1}, {2, -56}, {1, -55}, {9, 9}};
        try (ServerSocket peer = new ServerSocket(0)) {
            // A daemon thread cannot keep the JVM alive if it hangs. It serves connections in the
            // order the logins below make them.
            Thread t = new Thread(() -> refuseLogins(peer, cases));
            t.setDaemon(true);
            t.start();
            for (int[] c : cases) {
                assertEquals(c[1], new HBNetCtrl().login("admin", "pw", "127.0.0.1", peer.getLocalPort(), null));
            }
            // After the six cases, the peer sends no body and puts the error in the header
            // instead. -105 is returned as it is, and 104 becomes -1.
            assertEquals(-105, new HBNetCtrl().login("admin", "pw", "127.0.0.1", peer.getLocalPort(), null));
            assertEquals(-1, new HBNetCtrl().login("admin", "pw", "127.0.0.1", peer.getLocalPort(), null));
        }
        HBNetCtrl ctrl = new HBNetCtrl();
        // These argument checks return -17: a null password, a 16-character password, port 65536
        // and an empty address. Port 1 would give -7 if it were dialled, so the checks run before
        // any connection.
        assertEquals(-17, ctrl.login("admin", null, "127.0.0.1", 1, null));
        assertEquals(-17, ctrl.login("admin", "0123456789abcdef", "127.0.0.1", 1, null));
        assertEquals(-17, ctrl.login("admin", "pw", "127.0.0.1", 65536, null));
        assertEquals(-17, ctrl.login("admin", "pw", "", 1, null));
    }

    /** Answers challenges, and refuses each login with the next case's error, then -105 and 104 in the header. */
    private static void refuseLogins(ServerSocket peer, int[][] cases) {
        int next = 0;
        try {
            while (true) {
                try (Socket s = peer.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    byte[] head = new byte[16];
                    in.readFully(head);
                    // The short at offset 8 tells a challenge (64) from a login. The short at 10
                    // is the body length, and those bytes are read and dropped.
                    ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                    in.readFully(new byte[h.getShort(10)]);
                    boolean challenge = h.getShort(8) == 64;
                    // Once every case is used, login replies carry no body and put the error in
                    // the header's last short: -105 for the first such login and 104 for later
                    // ones.
                    boolean inHeader = !challenge && next >= cases.length;
                    ByteBuffer reply = ByteBuffer.allocate(inHeader ? 16 : 17).order(ByteOrder.LITTLE_ENDIAN);
                    // The header echoes the request's short at offset 8 and gives a body length of
                    // 1 or 0. It sets 1 at offset 12 only for a challenge, and puts the header
                    // error at 14.
                    reply.putInt(0x52564453).putInt(0).putShort(h.getShort(8)).putShort((short) (inHeader ? 0 : 1))
                            .putShort((short) (challenge ? 1 : 0))
                            .putShort((short) (inHeader ? (next == cases.length ? -105 : 104) : 0));
                    if (!inHeader) {
                        // A challenge always gets the same byte; a login gets the device error of
                        // the current case.
                        reply.put((byte) (challenge ? 0x33 : cases[next][0]));
                    }
                    // Only logins move on to the next case; the challenge before each login uses
                    // none.
                    if (!challenge) {
                        next++;
                    }
                    s.getOutputStream().write(reply.array());
                    // Blocks until the SDK closes the socket, so the next accept serves the next
                    // connection.
                    s.getInputStream().read();   // until the SDK closes
                }
            }
        } catch (Exception e) {
            // the test is over
        }
    }

    @Test
    public void job3_readWhatTheDeviceIs() throws Exception {
        // Each row holds a device type, then the serial, channel count, software version and model
        // expected for it.
        String[][] expected = {
                {"DVR", "d7000001", "4", "V4.0.2 Build 20160301", "DVR-8104"},
                {"NVR", "e8000002", "4", "NVR-3104 V2.1.0 Build 20170512", "NVR-3104"},
                {"IPC", "c9000003", "1", "V1.5.0 Build 20150101", "IPC-2130"}};
        for (String[] e : expected) {
            HBNetCtrl ctrl = login(device(e[0]));
            assertEquals(e[1], ctrl.getSerialNo());
            assertEquals(Integer.parseInt(e[2]), ctrl.getChannelCount());
            assertEquals("Camera 1", ctrl.getAllChannelName()[0]);
            assertEquals(ctrl.getChannelCount(), ctrl.getAllChannelName().length);
            assertEquals(e[0] + " stand-in", ctrl.getDeviceName());
            assertEquals(e[3], ctrl.getSoftwareVersion());
            assertEquals(e[4], ctrl.getDeviceMode());
        }
    }

    @Test
    public void job4_renameTheDevice() throws Exception {
        for (String type : new String[]{"DVR", "NVR"}) {
            DeviceStandIn d = device(type);
            HBNetCtrl ctrl = login(d);
            // The new name is read back on this session and is also seen by a fresh login, so the
            // device stores it. An empty name is refused.
            assertTrue(ctrl.setDeviceName("Lobby"));
            assertEquals("Lobby", ctrl.getDeviceName());
            assertEquals("Lobby", login(d).getDeviceName());
            assertFalse(ctrl.setDeviceName(""));
        }
    }

    @Test
    public void job5_renameAChannel() throws Exception {
        for (String type : new String[]{"DVR", "NVR"}) {
            DeviceStandIn d = device(type);
            HBNetCtrl ctrl = login(d);
            // Channel indexes are zero-based: index 2 is renamed while index 1 still reads Camera
            // 2. Index 4 equals the channel count of 4 and is refused, like -1.
            assertTrue(ctrl.setChannelName(2, "Gate"));
            assertEquals("Gate", ctrl.getAllChannelName()[2]);
            assertEquals("Gate", d.channelName(2));
            assertEquals("Camera 2", login(d).getAllChannelName()[1]);
            assertEquals("Gate", login(d).getAllChannelName()[2]);
            assertFalse(ctrl.setChannelName(4, "Out"));
            assertFalse(ctrl.setChannelName(-1, "Out"));
        }
    }

    @Test
    public void job6_changeAPassword() throws Exception {
        DeviceStandIn d = device("NVR");
        HBNetCtrl ctrl = login(d);
        // Changing an unknown user's password fails, and so does a 16-byte password. The accepted
        // change makes the old password fail with -1 on a new login.
        assertTrue(ctrl.setDevicePassword("admin", "654321"));
        assertFalse(ctrl.setDevicePassword("nobody", "654321"));
        assertFalse(ctrl.setDevicePassword("admin", "0123456789abcdef"));
        HBNetCtrl other = new HBNetCtrl();
        assertEquals(-1, other.login("admin", "123456", "127.0.0.1", d.tcpPort(), null));
        assertEquals(0, other.login("admin", "654321", "127.0.0.1", d.tcpPort(), null));
        assertTrue(other.setDevicePassword("admin", "密码12"));    // more bytes than characters
        other.logout();
        // A third controller proves the multi-byte password was stored in full; it goes into
        // logins so tearDown logs it out.
        HBNetCtrl third = new HBNetCtrl();
        logins.add(third);
        assertEquals(0, third.login("admin", "密码12", "127.0.0.1", d.tcpPort(), null));
    }

    @Test
    public void userTableRules() throws Exception {
        // The layout used here is a 4-byte lead, then 378-byte user records, each with its name at
        // offset 0 and its password at offset 32.
        byte[] table = new byte[4 + 2 * 378 + 378];
        System.arraycopy("admin".getBytes(), 0, table, 4, 5);
        System.arraycopy("guest".getBytes(), 0, table, 4 + 378, 5);
        System.arraycopy("longoldpassword".getBytes(), 0, table, 4 + 378 + 32, 15);
        UserParameter users = new UserParameter("UTF-8");
        // Setting guest's password writes abc and zeroes the 13 bytes after it, up to offset 48,
        // so nothing of the longer old password remains. That gives a 16-byte field, and a
        // 16-character password is refused.
        assertTrue(users.setPassword(table, "guest", "abc"));
        assertEquals("abc", new String(table, 4 + 378 + 32, 3));
        assertTrue(Arrays.equals(new byte[13], Arrays.copyOfRange(table, 4 + 378 + 35, 4 + 378 + 48)));
        assertFalse(users.setPassword(table, "nobody", "abc"));
        assertFalse(users.setPassword(table, "admin", "0123456789abcdef"));
        assertFalse(users.setPassword(null, "admin", "abc"));
    }

    @Test
    public void job7_readTheZeroChannel() throws Exception {
        HBNetCtrl nvrCtrl = login(device("NVR"));
        ZeroChannelConfig nvr = nvrCtrl.getZeroChannelParam();
        // Reads the private field mCmdList by reflection, so renaming that field breaks this test.
        Field pending = HBNetCtrl.class.getDeclaredField("mCmdList");
        pending.setAccessible(true);
        assertTrue(((List<?>) pending.get(nvrCtrl)).isEmpty());   // no command left waiting
        assertTrue(nvr.isEnableZeroChannel());
        assertTrue(nvr.isSupportSubStream());
        assertEquals(4, nvr.getAllVideoSize().length);
        // Coordinates run from 0 to 10000 on each axis, and the NVR's four tiles form a 2 x 2
        // grid. Tile 1 is the top right quarter, which holds (7500, 2500); (100, 9999) falls in
        // tile 2, the bottom left.
        assertEquals(new Rect(5000, 0, 10000, 5000), nvr.getAllVideoSize()[1]);
        assertEquals(1, nvr.getChannelByPoint(7500, 2500));
        assertEquals(2, nvr.getChannelByPoint(100, 9999));

        ZeroChannelConfig dvr = login(device("DVR")).getZeroChannelParam();
        assertTrue(dvr.isEnableZeroChannel());
        // The DVR enables the zero channel without a sub-stream; point (6000, 6000) lies in tile
        // 3, the bottom right quarter.
        assertFalse(dvr.isSupportSubStream());
        assertEquals(new Rect(0, 0, 5000, 5000), dvr.getAllVideoSize()[0]);
        assertEquals(3, dvr.getChannelByPoint(6000, 6000));

        assertNull(login(device("IPC")).getZeroChannelParam());
    }

    @Test
    public void zeroChannelLayoutRules() {
        // Builds a 151-byte block for the two-argument parseParam: byte 0 is 1 and bytes 4-9 are
        // 1, one byte for each of up to six channels.
        byte[] v1 = new byte[151];
        v1[0] = 1;
        Arrays.fill(v1, 4, 10, (byte) 1);
        ZeroChannelConfig six = new ZeroChannelConfig();
        six.parseParam(v1, 6);                               // fixed layout: one large tile and five small
        // Six channels use a fixed layout: tile 0 spans two thirds, 6667 on each axis, and (9000,
        // 9000) lands in the last small tile, 5.
        assertEquals(new Rect(0, 0, 6667, 6667), six.getAllVideoSize()[0]);
        assertEquals(0, six.getChannelByPoint(3000, 3000));
        assertEquals(5, six.getChannelByPoint(9000, 9000));

        ZeroChannelConfig five = new ZeroChannelConfig();
        // Five channels use a 3 x 3 grid of thirds. Tile 4 is the centre (3334 to 6666); tiles 5
        // to 8 hold no channel, so (9000, 9000) gives -1, as does a point past 10000.
        five.parseParam(v1, 5);                              // 3 x 3 grid, the last four tiles empty
        assertEquals(9, five.getAllVideoSize().length);
        assertEquals(new Rect(3334, 3334, 6666, 6666), five.getAllVideoSize()[4]);
        assertEquals(4, five.getChannelByPoint(5000, 5000));
        assertEquals(-1, five.getChannelByPoint(9000, 9000));
        assertEquals(-1, five.getChannelByPoint(20000, 0));

        // Clearing byte 8, the fifth of the five channel bytes read, disables the zero channel;
        // every point then gives -1.
        v1[8] = 0;                                           // a channel missing from the picture
        ZeroChannelConfig off = new ZeroChannelConfig();
        off.parseParam(v1, 5);
        assertFalse(off.isEnableZeroChannel());
        assertEquals(-1, off.getChannelByPoint(0, 0));

        // The one-argument parseParam takes an 1180-byte block. A count of 200 at byte 155 reads
        // as a negative signed byte and leaves no layout. A block one byte short must not yield an
        // enabled picture with a layout.
        byte[] v2 = new byte[1180];
        v2[0] = 1;
        v2[155] = (byte) 200;                                // a count past 127 reads negative
        ZeroChannelConfig bad = new ZeroChannelConfig();
        bad.parseParam(v2);
        assertNull(bad.getAllVideoSize());
        bad.parseParam(new byte[1179]);
        assertFalse(bad.isEnableZeroChannel() && bad.getAllVideoSize() != null);
    }

    @Test
    public void job8_setZeroChannelFrameAndBitRate() throws Exception {
        for (String type : new String[]{"NVR", "DVR"}) {
            DeviceStandIn d = device(type);
            HBNetCtrl ctrl = login(d);
            // Returns 0 on success, even when the stream already holds the values. With -1 for the
            // frame rate, the bit rate is still set (900 on stream 0), and a call with both set to
            // -1 still returns 0.
            assertEquals(0, ctrl.setZeroChannelVideoParam(1, 10, 300));
            assertEquals(10, d.zeroFrameRate(1));
            assertEquals(300, d.zeroBitRate(1));
            assertEquals(0, ctrl.setZeroChannelVideoParam(1, 10, 300));   // the values it holds already
            assertEquals(0, ctrl.setZeroChannelVideoParam(0, -1, 900));
            assertEquals(900, d.zeroBitRate(0));
            assertEquals(0, ctrl.setZeroChannelVideoParam(0, -1, -1));
        }
    }

    @Test
    public void job9_findRecordingsOverSeveralPages() throws Exception {
        HBNetCtrl ctrl = login(device("DVR"));
        // The result is 144 ten-minute files covering the day (144 x 10 min = 24 h): the first
        // runs 00:00:00 to 00:09:59 and the last starts at 23:50. Per the test name, they arrive
        // over several pages.
        List<RecordFileParam> all = ctrl.findRecordFile(1, 0xFF, today(0, 0, 0));
        assertEquals(144, all.size());
        RecordFileParam first = all.get(0), last = all.get(143);
        assertEquals(today(0, 0, 0).getTimeInMillis(), first.getStartTime().getTimeInMillis());
        assertEquals(today(0, 9, 59).getTimeInMillis(), first.getStopTime().getTimeInMillis());
        assertEquals(today(23, 50, 0).getTimeInMillis(), last.getStartTime().getTimeInMillis());
        assertEquals(1, last.getChannel());
        assertEquals(1, first.getFileType());

        // Mask 0x08 from noon returns 12 motion files, one for each hour from 12 to 23, each
        // starting at minute 30.
        List<RecordFileParam> motion = ctrl.findRecordFile(1, 0x08, today(12, 0, 0));
        assertEquals(12, motion.size());
        for (RecordFileParam f : motion) {
            assertEquals(8, f.getFileType());
            assertEquals(30, f.getStartTime().get(Calendar.MINUTE));
        }
        // Mask 0x04 matches no file and gives an empty list. Channel 4, past the DVR's four
        // channels, and a logged-out controller both give null.
        assertTrue(ctrl.findRecordFile(1, 0x04, today(0, 0, 0)).isEmpty());
        assertNull(ctrl.findRecordFile(4, 0xFF, today(0, 0, 0)));
        ctrl.logout();
        waitFor(() -> !ctrl.isDeviceOnline());
        assertNull(ctrl.findRecordFile(1, 0xFF, today(0, 0, 0)));
    }

    @Test
    public void job10_setVideoParameters() throws Exception {
        for (String type : new String[]{"DVR", "NVR", "IPC"}) {
            DeviceStandIn d = device(type);
            HBNetCtrl ctrl = login(d);
            int ch = type.equals("IPC") ? 0 : 2;
            // The arguments are channel, stream, frame rate, bit rate and audio, and an IPC has
            // only channel 0. An audio value of 1 is stored as 2 on an IPC and as 1 elsewhere.
            // Setting stream 0 to 20 leaves stream 1's frame rate at 12.
            assertTrue(type, ctrl.setVideoParam(ch, 1, 12, 8, 1));
            assertEquals(type, 12, d.frameRate(ch, 1));
            assertEquals(type, 8, d.bitRate(ch, 1));
            assertEquals(type, type.equals("IPC") ? 2 : 1, d.audio(ch, 1));
            assertTrue(type, ctrl.setVideoParam(ch, 0, 20, -1, -1));
            assertEquals(type, 20, d.frameRate(ch, 0));
            assertEquals(type, 12, d.frameRate(ch, 1));
        }
    }

    @Test
    public void job11_setTheTalkbackCodec() throws Exception {
        for (String type : new String[]{"NVR", "IPC"}) {
            DeviceStandIn d = device(type);
            // The NVR and the IPC accept the G722 talkback codec; the DVR refuses the change,
            // shown here with G711.
            assertTrue(login(d).setVoiceEncodeType(HBNetCtrl.AUDIO_ENCODE_TYPE_G722));
            assertEquals(HBNetCtrl.AUDIO_ENCODE_TYPE_G722, d.voiceEncodeType());
        }
        assertFalse(login(device("DVR")).setVoiceEncodeType(HBNetCtrl.AUDIO_ENCODE_TYPE_G711));
    }

    @Test
    public void job15and16_ptzAndFlashRefreshReachTheDevice() throws Exception {
        DeviceStandIn d = device("DVR");
        HBNetCtrl ctrl = login(d);
        // TURN_LEFT on channel 2 reaches the device as {2, 65550, 5, 3}: the channel, the action
        // code the SDK sends, then the two numbers passed.
        assertTrue(ctrl.controlPTZ(2, NetParamDef.PTZAction.TURN_LEFT, 5, 3));
        waitFor(() -> d.ptzCommands.size() == 1);
        assertArrayEquals(new int[]{2, 65550, 5, 3}, d.ptzCommands.get(0));
        // refreshFlash returns nothing, so only the device's counter shows that the command
        // arrived.
        ctrl.refreshFlash();
        waitFor(() -> d.flashRefreshes == 1);
    }

    @Test
    public void controlMessagesAreSplitAndAPartialOneKept() {
        // handleRecvData splits control messages and returns the byte count of an unfinished one,
        // moved to the front of the buffer.
        HBNetCtrl ctrl = new HBNetCtrl();
        byte[] buffer = new byte[64];
        ByteBuffer b = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
        // Each message has a 16-byte header with the flag at 0, a short at 8 and the body length
        // at 10. The first has no body, the second ends at 36, and the third claims 12 body bytes
        // but only 4 arrive within 56, so 20 bytes are kept.
        b.putInt(0, 0x52564453).putShort(8, (short) 255);
        b.putInt(16, 0x52564453).putShort(24, (short) 40).putShort(26, (short) 4);
        b.putInt(36, 0x52564453).putShort(44, (short) 93).putShort(46, (short) 12);
        buffer[36 + 16] = 77;
        assertEquals(20, ctrl.handleRecvData(buffer, 56));      // two whole messages, 20 bytes of a third
        // The partial message now starts at offset 0, with its body byte 77 at offset 16.
        assertEquals(0x52564453, b.getInt(0));
        assertEquals(93, b.getShort(8));
        assertEquals(77, buffer[16]);
        buffer[0] = 0;
        assertEquals(0, ctrl.handleRecvData(buffer, 20));       // a bad flag drops the rest
    }
}
