/*
 * Exercises the user, meet, address and message DAOs by saving rows and reading them back through
 * the same DAO. Each test builds its DAOs from the application context that setUp copies from
 * MeeterTestBase. Users are found by status and by id, meets keep a static row and a dynamic row,
 * addresses get ids and a separate history, and messages are counted by status, type and meet. The
 * last test deletes the database, as logout does, and opens it again.
 */
package com.alvalor.meeter.data;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;

import com.alvalor.meeter.MeeterTestBase;

import java.util.List;

// Each DAO on the real SQLite database that MDataBaseHelper opens.
public class DaoTest extends MeeterTestBase {

	/**
	 * The app instance from MeeterTestBase, set before each test builds its DAOs.
	 */
	private Context context;

	@Before
	public void setUp() {
		context = app;
	}

	@Test
	public void userDaoSavesUpdatesFindsAndDeletes() {
		MTUserDao dao = new MTUserDao(context);
		MTUser me = new MTUser(1001, "alice", new byte[] { 1, 2 }, "0");
		me.setNickName("Alice");
		me.setStatus(0);
		dao.save(me);
		MTUser friend = new MTUser(1002, "bob", new byte[0], "0");
		friend.setStatus(4);
		dao.save(friend);

		// searchDBForUserID looks up by status: status 0 finds user 1001, and status 7, which no
		// row has, is expected to give 999999999.
		assertEquals(1001, dao.searchDBForUserID(0));
		assertEquals(999999999, dao.searchDBForUserID(7));
		// Saving user 1001 a second time is expected to update its row, not add one, so the count
		// is still 2 afterwards.
		me.setNickName("Alicia");
		dao.save(me);
		assertEquals("Alicia", dao.findUserData(1001).getNickName());
		assertEquals(2, dao.getCount());
		assertEquals(1, dao.findUsersByStatus(4).size());

		// Delete by user id: findUserData then returns null and the count drops from 2 to 1.
		dao.delete(1002);
		assertNull(dao.findUserData(1002));
		assertEquals(1, dao.getCount());
	}

	@Test
	public void meetDaoKeepsStaticAndDynamicRows() {
		MTMeetDao dao = new MTMeetDao(context);
		MTMeet meet = new MTMeet(7, "Dinner", 1001, "1700000000000", "Road 1");
		meet.setMemberList("1001,1002");
		meet.setMemberStatus("0,0");
		// A meet is stored as two rows. saveMeet writes the row findMeet reads, and
		// saveDynamicMeetData writes the member-status row findMeetDynamicData reads; each row is
		// changed and deleted through its own call.
		dao.saveMeet(meet);
		dao.saveDynamicMeetData(meet);

		meet.setTopic("Lunch");
		dao.saveMeet(meet);
		meet.setMemberStatus("1,100");
		dao.updateDynamicMeetDB(meet);

		assertEquals("Lunch", dao.findMeet(7).getTopic());
		assertEquals("1,100", dao.findMeetDynamicData(7).getMemberStatus());
		// After two saveMeet calls with id 7, findAllDesMeets still returns one meet.
		assertEquals(1, dao.findAllDesMeets().size());

		// Both rows must be deleted separately; after both deletes, lookups by id 7 return null.
		dao.deleteMeet(7);
		dao.deleteDynamicMeet(7);
		assertNull(dao.findMeet(7));
		assertNull(dao.findMeetDynamicData(7));
	}

	@Test
	public void cloudMeetKeepsItsOwnLateList() throws Exception {
		org.json.JSONObject row = new org.json.JSONObject();
		// Each of these keys is set to an empty string, so only the id, organizer, status and the
		// two lists carry values.
		for (String k : new String[] { "_name", "_location", "_address", "Place", "StartTime", "EndTime", "PendingList",
				"ActivityRemind", "TakeoffRemind", "Important", "Brief", "IsPublic", "CloseTime", "MemberList", "MemberStatus" })
			row.put(k, "");
		row.put("_id", 7).put("Organizer", 1001).put("Status", 1).put("RefuseList", "1002").put("LateList", "1003");
		MTMeetDao dao = new MTMeetDao(context);
		// Both conversions must keep LateList apart from RefuseList: 1003 is only in LateList and
		// 1002 only in RefuseList.
		assertEquals("1003", dao.prepareCloudMeetDataToDB(row).getLateList());
		assertEquals("1003", dao.prepareCloudPendingMeetDataToDB(row).getLateList());
		assertEquals("1002", dao.prepareCloudPendingMeetDataToDB(row).getRefuseList());
	}

	@Test
	public void addrDaoAssignsIdsAndSearchesByPlace() {
		MTAddrDao dao = new MTAddrDao(context);
		MTMeet addr = new MTMeet();
		addr.setPlace("Home");
		addr.setLocation("116.39,39.90");
		// saveAddrDB returns the id it assigns; saving the same object with a new place gives a
		// different id, so each call adds a row.
		int first = dao.saveAddrDB(addr);
		addr.setPlace("Work");
		int second = dao.saveAddrDB(addr);
		assertNotEquals(first, second);
		assertEquals(second, dao.searchAddrDB("Work"));

		// updateAddrDB finds the row by the addr id set here. After Work is renamed Office,
		// searching Work gives 100000009 and Office gives the second id.
		addr.setAddrId(second);
		addr.setPlace("Office");
		dao.updateAddrDB(addr);
		assertEquals(100000009, dao.searchAddrDB("Work"));
		assertEquals(second, dao.searchAddrDB("Office"));

		// Once the first address is deleted one address remains; the history table is counted
		// apart and holds the one address saved to it.
		dao.deleteAddrDB(first);
		assertEquals(1, dao.findAllAddresses().size());
		dao.saveHistoryAddrDB(addr);
		assertEquals(1, dao.getHistoryAddrCount());
	}

	@Test
	public void messageDaoCountsNewMessagesAndDeletes() {
		MTMessageDao dao = new MTMessageDao(context);
		// Messages 1 and 2 are unread (status 0) and message 3 has status 1, so
		// findNewMessageQty(0) counts 2. Marking message 2 as status 1 brings it to 1. Type "1"
		// covers messages 2 and 3, and deleting meet 7 removes 1 and 2, leaving one message.
		dao.saveMessageDB(message(1, "0", "100", "7", 0));
		dao.saveMessageDB(message(2, "1", "102", "7", 0));
		dao.saveMessageDB(message(3, "1", "201", "", 1));
		assertEquals(2, dao.findNewMessageQty(0));

		MTMessage read = dao.findMessage(2);
		read.setStatus(1);
		dao.updateMessageDB(read);
		assertEquals(1, dao.findNewMessageQty(0));
		assertEquals("100", dao.findEventMessage("100", "7").getMessageSubType());
		List<MTMessage> notices = dao.findAllMessage("1");
		assertEquals(2, notices.size());

		dao.deleteMessageByMeet(7);
		assertEquals(1, dao.getMessageCount());
	}

	@Test
	public void databaseOpensAgainAfterLogoutDeletedIt() {
		MTUserDao dao = new MTUserDao(context);
		dao.save(new MTUser(5, "carol", new byte[0], "0"));
		// After deleteDBByName drops the database, a DAO built afterwards is expected to find zero
		// users.
		MTUserDao.deleteDBByName(context);
		assertEquals(0, new MTUserDao(context).getCount());
	}

	/**
	 * Builds a message from sender 1002 whose time comes from its id, e.g. id 2 gives
	 * 1700000000002.
	 */
	private static MTMessage message(int id, String type, String subType, String meetId, int status) {
		MTMessage m = new MTMessage();
		m.setMessageId(id);
		m.setMessageType(type);
		m.setMessageSubType(subType);
		m.setContent("text " + id);
		m.setMeetId(meetId);
		m.setSenderId("1002");
		m.setTime(String.valueOf(1700000000000L + id));
		m.setStatus(status);
		return m;
	}
}
