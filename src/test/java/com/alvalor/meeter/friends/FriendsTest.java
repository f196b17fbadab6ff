/*
 * Drives the friends and VIP screens under Robolectric. Each test makes users in the cloud, writes
 * their rows, signs in as one of them and moves through the screens by clicks. It then checks list
 * rows, toasts, dialogs, the cloud rows, the local user table and the pushes sent. User rows are
 * written through LoginModel, and each sign-in through as first deletes the local database. The
 * helpers at the end turn list rows into strings such as "[B Bob, L 李娜]", so a whole list is
 * checked in one assertion. PhoneContacts answers the contact queries MobileContacts makes.
 */
package com.alvalor.meeter.friends;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvalor.meeter.MainActivity;
import com.alvalor.meeter.MainVIP_Activity;
import com.alvalor.meeter.MeeterTestBase;
import com.alvalor.meeter.MenuListFragment;
import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MDataBaseHelper;
import com.alvalor.meeter.data.MTUser;
import com.alvalor.meeter.data.MTUserDao;
import com.alvalor.meeter.external.SideBar;
import com.alvalor.meeter.util.LoginModel;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.List;
import java.util.concurrent.Callable;

// J37-J43: friends and VIPs, from the launcher through the app's own screens, against the stand-ins.
public class FriendsTest extends MeeterTestBase {

	/**
	 * One password for every user the tests create, so as can sign in with only the Tel taken from
	 * the cloud row.
	 */
	static final String PIN = "secret1";

	// J37: friends sorted A-Z by pinyin under the recommendation and VIP rows; filter, side bar, taps.
	@Test
	public void browseAndFilterFriends() throws Exception {
		int me = user("Amy");
		// The nicknames mix Latin, Chinese and a name that starts with a digit. 李娜 is expected
		// under L, 张伟 under Z, and 9号 last under #.
		int zhang = user("张伟"), bob = user("Bob"), li = user("李娜"), nine = user("9号"), vera = user("Vera"), rex = user("Rex");
		// Vera is both a friend and a VIP. Rex's request on the next line gives the single
		// recommendation.
		write(me, "FriendList", zhang + "," + bob + "," + li + "," + nine + "," + vera, "VIPList", String.valueOf(vera));
		write(rex, "CheckFriendList", "-" + me);

		MainActivity main = as(me);
		View page = friends(main);
		ListView mix = (ListView) page.findViewById(R.id.mixListView);
		// The two group rows come first with their counts; friends follow by letter, and the
		// letter shows only on that letter's first row.
		assertEquals("[Friend recommendations 1, My VIPs 1, B Bob, L 李娜, V Vera, Z 张伟, # 9号]", rows(mix));
		touch((SideBar) page.findViewById(R.id.sidebar), 25); // Z
		// The list selects position 5, 张伟's row, which comes after the two group rows and Bob, 李娜
		// and Vera.
		assertEquals(5, mix.getSelectedItemPosition());

		EditText filter = (EditText) page.findViewById(R.id.filter_edit);
		// The filter matches the pinyin prefix "zh" as well as the Chinese text itself, and it
		// leaves the two group rows in place.
		filter.setText("zh");
		assertEquals("[Friend recommendations 1, My VIPs 1, Z 张伟]", rows(mix));
		filter.setText("李");
		assertEquals("[Friend recommendations 1, My VIPs 1, L 李娜]", rows(mix));
		// Position 2 is the only friend row left, so this tap opens 李娜's details by memberId.
		clickRow(mix, 2);
		assertEquals(li, follow(MemberDetails.class).getIntent().getIntExtra("memberId", 0));
		filter.setText("");
		// Clearing the filter brings back all 7 rows: two groups and five friends.
		assertEquals(7, mix.getCount());

		clickRow(mix, 0);
		follow(FriendRecommendation.class);
		clickRow(mix, 1);
		follow(FriendVIPs.class);
		// After the recommendation tap and the VIP tap, MainActivity is finishing.
		assertTrue(main.isFinishing());
	}

	// J38: the add-friend hub from the friends page's action bar leads to search, recommendations and contacts.
	@Test
	public void addFriendHub() throws Exception {
		int me = user("Amy"), rex = user("Rex");
		// Rex's pending request gives Amy a recommendation, so the hub shows that entry;
		// sendAndAcceptFriendRequest finds it GONE without one.
		write(rex, "CheckFriendList", "-" + me);
		phoneContacts();

		SearchFriend hub = hub(as(me));
		// The hub gets its origin in the MainActivity extra; its back button then leads to
		// MainActivity and finishes the hub.
		assertEquals("MainActivity", hub.getIntent().getStringExtra("MainActivity"));
		click(hub, R.id.search_view);
		follow(SearchFriend_Activity.class);
		click(hub, R.id.recommendView);
		follow(FriendRecommendation.class);
		click(hub, R.id.mobileContactsView);
		follow(MobileContacts.class);
		click(hub, R.id.backBtn);
		follow(MainActivity.class);
		assertTrue(hub.isFinishing());
	}

	// J39: users found by nickname and by Meeter ID (each once), with their relation; no result; a tap.
	@Test
	public void searchUsersByIdAndNickname() throws Exception {
		// System.nanoTime makes these usernames unique, so the search matches only the users made
		// here.
		String kimi = "kim" + System.nanoTime(), lee = "lee" + System.nanoTime();
		// kim and kim2 carry kimi as their nickname, and id carries it as its _name with the
		// nickname Jin. kim2 is Amy's friend, so its row reads Connected.
		int me = user("Amy"), kim = user(kimi), kim2 = user(kimi), id = cloudUser(newMobile(), PIN, "_name", kimi, "NickName", "Jin");
		cloudUser(newMobile(), PIN, "_name", lee, "NickName", lee);
		write(me, "FriendList", String.valueOf(kim2));

		SearchFriend_Activity search = search(hub(as(me)), kimi);
		ListView list = (ListView) search.findViewById(R.id.searchFriendlist);
		assertEquals("[" + kimi + " Add, " + kimi + " Connected, Jin Add]", results(list));
		assertEquals(kim, ((MTUser) list.getAdapter().getItem(0)).getUserId());
		assertEquals(id, ((MTUser) list.getAdapter().getItem(2)).getUserId());
		// Getting row 2's view with row 1's connected view as convertView checks that a reused
		// view gets its button enabled again.
		View recycled = list.getAdapter().getView(2, list.getAdapter().getView(1, null, list), list); // the connected row's view
		assertTrue(recycled.findViewById(R.id.addFriend).isEnabled());
		button(list, 0).performClick();
		button(list, 2).performClick(); // at once: each request reaches its own user
		// Waits until kim and id each have exactly one push.
		waitFor("both requests", () -> pushesTo(kim).size() == 1 && pushesTo(id).size() == 1);
		// A search result opens the details screen with the whole cloud user as the CloudUserData
		// extra.
		clickRow(list, 2);
		assertEquals(id, ((MTUser) follow(MemberDetails.class).getIntent()
				.getSerializableExtra("CloudUserData")).getUserId());

		type(search, lee);
		assertEquals("[" + lee + " Add]", results(list));
		type(search, "nobody" + System.nanoTime());
		assertEquals(View.VISIBLE, search.findViewById(R.id.noResult).getVisibility());
		assertEquals(0, list.getCount());
		// A query of only a space is answered with the missing-info hint toast instead of a
		// search.
		type(search, " ");
		assertEquals(text(R.string.missing_search_contacts_info_hint), toast());
	}

	// J40: phone contacts (the contacts provider) matched to users by each phone and e-mail, saved as recommendations.
	@Test
	public void findFriendsAmongPhoneContacts() throws Exception {
		String mobile = newMobile(), mail = "carol" + System.nanoTime() + "@example.com";
		// Bob is found by his mobile and Carol by her e-mail.
		int me = user("Amy"), bob = cloudUser(mobile, PIN, "NickName", "Bob"), carol = cloudUser(mail, PIN, "NickName", "Carol");
		String pabloMobile = newMobile(), pabloMail = "pablo" + System.nanoTime() + "@example.com", ritaMail = "rita" + System.nanoTime() + "@example.com";
		// Pablo has both a mobile and an e-mail, and Rita has only an e-mail.
		int pablo = cloudUser(pabloMobile, PIN, "NickName", "Pablo", "Email", pabloMail), rita = cloudUser(ritaMail, PIN, "NickName", "Rita");
		PhoneContacts phone = phoneContacts();
		phone.add("Pablo and Rita", pabloMobile, pabloMail, ritaMail); // an e-mail of a listed user, then another user's
		// The number is split by dashes (3-4-rest); the expected rows still match Bobby to Bob.
		phone.add("Bobby", mobile.substring(0, 3) + "-" + mobile.substring(3, 7) + "-" + mobile.substring(7), "bob@nowhere.example");
		phone.add("Carol W", newMobile(), mail);
		phone.add("Dan", newMobile());
		// Amy's own number is listed as the contact "Me", but no result row for it is expected.
		phone.add("Me", cloudRow(me).getString("Tel"));

		click(hub(as(me)), R.id.mobileContactsView);
		MobileContacts contacts = follow(MobileContacts.class);
		ListView list = (ListView) contacts.findViewById(R.id.mobileContactsLV);
		waitFor("matches", adapterSet(list));
		// Rows come in contact-name order. Pablo, found by both his mobile and his e-mail, gives
		// one row and Rita gives another. Dan and "Me" give none.
		assertEquals("[Bobby Add, Carol W Add, Pablo and Rita Add, Pablo and Rita Add]", results(list));
		MTUserDao dao = new MTUserDao(app);
		// Each matched user is stored locally with status 1. The five rows are Amy plus Bob,
		// Carol, Pablo and Rita.
		assertEquals(1, dao.findUserData(bob).getStatus());
		assertEquals(1, dao.findUserData(carol).getStatus());
		assertEquals(1, dao.findUserData(rita).getStatus());
		assertEquals(5, dao.getCount());
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(contacts); // a moment away, and back
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(contacts);
		idle(1000);
		// After the pause and resume the list still holds four rows, not a second copy of them.
		assertEquals(4, list.getCount());
	}

	// J41: recommendations (status 1) and requests to me (3), then requests that reach the cloud while I look.
	@Test
	public void recommendationsAndIncomingRequests() throws Exception {
		String mobile = newMobile();
		// Kim is reached only through the contacts. Rex asks before the screens open, and Dan's
		// request is written after the contacts search.
		int me = user("Amy"), rex = user("Rex"), dan = user("Dan");
		cloudUser(mobile, PIN, "NickName", "Kim");
		write(rex, "CheckFriendList", "-" + me);
		phoneContacts().add("Kim", mobile);

		SearchFriend hub = hub(as(me));
		click(hub, R.id.mobileContactsView);
		// Opening the contacts first stores Kim as a recommendation; the list must be filled
		// before the test goes on.
		waitFor("contacts", adapterSet((ListView) follow(MobileContacts.class).findViewById(R.id.mobileContactsLV)));
		write(dan, "CheckFriendList", "-" + me);
		click(hub, R.id.recommendView);
		FriendRecommendation recommendation = follow(FriendRecommendation.class);
		ListView list = (ListView) recommendation.findViewById(R.id.recommendationLV);
		// Kim and Rex are listed as the page opens, each with an Add button.
		assertEquals("[Kim Add, Rex Add]", results(list));
		// Dan's request, written to the cloud after the page opened, must appear as a third row
		// without reopening the page. His local status becomes 3.
		waitFor("Dan's request", () -> list.getCount() == 3);
		assertEquals("[Kim Add, Rex Add, Dan Add]", results(list));
		assertEquals(3, new MTUserDao(app).findUserData(dan).getStatus());
		clickRow(list, 1);
		assertEquals(rex, follow(MemberDetails.class).getIntent().getIntExtra("memberId", 0));
	}

	// J42: Amy asks Bob from a search result; Bob accepts in his recommendations. Both rows, statuses, pushes.
	@Test
	public void sendAndAcceptFriendRequest() throws Exception {
		int amy = user("Amy"), bob = user("Bob");

		SearchFriend hub = hub(as(amy));
		// With no recommendation or request, the hub hides the recommendation entry.
		assertEquals(View.GONE, hub.findViewById(R.id.recommendView).getVisibility());
		SearchFriend_Activity search = search(hub, cloudRow(bob).getString("_name"));
		ListView results = (ListView) search.findViewById(R.id.searchFriendlist);
		button(results, 0).performClick();
		// After the Add tap, the button must read wait_for_accept and be disabled once the push
		// has gone.
		waitFor("the request", () -> pushesTo(bob).size() == 1
				&& button(results, 0).getText().toString().equals(text(R.string.wait_for_accept)));
		assertFalse(button(results, 0).isEnabled());
		// The request is recorded on both sides: "+" with Amy's id in Bob's CheckFriendList, and
		// "-" with Bob's id in Amy's, where a comma is stripped before comparing.
		assertEquals("+" + amy, cloudRow(bob).getString("CheckFriendList"));
		assertEquals("-" + bob, cloudRow(amy).getString("CheckFriendList").replace(",", ""));
		// The push text is Amy's nickname followed by the friend_invitaion string. Bob is stored
		// locally with status 2.
		assertEquals("Amy" + text(R.string.friend_invitaion), pushesTo(bob).get(0).getString("alert"));
		assertEquals(2, new MTUserDao(app).findUserData(bob).getStatus());
		type(search, cloudRow(bob).getString("_name")); // asking again: the row says the request is pending
		assertEquals("[Bob " + text(R.string.wait_for_accept) + "]", results(results));

		// Signing in as Bob deletes Amy's local database. Bob's row 0, the recommendations, lists
		// Amy's request with the invite_to_connect button.
		MainActivity main = as(bob);
		clickRow((ListView) friends(main).findViewById(R.id.mixListView), 0);
		ListView requests = (ListView) follow(FriendRecommendation.class).findViewById(R.id.recommendationLV);
		assertEquals(text(R.string.invite_to_connect), button(requests, 0).getText().toString());
		button(requests, 0).performClick();
		// Accepting sends Amy a push and turns the button to has_connected.
		waitFor("the friendship", () -> pushesTo(amy).size() == 1
				&& button(requests, 0).getText().toString().equals(text(R.string.has_connected)));
		// Each id ends up in the other user's FriendList, and both CheckFriendLists are emptied.
		// Bob's database stores Amy with status 4.
		assertEquals(String.valueOf(bob), cloudRow(amy).getString("FriendList"));
		assertEquals(String.valueOf(amy), cloudRow(bob).getString("FriendList").replace(",", ""));
		assertEquals("", cloudRow(amy).getString("CheckFriendList") + cloudRow(bob).getString("CheckFriendList"));
		assertEquals(4, new MTUserDao(app).findUserData(amy).getStatus());
		// The alert is Bob's nickname followed by the who_accept and your_friend_inviation
		// strings.
		assertEquals("Bob" + text(R.string.who_accept) + text(R.string.your_friend_inviation),
				pushesTo(amy).get(0).getString("alert"));
	}

	// J43: Amy invites two friends as VIPs, Bob accepts, Amy sees him in her VIPs and then ends the relation.
	@Test
	public void manageVips() throws Exception {
		int amy = user("Amy"), bob = user("Bob"), cid = user("Cid"), dee = user("Dee");
		write(amy, "FriendList", bob + "," + cid + "," + dee);
		// Bob shares a location and an address, so his VIP row later shows that address.
		write(bob, "_location", "39.9,116.4", "_address", "Chang'an Avenue 1");

		FriendVIPs vips = vips(as(amy));
		// With no VIP yet the beginner view shows.
		assertEquals(View.VISIBLE, vips.findViewById(R.id.beginnerView).getVisibility());
		click(vips, R.id.addnew);
		ChooseMembers_Activity choose = follow(ChooseMembers_Activity.class);
		tick(choose, "Bob", "Cid");
		click(choose, R.id.confirmBtn);
		// Confirming in the dialog sends the invitations; the chooser then finishes and a
		// vip_invite_sent toast shows.
		ShadowDialog.getLatestDialog().findViewById(R.id.tDConfirmBtn).performClick();
		waitFor("the invitations", () -> choose.isFinishing());
		assertEquals(text(R.string.vip_invite_sent), toast());
		// Each invitee gets "+" with Amy's id in CheckVIPList, and Cid is stored locally with
		// status 5.
		assertEquals("+" + amy, cloudRow(bob).getString("CheckVIPList"));
		assertEquals("+" + amy, cloudRow(cid).getString("CheckVIPList"));
		assertEquals(5, new MTUserDao(app).findUserData(cid).getStatus());
		// The one push to Bob is addressed to both invitees, so its alias array has two entries.
		waitFor("the push", () -> pushesTo(bob).size() == 1 && pushesTo(bob).get(0).getJSONArray("alias").length() == 2);

		// On Bob's friends page, row 2 is Amy, the only friend row after the two groups; her
		// details offer to accept the VIP invitation.
		clickRow((ListView) friends(as(bob)).findViewById(R.id.mixListView), 2);
		click(shown(follow(MemberDetails.class)), R.id.acceptInviationBtn);
		// Acceptance puts each id in the other user's VIPList, while Amy's CheckVIPList still
		// holds "-" with Cid's id.
		waitFor("the VIP relation", () -> cloudRow(amy).getString("VIPList").equals(String.valueOf(bob)));
		assertEquals(String.valueOf(amy), cloudRow(bob).getString("VIPList").replace(",", ""));
		assertEquals("-" + cid, cloudRow(amy).getString("CheckVIPList"));
		write(dee, "VIPList", String.valueOf(amy)); // Dee once accepted Amy's VIP request

		vips = vips(as(amy));
		SwipeMenuListView list = (SwipeMenuListView) vips.findViewById(R.id.vipsLV);
		// There are two VIPs, Bob and Dee. Their order is not fixed, so the next lines pick Bob's
		// row by its name.
		waitFor("the VIPs' positions", () -> adapterSet(list).call() && list.getCount() == 2);
		View bobRow = list.getAdapter().getView(0, null, list);
		bobRow = text(bobRow, R.id.vipName).equals("Bob") ? bobRow : list.getAdapter().getView(1, null, list);
		assertEquals("Bob Chang'an Avenue 1", text(bobRow, R.id.vipName) + " " + text(bobRow, R.id.vipAddress));
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(vips); // away a while, and back
		idle(600);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(vips);
		waitFor("the list again", adapterSet(list));
		Callable<Boolean> none = visible(vips, R.id.beginnerView);
		// Each pass deletes the row-0 VIP through its swipe menu: after the first pass one row is
		// left, and after the second the beginner view shows.
		for (int left = 1; left >= 0; left--) { // each time the VIP shown on row 0
			list.smoothOpenMenu(0);
			idle(100);
			list.clickMenuItem(0, 0);
			// The loop value is copied into an effectively final local so the lambda can use it.
			int shown = left;
			waitFor("the end of a relation", shown == 0 ? none : () -> list.getAdapter().getCount() == shown);
		}
		// Ending each relation empties the VIPList on both sides, and both users are back to
		// status 4 locally, as after the friendship.
		assertEquals("", cloudRow(amy).getString("VIPList") + cloudRow(bob).getString("VIPList") + cloudRow(dee).getString("VIPList"));
		assertEquals(4, new MTUserDao(app).findUserData(bob).getStatus());
		assertEquals(4, new MTUserDao(app).findUserData(dee).getStatus());
		waitFor("the push", () -> pushesTo(bob).size() == 2);
		// The second push to Bob carries Status 70 in its extras, and its text ends with
		// dismiss_vip_relation.
		JSONObject message = pushesTo(bob).get(1).getJSONObject("payload").getJSONObject("message");
		assertEquals("70", message.getJSONObject("extras").getString("Status"));
		assertTrue(message.getString("msg_content").endsWith(text(R.string.dismiss_vip_relation)));
		// Back from the VIP page leads to MainActivity showing MyFriendsFragment.
		click(vips, R.id.backBtn);
		assertTrue(follow(MainActivity.class).getSupportFragmentManager().findFragmentById(R.id.content_frame)
				instanceof com.alvalor.meeter.menufragment.MyFriendsFragment);
	}

	// J42 from the first of two open profiles: the request goes to that profile's member.
	@Test
	public void requestFromTheFirstOfTwoProfiles() throws Exception {
		int amy = user("Amy"), bob = user("Bob"), cid = user("Cid");
		as(amy);
		// Two MemberDetails screens are open at once; the Add tap on the first must go to Bob, not
		// to Cid, whose screen opened last.
		MemberDetails first = shown(profile(bob));
		shown(profile(cid));
		click(first, R.id.addFriend);
		waitFor("the request", () -> pushesTo(bob).size() == 1);
		assertEquals("-" + bob, cloudRow(amy).getString("CheckFriendList").replace(",", ""));
	}

	// J42, J43 with the cloud out of reach: a VIP delete, a VIP request and a friend request each say so.
	@Test
	public void cloudOutOfReach() throws Exception {
		int amy = user("Amy"), vic = user("Vic"), bob = user("Bob"), dan = user("Dan");
		// Vic is already a VIP and Bob is a friend to invite. Dan is a stranger whose profile is
		// opened for a friend request. Every screen is ready before the cloud is taken down.
		write(amy, "FriendList", vic + "," + bob);
		write(vic, "VIPList", String.valueOf(amy));
		FriendVIPs vips = vips(as(amy));
		SwipeMenuListView list = (SwipeMenuListView) vips.findViewById(R.id.vipsLV);
		waitFor("the VIP", adapterSet(list));
		MemberDetails details = shown(profile(dan));
		click(vips, R.id.addnew);
		ChooseMembers_Activity choose = follow(ChooseMembers_Activity.class);
		tick(choose, "Bob");
		// cloudDown returns the host in use, and the finally block puts it back in
		// meeter.cloud.host so later tests reach the cloud.
		String host = cloudDown();
		try {
			list.smoothOpenMenu(0);
			idle(100);
			list.clickMenuItem(0, 0);
			// A failed VIP delete toasts network_error_retry and keeps the row.
			waitFor("the delete's error", () -> text(R.string.network_error_retry).equals(toast()));
			assertEquals(1, list.getAdapter().getCount());
			click(choose, R.id.confirmBtn);
			ShadowDialog.getLatestDialog().findViewById(R.id.tDConfirmBtn).performClick();
			// A failed VIP request toasts network_error and leaves the chooser open.
			waitFor("the VIP request's error", () -> text(R.string.network_error).equals(toast()));
			assertFalse(choose.isFinishing());
			// The friend request's error has the same text, so toasts are reset to make the next
			// wait see only the new one.
			ShadowToast.reset();
			click(details, R.id.addFriend);
			waitFor("the friend request's error", () -> text(R.string.network_error).equals(toast()));
		} finally {
			System.setProperty("meeter.cloud.host", host);
		}
		// Vic's local status is expected to be 7 after the failed delete.
		assertEquals(7, new MTUserDao(app).findUserData(vic).getStatus());
	}

	// ---- the rules these jobs rest on ----

	// J37, J38: no friends yet, recommendation and contacts access off: the empty page, and each entry says it is off.
	@Test
	public void emptyPageAndClosedEntries() throws Exception {
		// FriRecom "N" turns Amy's recommendations off, yet Rex's request still counts 1 in the
		// group row.
		int me = cloudUser(newMobile(), PIN, "NickName", "Amy", "FriRecom", "N"), rex = user("Rex");
		write(rex, "CheckFriendList", "-" + me);

		MainActivity main = as(me);
		View page = friends(main);
		// With no friends, the beginner view shows and the side bar is gone; typing a filter
		// leaves the two group rows.
		assertEquals(View.VISIBLE, page.findViewById(R.id.beginnerView).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.sidebar).getVisibility());
		ListView mix = (ListView) page.findViewById(R.id.mixListView);
		assertEquals("[Friend recommendations 1, My VIPs 0]", rows(mix));
		((EditText) page.findViewById(R.id.filter_edit)).setText("a");
		assertEquals("[Friend recommendations 1, My VIPs 0]", rows(mix));
		clickRow(mix, 0);
		// With recommendations off, the tap gives the recom_closed toast instead of opening the
		// page.
		assertEquals(text(R.string.recom_closed), toast());

		app.getSharedPreferences("MEETER", 0).edit().putBoolean("access_contacts_pv", false).commit(); // as PrivacySetting saves it
		click(main, R.id.actionBtn);
		SearchFriend hub = follow(SearchFriend.class);
		click(hub, R.id.recommendView);
		// In the hub, both closed entries answer with a notice dialog, and no activity is started.
		assertEquals(text(R.string.recom_closed), dialogText());
		click(hub, R.id.mobileContactsView);
		assertEquals(text(R.string.access_contact_closed), dialogText());
		assertNull(org.robolectric.Shadows.shadowOf(app).getNextStartedActivity());
	}

	// J40: no contacts at all, then contacts of whom none uses Meeter.
	@Test
	public void contactsWithoutMatches() throws Exception {
		// The provider is registered empty, so the first contacts search finds no contacts and
		// toasts no_contact_access_hint.
		PhoneContacts phone = phoneContacts();
		SearchFriend hub = hub(as(user("Amy")));
		contacts(hub);
		assertEquals(text(R.string.no_contact_access_hint), toast());
		// A contact whose phone and mail match no user leaves an empty list with
		// no_friend_searched_hint, and only Amy in the user table.
		phone.add("Dan", newMobile(), "dan@nowhere.example");
		assertEquals(0, contacts(hub).getCount());
		assertEquals(text(R.string.no_friend_searched_hint), toast());
		assertEquals(1, new MTUserDao(app).getCount());
	}

	// J41: with nothing to recommend the beginner view shows; a request that reaches the cloud meanwhile is listed.
	@Test
	public void requestArrivesOnEmptyRecommendations() throws Exception {
		int me = user("Amy"), dan = user("Dan");
		clickRow((ListView) friends(as(me)).findViewById(R.id.mixListView), 0);
		FriendRecommendation recommendation = follow(FriendRecommendation.class);
		assertEquals(View.VISIBLE, recommendation.findViewById(R.id.beginnerView).getVisibility());
		write(dan, "CheckFriendList", "-" + me);
		ListView list = (ListView) recommendation.findViewById(R.id.recommendationLV);
		// Dan's request arrives while the page is open: the list shows and the beginner view
		// hides.
		waitFor("Dan's request", () -> list.getCount() == 1);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, recommendation.findViewById(R.id.beginnerView).getVisibility());
		clickRow(list, 0);
		assertEquals(dan, follow(MemberDetails.class).getIntent().getIntExtra("memberId", 0));
	}

	// J43: a VIP without shared location and a tap on it; choosing none, more than five VIPs, then a change of mind.
	@Test
	public void vipRules() throws Exception {
		int amy = user("Amy"), vip = user("Vic");
		// Amy has six friends: Vic and F0 to F4.
		StringBuilder friends = new StringBuilder().append(vip);
		for (int i = 0; i < 5; i++) {
			friends.append(',').append(user("F" + i));
		}
		write(amy, "FriendList", friends.toString());
		write(vip, "VIPList", String.valueOf(amy), "ShareVIPLoc", "N"); // Vic once accepted Amy's VIP request

		FriendVIPs vips = vips(as(amy));
		SwipeMenuListView list = (SwipeMenuListView) vips.findViewById(R.id.vipsLV);
		waitFor("the VIP", adapterSet(list));
		// Vic shares no location, so the address field reads positioning_closed.
		assertEquals(text(R.string.positioning_closed), ((TextView) list.getChildAt(0).findViewById(R.id.vipAddress)).getText().toString());

		click(vips, R.id.addnew);
		ChooseMembers_Activity choose = follow(ChooseMembers_Activity.class);
		ListView choice = (ListView) choose.findViewById(R.id.singleMemberList);
		// Five of Amy's six friends are offered in the chooser.
		assertEquals(5, choice.getCount());
		click(choose, R.id.confirmBtn);
		// Confirming with none ticked toasts please_choose_members.
		assertEquals(text(R.string.please_choose_members), toast());
		for (int i = 0; i < 5; i++) {
			check(choice, i, true);
		}
		click(choose, R.id.confirmBtn);
		// Ticking all five gives the exceed_max_vip_no notice; with four ticked the confirmation
		// dialog opens instead.
		assertEquals(text(R.string.exceed_max_vip_no), dialogText());
		check(choice, 4, false);
		click(choose, R.id.confirmBtn);
		// Dismissing the confirmation finishes the chooser without sending, so Amy's CheckVIPList
		// stays empty.
		ShadowDialog.getLatestDialog().findViewById(R.id.tDDismissBtn).performClick();
		assertTrue(choose.isFinishing());
		assertEquals("", cloudRow(amy).getString("CheckVIPList"));

		// Tapping the VIP row starts MainVIP_Activity with vipID set to Vic.
		clickRow(list, 0);
		android.content.Intent map = nextStarted();
		assertEquals(MainVIP_Activity.class.getName(), map.getComponent().getClassName());
		assertEquals(vip, map.getIntExtra("vipID", 0));
	}

	// ---- the way there ----

	// A user as sign-up leaves one (recommendation on, VIP location shared).
	static int user(String nickName) throws Exception {
		// Each user gets a new mobile number and the shared PIN.
		return cloudUser(newMobile(), PIN, "NickName", nickName, "FriRecom", "Y", "ShareVIPLoc", "Y");
	}

	// Writes a user's own row as that user's screens do; LoginModel keeps the other side of each relation in step.
	static void write(int id, String... keyValues) throws Exception {
		JSONObject row = new JSONObject().put("_id", id);
		// Keys and values alternate in keyValues; an odd count would throw at keyValues[i + 1].
		for (int i = 0; i < keyValues.length; i += 2) {
			row.put(keyValues[i], keyValues[i + 1]);
		}
		// updateUserCloudData must answer "success" for the write to count.
		assertEquals("success", LoginModel.updateUserCloudData(row));
	}

	// Signs in as a user on a phone of their own: the last user's database goes, as at logout.
	MainActivity as(int id) throws Exception {
		// The shared helper is closed before MeeterDB.db3 is deleted. Sign-in then uses the Tel
		// from the user's cloud row with PIN.
		MDataBaseHelper.getInstance(app).close();
		app.deleteDatabase("MeeterDB.db3");
		return signIn(cloudRow(id).getString("Tel"), PIN);
	}

	// The friends page, from the side menu.
	static View friends(MainActivity main) {
		// Menu position 3 opens the friends page; the view returned is the content fragment's
		// view.
		clickRow(((MenuListFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView(), 3);
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
	}

	// The add-friend hub, from the friends page's action-bar button.
	SearchFriend hub(MainActivity main) throws Exception {
		friends(main);
		// The friends page must be shown first, since the hub opens from its action-bar button.
		click(main, R.id.actionBtn);
		return follow(SearchFriend.class);
	}

	MemberDetails profile(int id) {
		// Opens a profile directly by memberId, without a click in another screen.
		return start(MemberDetails.class, new Intent(app, MemberDetails.class).putExtra("memberId", id));
	}

	FriendVIPs vips(MainActivity main) throws Exception {
		clickRow((ListView) friends(main).findViewById(R.id.mixListView), 1);
		return follow(FriendVIPs.class);
	}

	SearchFriend_Activity search(SearchFriend hub, String query) throws Exception {
		click(hub, R.id.search_view);
		SearchFriend_Activity search = follow(SearchFriend_Activity.class);
		type(search, query);
		return search;
	}

	static void type(SearchFriend_Activity search, String query) throws Exception {
		TextView box = (TextView) search.findViewById(R.id.search_auto_text);
		box.requestFocus();
		box.setText(query);
		// Focus, text, then the search button. The wait ends when the progress bar no longer
		// shows, and 100 ms more of idling follows.
		click(search, R.id.btn_search);
		waitFor("the search", () -> search.findViewById(R.id.progressBarView).getVisibility() != View.VISIBLE);
		idle(100);
	}

	// The contacts provider of the phone, empty until the test adds contacts.
	static PhoneContacts phoneContacts() {
		// setupContentProvider registers it under ContactsContract.AUTHORITY, so queries for that
		// authority reach PhoneContacts.
		return Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
	}

	static String dialogText() {
		// Reads the noticeMessage text of the last dialog shown.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.noticeMessage)).getText().toString();
	}

	// Mobile contacts from the hub, once its search is done.
	ListView contacts(SearchFriend hub) throws Exception {
		click(hub, R.id.mobileContactsView);
		MobileContacts contacts = follow(MobileContacts.class);
		// Waits for the progress bar to turn GONE rather than for rows, since the list may stay
		// empty.
		waitFor("the contacts search", () -> contacts.findViewById(R.id.progressBarView).getVisibility() == View.GONE);
		return (ListView) contacts.findViewById(R.id.mobileContactsLV);
	}

	static Callable<Boolean> visible(Activity activity, int id) {
		// Returns a condition, so visibility is read each time the condition is called, not once.
		return () -> activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static Callable<Boolean> adapterSet(ListView list) {
		// True only when the list has an adapter, at least one item and at least one child view
		// laid out.
		return () -> list.getAdapter() != null && list.getCount() > 0 && list.getChildCount() > 0;
	}

	static void clickRow(ListView list, int position) {
		// The row view is built fresh from the adapter, and position is passed as both the
		// position and the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle(0);
	}

	// A row on screen, the list scrolled to it.
	static View child(ListView list, int position) {
		idle(100);
		// Rows past the last visible one are brought on screen with setSelection. The child index
		// is position minus the first visible position, e.g. position 7 with first visible 3 is
		// child 4.
		if (position > list.getLastVisiblePosition()) {
			list.setSelection(position);
			idle(100);
		}
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static Button button(ListView list, int position) {
		// The addFriend button of the row on screen, so a click acts on the view the list shows.
		return (Button) child(list, position).findViewById(R.id.addFriend);
	}

	static void check(ListView list, int position, boolean checked) {
		((CheckBox) child(list, position).findViewById(R.id.choiceBox)).setChecked(checked);
	}

	// Touches the side bar at one of its letters.
	static void touch(View bar, int letter) {
		// y is the middle of the letter's band: for a bar of height h with n letters, letter 25
		// lands at 25.5 × h / n; if h were 540 and n 27, that gives 510.
		float y = (letter + 0.5f) * bar.getHeight() / SideBar.LETTERS.length;
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same time and place make one tap at x 1.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, y, 0));
		idle(0);
	}

	// Friends page rows: "group counter" or "letter name" (the letter only on a letter's first row).
	static String rows(ListView list) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Group rows are told apart by having a groupName view; the other rows give their
			// catalog letter and friend name.
			boolean group = row.findViewById(R.id.groupName) != null;
			out.append(i == 0 ? "[" : ", ").append(shown(row, group ? R.id.groupName : R.id.catalog)).append(' ')
					.append(shown(row, group ? R.id.groupCounter : R.id.friendName));
		}
		// A hidden letter gives an empty string and leaves two spaces, e.g. ", " + "" + " " +
		// "Bob", which the replace turns into ", Bob".
		return out.append(']').toString().replace("  ", " ");
	}

	// Contacts_Adapter rows: "name button".
	static String results(ListView list) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Each row gives contactName, then the text of its addFriend button.
			out.append(i == 0 ? "[" : ", ").append(shown(row, R.id.contactName)).append(' ').append(shown(row, R.id.addFriend));
		}
		return out.append(']').toString();
	}

	static String shown(View row, int id) {
		TextView view = (TextView) row.findViewById(id);
		// A hidden view counts as empty text, so rows and results show only what is visible.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	// The phone's contacts as ContactsContract's provider answers MobileContacts: contacts, their phones and e-mails, photos.
	public static class PhoneContacts extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// SQLiteDatabase.create(null) makes an in-memory database, so each provider set up
			// starts with no contacts.
			db = SQLiteDatabase.create(null);
			db.execSQL("create table contacts (_id integer primary key, display_name text, photo_id integer)");
			// One data table holds phones, e-mails and photos, told apart by kind; data1 holds the
			// number or address and data15 a photo blob.
			db.execSQL("create table data (contact_id integer, kind text, data1 text, data15 blob)");
			return true;
		}

		// A contact with phone numbers and e-mail addresses.
		public void add(String name, String... phonesAndMails) {
			ContentValues contact = new ContentValues();
			contact.put("display_name", name);
			contact.put("photo_id", 0);
			// The inserted row id becomes the contact_id that each data row points to.
			long id = db.insert("contacts", null, contact);
			for (String value : phonesAndMails) {
				ContentValues data = new ContentValues();
				data.put("contact_id", id);
				// A value with "@" is stored as an e-mail, and any other value as a phone.
				data.put("kind", value.contains("@") ? "emails" : "phones");
				data.put("data1", value);
				db.insert("data", null, data);
			}
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Queries are routed by path. One segment lists the contacts in display_name order.
			// "contacts/<id>/…" asks for that contact's photo row. Any other path uses its second
			// segment as the kind, e.g. "data/phones" gives kind "phones", and adds the caller's
			// selection and arguments.
			List<String> path = uri.getPathSegments();
			if (path.size() == 1) {
				return db.query("contacts", projection, selection, args, null, null, "display_name");
			} else if (path.get(0).equals("contacts")) {
				return db.query("data", projection, "kind = 'photo' and contact_id = " + path.get(1), null, null, null, null);
			}
			return db.query("data", projection, "kind = '" + path.get(1) + "' and " + selection, args, null, null, null);
		}

		@Override
		public String getType(Uri uri) {
			// Only query reads the tables; these other operations return null or 0 without
			// touching them.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
