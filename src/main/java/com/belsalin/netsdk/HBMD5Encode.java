/*
 * Computes a 16-byte MD5 digest over one ID byte, a caller buffer and the 16-byte chal value, in
 * that order, using the usual init, update and final steps. MD5enc resets the instance's ctx and
 * feeds the three pieces to MD5Update. MD5Update buffers partial 64-byte blocks in ctx.buf and
 * passes each full block to MD5Transform. MD5Final then pads, appends the bit count, and encodes
 * the four state words little-endian into the output. Arithmetic uses long values masked to 32
 * bits to emulate unsigned 32-bit words, and every call depends on MD5Init resetting ctx first.
 */
package com.belsalin.netsdk;

// 定制的MD5加密类
public class HBMD5Encode {

	/**
	 * PADDING is one 0x80 byte followed by 63 zero bytes; MD5Final feeds a prefix of it whose
	 * length depends on how many bytes are buffered.
	 */
	public HBMD5Encode() {
		PADDING = new byte[64];
		PADDING[0] = (byte) 0x80;
	}

	// 附加在输入之后参与加密的16字节挑战值
	private byte[] chal = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0 };
	private MD5Ctx ctx = new MD5Ctx();

	private final String TAG = "hb MD5";
	/* Constants for MD5Transform routine. */

	private final int S11 = 7;
	private final int S12 = 12;
	private final int S13 = 17;
	private final int S14 = 22;
	private final int S21 = 5;
	private final int S22 = 9;
	private final int S23 = 14;
	private final int S24 = 20;
	private final int S31 = 4;
	private final int S32 = 11;
	private final int S33 = 16;
	private final int S34 = 23;
	private final int S41 = 6;
	private final int S42 = 10;
	private final int S43 = 15;
	private final int S44 = 21;
	byte[] PADDING;

	// MD5加密接口。
	public int MD5enc(byte _ID, byte[] _MD5src, int nReqLen, byte[] _MD5dst) {
		// get MD5 enc
		Log.d(TAG, "Md5 enc");
		MD5Init();
		byte[] c = new byte[1];
		c[0] = _ID;
		MD5Update(c, 1);
		MD5Update(_MD5src, nReqLen);
		MD5Update(chal, chal.length);
		MD5Final(_MD5dst);
		return 16;
	}

	// define the 4 MD5 initiate value
	private void MD5Init() {
		Log.d(TAG, "MD5Init");
		// cout is the total of bits hashed so far, split into a low and a high 32-bit word.
		ctx.cout[0] = 0;
		ctx.cout[1] = 0;
		ctx.state[0] = 0x67452301;
		ctx.state[1] = 0xefcdab89;
		ctx.state[2] = 0x98badcfe;
		ctx.state[3] = 0x10325476;
		Log.d(TAG, "MD5Init over");
	}

	private void MD5Update(byte[] value, int nByteCount) {

		// Bytes already waiting in ctx.buf: the bit count divided by 8, modulo 64. After 27 bytes
		// the count is 216 bits, so index is 27.
		int index = ctx.cout[0] >> 3 & 0x3F;

		// Adds the new bits to the low word and carries into the high word when the low word
		// wraps.
		if ((ctx.cout[0] += (nByteCount << 3)) < (nByteCount << 3)) {
			ctx.cout[1]++;
		}
		// Adds the part of nByteCount × 8 that does not fit in 32 bits.
		ctx.cout[1] += nByteCount >> 29;

		int nPartLen = 64 - index;
		int i = 0;

		// Example: with 27 bytes buffered and 40 more arriving, nPartLen is 37. Those 37 bytes
		// fill the buffer and are transformed. The loop does not run because 37 + 63 is not below
		// 40, and the last 3 bytes go to buf at index 0.
		if (nByteCount >= nPartLen) {
			MD5memcpy(ctx.buf, index, value, 0, nPartLen);
			MD5Transform(ctx.buf);
			for (i = nPartLen; i + 63 < nByteCount; i += 64) {
				byte[] byInput = new byte[64];
				System.arraycopy(value, i, byInput, 0, 64);
				MD5Transform(byInput);
			}
			index = 0;
		}

		// If the input does not fill the buffer, i stays 0 and index is unchanged, so all bytes
		// are appended after those already waiting.
		System.arraycopy(value, i, ctx.buf, index, nByteCount - i);
	}

	private void MD5memcpy(byte[] output, int o_index, byte[] input,
			int i_index, int len) {
		System.arraycopy(input, i_index, output, o_index, len);
	}

	private void MD5Transform(byte[] block) {
		// State words are widened to unsigned longs so that the additions in the rounds cannot go
		// negative.
		long a = ctx.state[0] & 0XFFFFFFFFL, b = ctx.state[1] & 0XFFFFFFFFL, c = ctx.state[2] & 0XFFFFFFFFL, d = ctx.state[3] & 0XFFFFFFFFL;
		int x[] = new int[16];

		// Unpacks the 64-byte block into 16 words, which the four rounds read in different orders.
		Decode(x, block, 64);

		/* Round 1 */
		a = FF(a, b, c, d, x[0] & 0xFFFFFFFFL, S11, 0xd76aa478L) & 0XFFFFFFFFL; /*
																				 * 1
																				 */
		d = FF(d, a, b, c, x[1] & 0xFFFFFFFFL, S12, 0xe8c7b756L) & 0XFFFFFFFFL; /*
																				 * 2
																				 */
		c = FF(c, d, a, b, x[2] & 0xFFFFFFFFL, S13, 0x242070dbL) & 0XFFFFFFFFL; /*
																				 * 3
																				 */
		b = FF(b, c, d, a, x[3] & 0xFFFFFFFFL, S14, 0xc1bdceeeL) & 0XFFFFFFFFL; /*
																				 * 4
																				 */
		a = FF(a, b, c, d, x[4] & 0xFFFFFFFFL, S11, 0xf57c0fafL) & 0XFFFFFFFFL; /*
																				 * 5
																				 */
		d = FF(d, a, b, c, x[5] & 0xFFFFFFFFL, S12, 0x4787c62aL) & 0XFFFFFFFFL; /*
																				 * 6
																				 */
		c = FF(c, d, a, b, x[6] & 0xFFFFFFFFL, S13, 0xa8304613L) & 0XFFFFFFFFL; /*
																				 * 7
																				 */
		b = FF(b, c, d, a, x[7] & 0xFFFFFFFFL, S14, 0xfd469501L) & 0XFFFFFFFFL; /*
																				 * 8
																				 */
		a = FF(a, b, c, d, x[8] & 0xFFFFFFFFL, S11, 0x698098d8L) & 0XFFFFFFFFL; /*
																				 * 9
																				 */
		d = FF(d, a, b, c, x[9] & 0xFFFFFFFFL, S12, 0x8b44f7afL) & 0XFFFFFFFFL; /*
																				 * 10
																				 */
		c = FF(c, d, a, b, x[10] & 0xFFFFFFFFL, S13, 0xffff5bb1L)
				& 0XFFFFFFFFL; /* 11 */
		b = FF(b, c, d, a, x[11] & 0xFFFFFFFFL, S14, 0x895cd7beL)
				& 0XFFFFFFFFL; /* 12 */
		a = FF(a, b, c, d, x[12] & 0xFFFFFFFFL, S11, 0x6b901122L)
				& 0XFFFFFFFFL; /* 13 */
		d = FF(d, a, b, c, x[13] & 0xFFFFFFFFL, S12, 0xfd987193L)
				& 0XFFFFFFFFL; /* 14 */
		c = FF(c, d, a, b, x[14] & 0xFFFFFFFFL, S13, 0xa679438eL)
				& 0XFFFFFFFFL; /* 15 */
		b = FF(b, c, d, a, x[15] & 0xFFFFFFFFL, S14, 0x49b40821L)
				& 0XFFFFFFFFL; /* 16 */

		/* Round 2 */
		a = GG(a, b, c, d, x[1] & 0xFFFFFFFFL, S21, 0xf61e2562L) & 0XFFFFFFFFL; /*
																				 * 17
																				 */
		d = GG(d, a, b, c, x[6] & 0xFFFFFFFFL, S22, 0xc040b340L) & 0XFFFFFFFFL; /*
																				 * 18
																				 */
		c = GG(c, d, a, b, x[11] & 0xFFFFFFFFL, S23, 0x265e5a51L)
				& 0XFFFFFFFFL; /* 19 */
		b = GG(b, c, d, a, x[0] & 0xFFFFFFFFL, S24, 0xe9b6c7aaL) & 0XFFFFFFFFL; /*
																				 * 20
																				 */
		a = GG(a, b, c, d, x[5] & 0xFFFFFFFFL, S21, 0xd62f105dL) & 0XFFFFFFFFL; /*
																				 * 21
																				 */
		d = GG(d, a, b, c, x[10] & 0xFFFFFFFFL, S22, 0x02441453L)
				& 0XFFFFFFFFL; /* 22 */
		c = GG(c, d, a, b, x[15] & 0xFFFFFFFFL, S23, 0xd8a1e681L)
				& 0XFFFFFFFFL; /* 23 */
		b = GG(b, c, d, a, x[4] & 0xFFFFFFFFL, S24, 0xe7d3fbc8L) & 0XFFFFFFFFL; /*
																				 * 24
																				 */
		a = GG(a, b, c, d, x[9] & 0xFFFFFFFFL, S21, 0x21e1cde6L) & 0XFFFFFFFFL; /*
																				 * 25
																				 */
		d = GG(d, a, b, c, x[14] & 0xFFFFFFFFL, S22, 0xc33707d6L)
				& 0XFFFFFFFFL; /* 26 */
		c = GG(c, d, a, b, x[3] & 0xFFFFFFFFL, S23, 0xf4d50d87L) & 0XFFFFFFFFL; /*
																				 * 27
																				 */
		b = GG(b, c, d, a, x[8] & 0xFFFFFFFFL, S24, 0x455a14edL) & 0XFFFFFFFFL; /*
																				 * 28
																				 */
		a = GG(a, b, c, d, x[13] & 0xFFFFFFFFL, S21, 0xa9e3e905L)
				& 0XFFFFFFFFL; /* 29 */
		d = GG(d, a, b, c, x[2] & 0xFFFFFFFFL, S22, 0xfcefa3f8L) & 0XFFFFFFFFL; /*
																				 * 30
																				 */
		c = GG(c, d, a, b, x[7] & 0xFFFFFFFFL, S23, 0x676f02d9L) & 0XFFFFFFFFL; /*
																				 * 31
																				 */
		b = GG(b, c, d, a, x[12] & 0xFFFFFFFFL, S24, 0x8d2a4c8aL)
				& 0XFFFFFFFFL; /* 32 */

		/* Round 3 */
		a = HH(a, b, c, d, x[5] & 0xFFFFFFFFL, S31, 0xfffa3942L) & 0XFFFFFFFFL; /*
																				 * 33
																				 */
		d = HH(d, a, b, c, x[8] & 0xFFFFFFFFL, S32, 0x8771f681L) & 0XFFFFFFFFL; /*
																				 * 34
																				 */
		c = HH(c, d, a, b, x[11] & 0xFFFFFFFFL, S33, 0x6d9d6122L)
				& 0XFFFFFFFFL; /* 35 */
		b = HH(b, c, d, a, x[14] & 0xFFFFFFFFL, S34, 0xfde5380cL)
				& 0XFFFFFFFFL; /* 36 */
		a = HH(a, b, c, d, x[1] & 0xFFFFFFFFL, S31, 0xa4beea44L) & 0XFFFFFFFFL; /*
																				 * 37
																				 */
		d = HH(d, a, b, c, x[4] & 0xFFFFFFFFL, S32, 0x4bdecfa9L) & 0XFFFFFFFFL; /*
																				 * 38
																				 */
		c = HH(c, d, a, b, x[7] & 0xFFFFFFFFL, S33, 0xf6bb4b60L) & 0XFFFFFFFFL; /*
																				 * 39
																				 */
		b = HH(b, c, d, a, x[10] & 0xFFFFFFFFL, S34, 0xbebfbc70L)
				& 0XFFFFFFFFL; /* 40 */
		a = HH(a, b, c, d, x[13] & 0xFFFFFFFFL, S31, 0x289b7ec6L)
				& 0XFFFFFFFFL; /* 41 */
		d = HH(d, a, b, c, x[0] & 0xFFFFFFFFL, S32, 0xeaa127faL) & 0XFFFFFFFFL; /*
																				 * 42
																				 */
		c = HH(c, d, a, b, x[3] & 0xFFFFFFFFL, S33, 0xd4ef3085L) & 0XFFFFFFFFL; /*
																				 * 43
																				 */
		b = HH(b, c, d, a, x[6] & 0xFFFFFFFFL, S34, 0x04881d05L) & 0XFFFFFFFFL; /*
																				 * 44
																				 */
		a = HH(a, b, c, d, x[9] & 0xFFFFFFFFL, S31, 0xd9d4d039L) & 0XFFFFFFFFL; /*
																				 * 45
																				 */
		d = HH(d, a, b, c, x[12] & 0xFFFFFFFFL, S32, 0xe6db99e5L)
				& 0XFFFFFFFFL; /* 46 */
		c = HH(c, d, a, b, x[15] & 0xFFFFFFFFL, S33, 0x1fa27cf8L)
				& 0XFFFFFFFFL; /* 47 */
		b = HH(b, c, d, a, x[2] & 0xFFFFFFFFL, S34, 0xc4ac5665L) & 0XFFFFFFFFL; /*
																				 * 48
																				 */

		/* Round 4 */
		a = II(a, b, c, d, x[0] & 0xFFFFFFFFL, S41, 0xf4292244L) & 0XFFFFFFFFL; /*
																				 * 49
																				 */
		d = II(d, a, b, c, x[7] & 0xFFFFFFFFL, S42, 0x432aff97L) & 0XFFFFFFFFL; /*
																				 * 50
																				 */
		c = II(c, d, a, b, x[14] & 0xFFFFFFFFL, S43, 0xab9423a7L)
				& 0XFFFFFFFFL; /* 51 */
		b = II(b, c, d, a, x[5] & 0xFFFFFFFFL, S44, 0xfc93a039L) & 0XFFFFFFFFL; /*
																				 * 52
																				 */
		a = II(a, b, c, d, x[12] & 0xFFFFFFFFL, S41, 0x655b59c3L)
				& 0XFFFFFFFFL; /* 53 */
		d = II(d, a, b, c, x[3] & 0xFFFFFFFFL, S42, 0x8f0ccc92L) & 0XFFFFFFFFL; /*
																				 * 54
																				 */
		c = II(c, d, a, b, x[10] & 0xFFFFFFFFL, S43, 0xffeff47dL)
				& 0XFFFFFFFFL; /* 55 */
		b = II(b, c, d, a, x[1] & 0xFFFFFFFFL, S44, 0x85845dd1L) & 0XFFFFFFFFL; /*
																				 * 56
																				 */
		a = II(a, b, c, d, x[8] & 0xFFFFFFFFL, S41, 0x6fa87e4fL) & 0XFFFFFFFFL; /*
																				 * 57
																				 */
		d = II(d, a, b, c, x[15] & 0xFFFFFFFFL, S42, 0xfe2ce6e0L)
				& 0XFFFFFFFFL; /* 58 */
		c = II(c, d, a, b, x[6] & 0xFFFFFFFFL, S43, 0xa3014314L)
				& 0XFFFFFFFFL; /* 59 */
		b = II(b, c, d, a, x[13] & 0xFFFFFFFFL, S44, 0x4e0811a1L)
				& 0XFFFFFFFFL; /* 60 */
		a = II(a, b, c, d, x[4] & 0xFFFFFFFFL, S41, 0xf7537e82L) & 0XFFFFFFFFL; /*
																				 * 61
																				 */
		d = II(d, a, b, c, x[11] & 0xFFFFFFFFL, S42, 0xbd3af235L)
				& 0XFFFFFFFFL; /* 62 */
		c = II(c, d, a, b, x[2] & 0xFFFFFFFFL, S43, 0x2ad7d2bbL) & 0XFFFFFFFFL; /*
																				 * 63
																				 */
		b = II(b, c, d, a, x[9] & 0xFFFFFFFFL, S44, 0xeb86d391L) & 0XFFFFFFFFL; /*
																				 * 64
																				 */

		ctx.state[0] = (int) ((ctx.state[0] & 0XFFFFFFFFL) + (a & 0XFFFFFFFFL));
		ctx.state[1] = (int) ((ctx.state[1] & 0XFFFFFFFFL) + (b & 0XFFFFFFFFL));
		ctx.state[2] = (int) ((ctx.state[2] & 0XFFFFFFFFL) + (c & 0XFFFFFFFFL));
		ctx.state[3] = (int) ((ctx.state[3] & 0XFFFFFFFFL) + (d & 0XFFFFFFFFL));
	}

	// byte 数组按小端序转换为 int 数组
	private void Decode(int[] output, byte[] input, int len) {
		int i = 0;
		for (i = 0; i < (len / 4); i++) {
			// Little-endian: bytes 01 02 03 04 become the word 0x04030201. Each byte is masked so
			// sign extension cannot leak into higher bits.
			output[i] = (input[(i * 4)] & 0XFF)
					+ ((input[i * 4 + 1] << 8) & 0XFF00)
					+ ((input[i * 4 + 2] << 16) & 0XFF0000)
					+ ((input[i * 4 + 3] << 24) & 0XFF000000);
		}
	}

	private void Encode(byte[] output, int[] input, int len) {
		int i = 0;

		for (i = 0; i < len; i++) {
			// Output byte i comes from word i / 4, shifted right by 8 × (i % 4). For example, byte
			// 5 is bits 8–15 of word 1.
			output[i] = (byte) ((input[i / 4] >> (8 * (i % 4))) & 0XFF);
		}
	}

	private void MD5Final(byte[] _MD5dst) {

		byte bits[] = new byte[8];

		// The bit count is captured before padding, because padding goes through MD5Update and
		// would change cout.
		Encode(bits, ctx.cout, 8);

		int index = (ctx.cout[0] >> 3) & 0X3f;
		// Pads so that the buffered bytes reach 56 modulo 64, leaving 8 bytes for the length.
		// Index 27 pads 29 bytes to reach 56. Index 60 pads 60 bytes, reaching 56 in the next
		// block.
		int nPadLen = (index < 56) ? (56 - index) : (120 - index);
		MD5Update(PADDING, nPadLen);
		MD5Update(bits, 8);
		// The 16-byte digest is the four state words written little-endian.
		Encode(_MD5dst, ctx.state, 16);

	}

	/**
	 * Takes each bit from y where x has a 1 and from z where x has a 0.
	 */
	private long F(long x, long y, long z) {
		return ((x) & (y)) | ((~x) & (z));
	}

	private long G(long x, long y, long z) {
		return ((x) & (z)) | ((y) & (~z));
	}

	private long H(long x, long y, long z) {
		return ((x) ^ (y) ^ (z));
	}

	private long I(long x, long y, long z) {
		return ((y) ^ ((x) | (~z)));
	}

	private long ROTATE_LEFT(long x, long n) {
		// Inputs are 32-bit values held in a long, so bits pushed above bit 31 stay in the result
		// until the caller masks them. Example: x = 0x80000001, n = 1 gives 0x100000003, whose low
		// 32 bits are 0x00000003.
		return ((x << ((int) (n))) | (x >> (32 - (int) (n))));
	}

	private long FF(long a, long b, long c, long d, long x, long s, long ac) {

		// Each step adds the mixing function of b, c and d, the message word and the step constant
		// to a. It then rotates by s, adds b, and masks the result back to 32 bits.
		a += F(b & 0XFFFFFFFFL, c & 0XFFFFFFFFL, d & 0XFFFFFFFFL)
				+ (x & 0XFFFFFFFFL) + (ac & 0XFFFFFFFFL);
		a = ROTATE_LEFT((a & 0XFFFFFFFFL), (s & 0XFFFFFFFFL));
		a = a + b;
		return (a & 0XFFFFFFFFL);
	}

	private long GG(long a, long b, long c, long d, long x, long s, long ac) {

		a += G(b & 0XFFFFFFFFL, c & 0XFFFFFFFFL, d & 0XFFFFFFFFL)
				+ (x & 0XFFFFFFFFL) + (ac & 0XFFFFFFFFL);
		a = ROTATE_LEFT((a & 0XFFFFFFFFL), (s & 0XFFFFFFFFL));
		a = a + b;
		return (a & 0XFFFFFFFFL);
	}

	private long HH(long a, long b, long c, long d, long x, long s, long ac) {

		a += H(b & 0XFFFFFFFFL, c & 0XFFFFFFFFL, d & 0XFFFFFFFFL)
				+ (x & 0XFFFFFFFFL) + (ac & 0XFFFFFFFFL);
		a = ROTATE_LEFT((a & 0XFFFFFFFFL), (s & 0XFFFFFFFFL));
		a = a + b;
		return (a & 0XFFFFFFFFL);
	}

	private long II(long a, long b, long c, long d, long x, long s, long ac) {

		a += I(b & 0XFFFFFFFFL, c & 0XFFFFFFFFL, d & 0XFFFFFFFFL)
				+ (x & 0XFFFFFFFFL) + (ac & 0XFFFFFFFFL);
		a = ROTATE_LEFT((a & 0XFFFFFFFFL), (s & 0XFFFFFFFFL));
		a = a + b;
		return (a & 0XFFFFFFFFL);
	}

	/**
	 * Running state for one digest. MD5Init resets state and cout, while buf holds the bytes of a
	 * not-yet-full 64-byte block.
	 */
	public class MD5Ctx {
		public int state[] = new int[4]; // state (ABCD)
		public int cout[] = new int[2]; // number of bits, modulo 2^64 (lsb
										// first).
		public byte buf[] = new byte[64]; // input buffer
	}

}
