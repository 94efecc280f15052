/*
 * Exercises SMSNetCtrl, which reaches a device's channels through the media server of
 * DeviceStandIn: live preview with PTZ, recording search and playback. It also feeds bytes
 * directly to the preview and playback controllers to check frame reassembly and stream-head
 * conversion. setUp logs in before each test with the server address, the device serial and the
 * channel count, and tearDown closes the device. Frames collects each delivery's kind, bytes and
 * time for the checks.
 */
package com.belsalin.netsdk;

import static com.belsalin.netsdk.BaseNetControl.NetDataCallback.DataType.*;
import static com.belsalin.netsdk.DeviceJobsTest.today;
import static com.belsalin.netsdk.DeviceJobsTest.waitFor;
import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DeviceStandIn;

/** Jobs 17-19 through SMSNetCtrl against the stand-in media server (android.util.Xml needs Robolectric). */
@RunWith(RobolectricTestRunner.class)
public class SmsJobsTest {
    private DeviceStandIn device;
    private SMSNetCtrl sms;

    /** Each delivered frame: its kind, bytes and time less the zone offset the SDK adds. */
    static class Frames implements BaseNetControl.NetDataCallback {
        final List<DataType> kinds = new ArrayList<>();
        final List<byte[]> data = new ArrayList<>();
        final List<Long> times = new ArrayList<>();

        public void onDisconnected() { }

        /**
         * Synchronized because frames arrive on the controller's thread while the test polls
         * count(). Copying keeps the bytes exactly as they were delivered.
         */
        public synchronized void onNetData(DataType type, byte[] buf, int start, int length, long time) {
            kinds.add(type);
            data.add(Arrays.copyOfRange(buf, start, start + length));
            times.add(time - TimeZone.getDefault().getRawOffset());
        }

        synchronized int count() { return kinds.size(); }

        /**
         * String.trim removes every char up to U+0020, so trailing zero bytes go along with
         * spaces.
         */
        synchronized String text(int i) { return new String(data.get(i)).trim(); }
    }

    @Before
    public void setUp() throws Exception {
        device = new DeviceStandIn("NVR", 0, 0, 0);
        sms = new SMSNetCtrl();
        // Login to the media server takes the device serial and its channel count instead of a
        // user and password.
        assertEquals(0, sms.login("127.0.0.1", device.smsPort(), device.serialText(), device.channels));
    }

    @After
    public void tearDown() {
        device.close();
    }

    @Test
    public void job17_livePreviewAndPtzThroughTheServer() throws Exception {
        long before = System.currentTimeMillis();
        Frames live = new Frames();
        assertEquals(0, sms.startPreview(2, 0, live));
        // Waiting for more than 12 frames lets the loop below check frames 1 to 11 while later
        // ones still arrive.
        waitFor(() -> live.count() > 12);
        // The first delivery is the stream head: its first 15 bytes read HBGKSTREAMMEDIA and the
        // short at offset 20 holds 1920.
        assertEquals(DATA_TYPE_FILEHEAD, live.kinds.get(0));
        ByteBuffer head = ByteBuffer.wrap(live.data.get(0)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("HBGKSTREAMMEDIA", new String(live.data.get(0), 0, 15));
        assertEquals(1920, head.getShort(20));
        assertEquals(DATA_TYPE_IFRAME, live.kinds.get(1));
        // The I-frame arrives whole, 20000 bytes, so its packets were joined before delivery.
        assertEquals(20000, live.data.get(1).length);
        assertTrue(live.kinds.contains(DATA_TYPE_PFRAME) && live.kinds.contains(DATA_TYPE_AUDIO));
        for (int i = 1; i < 12; i++) {
            // Each frame's text carries its channel, stream and time. Matching the %tT form of the
            // delivered time shows the SDK's time and the text agree to the second.
            assertTrue(live.text(i), live.text(i).startsWith("ch=2 stream=0 time="));
            assertTrue(live.times.get(i) >= before && live.times.get(i) <= System.currentTimeMillis());
            assertTrue(live.text(i).contains(String.format("%tT", live.times.get(i))));
        }

        // Through the server, speed 74 reaches the device as Speed_Pos_AssNo 3, and ALL_STOP
        // carries the last number, 7. PTZ works only on a channel with a running preview, so
        // channel 1 fails.
        assertTrue(sms.controlPTZ(2, NetParamDef.PTZAction.TURN_UP, 74, 0));
        assertTrue(sms.controlPTZ(2, NetParamDef.PTZAction.ALL_STOP, 0, 7));
        waitFor(() -> device.smsPtzCommands.size() == 2);
        assertEquals("<TYPE>PTZ</TYPE><PtzID>Up</PtzID><Speed_Pos_AssNo>3</Speed_Pos_AssNo>", device.smsPtzCommands.get(0));
        assertTrue(device.smsPtzCommands.get(1).contains("<PtzID>UpStop</PtzID><Speed_Pos_AssNo>7<"));
        assertFalse(sms.controlPTZ(1, NetParamDef.PTZAction.TURN_UP, 1, 0));   // no preview there
        sms.stopPreview(2);
        waitFor(() -> device.openStreams("sms") == 0);

        // Channel 4 is past the four channels given at login, so it gets -17. A serial the server
        // does not know still logs in with 0, but its preview fails with -105.
        assertEquals(-17, sms.startPreview(4, 0, live));
        SMSNetCtrl unknown = new SMSNetCtrl();
        assertEquals(0, unknown.login("127.0.0.1", device.smsPort(), "00000000", 4));
        assertEquals(-105, unknown.startPreview(0, 0, live));
    }

    @Test
    public void job18_findRecordingsThroughTheServer() {
        List<RecordFileParam> slices = sms.findRecordFile(1, 0xFF, today(0, 0, 0));
        // 24 motion files, one per hour from minute 30, split the day's schedule recording into 25
        // runs: 49 slices from 00:00:00 to 23:59:59.
        assertEquals(49, slices.size());                           // schedule runs split by each hour's motion file
        assertEquals(today(0, 0, 0).getTimeInMillis(), slices.get(0).getStartTime().getTimeInMillis());
        assertEquals(today(0, 29, 59).getTimeInMillis(), slices.get(0).getStopTime().getTimeInMillis());
        assertEquals(1, slices.get(0).getFileType());
        assertEquals(1, slices.get(0).getChannel());
        assertEquals(today(0, 30, 0).getTimeInMillis(), slices.get(1).getStartTime().getTimeInMillis());
        assertEquals(8, slices.get(1).getFileType());
        assertEquals(today(23, 59, 59).getTimeInMillis(), slices.get(48).getStopTime().getTimeInMillis());

        // From noon, mask 0x08 gives only the 12 motion files of hours 12 to 23.
        List<RecordFileParam> motion = sms.findRecordFile(1, 0x08, today(12, 0, 0));
        assertEquals(12, motion.size());
        for (RecordFileParam f : motion) {
            assertEquals(8, f.getFileType());
        }
        // Mask 0x04 gives an empty list, while a channel past the count given at login gives null.
        assertTrue(sms.findRecordFile(1, 0x04, today(0, 0, 0)).isEmpty());
        assertNull(sms.findRecordFile(4, 0xFF, today(0, 0, 0)));
    }

    @Test
    public void job19_playbackThroughTheServer() throws Exception {
        Frames play = new Frames();
        // The 30-second span gives 32 deliveries: the head, then 31 frames, one per second from
        // 10:00:00 to 10:00:30 inclusive.
        Calendar from = today(10, 0, 0), to = today(10, 0, 30);
        assertEquals(0, sms.startPlayback(1, from, to, play));
        waitFor(() -> play.count() == 32);
        assertEquals(DATA_TYPE_FILEHEAD, play.kinds.get(0));
        assertEquals(from.getTimeInMillis(), (long) play.times.get(1));
        assertEquals(to.getTimeInMillis(), (long) play.times.get(31));
        // The last frame's text carries the date and 10:00:30, so the end of the span is included.
        assertTrue(play.text(31).startsWith(String.format("ch=1 stream=0 time=%tF 10:00:30;", from)));
        sms.stopPlayback(1);
        waitFor(() -> device.openStreams("sms") == 0);

        // A span from yesterday is refused with a nonzero code, and channel 9 gives -17.
        Calendar yesterday = today(10, 0, 0);
        yesterday.add(Calendar.DATE, -1);
        assertNotEquals(0, sms.startPlayback(1, yesterday, yesterday, play));
        assertEquals(-17, sms.startPlayback(9, from, to, play));
    }

    /** A frame's packets (media type 13 live, 18 playback), the last one marked, and a stream head. */
    @Test
    public void framesAreReassembledAndTheHeadConverted() {
        for (int type : new int[]{13, 18}) {
            // Each controller is built without a connection; mCallback is set directly and bytes
            // go in through handleRecvData.
            BaseNetControl ctrl = type == 13 ? new SMSPeviewNetCtrl() : new SmsPlaybackNetCtrl();
            Frames out = new Frames();
            ctrl.mCallback = out;
            // Leaves room for three 28-byte packet headers, the 33-byte head body and 3000 frame
            // bytes. The last packet's 5-byte body is not written, so its 28-byte header is kept
            // and 28 is returned.
            ByteBuffer b = ByteBuffer.allocate(2 * 28 + 33 + 3000 + 28).order(ByteOrder.LITTLE_ENDIAN);
            packet(b, 28 + 33, type, 2, false);
            // The head body is eight little-endian ints and one byte. The asserts below show where
            // the controller puts them in the converted head.
            b.putInt(704).putInt(576).putInt(25).putInt(0x15001).putInt(8000).putInt(16).putInt(1).putInt(0).put((byte) 28);
            packet(b, 28 + 3000, type, 1, false);
            b.put(new byte[3000]);
            packet(b, 28 + 5, type, 1, true);                      // header only: the rest comes later
            assertEquals(28, ctrl.handleRecvData(b.array(), b.position()));
            // The second read repeats the kept header, followed by the 5 missing body bytes, which
            // completes the frame.
            byte[] rest = new byte[28 + 5];
            System.arraycopy(b.array(), b.position() - 28, rest, 0, 28);
            System.arraycopy("tail!".getBytes(), 0, rest, 28, 5);
            assertEquals(0, ctrl.handleRecvData(rest, rest.length));

            // The head packet (frame type 2) is delivered first. The two frame-type 1 packets then
            // join into one I-frame of 3000 + 5 = 3005 bytes, delivered once the marked last
            // packet is complete.
            assertEquals(Arrays.asList(DATA_TYPE_FILEHEAD, DATA_TYPE_IFRAME), out.kinds);
            ByteBuffer head = ByteBuffer.wrap(out.data.get(0)).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals(NetParamDef.PLAY_VIDEO_FORMAT_H264, head.getInt(16));
            assertEquals(704, head.getShort(20));
            assertEquals(576, head.getShort(22));
            assertEquals(25, head.getShort(24));
            assertEquals(NetParamDef.PLAY_AUDIO_FORMAT_MP3, head.getInt(28));
            assertEquals(8000, head.getInt(32));
            assertEquals(1, head.getShort(36));
            assertEquals(16, head.getShort(38));
            assertEquals(3005, out.data.get(1).length);
            assertEquals("tail!", new String(out.data.get(1), 3000, 5));
            // After Frames removes the zone offset, the time is header int 1 as the high 32 bits
            // and int 2 as the low: 0x100000002. Adding 0 unboxes the Long so assertEquals
            // compares two longs.
            assertEquals(0x100000002L, out.times.get(1) + 0);
        }
    }

    private static void packet(ByteBuffer b, int length, int type, int frameType, boolean last) {
        int at = b.position();
        // The 28-byte packet header holds the total length including the header at 0, bytes 0 and
        // 9, the media type at 6, the frame type at 7, ints at 8 and 12, and the last-packet mark
        // at 25.
        b.putInt(length).put((byte) 0).put((byte) 9).put((byte) type).put((byte) frameType).putInt(1).putInt(2);
        b.put(at + 25, (byte) (last ? 1 : 0)).position(at + 28);
    }
}
