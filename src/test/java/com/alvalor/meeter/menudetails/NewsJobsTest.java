package com.alvalor.meeter.menudetails;

import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.alvalor.meeter.MainActivity;
import com.alvalor.meeter.MeeterTestBase;
import com.alvalor.meeter.MenuListFragment;
import com.alvalor.meeter.MenuList_Item;
import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MDataBaseHelper;
import com.alvalor.meeter.data.MTMessage;
import com.alvalor.meeter.data.MTMessageDao;
import com.alvalor.meeter.friends.MemberDetails;
import com.alvalor.meeter.menufragment.MyNewsFragment;
import com.alvalor.meeter.util.LoginModel;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

// J54-J57: invitations and notices (MyNewsFragment, InvitationFragment, NoticeFragment, NewsDetails, SystemNotice).
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class NewsJobsTest extends MeeterTestBase {

	private static final long DAY = 24 * 3600000L;

	// A meet row as EventCreation_Activity writes it, added to the organiser's MeetList.
	static int meet(int organizer, String topic, long start, int... pending) throws Exception {
		StringBuilder p = new StringBuilder();
		for (int id : pending) {
			p.append(p.length() == 0 ? "" : ",").append(id);
		}
		JSONObject row = new JSONObject().put("_name", topic).put("_location", "116.397,39.908").put("_address", "Tiananmen")
				.put("Place", "Square").put("Organizer", organizer).put("StartTime", String.valueOf(start)).put("EndTime", "0")
				.put("CloseTime", "0").put("MemberList", String.valueOf(organizer)).put("MemberStatus", "0")
				.put("PendingList", p.toString()).put("RefuseList", "").put("LateList", "").put("ActivityRemind", "")
				.put("TakeoffRemind", "").put("Important", "N").put("IsPublic", "N").put("Brief", "Bring food").put("Status", 0);
		int id = LoginModel.createCloudMeet(row);
		String meets = cloudRow(organizer).optString("MeetList");
		assertEquals("success", LoginModel.updateUserCloudData(new JSONObject().put("_id", organizer)
				.put("MeetList", meets.isEmpty() ? String.valueOf(id) : meets + "," + id)));
		return id;
	}

	// Another phone: the last user's local data is gone and this user signs in.
	MainActivity device(String account, String pin) throws Exception {
		MDataBaseHelper.getInstance(app).close();
		app.deleteDatabase("MeeterDB.db3");
		app.getSharedPreferences("MEETER", 0).edit().clear().commit();
		return signIn(account, pin);
	}

	// The JPush client fetches the pushes addressed to the signed-in user; the app's receiver stores them.
	void receivePushes() throws Exception {
		JPushInterface.fetchNow(app);
		idle(0);
	}

	static MenuListFragment menu(MainActivity main) {
		return (MenuListFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
	}

	static MyNewsFragment openNews(MainActivity main) {
		menu(main).getListView().performItemClick(null, 4, 4);
		idle(0);
		return (MyNewsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	static TextView tabCounter(MyNewsFragment news, int tab) {
		return (TextView) ((TabHost) news.getView()).getTabWidget().getChildTabViewAt(tab).findViewById(R.id.newsCounter);
	}

	// The Invitations tab once its list shows the given number of rows.
	static ListView invitations(final MyNewsFragment news, final int rows) throws Exception {
		waitFor(rows + " invitations", new Callable<Boolean>() {
			public Boolean call() {
				return InvitationFragment.invitationAdapter != null && InvitationFragment.invitationAdapter.getCount() == rows;
			}
		});
		idle(100);
		return (ListView) news.getChildFragmentManager().findFragmentByTag("invitation").getView().findViewById(R.id.newsInvitationList);
	}

	static int row(ListView list, String subType) {
		for (int i = 0; i < list.getCount(); i++) {
			if (((MTMessage) list.getItemAtPosition(i)).getMessageSubType().equals(subType)) {
				return i;
			}
		}
		fail("no row " + subType);
		return -1;
	}

	static void tap(ListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, position);
		idle(0);
	}

	@Test
	public void readInvitations() throws Exception {
		String amyMobile = newMobile(), bobMobile = newMobile();
		int amy = cloudUser(amyMobile, "secret1", "NickName", "Amy");
		int bob = cloudUser(bobMobile, "secret2", "NickName", "Bob");
		int cat = cloudUser(newMobile(), "secret3", "NickName", "Cat");
		// Bob, on his phone, asks Amy to be his friend; he invites her to a picnic and to a breakfast already begun.
		device(bobMobile, "secret2");
		click(start(MemberDetails.class, new Intent(app, MemberDetails.class).putExtra("memberId", amy)), R.id.addFriend);
		waitFor("the friend request push", new Callable<Boolean>() {
			public Boolean call() {
				return pushesTo(amy).size() == 1;
			}
		});
		int picnic = meet(bob, "Picnic", System.currentTimeMillis() + DAY, amy);
		meet(bob, "Breakfast", System.currentTimeMillis() - 3600000L, amy);
		// Cat asks Amy to be her VIP (ChooseMembers_Activity's cloud write).
		assertEquals("success", LoginModel.updateUserCloudData(new JSONObject().put("_id", cat).put("CheckVIPList", "-" + amy)));

		device(amyMobile, "secret1");
		receivePushes();
		MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
		assertEquals("+1", ((MenuList_Item) menu(main).getListAdapter().getItem(4)).getCount());
		MyNewsFragment news = openNews(main);
		assertEquals("1", tabCounter(news, 0).getText().toString());
		ListView list = invitations(news, 3);
		MTMessage friend = (MTMessage) list.getItemAtPosition(row(list, "200"));
		assertEquals("Bob" + text(R.string.friend_invitaion), friend.getContent());
		assertEquals(0, friend.getStatus());
		assertEquals(text(R.string.meet_invitation) + "Picnic", ((MTMessage) list.getItemAtPosition(row(list, "100"))).getContent());
		assertEquals(String.valueOf(cat), ((MTMessage) list.getItemAtPosition(row(list, "300"))).getSenderId());

		tap(list, row(list, "200"));
		MemberDetails details = follow(MemberDetails.class);
		assertEquals(View.VISIBLE, details.findViewById(R.id.selectionView).getVisibility());
		assertEquals(0, new MTMessageDao(app).findNewMessageQty(0));
		tap(list, row(list, "100"));
		NewsDetails meet = follow(NewsDetails.class);
		waitFor("the meet", () -> "Picnic".equals(((TextView) meet.findViewById(R.id.topic)).getText().toString()));
	}
}
