/*
 * Tests the SDK's little-endian number, string and packed-time conversions, its MD5 login hash,
 * its 16-byte recording record, and how NetCommand and SMSNetCommand build requests and take in
 * replies. Each test builds the expected bytes by hand with ByteBuffer or MessageDigest and
 * compares them with what the SDK writes or parses. The last two tests record a reply before
 * calling waitCmd, so a wait that missed an earlier reply would show up as a timeout.
 */
package com.belsalin.netsdk;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Calendar;

import org.junit.Test;

/** Job 20: wire values, and the request/reply hand-over of NetCommand and SMSNetCommand. */
public class WireFormatTest {

    private static Calendar time(int y, int mo, int d, int h, int mi, int s) {
        // Calendar.getInstance keeps the current milliseconds and set(y, mo, d, h, mi, s) leaves
        // them, so they are cleared to match packed times, which hold whole seconds only.
        Calendar c = Calendar.getInstance();
        c.set(y, mo, d, h, mi, s);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    @Test
    public void packedTimeRoundTrips() {
        Calendar c = time(2026, Calendar.DECEMBER, 17, 13, 45, 30);
        int packed = NetDataTypeTransform.calendar2Int(c);
        // The low 17 bits hold hour, minute and second: 13 << 12 | 45 << 6 | 30 = 0xD000 + 0xB40 +
        // 0x1E = 0xDB5E.
        assertEquals(0xDB5E, packed & 0x1FFFF);
        // The year is stored minus 2000 in the top six bits, so 2026 gives 26.
        assertEquals(26, packed >>> 26);
        // Calendar.DECEMBER is 11, yet the packed month is 12, so months are stored 1-based.
        assertEquals(12, packed >> 22 & 0xF);
        assertEquals(c.getTimeInMillis(), NetDataTypeTransform.int2Calendar(packed).getTimeInMillis());
        byte[] record = new byte[6];
        // The four packed bytes go to offsets 2-5, filling the 6-byte record exactly.
        System.arraycopy(NetDataTypeTransform.Int2ByteArray(packed), 0, record, 2, 4);
        assertEquals(c.getTimeInMillis(), NetDataTypeTransform.byteArray2Calender(record, 2).getTimeInMillis());
        // From offset 3 only three bytes remain, so the read gives null instead of throwing.
        assertNull(NetDataTypeTransform.byteArray2Calender(record, 3));
        assertEquals(0, NetDataTypeTransform.calendar2Int(null));
    }

    @Test
    public void numberAndStringConversions() throws Exception {
        // The least significant byte comes first.
        assertArrayEquals(new byte[]{0x78, 0x56, 0x34, 0x12}, NetDataTypeTransform.Int2ByteArray(0x12345678));
        assertEquals(-2, NetDataTypeTransform.ByteArray2Int(NetDataTypeTransform.Int2ByteArray(-2), 0));
        // Four bytes from offset 1 of a 4-byte array would run past the end, and -1 reports that.
        assertEquals(-1, NetDataTypeTransform.ByteArray2Int(new byte[]{1, 2, 3, 4}, 1));
        assertArrayEquals(new byte[]{0x34, 0x12}, NetDataTypeTransform.short2ByteArray((short) 0x1234));
        // Bytes 0x01, 0x80 read from offset 1 give 0x8001, the sign bit coming from the high byte.
        assertEquals((short) 0x8001, NetDataTypeTransform.ByteArray2short(new byte[]{0, 1, (byte) 0x80}, 1));
        assertEquals(-1, NetDataTypeTransform.ByteArray2short(new byte[]{5}, 0));
        // The first argument is the high word and the second the low word taken unsigned: 1 << 32
        // | 0xFFFFFFFF = 0x1FFFFFFFF.
        assertEquals(0x1FFFFFFFFL, NetDataTypeTransform.int2long(1, -1));

        // Two double-byte GB2312 characters and one ASCII digit give 5 bytes.
        byte[] text = NetDataTypeTransform.String2ByteArray("通道1", "GB2312");
        assertArrayEquals("通道1".getBytes("GB2312"), text);
        byte[] field = new byte[8];
        // The text fills bytes 1-5 and bytes 6-7 stay zero, acting as the terminator.
        System.arraycopy(text, 0, field, 1, text.length);
        assertEquals("通道1", NetDataTypeTransform.ByteArray2String(field, 1, 7, "GB2312"));
        // Five non-zero bytes come before the first zero in the 7-byte window.
        assertEquals(5, NetDataTypeTransform.getValidCharacterCounts(field, 1, 7));
        // A window of 8 from offset 1 ends past the 8-byte array, which gives 0.
        assertEquals(0, NetDataTypeTransform.getValidCharacterCounts(field, 1, 8));
        assertNull(NetDataTypeTransform.ByteArray2String(field, 0, 8, null));
        assertNull(NetDataTypeTransform.ByteArray2String(field, 1, 8, null));
        assertNull(NetDataTypeTransform.String2ByteArray(null, null));
        assertEquals("7", NetDataTypeTransform.getValueOfKey("<a><ChnNo>7</ChnNo>", "<ChnNo>", "</ChnNo>"));
        assertNull(NetDataTypeTransform.getValueOfKey("<a>", "<ChnNo>", "</ChnNo>"));
    }

    @Test
    public void loginHashIsMd5OfChallengePasswordAndSixteenZeros() throws Exception {
        byte[] password = "123456".getBytes();
        byte[] hash = new byte[16];
        // The return value is the hash length; the hash goes into the last argument.
        assertEquals(16, new HBMD5Encode().MD5enc((byte) 0xA7, password, password.length, hash));
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update((byte) 0xA7);
        md5.update(password);
        // The reference digest covers the challenge byte, the password and 16 zero bytes, in that
        // order.
        md5.update(new byte[16]);
        assertArrayEquals(md5.digest(), hash);
        // a long input crosses the 64-byte block boundary
        byte[] longPassword = new byte[100];
        java.util.Arrays.fill(longPassword, (byte) 'x');
        // 1 + 100 + 16 = 117 bytes is more than one 64-byte block. digest() above reset md5, so it
        // can be fed again.
        new HBMD5Encode().MD5enc((byte) 1, longPassword, 100, hash);
        md5.update((byte) 1);
        md5.update(longPassword);
        md5.update(new byte[16]);
        assertArrayEquals(md5.digest(), hash);
    }

    @Test
    public void recordFileParamReadsA16ByteRecord() {
        Calendar start = time(2026, Calendar.MARCH, 2, 8, 0, 0);
        Calendar stop = time(2026, Calendar.MARCH, 2, 8, 9, 59);
        // A 4-byte filler, then start, stop, size, channel, file type and stream type (15 bytes)
        // from offset 4, inside a 16-byte record.
        ByteBuffer b = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0).putInt(NetDataTypeTransform.calendar2Int(start)).putInt(NetDataTypeTransform.calendar2Int(stop))
                .putInt(123456).put((byte) 3).put((byte) 8).put((byte) 1);
        RecordFileParam file = new RecordFileParam(b.array(), 4);
        assertEquals(start.getTimeInMillis(), file.getStartTime().getTimeInMillis());
        assertEquals(stop.getTimeInMillis(), file.getStopTime().getTimeInMillis());
        assertEquals(123456, file.getFileSize());
        assertEquals(3, file.getChannel());
        assertEquals(8, file.getFileType());
        assertEquals(1, file.getStreamType());
        // A 16-byte record at offset 8 would run to byte 24 of the 20-byte buffer, so no start
        // time is read.
        assertNull(new RecordFileParam(b.array(), 8).getStartTime());
    }

    @Test
    public void netCommandHeaderAndReplyBounds() {
        NetCommand cmd = new NetCommand();
        cmd.createSendData(new byte[]{1, 2, 3, 4}, (short) 261, new byte[]{9, 9, 9});
        byte[] sent = cmd.getCommandBuffer();
        // A 16-byte header plus the 3 body bytes.
        assertEquals(19, sent.length);
        assertEquals("SDVR", new String(sent, 0, 4));
        ByteBuffer b = ByteBuffer.wrap(sent).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0x04030201, b.getInt(4));
        assertEquals(261, b.getShort(8));
        assertEquals(3, b.getShort(10));

        // The reply starts at offset 2: a 16-byte header, then 2 data bytes.
        byte[] reply = new byte[2 + 16 + 2];
        ByteBuffer r = ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN);
        // Offsets are the header's plus 2: user id at 4, result at 12, error code at 14.
        r.putInt(6, 7).putShort(14, (short) 1).putShort(16, (short) -4);
        reply[18] = 42;
        // A length of 3 would need 2 + 16 + 3 = 21 bytes, one more than the array holds.
        cmd.setRecvData(reply, 2, (short) 3);                        // runs past the end: ignored
        assertTrue(cmd.isWaitForResponse());
        assertNull(cmd.getData());
        cmd.setRecvData(reply, 2, (short) 2);
        assertFalse(cmd.isWaitForResponse());
        assertEquals(1, cmd.getResult());
        assertEquals(-4, cmd.getErrorCode());
        assertEquals(42, cmd.getData()[0]);
        assertEquals(7, cmd.getUserId()[0]);
    }

    @Test
    public void replyRecordedBeforeWaitIsNotLost() {
        NetCommand cmd = new NetCommand();
        cmd.createSendData(new byte[4], (short) 64, null);
        byte[] reply = new byte[16];
        // Byte 12 is the header's result field.
        reply[12] = 1;
        cmd.setRecvData(reply, 0, (short) 0);
        long begin = System.nanoTime();
        assertTrue(cmd.waitCmd(3000));
        // True within a second shows that the reply recorded before the wait was seen, rather than
        // the 3000 ms running out.
        assertTrue(System.nanoTime() - begin < 1_000_000_000L);
        cmd.createSendData(new byte[4], (short) 64, null);            // a new request waits anew
        assertFalse(cmd.waitCmd(50));
    }

    @Test
    public void smsReplyRecordedBeforeWaitIsNotLost() {
        SMSNetCommand cmd = new SMSNetCommand();
        cmd.createSendData((byte) 12, (byte) 9, "<TYPE>StartStream</TYPE>");
        byte[] sent = cmd.getSendBuffer();
        // The first little-endian int is the whole packet length, header included.
        assertEquals(sent.length, ByteBuffer.wrap(sent).order(ByteOrder.LITTLE_ENDIAN).getInt(0));
        assertEquals(12, sent[6]);
        // A 28-byte header, then the 7-byte body.
        byte[] reply = new byte[28 + 7];
        System.arraycopy("SUCCESS".getBytes(), 0, reply, 28, 7);
        cmd.setRecvData(reply, 0, 7);
        long begin = System.nanoTime();
        assertTrue(cmd.waitCmd(3000));
        assertTrue(System.nanoTime() - begin < 1_000_000_000L);
        assertEquals("SUCCESS", cmd.getResponseXML());
    }
}
