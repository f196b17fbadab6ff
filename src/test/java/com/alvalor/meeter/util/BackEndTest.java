/*
 * Calls LoginModel, MCloudStorage, JPushUtil and SendEmail directly, with no UI, and checks what
 * reaches the servers through cloudRow, pushesTo, mail() and Servers.image(). The tests cover
 * account lookup, the hashed password check, and user and meet row updates together with what they
 * change in the invitee's or friend's row. They also cover image upload and download, push
 * delivery and mail. The last test swaps the host with cloudDown, expects each call's own failure
 * result, and restores the host in finally.
 */
package com.alvalor.meeter.util;

import static org.junit.Assert.*;

import com.alvalor.meeter.MeeterTestBase;
import com.alvalor.meeter.data.MCloudStorage;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

import javax.mail.internet.MimeMessage;

import cn.jpush.api.JPushClient;
import cn.jpush.api.push.model.Platform;
import cn.jpush.api.push.model.PushPayload;
import cn.jpush.api.push.model.audience.Audience;
import cn.jpush.api.push.model.notification.Notification;
import stubs.server.Servers;

// LoginModel, MCloudStorage, JPushUtil and SendEmail against the stand-in servers and GreenMail.
public class BackEndTest extends MeeterTestBase {

	@Test
	public void registerThenSignInWithRightAndWrongPassword() throws Exception {
		// The address is built from newMobile, so each run uses an account that does not exist
		// yet.
		String mail = "amy" + newMobile() + "@example.com";
		int id = cloudUser(mail, "secret1", "NickName", "Amy");
		assertEquals(1, LoginModel.registerAccountCheck(mail));
		assertEquals(1, LoginModel.cloudUserNameCheck(mail));
		assertEquals(id, LoginModel.searchUserCloudID(mail));

		// checkPassword takes the getMPassword hash, not the plain pin; it answers with a match
		// count and the matching rows under "datas".
		JSONObject right = LoginModel.checkPassword(mail, EncryptionUtil.getMPassword("secret1"));
		assertEquals(1, right.getInt("count"));
		assertEquals(id, right.getJSONArray("datas").getJSONObject(0).getInt("_id"));
		assertEquals(0, LoginModel.checkPassword(mail, EncryptionUtil.getMPassword("secret2")).getInt("count"));
		// An unknown account yields the NO_ACCOUNT constant rather than an id.
		assertEquals(LoginModel.NO_ACCOUNT, LoginModel.searchUserCloudID("nobody@example.com"));
	}

	@Test
	public void userRowUpdatesAndLoadsAgainWithEveryKey() throws Exception {
		int id = cloudUser(newMobile(), "secret1");
		assertEquals("success", LoginModel.updateUserCloudData(new JSONObject().put("_id", id).put("Motto", "Go")));
		JSONObject row = cloudRow(id);
		assertEquals("Go", row.getString("Motto"));
		// A key that was never set comes back as an empty string, and _updatetime has the form
		// yyyy-MM-dd HH:mm:ss.
		assertEquals("", row.getString("FriendList"));
		assertTrue(row.getString("_updatetime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void meetInvitationsReachTheInvitees() throws Exception {
		int host = cloudUser(newMobile(), "secret1");
		int first = cloudUser(newMobile(), "secret1");
		int second = cloudUser(newMobile(), "secret1");
		int meet = LoginModel.createCloudMeet(new JSONObject().put("_name", "Dinner").put("Organizer", host)
				.put("MemberList", String.valueOf(host)).put("PendingList", String.valueOf(first)).put("Status", 0));
		// Creating a meet with first in PendingList writes the meet id into first's CheckMeetList.
		assertEquals(String.valueOf(meet), cloudRow(first).getString("CheckMeetList"));

		assertEquals("success", LoginModel.updateCloudMeet(new JSONObject().put("_id", meet)
				.put("PendingList", first + "," + second)));
		JSONObject row = LoginModel.searchMeet(meet).getJSONArray("datas").getJSONObject(0);
		assertEquals("Dinner", row.getString("_name"));
		assertEquals(first + "," + second, row.getString("PendingList"));
		// Adding second gives second the same entry, while first's list still holds only the one
		// id, with no duplicate.
		assertEquals(String.valueOf(meet), cloudRow(second).getString("CheckMeetList"));
		assertEquals(String.valueOf(meet), cloudRow(first).getString("CheckMeetList"));
	}

	@Test
	public void friendRequestAndAcceptanceKeepBothRowsInStep() throws Exception {
		int amy = cloudUser(newMobile(), "secret1");
		int bob = cloudUser(newMobile(), "secret1");
		// A "-bob" entry in amy's CheckFriendList appears as "+amy" in bob's row: the sign differs
		// between the sending side and the receiving side.
		LoginModel.updateUserCloudData(new JSONObject().put("_id", amy).put("CheckFriendList", "-" + bob));
		assertEquals("+" + amy, cloudRow(bob).getString("CheckFriendList"));

		// Bob clearing his request and listing amy as a friend also updates amy's row: her
		// FriendList gains bob and her CheckFriendList empties.
		LoginModel.updateUserCloudData(new JSONObject().put("_id", bob).put("CheckFriendList", "")
				.put("FriendList", String.valueOf(amy)));
		assertEquals(String.valueOf(bob), cloudRow(amy).getString("FriendList"));
		assertEquals("", cloudRow(amy).getString("CheckFriendList"));
		assertEquals(String.valueOf(amy), cloudRow(bob).getString("FriendList"));
	}

	@Test
	public void imagesUploadAndDownload() throws Exception {
		File local = MCloudStorage.getFilePath(app, "up.jpg");
		// The root directory is created before the file is written into it.
		MCloudStorage.makeRootDirectory(app);
		FileOutputStream out = new FileOutputStream(local);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		MCloudStorage.uploadMeeterImage(app, "profile_77.jpg", local.getPath());
		assertArrayEquals(new byte[] { 1, 2, 3 }, Servers.image().image("profile_77.jpg"));

		MCloudStorage.getMeeterImage(app, "profile_77.jpg");
		assertTrue(MCloudStorage.isFileExist(app, "profile_77.jpg"));
		// Fetching a name that was never uploaded leaves no local file.
		MCloudStorage.getMeeterImage(app, "profile_78.jpg");
		assertFalse(MCloudStorage.isFileExist(app, "profile_78.jpg"));
	}

	@Test
	public void pushesReachThePushServer() throws Exception {
		JPushClient client = new JPushClient(JPushUtil.getMasterSecret(app), JPushUtil.getAppKey(app), 5);
		client.sendPush(PushPayload.newBuilder().setPlatform(Platform.all()).setAudience(Audience.alias("4242"))
				.setNotification(Notification.alert("Hello")).build());
		// The push was addressed to the alias "4242", and pushesTo finds it by that number.
		assertEquals("Hello", pushesTo(4242).get(0).getString("alert"));
	}

	@Test
	public void codeMailArrives() throws Exception {
		// The mailbox is shared, so the test counts the messages already there and waits for
		// exactly one more.
		int before = mail().getReceivedMessages().length;
		SendEmail.send(app, "amy@example.com", "Your code", "<b>123456</b>");
		assertTrue(mail().waitForIncomingEmail(10000, before + 1));
		MimeMessage received = mail().getReceivedMessages()[mail().getReceivedMessages().length - 1];
		assertEquals("Your code", received.getSubject());
	}

	@Test
	public void unreachableServerGivesTheNetworkErrors() throws Exception {
		int id = cloudUser(newMobile(), "secret1");
		String host = cloudDown();
		try {
			// Each call signals failure in its own way: the string "networkerror", the
			// NETWORK_ERROR constant, null from checkPassword, and a result without "datas".
			assertEquals("networkerror", LoginModel.updateUserCloudData(new JSONObject().put("_id", id)));
			assertEquals(LoginModel.NETWORK_ERROR, LoginModel.registerUser("13900000000", "x"));
			assertEquals(LoginModel.NETWORK_ERROR, LoginModel.searchUserCloudID("13900000000"));
			assertNull(LoginModel.checkPassword("13900000000", "x"));
			assertFalse(LoginModel.loadMemberCloudData(id).has("datas"));
		} finally {
			System.setProperty("meeter.cloud.host", host);
		}
	}
}
