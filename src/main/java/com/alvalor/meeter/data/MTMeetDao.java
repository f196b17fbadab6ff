/*
 * Keeps meetings in two SQLite tables on the device: localMeet holds the full descriptive row and
 * dynamicMeet holds only the member lists, late list and status, both keyed by _id. JSONObject
 * records are first turned into MTMeet objects by the prepare methods, then written by insert,
 * update or an existence-checked save. Reads turn cursor rows back into MTMeet objects, each
 * filling only the fields of its own table. Batch methods run a whole list inside one transaction.
 * Every instance shares a single static database handle, so one instance must be constructed
 * before any method runs.
 */
package com.alvalor.meeter.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each meeting can be stored in both tables under the same _id, but each table is saved, updated,
 * deleted and read by its own methods.
 */
public class MTMeetDao {

	/**
	 * Static, so every instance uses the handle set by the most recent constructor call, and a
	 * method called before any construction has no handle to use.
	 */
	private static SQLiteDatabase database;
	/**
	 * This statement has no VALUES part; STATIC_MEET_VALUES is appended when it runs, so its 21
	 * columns must stay in step with those 21 placeholders and with the argument order in
	 * saveMeetData.
	 */
	public static final String INSERT_TABLE_SQL_MEET = "insert into localMeet (_id,_name,_location,_address,_image,Place,Organizer,StartTime,EndTime,PendingList,RefuseList,LateList,ActivityRemind,TakeoffRemind,Important,Brief,IsPublic,CloseTime,_createtime,_updatetime,Status)";
	/**
	 * The first 20 placeholders follow the column order of the insert without _id, and the last
	 * one is the _id in the where clause, which is why updateMeetDB passes getMeetId() last.
	 */
	public static final String UPDATE_TABLE_SQL_MEET = "update localMeet set _name= ?,_location= ?,_address= ?,_image= ?,Place= ?,Organizer= ?,StartTime= ?,EndTime= ?,PendingList= ?,RefuseList= ?,LateList= ?,ActivityRemind= ?,TakeoffRemind= ?,Important= ?,Brief= ?,IsPublic= ?,CloseTime= ?,_createtime= ?,_updatetime= ?,Status= ?  where _id = ? ";
	/**
	 * Completed by STATIC_MEET_DYNAMIC_VALUES, so its five columns must match those five
	 * placeholders.
	 */
	public static final String INSERT_TABLE_SQL_MEET_DYNAMIC = "insert into dynamicMeet (_id,MemberList,MemberStatus,LateList,Status)";
	public static final String UPDATE_TABLE_SQL_MEET_DYNAMIC = "update dynamicMeet set MemberList= ?,MemberStatus= ?,LateList= ?,Status= ?  where _id = ? ";

	
	
	private static final String STATIC_MEET_VALUES= "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	private static final String STATIC_MEET_DYNAMIC_VALUES= "values(?, ?, ?, ?, ?)";


	/**
	 * This assignment replaces the shared static handle for all instances, not just this one.
	 */
	public MTMeetDao(Context context){
		database = MDataBaseHelper.getInstance(context);
	}



	
	
	//save「精简代表静态数据库数据」

	public void saveMeet(MTMeet meet){
		// id 對應的 是否存在
		Cursor cursor = database.rawQuery("select 1 from localMeet where _id = ? ",new String[]{String.valueOf(meet.getMeetId())});
		// The query selects a constant, so only the row count matters: any count above zero means
		// an update, and zero means an insert. This single save runs outside a transaction.
		int res = cursor.getCount();
		cursor.close();
		if (res > 0)
		{
			//DB内存在，update
			updateMeetDB(meet);
		}
		else
		{
			//DB内不存在，save
			saveMeetData(meet);
		}
	}

	//批量保存
	public void saveMassMeetDataToDB(List<MTMeet> meets){
		// The inserts run without any existence check, so this batch suits only meetings whose ids
		// are not yet in localMeet.
		database.beginTransaction();
		try {
			for (MTMeet mtMeet : meets) {
				saveMeetData(mtMeet);
			}
			// If any row throws, this line is skipped, endTransaction in the finally block rolls
			// back every row of the batch, and the exception still reaches the caller.
			database.setTransactionSuccessful();
		}finally{
			database.endTransaction();
		}
	}

	//批量保存or修改
	public void saveOrUpdateMassMeetDataToDB(List<MTMeet> meets){
		database.beginTransaction();
		Cursor cursor = null;
		try {
			for (MTMeet mtMeet : meets) {
				// A new cursor is opened for each meeting and closed right after its count is
				// read, so no cursor stays open across loop passes.
				cursor = database.rawQuery("select 1 from localMeet where _id = ? ",new String[]{String.valueOf(mtMeet.getMeetId())});
				int res = cursor.getCount();
				cursor.close();
				if (res > 0)
				{
					//DB内存在，update
					updateMeetDB(mtMeet);
				}
				else
				{
					//DB内不存在，save
					saveMeetData(mtMeet);
				}
			}
			// Only reached when every meeting was either updated or inserted, so the list is
			// committed as a whole or not at all.
			database.setTransactionSuccessful();
		}finally{
			database.endTransaction();
		}
	}
	//批量修改
	public void updateMassMeetDataToDB(List<MTMeet> meets){
		// If an id has no row, its update changes nothing and raises no error, so such meetings
		// are dropped quietly.
		database.beginTransaction();
		try {
			for (MTMeet mtMeet : meets) {
				updateMeetDB(mtMeet);
			}
			database.setTransactionSuccessful();
		}finally{
			database.endTransaction();
		}
	}



	//Save 「动态数据库」 数据
	public void saveDynamicMeetData(MTMeet meet){
		// id 對應的 是否存在
		Cursor cursor = database.rawQuery("select 1 from dynamicMeet where _id = ? ",new String[]{String.valueOf(meet.getMeetId())});
		// Same existence check as saveMeet, but against dynamicMeet, so a meeting can already
		// exist in one table and not in the other.
		int res = cursor.getCount();
		cursor.close();
		if (res > 0)
		{
			//DB内存在，update
			updateDynamicMeetDB(meet);
		}
		else
		{
			//DB内不存在，save
			saveDynamicMeet(meet);
		}
	}

	
	/**
	 * Inserts only, inside one transaction, like saveMassMeetDataToDB but for the five dynamic
	 * columns.
	 */
	public void saveMassDynamicMeetDataToDB(List<MTMeet> meets){
		database.beginTransaction();
		try {
			for (MTMeet mtMeet : meets) {
				saveDynamicMeet(mtMeet);
			}
			database.setTransactionSuccessful();
		}finally{
			database.endTransaction();
		}
	}

	public void saveOrUpdateMassDynamicMeetDataToDB(List<MTMeet> meets){
		database.beginTransaction();
		Cursor cursor = null;
		try {
			for (MTMeet mtMeet : meets) {
				cursor = database.rawQuery("select 1 from dynamicMeet where _id = ? ",new String[]{String.valueOf(mtMeet.getMeetId())});
				int res = cursor.getCount();
				// The cursor is closed before the branch, so the update or insert below does not
				// run while this cursor is still open.
				cursor.close();
				if (res > 0)
				{
					//DB内存在，update
					updateDynamicMeetDB(mtMeet);
				}
				else
				{
					//DB内不存在，save
					saveDynamicMeet(mtMeet);
				}
			}
			database.setTransactionSuccessful();
		}finally{
			database.endTransaction();
		}
	}

	
	/**
	 * Updates only: an id with no dynamicMeet row matches nothing and the meeting is skipped
	 * without error.
	 */
	public void updateMassDynamicMeetDataToDB(List<MTMeet> meets){
		database.beginTransaction();
		try {
			for (MTMeet mtMeet : meets) {
				updateDynamicMeetDB(mtMeet);
			}
			database.setTransactionSuccessful();
		}finally{
			database.endTransaction();
		}
	}


	
	
	//保存
	private void saveMeetData (MTMeet meet){
		 // 静态数据库
		database.execSQL(INSERT_TABLE_SQL_MEET + STATIC_MEET_VALUES,new Object[]{ meet.getMeetId() ,  meet.getTopic() ,meet.getLocation() , meet.getAddress(), meet.getImage(), meet.getPlace(), meet.getOrganizer() , meet.getStartTime(), meet.getEndTime(), meet.getPendingList(), meet.getRefuseList(), meet.getLateList(), meet.getActivityRemind(), meet.getTakeoffRemind(), meet.getImportant(), meet.getBrief(), meet.getIsPublic(), meet.getCloseTime(), meet.getReleaseTime(), meet.getUpdateTime(), meet.getStatus() });
	}		
	
	/**
	 * Writes only the id, member list, member status, late list and status; LateList and Status
	 * are also stored in localMeet, so the two copies can differ unless both tables are saved.
	 */
	private void saveDynamicMeet(MTMeet meet){
		// 動態數據庫
		database.execSQL(INSERT_TABLE_SQL_MEET_DYNAMIC + STATIC_MEET_DYNAMIC_VALUES,new Object[]{ meet.getMeetId() , meet.getMemberList(), meet.getMemberStatus() , meet.getLateList() , meet.getStatus() });
	}
	
	/**
	 * The release time is written to _createtime, the same column that setMeetFromCursor reads
	 * back into setReleaseTime.
	 */
	public void updateMeetDB(MTMeet meet){
		//静态数据库
		database.execSQL(UPDATE_TABLE_SQL_MEET, new Object[]{meet.getTopic(),meet.getLocation(), meet.getAddress(), meet.getImage(), meet.getPlace(), meet.getOrganizer(), meet.getStartTime(), meet.getEndTime(), meet.getPendingList(), meet.getRefuseList(), meet.getLateList(), meet.getActivityRemind(), meet.getTakeoffRemind(), meet.getImportant(), meet.getBrief(), meet.getIsPublic(), meet.getCloseTime(), meet.getReleaseTime(), meet.getUpdateTime(), meet.getStatus(), meet.getMeetId()});
	}
	
	public void updateDynamicMeetDB(MTMeet meet){
		//动态数据库
		database.execSQL(UPDATE_TABLE_SQL_MEET_DYNAMIC, new Object[]{meet.getMemberList(), meet.getMemberStatus(), meet.getLateList(), meet.getStatus(), meet.getMeetId()});
	}

	
	/**
	 * The id is bound as its string form, and a null meetId throws when toString() is called.
	 */
	public void deleteMeet(Integer meetId){
		database.execSQL("delete from localMeet where _id=?",new Object[]{meetId.toString()}); 
	}
	
	public void deleteDynamicMeet(Integer meetId){
		database.execSQL("delete from dynamicMeet where _id=?",new Object[]{meetId.toString()}); 
	}

	
	
	/**
	 * Returns null when no localMeet row has this id, so callers must check before using the
	 * result.
	 */
	public MTMeet findMeet(Integer id){
		Cursor cursor=	database.rawQuery("select * from localMeet where _id=?", new String[]{id.toString()});
		MTMeet meet = null;
		// Only the first row is read, since _id is used as the key for single meetings.
		if (cursor.moveToFirst()) {
			meet = new MTMeet();
			setMeetFromCursor(meet, cursor);
		}
		// The cursor is closed whether or not a row was found.
		cursor.close();
		return meet;
	}
	
	/**
	 * The returned meeting has only the five dynamic fields set; every other field is left as new
	 * MTMeet() leaves it.
	 */
	public MTMeet findMeetDynamicData(Integer id){
		Cursor cursor=	database.rawQuery("select * from dynamicMeet where _id=?", new String[]{id.toString()});
		MTMeet meet = null;
		if (cursor.moveToFirst()) {
			meet = new MTMeet();
			setDynamicMeetFromCursor(meet, cursor);
		}
		cursor.close();
		return meet;
	}
	//all ASC
	public List<MTMeet> findLiveAscMeets() {
		List<MTMeet> meets = new ArrayList<MTMeet>();
		// The 2 is bound as a query argument. The filter keeps Status 0, 1 and 100 and leaves out
		// Status 2 and 98, so meetings built by prepareCloudPendingMeetDataToDB never appear here.
		Cursor cursor = database.rawQuery("select * from localMeet WHERE Status <? OR Status = 100  ORDER BY StartTime ASC ", new String[]{String.valueOf(2)});
		while(cursor.moveToNext()){
			MTMeet meet = new MTMeet();
			setMeetFromCursor(meet, cursor);
			meets.add(meet);
		}
		cursor.close();
		return meets;
	}
	
	//all DESC
	public List<MTMeet> findAllDesMeets() {
		List<MTMeet> meets = new ArrayList<MTMeet>();
		// Newest ids come first, for example ids 7, 5, 3, with no status filter.
		Cursor cursor = database.rawQuery("select * from localMeet ORDER BY _id DESC ", null);
		while(cursor.moveToNext()){
			MTMeet meet = new MTMeet();
			setMeetFromCursor(meet, cursor);
			meets.add(meet);
		}
		cursor.close();
		return meets;
	}
	//all DESC ,by startTime
	public List<MTMeet> findAllDesMeetsByStartTime() {
		List<MTMeet> meets = new ArrayList<MTMeet>();
		// Orders by the stored StartTime text, so the order is only chronological if every value
		// uses the same sortable format.
		Cursor cursor = database.rawQuery("select * from localMeet ORDER BY StartTime DESC ", null);
		while(cursor.moveToNext()){
			MTMeet meet = new MTMeet();
			setMeetFromCursor(meet, cursor);
			meets.add(meet);
		}
		cursor.close();
		return meets;
	}
	
	//all DESC（动态数据库）
	public List<MTMeet> findAllMeetsDynamicDescData() {
		List<MTMeet> meets = new ArrayList<MTMeet>();
		// Each element has only the dynamicMeet fields set, in descending _id order.
		Cursor cursor = database.rawQuery("select * from dynamicMeet ORDER BY _id DESC ", null);
		while(cursor.moveToNext()){
			MTMeet meet = new MTMeet();
			setDynamicMeetFromCursor(meet, cursor);
			meets.add(meet);
		}
		cursor.close();
		return meets;
	}

	
	/**
	 * Each column is found by name, so the order of columns in the select result does not matter,
	 * but a renamed column changes what is read.
	 */
	private void setMeetFromCursor(MTMeet meet, Cursor cursor) {
		meet.setMeetId(cursor.getInt(cursor.getColumnIndex("_id")));
		meet.setTopic(cursor.getString(cursor.getColumnIndex("_name")));
		meet.setLocation(cursor.getString(cursor.getColumnIndex("_location")));
		meet.setAddress(cursor.getString(cursor.getColumnIndex("_address")));
		meet.setPlace(cursor.getString(cursor.getColumnIndex("Place")));
		
		meet.setOrganizer(cursor.getInt(cursor.getColumnIndex("Organizer")));
		meet.setStartTime(cursor.getString(cursor.getColumnIndex("StartTime")));
		meet.setEndTime(cursor.getString(cursor.getColumnIndex("EndTime")));
		meet.setPendingList(cursor.getString(cursor.getColumnIndex("PendingList")));
		meet.setRefuseList(cursor.getString(cursor.getColumnIndex("RefuseList")));
		meet.setLateList(cursor.getString(cursor.getColumnIndex("LateList")));
		meet.setActivityRemind(cursor.getString(cursor.getColumnIndex("ActivityRemind")));
		meet.setTakeoffRemind(cursor.getString(cursor.getColumnIndex("TakeoffRemind")));

			
		meet.setImportant(cursor.getString(cursor.getColumnIndex("Important")));
		
		meet.setBrief(cursor.getString(cursor.getColumnIndex("Brief")));
		meet.setIsPublic(cursor.getString(cursor.getColumnIndex("IsPublic")));
		meet.setCloseTime(cursor.getString(cursor.getColumnIndex("CloseTime")));
		// _createtime goes back into the release time, matching the order of arguments used when
		// saving.
		meet.setReleaseTime(cursor.getString(cursor.getColumnIndex("_createtime")));
		meet.setUpdateTime(cursor.getString(cursor.getColumnIndex("_updatetime")));
		// Status is read as an int, while findLiveAscMeets compares it against a bound argument.
		meet.setStatus(cursor.getInt(cursor.getColumnIndex("Status")));
	
	}

	
	/**
	 * Fills only the five fields kept in dynamicMeet; the other fields stay as new MTMeet() leaves
	 * them.
	 */
	private void setDynamicMeetFromCursor(MTMeet meet, Cursor cursor) {
		meet.setMeetId(cursor.getInt(cursor.getColumnIndex("_id")));
		meet.setMemberList(cursor.getString(cursor.getColumnIndex("MemberList")));
		meet.setMemberStatus(cursor.getString(cursor.getColumnIndex("MemberStatus")));
		meet.setLateList(cursor.getString(cursor.getColumnIndex("LateList")));
		meet.setStatus(cursor.getInt(cursor.getColumnIndex("Status")));
	
	}
	
	/**
	 * The JSON keys match the localMeet column names. Any key read with getString or getInt throws
	 * JSONException when it is missing, so the whole meeting fails instead of being stored in
	 * part.
	 */
	public MTMeet prepareMeetDataToDB(JSONObject res , int type) throws JSONException{
		// 按照本地数据库的形式整理 topic类型的数据
		// 本地数据库字段 ： _id, _name, _location, _address, _image,Place ,  Organizer,
		// StartTime, EndTime, PendingList, RefuseList, LateList, ActivityRemind,
		// TakeoffRemind, Important, Brief, IsPublic, CloseTime, _createtime, _updatetime, Status

		MTMeet meet = new MTMeet();
		meet.setMeetId(res.getInt("_id"));
		meet.setTopic(res.getString("_name"));
		meet.setLocation(res.getString("_location"));
		meet.setAddress(res.getString("_address"));
		meet.setPlace(res.getString("Place"));
		
		meet.setOrganizer(res.getInt("Organizer"));
		
		meet.setStartTime(res.getString("StartTime"));
		meet.setEndTime(res.getString("EndTime"));
		meet.setPendingList(res.getString("PendingList"));
		meet.setRefuseList(res.getString("RefuseList"));
		meet.setLateList(res.getString("LateList"));
		meet.setActivityRemind(res.getString("ActivityRemind"));
		meet.setTakeoffRemind(res.getString("TakeoffRemind"));

		meet.setImportant(res.getString("Important"));
		
		meet.setBrief(res.getString("Brief"));
		meet.setIsPublic(res.getString("IsPublic"));
		meet.setCloseTime(res.getString("CloseTime"));
		
		// optString yields an empty string when the key is missing, so the two timestamps are
		// optional in the input.
		meet.setReleaseTime(res.optString("_createtime"));
		meet.setUpdateTime(res.optString("_updatetime"));
		// type 即会议状态
		meet.setStatus(type);
	
		
		// MemberList is optional here and becomes an empty string when absent, while MemberStatus
		// on the next line is required.
		meet.setMemberList(res.optString("MemberList"));
		meet.setMemberStatus(res.getString("MemberStatus"));

		return meet;
	}
	
	/**
	 * Same mapping as prepareMeetDataToDB except that the status is read from the record's own
	 * Status key, which must be present.
	 */
	public MTMeet prepareCloudMeetDataToDB(JSONObject res) throws JSONException{
		// 按照本地数据库的形式整理 topic类型的数据
		// 本地数据库字段 ： _id, _name, _location, _address, _image,Place ,  Organizer,
		// StartTime, EndTime, PendingList, RefuseList, LateList, ActivityRemind,
		// TakeoffRemind, Important, Brief, IsPublic, CloseTime, _createtime, _updatetime, Status

		MTMeet meet = new MTMeet();
		meet.setMeetId(res.getInt("_id"));
		meet.setTopic(res.getString("_name"));
		meet.setLocation(res.getString("_location"));
		meet.setAddress(res.getString("_address"));
		meet.setPlace(res.getString("Place"));
		
		meet.setOrganizer(res.getInt("Organizer"));
		
		meet.setStartTime(res.getString("StartTime"));
		meet.setEndTime(res.getString("EndTime"));
		meet.setPendingList(res.getString("PendingList"));
		meet.setRefuseList(res.getString("RefuseList"));
		meet.setLateList(res.getString("LateList"));
		meet.setActivityRemind(res.getString("ActivityRemind"));
		meet.setTakeoffRemind(res.getString("TakeoffRemind"));

		meet.setImportant(res.getString("Important"));
		
		meet.setBrief(res.getString("Brief"));
		meet.setIsPublic(res.getString("IsPublic"));
		meet.setCloseTime(res.getString("CloseTime"));
		
		meet.setReleaseTime(res.optString("_createtime"));
		meet.setUpdateTime(res.optString("_updatetime"));
		meet.setStatus(res.getInt("Status"));
	
		
		meet.setMemberList(res.optString("MemberList"));
		meet.setMemberStatus(res.getString("MemberStatus"));

		return meet;
	}
	//pendingList 中的会议
	public MTMeet prepareCloudPendingMeetDataToDB(JSONObject res) throws JSONException{
		// 按照本地数据库的形式整理 topic类型的数据
		// 本地数据库字段 ： _id, _name, _location, _address, _image,Place ,  Organizer,
		// StartTime, EndTime, PendingList, RefuseList, LateList, ActivityRemind,
		// TakeoffRemind, Important, Brief, IsPublic, CloseTime, _createtime, _updatetime, Status

		MTMeet meet = new MTMeet();
		meet.setMeetId(res.getInt("_id"));
		meet.setTopic(res.getString("_name"));
		meet.setLocation(res.getString("_location"));
		meet.setAddress(res.getString("_address"));
		meet.setPlace(res.getString("Place"));
		
		meet.setOrganizer(res.getInt("Organizer"));
		
		meet.setStartTime(res.getString("StartTime"));
		meet.setEndTime(res.getString("EndTime"));
		meet.setPendingList(res.getString("PendingList"));
		meet.setRefuseList(res.getString("RefuseList"));
		meet.setLateList(res.getString("LateList"));
		meet.setActivityRemind(res.getString("ActivityRemind"));
		meet.setTakeoffRemind(res.getString("TakeoffRemind"));

		meet.setImportant(res.getString("Important"));
		
		meet.setBrief(res.getString("Brief"));
		meet.setIsPublic(res.getString("IsPublic"));
		meet.setCloseTime(res.getString("CloseTime"));
		
		meet.setReleaseTime(res.optString("_createtime"));
		meet.setUpdateTime(res.optString("_updatetime"));
		// A fixed 98 keeps these meetings out of findLiveAscMeets, which accepts only statuses
		// below 2 or equal to 100.
		meet.setStatus(98);
	
		
		// Unlike the other two prepare methods, this uses getString, so a missing MemberList
		// throws JSONException.
		meet.setMemberList(res.getString("MemberList"));
		meet.setMemberStatus(res.getString("MemberStatus"));

		return meet;
	}


}
