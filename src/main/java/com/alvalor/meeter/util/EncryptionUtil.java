/*
 * Hashes passwords as hex SHA-256 over the salt bytes followed by the PIN bytes, both UTF-8. It
 * also produces random hex salts and numeric codes from one shared SecureRandom. getMPassword
 * applies the fixed app salt, while getSecurePassword takes any salt.
 */
package com.alvalor.meeter.util;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

// 密码散列与随机验证码
public class EncryptionUtil {

	// 固定盐值，保证同一密码在任何设备上得到相同的散列
	private static final String APP_SALT = "com.alvalor.meeter";

	private static final Random RANDOM = new SecureRandom();

	public static String getMPassword(String pin) {
		return getSecurePassword(pin, APP_SALT);
	}

	/**
	 * 16 random bytes become 32 hex characters.
	 */
	public static String getSalt() {
		byte[] salt = new byte[16];
		RANDOM.nextBytes(salt);
		return toHex(salt);
	}

	public static String getSecurePassword(String pin, String salt) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// The digest covers the salt and then the PIN, so changing this order changes every
			// hash; a null pin or salt throws inside the try and is rethrown wrapped in
			// IllegalStateException.
			md.update(salt.getBytes("UTF-8"));
			return toHex(md.digest(pin.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// 六位数字验证码，不足补零
	public static String randCode(int min, int max) {
		// Picks uniformly from min to max inclusive and pads to six digits, so 42 becomes 000042;
		// longer values are not cut, and max - min + 1 must be positive or nextInt throws.
		return String.format("%06d", min + RANDOM.nextInt(max - min + 1));
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff keeps a negative byte at two hex digits, so -1 becomes ff.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
