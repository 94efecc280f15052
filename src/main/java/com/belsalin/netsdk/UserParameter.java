/*
 * Rewrites one user's password inside a raw user-table byte array, decoding names with the
 * character encoding given to the constructor.
 */
package com.belsalin.netsdk;

import java.io.UnsupportedEncodingException;

public class UserParameter {
	private static final int PER_USERINFO_LENGTH = 378;
	
	private String mEncodeType;
	
	protected UserParameter(String encodeType) {
		mEncodeType = encodeType;
	}
	
	/**
	 * Records start at offset 4, up to 16 of 378 bytes each, with a 32-byte name then a 16-byte
	 * password; the second record's password sits at 4 + 378 + 32 = 414. The scan ends at the
	 * first empty name; true is returned only when the name matches and the password is written.
	 */
	protected boolean setPassword(byte [] data, String name, String password) {
		if (data == null) {
			return false;
		}
		
		int nPos = 4;
		int nValidCharacters = 0;
		boolean bResult = false;
		String userName = "";

		try{
			for (int i = 0; i < 16; i ++) {
				// 有效的字节数
				nValidCharacters = NetDataTypeTransform.getValidCharacterCounts(
						data, nPos, 32);
				// 没有用户信息了
				if (nValidCharacters == 0) {
					break;
				}

				userName = new String(data, nPos, nValidCharacters, mEncodeType);
				if (userName.equals(name)) {
					if (password == null) {
						break;
					}
					byte [] byNewPsw = password.getBytes(mEncodeType);
					// Passwords of 16 or more encoded bytes are rejected, so the field always
					// keeps at least one trailing zero.
					if (byNewPsw.length >= 16) {
						break;
					}
					
					System.arraycopy(byNewPsw, 0, data, nPos + 32, byNewPsw.length);
					for (int j = byNewPsw.length; j < 16; j++) {
						data[nPos + 32 + j] = 0;
					}
					
					bResult = true;
					break;
				}
				
				nPos += PER_USERINFO_LENGTH;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return bResult;
	}
}
