/*
 * Creates the app's SQLite database and hands out one shared writable connection. getInstance
 * caches the connection in a static field under the class lock, and opens a new one when none
 * exists or the cached one has been closed. onCreate runs only when the database file is first
 * created and builds seven tables. onUpgrade does nothing, so raising DB_VERSION alone leaves
 * existing tables as they are.
 */
package com.alvalor.meeter.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// 本地数据库MeeterDB.db3，四个DAO共用同一个连接
public class MDataBaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "MeeterDB.db3";
	private static final int DB_VERSION = 1;

	/**
	 * Shared by all callers; closing it anywhere makes the next getInstance call reopen it.
	 */
	private static SQLiteDatabase database;

	private MDataBaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	// 注销时数据库被删除并关闭，再次调用时重新打开
	public static synchronized SQLiteDatabase getInstance(Context context) {
		if (database == null || !database.isOpen()) {
			// The application context is used so the cached connection does not keep an activity
			// alive.
			database = new MDataBaseHelper(context.getApplicationContext()).getWritableDatabase();
		}
		return database;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// localMTUser, dynamicUser, localMeet and dynamicMeet have no primary key, so the database
		// itself does not prevent rows with the same _id.
		db.execSQL("create table if not exists localMTUser (_id integer, _name text, _image blob, _updatetime text, "
				+ "Tel text, Email text, NickName text, CheckFriend text, ShareLoc text, ShareVIPLoc text, "
				+ "NearbyShow text, FriRecom text, Major text, Nativeplace text, Hobby text, Job text, "
				+ "Company text, School text, Motto text, Status integer)");
		db.execSQL("create table if not exists dynamicUser (_id integer, _name text, NickName text, _image blob, "
				+ "_updatetime text, Tel text, Email text, _location text, _address text, ShareLoc text, "
				+ "ShareVIPLoc text, CurrentMeet text, CurrentProcess text, CurrentInitDistance text, Status integer)");
		db.execSQL("create table if not exists localMeet (_id integer, _name text, _location text, _address text, "
				+ "_image text, Place text, Organizer integer, StartTime integer, EndTime integer, PendingList text, "
				+ "RefuseList text, LateList text, ActivityRemind text, TakeoffRemind text, Important text, "
				+ "Brief text, IsPublic text, CloseTime integer, _createtime text, _updatetime text, Status integer)");
		db.execSQL("create table if not exists dynamicMeet (_id integer, MemberList text, MemberStatus text, "
				+ "LateList text, Status integer)");
		// favAddr and historyAddr get their ids from SQLite autoincrement; messageBox uses an
		// integer primary key that callers may supply.
		db.execSQL("create table if not exists favAddr (_id integer primary key autoincrement, _location text, "
				+ "_address text, Place text, _image text)");
		db.execSQL("create table if not exists historyAddr (_id integer primary key autoincrement, _location text, "
				+ "_address text, Place text, _image text)");
		db.execSQL("create table if not exists messageBox (_id integer primary key, NotificationType text, "
				+ "NotificationSubType text, Content text, MeetID text, SenderID text, Time integer, Status integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
