/*
 * Checks static string rules from DataClassResource, EncryptionUtil and MFormat directly, with
 * accepted and rejected examples, and needs no Android or server setup.
 */
package com.alvalor.meeter.util;

import static org.junit.Assert.*;

import org.junit.Test;

// The account, ID, pin and code rules that sign-up, sign-in and profile editing rest on.
public class FormatRulesTest {

	@Test
	public void accountFormats() {
		assertTrue(DataClassResource.isMobileNO("13812345678"));
		// A mobile number starting with 12 is rejected, and so is one with only ten digits.
		assertFalse(DataClassResource.isMobileNO("12812345678"));
		assertFalse(DataClassResource.isMobileNO("1381234567"));
		assertTrue(DataClassResource.isEmail("amy.li@example.com"));
		assertFalse(DataClassResource.isEmail("amy@example"));
		assertFalse(DataClassResource.isEmail("13812345678"));
	}

	@Test
	public void meeterIdAndNickNameFormats() {
		assertTrue(DataClassResource.isMeeterID("amy_2024"));
		assertFalse(DataClassResource.isMeeterID("13812345678"));
		assertFalse(DataClassResource.isMeeterID("amy@example.com"));
		// Three letters are too short for an ID, and all-digit and email-shaped strings are
		// rejected as well.
		assertFalse(DataClassResource.isMeeterID("amy"));
		assertTrue(DataClassResource.isNickName("小明 Ming"));
		assertFalse(DataClassResource.isNickName("a very long nickname over limit"));
	}

	@Test
	public void pinAndPasswordHash() {
		assertTrue(DataClassResource.pinFormat("abc123!"));
		assertFalse(DataClassResource.pinFormat("abc 123"));
		assertEquals(EncryptionUtil.getMPassword("secret1"), EncryptionUtil.getMPassword("secret1"));
		assertNotEquals(EncryptionUtil.getMPassword("secret1"), EncryptionUtil.getMPassword("secret2"));
	}

	@Test
	public void codesHaveSixDigits() {
		for (int i = 0; i < 50; i++) {
			// The result must always be exactly six digits; fifty draws make an off-length result
			// likely to show up.
			assertTrue(EncryptionUtil.randCode(1, 999999).matches("\\d{6}"));
		}
	}

	@Test
	public void signsAreFilteredOutOfText() {
		// Only the "!" is removed; spaces, letters and digits stay.
		assertEquals("map at 5pm", MFormat.noSignString("map at 5pm!"));
	}
}
