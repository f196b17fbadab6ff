/*
 * Static format checks for mobile numbers, emails, Meeter IDs, nicknames and password characters.
 * Each check is a null test followed by a full match against a precompiled pattern, so null gives
 * false.
 */
package com.alvalor.meeter.util;

import java.util.regex.Pattern;

// 帐号、ID、昵称和密码的格式校验
public class DataClassResource {

	/**
	 * Eleven digits in all, starting with 1 followed by a digit from 3 to 9.
	 */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");
	// Meeter ID以字母开头，与手机号和邮箱区分
	private static final Pattern MEETER_ID = Pattern.compile("^[A-Za-z][A-Za-z0-9_]{3,19}$");
	/**
	 * One to sixteen characters from CJK ideographs, letters, digits, underscore, space, dot or
	 * hyphen.
	 */
	private static final Pattern NICK_NAME = Pattern.compile("^[\\u4E00-\\u9FA5A-Za-z0-9_ .-]{1,16}$");
	// 长度由调用方检查
	private static final Pattern PIN = Pattern.compile("^[A-Za-z0-9!@#$%^&*_.-]+$");

	// 中国大陆手机号
	public static boolean isMobileNO(String mobiles) {
		return mobiles != null && MOBILE.matcher(mobiles).matches();
	}

	public static boolean isEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	public static boolean isMeeterID(String id) {
		return id != null && MEETER_ID.matcher(id).matches();
	}

	public static boolean isNickName(String nickName) {
		return nickName != null && NICK_NAME.matcher(nickName).matches();
	}

	public static boolean pinFormat(String pin) {
		return pin != null && PIN.matcher(pin).matches();
	}
}
