/*
 * Tests talkback, live preview and playback, each of which HBNetCtrl runs on its own connection to
 * a DeviceStandIn. It also feeds hand-built bytes to VodNetCtrl and PreviewNetCtrl to check how
 * they split frames and find the stream head. Each connected test logs in through login(), which
 * sets the device and ctrl fields that tearDown logs out and closes. Recorder keeps the delivered
 * kinds in order, the latest head and the data bytes.
 */
package com.belsalin.netsdk;

import static com.belsalin.netsdk.BaseNetControl.NetDataCallback.DataType.*;
import static com.belsalin.netsdk.DeviceJobsTest.today;
import static com.belsalin.netsdk.DeviceJobsTest.waitFor;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import stubs.DeviceStandIn;

/** Jobs 12-14: talkback, live preview and playback on their own connections to the stand-in. */
public class StreamJobsTest {
    private DeviceStandIn device;
    private HBNetCtrl ctrl;

    /** Keeps what a stream delivers: the kinds in order, the head, and the data bytes. */
    static class Recorder implements BaseNetControl.NetDataCallback {
        final List<DataType> kinds = new ArrayList<>();
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] head;

        public void onDisconnected() { }

        /**
         * Synchronized because delivery comes from the stream's thread while the test polls text
         * and size. Only the latest head is kept, and every other kind is appended to data.
         */
        public synchronized void onNetData(DataType type, byte[] buf, int start, int length, long time) {
            kinds.add(type);
            if (type == DATA_TYPE_FILEHEAD) {
                head = java.util.Arrays.copyOfRange(buf, start, start + length);
            } else {
                data.write(buf, start, length);
            }
        }

        synchronized String text() { return data.toString(); }

        synchronized int size() { return data.size(); }

        /**
         * String.trim removes every char up to U+0020, so zero padding after the head text is
         * dropped as well.
         */
        synchronized String headText() { return new String(head).trim(); }
    }

    private HBNetCtrl login(String type) throws Exception {
        device = new DeviceStandIn(type, 0, 0, -1);
        ctrl = new HBNetCtrl();
        assertEquals(0, ctrl.login("admin", "123456", "127.0.0.1", device.tcpPort(), null));
        return ctrl;
    }

    @After
    public void tearDown() {
        // Tests that only feed bytes never call login, so ctrl stays null and nothing is closed.
        if (ctrl != null) {
            ctrl.logout();
            device.close();
        }
    }

    @Test
    public void job12_talkBack() throws Exception {
        login("NVR");
        Recorder heard = new Recorder();
        assertTrue(ctrl.startVioceTalkback(heard));
        assertTrue(ctrl.sendVoiceData("hello-audio-frame-0123".getBytes()));
        waitFor(() -> heard.text().contains("hello-audio-frame-0123"));
        assertEquals(DATA_TYPE_FILEHEAD, heard.kinds.get(0));
        assertTrue(heard.headText().startsWith("HBGKSTREAMV30"));
        // The sent bytes reach the device as played audio and also come back to the callback after
        // a head beginning HBGKSTREAMV30.
        assertEquals("hello-audio-frame-0123", device.playedAudio.toString());
        assertEquals(1, device.openStreams("talk"));
        ctrl.stopVoiceTalkback();
        waitFor(() -> device.openStreams("talk") == 0);
        assertFalse(ctrl.sendVoiceData(null));
    }

    @Test
    public void job13_livePreview() throws Exception {
        login("DVR");      // stream bytes before play() returns are dropped; a DVR's head is the SDK's own
        Recorder live = new Recorder();
        assertEquals(0, ctrl.startPreview(1, 0, live));
        waitFor(() -> live.text().contains("ch=1 stream=0 time="));
        assertEquals(DATA_TYPE_FILEHEAD, live.kinds.get(0));
        assertEquals("HBGK7000T", live.headText());

        Recorder zero = new Recorder();
        assertEquals(0, ctrl.startPreview(4, 1, zero));          // the zero channel slot
        waitFor(() -> zero.text().contains("ch=4 stream=1"));
        // Channel 4, one past the DVR's four channels, opens the zero channel, so two preview
        // streams are open at once.
        assertEquals(2, device.openStreams("preview"));
        ctrl.stopPreview(1);
        waitFor(() -> device.openStreams("preview") == 1);
        ctrl.stopPreview(4);
        waitFor(() -> device.openStreams("preview") == 0);
        // Each callback receives only its own stream's frames.
        assertFalse(live.text().contains("ch=4"));
        // Channels 5 and -1 are outside the four channels plus the zero-channel slot, so both give
        // -17.
        assertEquals(-17, ctrl.startPreview(5, 0, live));
        assertEquals(-17, ctrl.startPreview(-1, 0, live));
    }

    @Test
    public void job14_playbackV2OnAnNvr() throws Exception {
        login("NVR");
        Recorder play = new Recorder();
        Calendar from = today(10, 0, 0), to = today(10, 0, 20);
        assertEquals(0, ctrl.startPlayback(1, from, to, play));
        // V2 playback on an NVR sends one frame after start, then only as many as getPlaybackData
        // asks for. Asking for 5 reaches 10:00:05, and asking for 100 stops at the span end,
        // 10:00:20.
        waitFor(() -> play.text().contains("time=" + String.format("%tF 10:00:00;", from)));
        assertEquals(DATA_TYPE_FILEHEAD, play.kinds.get(0));
        // The NVR's playback head comes from the device and names the channel.
        assertTrue(play.headText().contains("ch=1"));
        assertFalse(play.text().contains("10:00:01"));           // one frame until more is asked
        assertTrue(ctrl.getPlaybackData(1, 5));
        waitFor(() -> play.text().contains("10:00:05;"));
        assertFalse(play.text().contains("10:00:06"));
        assertTrue(ctrl.getPlaybackData(1, 100));
        waitFor(() -> play.text().contains("10:00:20;"));
        assertFalse(play.text().contains("10:00:21"));
        // Both actions are accepted here; the V1 test shows 1 pauses the stream and 0 resumes it.
        assertTrue(ctrl.controlPlayback(1, 1));
        assertTrue(ctrl.controlPlayback(1, 0));
        ctrl.stopPlayback(1);
        waitFor(() -> device.openStreams("vod") == 0);
        // A span whose end comes before its start gives -17, and asking for data on a channel with
        // no playback fails.
        assertEquals(-17, ctrl.startPlayback(1, to, from, play));
        assertFalse(ctrl.getPlaybackData(2, 1));
    }

    @Test
    public void job14_playbackV1OnADvrPausesResumesAndStops() throws Exception {
        login("DVR");
        Recorder play = new Recorder();
        // V1 playback on a DVR streams without being asked, and its head is the fixed HBGK7000T.
        assertEquals(0, ctrl.startPlayback(2, today(8, 0, 0), today(8, 10, 0), play));
        waitFor(() -> play.text().contains("ch=2 stream=0 time=" + String.format("%tF 08:00:", today(0, 0, 0))));
        assertEquals("HBGK7000T", play.headText());
        assertTrue(ctrl.controlPlayback(2, 1));
        // 300 ms lets frames already in flight arrive; after that, the size must stay the same for
        // another 300 ms.
        Thread.sleep(300);
        int paused = play.size();
        Thread.sleep(300);
        assertEquals(paused, play.size());
        assertTrue(ctrl.controlPlayback(2, 0));
        waitFor(() -> play.size() > paused);
        assertEquals(1, device.openStreams("playback"));
        ctrl.stopPlayback(2);
        waitFor(() -> device.openStreams("playback") == 0);
        // Once stopped, channel 2 refuses control, as does channel 4, which never had a playback.
        assertFalse(ctrl.controlPlayback(2, 3));
        assertFalse(ctrl.controlPlayback(4, 0));
    }

    @Test
    public void playbackFramesSplitAcrossReads() {
        VodNetCtrl vod = new VodNetCtrl(NetParamDef.DeviceType.DEV_TYPE_IPC);
        Recorder out = new Recorder();
        vod.mCallback = out;
        vod.mbResponse = true;
        byte[] buffer = new byte[8192];
        ByteBuffer b = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
        // The 20-byte header holds the flag, an int, short 87 at offset 8, short 4 at 10, an int 0
        // and the frame length 10 at 16. Only 4 of the 10 data bytes follow, and the return of 0
        // shows they were delivered without being kept.
        b.putInt(0x52564453).putInt(0).putShort((short) 87).putShort((short) 4).putInt(0).putInt(10);
        b.put("abcd".getBytes());
        assertEquals(0, vod.handleRecvData(buffer, 24));         // 4 of a 10-byte frame
        b.clear();
        // The next read starts with the 6 missing bytes, efghij, then a whole 3-byte frame, XYZ.
        b.put("efghij".getBytes()).putInt(0x52564453).putInt(0).putShort((short) 87).putShort((short) 4)
                .putInt(0).putInt(3).put("XYZ".getBytes());
        assertEquals(0, vod.handleRecvData(buffer, 6 + 20 + 3));
        assertEquals("abcdefghijXYZ", out.text());
        assertEquals(DATA_TYPE_FILEHEAD, out.kinds.get(0));
        assertEquals("HBGKSTREAMV30", out.headText());
        b.clear();
        b.putInt(0x52564453).putInt(0).putShort((short) 87).putShort((short) 4);
        assertEquals(12, vod.handleRecvData(buffer, 12));        // a partial header waits
    }

    @Test
    public void nvrPreviewTakesItsHeadFromTheStream() {
        PreviewNetCtrl preview = new PreviewNetCtrl(NetParamDef.DeviceType.DEV_TYPE_NVR, 0);
        Recorder out = new Recorder();
        preview.mCallback = out;
        byte[] buffer = new byte[8192];
        ByteBuffer b = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
        // The first read holds one leading byte, then a 16-byte reply whose body length at offset
        // 10 is 0. It ends with 12 bytes of the next header, whose short at 10 gives a 64-byte
        // body; those 12 bytes move to the front.
        b.put((byte) 9).putInt(0x52564453).putInt(5).putShort((short) 2).putShort((short) 0).putShort((short) 1);
        b.putShort((short) 0).putInt(0x52564453).putInt(5).putShort((short) 0xC0).putShort((short) 64);
        assertEquals(12, preview.handleRecvData(buffer, 1 + 16 + 12)); // the reply, and part of the head packet
        java.util.Arrays.fill(buffer, 12, buffer.length, (byte) 0); // the rest of the head packet, then stream
        System.arraycopy("HEAD".getBytes(), 0, buffer, 16, 4);
        System.arraycopy("frame".getBytes(), 0, buffer, 16 + 64, 5);
        // The 64-byte body is delivered once, as the head (HEAD after trimming), and the bytes
        // after it arrive as stream data.
        assertEquals(0, preview.handleRecvData(buffer, 16 + 64 + 5));
        assertEquals("HEAD", out.headText());
        assertEquals("frame", out.text());
        assertEquals(1, out.kinds.stream().filter(k -> k == DATA_TYPE_FILEHEAD).count());
    }

    @Test
    public void stopDataOfEachController() {
        // The V2 controller has no stop data. V1 sends its vod id as four little-endian bytes:
        // 0x0102 -> 02 01 00 00.
        assertNull(new VodNetCtrl(NetParamDef.DeviceType.DEV_TYPE_NVR).getStopData());
        PlaybackNetCtrl v1 = new PlaybackNetCtrl(NetParamDef.DeviceType.DEV_TYPE_DVR);
        v1.mnVodId = 0x0102;
        assertArrayEquals(new byte[]{2, 1, 0, 0}, v1.getStopData());
        assertEquals(1, v1.getProtocalVersion());
        assertFalse(v1.pause(new byte[8]));                      // not connected

        PreviewNetCtrl preview = new PreviewNetCtrl(NetParamDef.DeviceType.DEV_TYPE_DVR, 3);
        preview.mnLocalPort = 50000;
        // Preview stop data is the channel byte 3, a zero byte, then the local port little-endian:
        // 50000 = 0xC350 -> 0x50, 0xC3.
        assertArrayEquals(new byte[]{3, 0, (byte) 0x50, (byte) 0xC3}, preview.getStopCmdData());
    }
}
