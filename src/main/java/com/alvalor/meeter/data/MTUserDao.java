/*
 * Keeps two SQLite tables of user rows in step with MTUser objects. localMTUser holds profile and
 * settings columns, and dynamicUser holds name, contact, location, address and current-meet
 * columns. Every instance reads and writes through one static SQLiteDatabase handle that the
 * constructor sets, so closing or replacing it affects all instances. Writes use fixed SQL strings
 * whose ? positions must match the Object arrays built from MTUser getters; the save-or-update
 * paths first probe for the _id and then choose an update or an insert. Readers map cursor columns
 * back into MTUser, and the prepare methods build MTUser from JSON objects or from another MTUser
 * before they are saved.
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
 * 该类是一个数据访问接口，针对MTUser的不同操作在此类实现
 *
 */
public class MTUserDao {
	/**
	 * Static, so it is shared by every MTUser instance of this class and by the static
	 * deleteDBByName; each constructor call overwrites it with whatever
	 * MDataBaseHelper.getInstance returns.
	 */
	private static SQLiteDatabase database;
	//SQL插入语句
	public static final String INSERT_TABLE_SQL_USER = "insert into localMTUser (" +
	"_id," + 
	"_name," + 
	"_image," + 
	"_updatetime," + 
	"Tel," + 
	"Email," + 
	"NickName," + 	
	"CheckFriend," + 	
	"ShareLoc," + 	
	"ShareVIPLoc," + 
	"NearbyShow," + 	
	"FriRecom," + 	
	"Major," + 	
	"Nativeplace," + 	
	"Hobby," + 	
	"Job," + 
	"Company," + 	
	"School," + 	
	"Motto," +	
	"Status)";
	
	/**
	 * The column order here must match saveDynamicUser's argument array one to one: _id, _name,
	 * NickName, _image and so on through Status, fifteen columns in all.
	 */
	public static final String INSERT_TABLE_SQL_USER_DYNAMIC = "insert into dynamicUser (" +
	"_id," + 
	"_name," + 
	"NickName," +
	"_image," + 
	"_updatetime," + 
	"Tel," + 
	"Email," + 
	"_location," + 
	"_address," + 
	"ShareLoc," + 		
	"ShareVIPLoc," +
	"CurrentMeet," +
	"CurrentProcess,"+
	"CurrentInitDistance,"+	
	"Status)";
	
	//插入语句的占位参数
	private static final String STATIC_DYNAMIC_VALUES = "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	/**
	 * Twenty placeholders for the twenty columns of INSERT_TABLE_SQL_USER, as the fifteen in
	 * STATIC_DYNAMIC_VALUES match INSERT_TABLE_SQL_USER_DYNAMIC. Each insert appends one of these
	 * strings to its column list, so adding a column means adding a ? here and a value at the same
	 * position in the argument array.
	 */
	private static final String STATIC_VALUES = "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	
	//SQL修改语句
	public static final String UPDATE_TABLE_SQL_USER = "update localMTUser set " +
	"_name= ?," + 
	"_image= ?," + 
	"_updatetime= ?," + 
	"Tel= ?," +
	"Email= ?," + 
	"NickName= ?," +
	"CheckFriend= ?," + 	
	"ShareLoc= ?," + 	
	"ShareVIPLoc= ?," + 
	"NearbyShow= ?," + 	
	"FriRecom= ?," + 	
	"Major= ?," + 	
	"Nativeplace= ?," + 	
	"Hobby= ?," + 	
	"Job= ?," + 
	"Company= ?," + 	
	"School= ?," + 	
	"Motto= ?," +		
	"Status= ? " +
	" where _id = ? ";
	
	/**
	 * Fourteen SET placeholders followed by the _id in the WHERE clause, so updateUserDynamicDB
	 * passes fifteen values with getUserId() last.
	 */
	public static final String UPDATE_TABLE_SQL_USER_DYNAMIC = "update dynamicUser set " +
	"_name= ?," + 
	"NickName= ?," + 
	"_image= ?," + 
	"_updatetime= ?," +
	"Tel= ?," + 
	"Email= ?," +
	"_location= ?," +
	"_address= ?," +
	"ShareLoc= ?," + 		
	"ShareVIPLoc= ?," +
	"CurrentMeet= ?," +
	"CurrentProcess= ?,"+
	"CurrentInitDistance= ?,"+		
	"Status= ? " +
	" where _id = ? ";
	
	
	/**
	 * Each new instance replaces the shared static handle. Instances created earlier then also use
	 * the new handle.
	 */
	public MTUserDao(Context context) {
		database = MDataBaseHelper.getInstance(context);
	}
	
	/**
	 * 关闭数据库
	 */
	public void closeDB(){
		// Closes the shared handle, so every other instance loses its connection too until a
		// constructor assigns a handle again.
		database.close();
	}
	
	/**
	 * 判断是否需要更新还是保存,适用于单对象操作
	 * @param mtUser
	 */
	public void save(MTUser mtUser){
		//判断数据库中是否已包含该用户数据，如果有则更新，没有则保存
		Cursor cursor;
		int exitUserID;			
		// Only the row count matters here. "select 1" returns one row per matching _id, so a count
		// above zero means the user is already stored in localMTUser.
		cursor = database.rawQuery("select 1 from localMTUser where _id = ? ", new String[]{String.valueOf(mtUser.getUserId())});
		exitUserID = cursor.getCount();				
		// The cursor is closed before the write so it is not left open across the update or
		// insert.
		cursor.close();
		//如果存在用户则更新，不存在则添加
		if(exitUserID>0){
			// An existing row is rewritten in full from mtUser, with the _id used only in the
			// WHERE clause.
			updateUserDB(mtUser);
		}else{
			// The probe and the insert are not in one transaction; they run as two separate
			// statements.
			saveUser(mtUser);
		}
	}
	
	/**
	 * 在一个事务中批量保存用户数据
	 * @param mtUsers
	 */
	public void saveMassUserDataToDB(List<MTUser> mtUsers) {
		// Inserts only, with no existence check. Any row that is already stored goes straight to
		// saveUser's insert.
		database.beginTransaction();
		try{
			for(MTUser mtUser:mtUsers){
				saveUser(mtUser);
			}
			// If any insert throws, this line is skipped and endTransaction rolls back every row
			// of the batch. An empty list commits an empty transaction.
			database.setTransactionSuccessful();
		}finally{
			
			database.endTransaction();
		}
	}
	
	/**
	 * 若数据库中存在该条数据就更新，否则就保存
	 * @param mtUsers
	 */
	public void saveOrUpdateMassUserDataToDB(List<MTUser> mtUsers) {
		// Holds the most recent probe cursor so the finally block can close it if the loop exits
		// with an exception.
		Cursor cursor = null;
		int exitUserID;
		database.beginTransaction();
		try{
			for(MTUser mtUser:mtUsers){
				// The probe runs inside the open transaction, so it sees rows inserted earlier in
				// the same loop. If the list holds id 5 twice, the first pass inserts it and the
				// second finds count 1 and updates it.
				cursor = database.rawQuery("select 1 from localMTUser where _id = ? ", new String[]{String.valueOf(mtUser.getUserId())});
				//若返回结果有记录则更新，没有则保存
				exitUserID = cursor.getCount();
				cursor.close();
				if(exitUserID>0){
					updateUserDB(mtUser);
				}else{
					saveUser(mtUser);
				}
			}
			// Reached only when every probe and write succeeds. Otherwise endTransaction rolls
			// back the whole list.
			database.setTransactionSuccessful();
		}finally{
			
			database.endTransaction();
			// On the normal path the last cursor was already closed inside the loop; this close
			// covers a probe that threw before its own close.
			if(cursor != null){
				cursor.close();
			}
			
		}
	}
	
	/**
	 * Same probe-then-write pattern as save, but against dynamicUser, using the dynamic insert and
	 * update statements.
	 */
	public void saveUserDynamicData(MTUser mtUser){
		//判断数据库中是否已包含该用户数据，如果有则更新，没有则保存
		Cursor cursor;
		int exitUserID;			
		cursor = database.rawQuery("select 1 from dynamicUser where _id = ? ", new String[]{String.valueOf(mtUser.getUserId())});
		exitUserID = cursor.getCount();				
		cursor.close();
		//如果存在用户则更新，不存在则添加
		if(exitUserID>0){
			updateUserDynamicDB(mtUser);
		}else{
			saveDynamicUser(mtUser);
		}
	}
	
	/**
	 * 在一个事务中批量保存用户动态数据
	 * @param mtUsers
	 */
	public void saveMassDynamicUserDataToDB(List<MTUser> mtUsers) {
		// Inserts every user into dynamicUser without probing, all in one transaction that is
		// committed only if every insert succeeds.
		database.beginTransaction();
		try{
			for(MTUser mtUser:mtUsers){
				saveDynamicUser(mtUser);
			}
			database.setTransactionSuccessful();
		}finally{
			
			database.endTransaction();
		}
	}	
	
	/**
	 * 若数据库中存在该条数据就更新，否则就保存
	 * @param mtUsers
	 */
	public void saveOrUpdateMassDynamicUserDataToDB(List<MTUser> mtUsers) {
		int exitUserID;
		Cursor cursor = null;
		database.beginTransaction();
		try{
			for(MTUser mtUser:mtUsers){
				// The probe looks at dynamicUser, not localMTUser, so a user can exist in one
				// table and not the other.
				cursor = database.rawQuery("select 1 from dynamicUser where _id = ? ", new String[]{String.valueOf(mtUser.getUserId())});
				//若返回结果有记录则更新，没有则保存
				exitUserID = cursor.getCount();
				cursor.close();
				if(exitUserID>0){
					updateUserDynamicDB(mtUser);
				}else{
					saveDynamicUser(mtUser);
				}
			}
			// Commits only after every user in the list has been written; an exception skips this
			// and the finally block rolls back.
			database.setTransactionSuccessful();
			if(cursor != null){
				cursor.close();
			}
		}finally{
			
			database.endTransaction();
		}
	}	
	
	/**
	 * Argument order mirrors INSERT_TABLE_SQL_USER. getCity() fills the Nativeplace column, and
	 * setCity reads it back in the finders.
	 */
	private void saveUser(MTUser mtUser){
	
		database.execSQL(INSERT_TABLE_SQL_USER+STATIC_VALUES, new Object[]{
			mtUser.getUserId(),
			mtUser.getUserName(),
			mtUser.getUserImage(),
			mtUser.getUpdateTime(),			
			mtUser.getTel(),
			mtUser.getEmail(),
			mtUser.getNickName(),
			mtUser.getCheckFriend(),			
			mtUser.getShareLoc(),
			mtUser.getShareVIPLoc(),
			mtUser.getNearbyShow(),
			mtUser.getFriRecom(),					
			mtUser.getMajor(),
			mtUser.getCity(),
			mtUser.getHobby(),
			mtUser.getJob(),
			mtUser.getCompany(),
			mtUser.getSchool(),				
			mtUser.getMotto(),			
			mtUser.getStatus()
			});				
	}
	
	/**
	 * 根据用户ID更新用户静态信息
	 * @param mtUser
	 */
	public void updateUserDB(MTUser mtUser){
		
		// Nineteen SET values in UPDATE_TABLE_SQL_USER order, then getUserId() last for the WHERE
		// clause; moving the id earlier would shift every column by one. An id with no row updates
		// nothing and raises no error.
		database.execSQL(UPDATE_TABLE_SQL_USER, new Object[]{
			mtUser.getUserName(),
			mtUser.getUserImage(),
			mtUser.getUpdateTime(),			
			mtUser.getTel(),
			mtUser.getEmail(),
			mtUser.getNickName(),
			mtUser.getCheckFriend(),			
			mtUser.getShareLoc(),
			mtUser.getShareVIPLoc(),
			mtUser.getNearbyShow(),
			mtUser.getFriRecom(),					
			mtUser.getMajor(),
			mtUser.getCity(),
			mtUser.getHobby(),
			mtUser.getJob(),
			mtUser.getCompany(),
			mtUser.getSchool(),				
			mtUser.getMotto(),			
			mtUser.getStatus(),
			mtUser.getUserId()
			});	
		
	}
	
	/**
	 * Fifteen values in INSERT_TABLE_SQL_USER_DYNAMIC order, starting with getUserId() because _id
	 * is the first column of that insert.
	 */
	private void saveDynamicUser(MTUser mtUser){	
		database.execSQL(INSERT_TABLE_SQL_USER_DYNAMIC+STATIC_DYNAMIC_VALUES, new Object[]{
			mtUser.getUserId(),
			mtUser.getUserName(),
			mtUser.getNickName(),
			mtUser.getUserImage(),
			mtUser.getUpdateTime(),			
			mtUser.getTel(),
			mtUser.getEmail(),									
			mtUser.getLocation(),
			mtUser.getAddress(),			
			mtUser.getShareLoc(),
			mtUser.getShareVIPLoc(),
			mtUser.getCurrentMeet(),					
			mtUser.getCurrentProcess(),
			mtUser.getCurrentInitDistance(),
			mtUser.getStatus()
		});
	}	
	
	/**
	 * 根据用户ID更新用户动态信息(经纬度和会议名等)
	 * @param mtUser
	 */
	public void updateUserDynamicDB(MTUser mtUser){	
		// Same fields as saveDynamicUser, but the id moves from first to last to match the WHERE
		// placeholder of UPDATE_TABLE_SQL_USER_DYNAMIC.
		database.execSQL(UPDATE_TABLE_SQL_USER_DYNAMIC, new Object[]{
			mtUser.getUserName(),
			mtUser.getNickName(),
			mtUser.getUserImage(),
			mtUser.getUpdateTime(),			
			mtUser.getTel(),
			mtUser.getEmail(),									
			mtUser.getLocation(),
			mtUser.getAddress(),			
			mtUser.getShareLoc(),
			mtUser.getShareVIPLoc(),
			mtUser.getCurrentMeet(),					
			mtUser.getCurrentProcess(),
			mtUser.getCurrentInitDistance(),
			mtUser.getStatus(),
			mtUser.getUserId()
		});		
	}
	
	/**
	 * 清空用户和会议表的所有数据
	 */
	public void clearDBTable(){	
		// A null where clause makes delete remove every row of the table. The four deletes run as
		// separate statements with no enclosing transaction.
		database.delete("localMTUser", null, null);
		database.delete("dynamicUser", null, null);
		database.delete("localMeet", null, null);
		database.delete("dynamicMeet", null, null);
	}	
	
	/**
	 * 清空所有表的所有数据
	 */
	public void clearAllDBTable(){	
		database.delete("localMTUser", null, null);
		database.delete("dynamicUser", null, null);
		database.delete("localMeet", null, null);
		database.delete("dynamicMeet", null, null);
		// The only difference from clearDBTable is that the messageBox table is emptied as well.
		database.delete("messageBox", null, null);
	}				
	
	
	/**
	 * Removes the row only from localMTUser; any dynamicUser row with the same _id stays. A null
	 * mId throws when toString is called on it.
	 */
	public void delete(Integer mId) {
		//execSQL方法用于执行添加、修改、删除操作
		database.execSQL("delete from localMTUser where _id=?",
				new Object[]{mId.toString()});
	}
	
	/**
	 * Static, but it closes the static handle, so an instance must have been constructed first. It
	 * removes the database file by name through the Context, and the result is always false
	 * whatever happens.
	 */
	public static boolean deleteDBByName(Context context) {
		context.deleteDatabase("MeeterDB.db3");
		database.close();
		return false;
	}
	
	/**
	 * 根据用户同步状态寻找到当前操作的用户id
	 * @param mStatus
	 * @return
	 */
	public int searchDBForUserID(Integer mStatus){		
		// Returned unchanged when no row has this Status.
		int curUserId = 999999999;
		Cursor result = database.rawQuery("select _id from localMTUser where Status = ? ", new String[]{mStatus.toString()});
		// The query has no ORDER BY, so when several rows share the status, whichever row SQLite
		// returns first supplies the id.
		if (result.moveToFirst()) {
			curUserId = result.getInt(0);
		}
		//必须要关闭Cursor
		result.close();		
		
		return curUserId;
	}
	
	/**
	 * 根据用户同步状态寻找到当前所有涉及到的用户
	 * @param mStatus
	 * @return
	 */
	public List<MTUser> findUsersByStatus(Integer mStatus){
		List<MTUser> mtUsers = new ArrayList<MTUser>();		
	
		// Status is passed as a string argument; the loop below builds one MTUser per matching
		// row, and an empty result gives an empty list, not null.
		Cursor cursor = database.rawQuery("select * from localMTUser where Status = ? ", new String[]{mStatus.toString()});	
		
		while (cursor.moveToNext()) {
			MTUser mtUser = new MTUser();
			mtUser.setUserId(cursor.getInt(cursor.getColumnIndex("_id")));
			mtUser.setUserName(cursor.getString(cursor.getColumnIndex("_name")));
			mtUser.setUserImage(cursor.getBlob(cursor.getColumnIndex("_image")));
			mtUser.setUpdateTime(cursor.getString(cursor.getColumnIndex("_updatetime")));
			
			mtUser.setNickName(cursor.getString(cursor.getColumnIndex("NickName")));
			mtUser.setEmail(cursor.getString(cursor.getColumnIndex("Email")));
			mtUser.setTel(cursor.getString(cursor.getColumnIndex("Tel")));
			// NearbyShow and FriRecom are not read in this method, while findUserData and findAll
			// do read them.
			mtUser.setCheckFriend(cursor.getString(cursor.getColumnIndex("CheckFriend")));
			mtUser.setShareLoc(cursor.getString(cursor.getColumnIndex("ShareLoc")));
			mtUser.setShareVIPLoc(cursor.getString(cursor.getColumnIndex("ShareVIPLoc")));
			mtUser.setMajor(cursor.getString(cursor.getColumnIndex("Major")));
			mtUser.setCity(cursor.getString(cursor.getColumnIndex("Nativeplace")));
			mtUser.setHobby(cursor.getString(cursor.getColumnIndex("Hobby")));
			mtUser.setJob(cursor.getString(cursor.getColumnIndex("Job")));
			mtUser.setCompany(cursor.getString(cursor.getColumnIndex("Company")));
			
			mtUser.setSchool(cursor.getString(cursor.getColumnIndex("School")));
			mtUser.setMotto(cursor.getString(cursor.getColumnIndex("Motto")));
			mtUser.setStatus(cursor.getInt(cursor.getColumnIndex("Status")));
							
			mtUsers.add(mtUser);
		}
		
		cursor.close();
		
		return mtUsers;		
	}		
	
	/**
	 * 根据用户同步状态寻找到当前所有参与到好友的详细动态数据（用于获取活动中有关人员的数据）
	 * @param mStatus
	 * @return
	 */
	public List<MTUser> findUsersDynamicDataByStatus(Integer mStatus){
		List<MTUser> mtUsers = new ArrayList<MTUser>();		
	
		// Reads from dynamicUser, so the MTUser objects carry location, address and current-meet
		// fields, not the localMTUser profile columns.
		Cursor cursor = database.rawQuery("select * from dynamicUser where Status = ? ", new String[]{mStatus.toString()});	
		
		while (cursor.moveToNext()) {
			MTUser mtUser = new MTUser();
			mtUser.setUserId(cursor.getInt(cursor.getColumnIndex("_id")));
			mtUser.setUserName(cursor.getString(cursor.getColumnIndex("_name")));
			mtUser.setUpdateTime(cursor.getString(cursor.getColumnIndex("_updatetime")));
			mtUser.setUserImage(cursor.getBlob(cursor.getColumnIndex("_image")));
			mtUser.setNickName(cursor.getString(cursor.getColumnIndex("NickName")));
			mtUser.setEmail(cursor.getString(cursor.getColumnIndex("Email")));
			mtUser.setTel(cursor.getString(cursor.getColumnIndex("Tel")));
			mtUser.setShareLoc(cursor.getString(cursor.getColumnIndex("ShareLoc")));
			mtUser.setShareVIPLoc(cursor.getString(cursor.getColumnIndex("ShareVIPLoc")));
			mtUser.setLocation(cursor.getString(cursor.getColumnIndex("_location")));	
			mtUser.setAddress(cursor.getString(cursor.getColumnIndex("_address")));
			
			mtUser.setCurrentMeet(cursor.getString(cursor.getColumnIndex("CurrentMeet")));
			mtUser.setCurrentProcess(cursor.getString(cursor.getColumnIndex("CurrentProcess")));
			mtUser.setCurrentInitDistance(cursor.getString(cursor.getColumnIndex("CurrentInitDistance")));
					
			mtUser.setStatus(cursor.getInt(cursor.getColumnIndex("Status")));
							
			mtUsers.add(mtUser);
		}
		
		cursor.close();
		
		return mtUsers;		
	}	
	
	/**
	 * 将多个状态的所有用户读取出来，适用于查看上传  删除  增加  更新  过的用户
	 * @param mStatus1
	 * @param mStatus2
	 * @see #findUsersByStatus(Integer)
	 */
	public List<MTUser> findUsersByMultiStatus(Integer mStatus1,Integer mStatus2){
		List<MTUser> mtUsers = new ArrayList<MTUser>();		
	
		// BETWEEN is inclusive on both ends. With 1 and 3, rows with Status 1, 2 or 3 match; if
		// mStatus1 is greater than mStatus2 no row matches and the list is empty.
		Cursor cursor = database.rawQuery("select * from localMTUser where Status Between ? and ? ", new String[]{mStatus1.toString(),mStatus2.toString()});	
		
		while (cursor.moveToNext()) {
			MTUser mtUser = new MTUser();
			mtUser.setUserId(cursor.getInt(cursor.getColumnIndex("_id")));
			mtUser.setUserName(cursor.getString(cursor.getColumnIndex("_name")));
			mtUser.setUserImage(cursor.getBlob(cursor.getColumnIndex("_image")));
			mtUser.setUpdateTime(cursor.getString(cursor.getColumnIndex("_updatetime")));
			
			mtUser.setNickName(cursor.getString(cursor.getColumnIndex("NickName")));
			mtUser.setEmail(cursor.getString(cursor.getColumnIndex("Email")));
			mtUser.setTel(cursor.getString(cursor.getColumnIndex("Tel")));
	
			mtUser.setShareLoc(cursor.getString(cursor.getColumnIndex("ShareLoc")));
			mtUser.setShareVIPLoc(cursor.getString(cursor.getColumnIndex("ShareVIPLoc")));
			mtUser.setMajor(cursor.getString(cursor.getColumnIndex("Major")));
			mtUser.setCity(cursor.getString(cursor.getColumnIndex("Nativeplace")));
			mtUser.setHobby(cursor.getString(cursor.getColumnIndex("Hobby")));
			mtUser.setJob(cursor.getString(cursor.getColumnIndex("Job")));
			mtUser.setCompany(cursor.getString(cursor.getColumnIndex("Company")));
			
			mtUser.setSchool(cursor.getString(cursor.getColumnIndex("School")));
			mtUser.setMotto(cursor.getString(cursor.getColumnIndex("Motto")));
			mtUser.setStatus(cursor.getInt(cursor.getColumnIndex("Status")));
							
			mtUsers.add(mtUser);
		}
		
		cursor.close();
		
		return mtUsers;		
	}	
	
	
	/**
	 * 根据用户Id读取用户数据，只含有一条数据
	 * @param mUserId
	 * @return
	 */
    public MTUser findUserData(Integer mUserId){
    	MTUser mtUser = null;
    	
		// At most one row is used: only the first row of the cursor is mapped, and null is
		// returned if no row has this _id.
		Cursor cursor =database.rawQuery("select * from localMTUser where _id=?", new String[]{mUserId.toString()});
			
		if(cursor.moveToFirst()) {
			mtUser = new MTUser();
			mtUser.setUserId(cursor.getInt(cursor.getColumnIndex("_id")));
			mtUser.setUserName(cursor.getString(cursor.getColumnIndex("_name")));
			mtUser.setUserImage(cursor.getBlob(cursor.getColumnIndex("_image")));
			mtUser.setUpdateTime(cursor.getString(cursor.getColumnIndex("_updatetime")));
			
			mtUser.setNickName(cursor.getString(cursor.getColumnIndex("NickName")));
			mtUser.setEmail(cursor.getString(cursor.getColumnIndex("Email")));
			mtUser.setTel(cursor.getString(cursor.getColumnIndex("Tel")));
			mtUser.setCheckFriend(cursor.getString(cursor.getColumnIndex("CheckFriend")));
			mtUser.setShareLoc(cursor.getString(cursor.getColumnIndex("ShareLoc")));
			mtUser.setShareVIPLoc(cursor.getString(cursor.getColumnIndex("ShareVIPLoc")));			
			mtUser.setNearbyShow(cursor.getString(cursor.getColumnIndex("NearbyShow")));
			mtUser.setFriRecom(cursor.getString(cursor.getColumnIndex("FriRecom")));			
			
			mtUser.setMajor(cursor.getString(cursor.getColumnIndex("Major")));
			// Nativeplace is stored into the city field, the reverse of the mapping in saveUser
			// and updateUserDB.
			mtUser.setCity(cursor.getString(cursor.getColumnIndex("Nativeplace")));
			mtUser.setHobby(cursor.getString(cursor.getColumnIndex("Hobby")));
			mtUser.setJob(cursor.getString(cursor.getColumnIndex("Job")));
			mtUser.setCompany(cursor.getString(cursor.getColumnIndex("Company")));
			
			mtUser.setSchool(cursor.getString(cursor.getColumnIndex("School")));
			mtUser.setMotto(cursor.getString(cursor.getColumnIndex("Motto")));
			mtUser.setStatus(cursor.getInt(cursor.getColumnIndex("Status")));
		}
		
		cursor.close();
		
		return mtUser;		
	}  
    
	/**
	 * 根据用户Id读取用户动态数据，只含有一条数据
	 * @param mUserId
	 * @return
	 */
    public MTUser findUserDynamicData(Integer mUserId){
    	MTUser mtUser = null;
    	
		// Like findUserData but against dynamicUser; the result is null when that table has no row
		// for the id.
		Cursor cursor =database.rawQuery("select * from dynamicUser where _id=?", new String[]{mUserId.toString()});
			
		if(cursor.moveToFirst()) {
			mtUser = new MTUser();
			mtUser.setUserId(cursor.getInt(cursor.getColumnIndex("_id")));
			mtUser.setUserName(cursor.getString(cursor.getColumnIndex("_name")));
			mtUser.setNickName(cursor.getString(cursor.getColumnIndex("NickName")));			
			mtUser.setUpdateTime(cursor.getString(cursor.getColumnIndex("_updatetime")));
			mtUser.setUserImage(cursor.getBlob(cursor.getColumnIndex("_image")));	
			
			mtUser.setEmail(cursor.getString(cursor.getColumnIndex("Email")));
			mtUser.setTel(cursor.getString(cursor.getColumnIndex("Tel")));						
			mtUser.setLocation(cursor.getString(cursor.getColumnIndex("_location")));	
			mtUser.setAddress(cursor.getString(cursor.getColumnIndex("_address")));			
			mtUser.setShareLoc(cursor.getString(cursor.getColumnIndex("ShareLoc")));
			mtUser.setShareVIPLoc(cursor.getString(cursor.getColumnIndex("ShareVIPLoc")));
			
			mtUser.setCurrentMeet(cursor.getString(cursor.getColumnIndex("CurrentMeet")));
			mtUser.setCurrentProcess(cursor.getString(cursor.getColumnIndex("CurrentProcess")));
			mtUser.setCurrentInitDistance(cursor.getString(cursor.getColumnIndex("CurrentInitDistance")));
			mtUser.setStatus(cursor.getInt(cursor.getColumnIndex("Status")));
		}
		
		cursor.close();
		
		return mtUser;		
	}  
    
    /**
     * 读取数据库中数据条数
     * @return
     */
	public long getCount() {
		// count(*) always yields exactly one row, even for an empty table, so moveToFirst succeeds
		// and getLong(0) is 0 in that case.
		Cursor cursor = database.rawQuery("select count(*) from localMTUser ",null);
		cursor.moveToFirst();
		long result = cursor.getLong(0);
		cursor.close();
		return result;
	}	    
	
	/**
	 * 寻找涉及到的所有用户的信息
	 * @return
	 */
	public List<MTUser> findAll() {
		List<MTUser> mtUsers = new ArrayList<MTUser>();
		// Reads every row of localMTUser with no filter or ordering; the mapping matches
		// findUserData, including NearbyShow and FriRecom.
		Cursor cursor = database.rawQuery("select * from localMTUser ",null);		
		
		//循环当前Cursor,直到循环完
		while (cursor.moveToNext()) {
			MTUser mtUser = new MTUser();
			mtUser.setUserId(cursor.getInt(cursor.getColumnIndex("_id")));
			mtUser.setUserName(cursor.getString(cursor.getColumnIndex("_name")));
			mtUser.setUpdateTime(cursor.getString(cursor.getColumnIndex("_updatetime")));
			mtUser.setUserImage(cursor.getBlob(cursor.getColumnIndex("_image")));
			
			mtUser.setNickName(cursor.getString(cursor.getColumnIndex("NickName")));
			mtUser.setEmail(cursor.getString(cursor.getColumnIndex("Email")));
			mtUser.setTel(cursor.getString(cursor.getColumnIndex("Tel")));
			mtUser.setCheckFriend(cursor.getString(cursor.getColumnIndex("CheckFriend")));
			
			mtUser.setShareLoc(cursor.getString(cursor.getColumnIndex("ShareLoc")));
			mtUser.setShareVIPLoc(cursor.getString(cursor.getColumnIndex("ShareVIPLoc")));	
			mtUser.setNearbyShow(cursor.getString(cursor.getColumnIndex("NearbyShow")));
			mtUser.setFriRecom(cursor.getString(cursor.getColumnIndex("FriRecom")));
			
			mtUser.setMajor(cursor.getString(cursor.getColumnIndex("Major")));
			mtUser.setCity(cursor.getString(cursor.getColumnIndex("Nativeplace")));
			mtUser.setHobby(cursor.getString(cursor.getColumnIndex("Hobby")));
			mtUser.setJob(cursor.getString(cursor.getColumnIndex("Job")));
			mtUser.setCompany(cursor.getString(cursor.getColumnIndex("Company")));
			
			mtUser.setSchool(cursor.getString(cursor.getColumnIndex("School")));
			mtUser.setMotto(cursor.getString(cursor.getColumnIndex("Motto")));
			mtUser.setStatus(cursor.getInt(cursor.getColumnIndex("Status")));
			
			mtUsers.add(mtUser);
		}
		cursor.close();
		
		return mtUsers;
	}
	
	/**
	 * 根据用户同步状态寻找到其所以关联的用户ID
	 * @param mStatus
	 * @return
	 */
	public List<Integer> findUserIDsByStatus(Integer mStatus){
		List<Integer> userIDList = new ArrayList<Integer>();		
	
		// The filter is at-or-above, not equality: with mStatus 2, ids of rows with Status 2, 3
		// and higher are returned. All columns are selected but only _id is read.
		Cursor cursor = database.rawQuery("select * from localMTUser WHERE Status >=? ", new String[]{mStatus.toString()});
		
		//循环当前Cursor,直到循环完
		while (cursor.moveToNext()) {		
			userIDList.add(cursor.getInt(cursor.getColumnIndex("_id")));			
		}
		
		cursor.close();
		
		return userIDList;		
	}		
	
	/**
	 * 复制用户数据，并设置指定的用户ID和状态
	 * @return
	 * @throws JSONException 
	 */
	public MTUser prepareFriendLocalDataUpdate(int curUserID,MTUser friendDynamicData,int curUserStatus) throws JSONException{
		// Builds a new object rather than changing friendDynamicData, so the caller's object keeps
		// its own id and status.
		MTUser mtVIPUser = new MTUser();	
		
		// The id comes from curUserID, not from friendDynamicData, so the copy can be written
		// under a different user's row.
		mtVIPUser.setUserId(curUserID);
		mtVIPUser.setUserName(friendDynamicData.getUserName());
		mtVIPUser.setUserImage(friendDynamicData.getUserImage());
		mtVIPUser.setUpdateTime(friendDynamicData.getUpdateTime());
		
		mtVIPUser.setTel(friendDynamicData.getTel());
		mtVIPUser.setEmail(friendDynamicData.getEmail());
		mtVIPUser.setNickName(friendDynamicData.getNickName());
		// Static profile fields and the dynamic location and meet fields are both copied, so the
		// result carries values for both tables; NearbyShow and FriRecom are not copied.
		mtVIPUser.setCheckFriend(friendDynamicData.getCheckFriend());
		mtVIPUser.setShareLoc(friendDynamicData.getShareLoc());
		mtVIPUser.setShareVIPLoc(friendDynamicData.getShareVIPLoc());
		mtVIPUser.setMajor(friendDynamicData.getMajor());
		mtVIPUser.setCity(friendDynamicData.getCity());
		mtVIPUser.setHobby(friendDynamicData.getHobby());
		mtVIPUser.setJob(friendDynamicData.getJob());
		mtVIPUser.setCompany(friendDynamicData.getCompany());
		mtVIPUser.setSchool(friendDynamicData.getSchool());
		mtVIPUser.setMotto(friendDynamicData.getMotto());	
		mtVIPUser.setLocation(friendDynamicData.getLocation());
		mtVIPUser.setAddress(friendDynamicData.getAddress());		
		
		mtVIPUser.setCurrentMeet(friendDynamicData.getCurrentMeet());
		mtVIPUser.setCurrentProcess(friendDynamicData.getCurrentProcess());
		mtVIPUser.setCurrentInitDistance(friendDynamicData.getCurrentInitDistance());		
	
		// The status comes from the caller instead of the source object.
		mtVIPUser.setStatus(curUserStatus);
		
		return mtVIPUser;
	}	
	
	/**
	 * 处理从云端获取到的用户数据，转化成本地数据
	 * @return MTUser
	 * @throws JSONException 
	 */
	public MTUser prepareUserCloudDataToDB(JSONObject jUserObj) throws JSONException{
		MTUser mtUser = new MTUser();
		
		// getInt and getString throw JSONException when a key is missing, so one absent field
		// aborts the whole conversion and no MTUser is returned.
		mtUser.setUserId(jUserObj.getInt("_id"));
		mtUser.setUserName(jUserObj.getString("_name"));	
		// The image arrives as a JSON string and is stored as that string's bytes in the platform
		// default charset, not decoded.
		mtUser.setUserImage(jUserObj.getString("_image").getBytes());
		mtUser.setUpdateTime(jUserObj.getString("_updatetime"));			
		mtUser.setTel(jUserObj.getString("Tel"));
		mtUser.setEmail(jUserObj.getString("Email"));
		mtUser.setNickName(jUserObj.getString("NickName"));
		mtUser.setCheckFriend(jUserObj.getString("CheckFriend"));		
		mtUser.setShareLoc(jUserObj.getString("ShareLoc"));
		mtUser.setShareVIPLoc(jUserObj.getString("ShareVIPLoc"));
		mtUser.setNearbyShow(jUserObj.getString("NearbyShow"));
		mtUser.setFriRecom(jUserObj.getString("FriRecom"));							
		mtUser.setMajor(jUserObj.getString("Major"));
		// The JSON key Nativeplace fills the city field, matching the column mapping used for the
		// database.
		mtUser.setCity(jUserObj.getString("Nativeplace"));
		mtUser.setHobby(jUserObj.getString("Hobby"));
		mtUser.setJob(jUserObj.getString("Job"));
		mtUser.setCompany(jUserObj.getString("Company"));
		mtUser.setSchool(jUserObj.getString("School"));				
		mtUser.setMotto(jUserObj.getString("Motto"));			
		mtUser.setLocation(jUserObj.getString("_location"));
		mtUser.setAddress(jUserObj.getString("_address"));
				
		mtUser.setCurrentMeet(jUserObj.getString("CurrentMeet"));
		mtUser.setCurrentProcess(jUserObj.getString("CurrentProcess"));
		mtUser.setCurrentInitDistance(jUserObj.getString("CurrentInitDistance"));
		// Status is fixed at 0 here, while the other prepare methods take it as a parameter.
		mtUser.setStatus(0);
		
		return mtUser;
	}			
	  
	/**
	 * 从云端读取动态用户数据并封装
	 * @param jUserObj
	 * @param status
	 * @return
	 * @throws JSONException
	 */
	public MTUser prepareDynamicUserCloudDataToDB(JSONObject jUserObj,int status) throws JSONException{
		MTUser mtUser = new MTUser();
		
		// Reads only the keys that dynamicUser stores, plus the id, so a JSON object lacking
		// profile keys such as Major still converts.
		mtUser.setUserId(jUserObj.getInt("_id"));
		mtUser.setUserName(jUserObj.getString("_name"));	
		mtUser.setNickName(jUserObj.getString("NickName"));
		mtUser.setUpdateTime(jUserObj.getString("_updatetime"));
		mtUser.setUserImage(jUserObj.getString("_image").getBytes());
		
		mtUser.setTel(jUserObj.getString("Tel"));
		mtUser.setEmail(jUserObj.getString("Email"));
		mtUser.setShareLoc(jUserObj.getString("ShareLoc"));
		mtUser.setShareVIPLoc(jUserObj.getString("ShareVIPLoc"));
		mtUser.setLocation(jUserObj.getString("_location"));
		mtUser.setAddress(jUserObj.getString("_address"));
		
		mtUser.setCurrentMeet(jUserObj.getString("CurrentMeet"));
		mtUser.setCurrentProcess(jUserObj.getString("CurrentProcess"));
		mtUser.setCurrentInitDistance(jUserObj.getString("CurrentInitDistance"));	
		// The caller's status is stored as given and becomes the Status column once saved.
		mtUser.setStatus(status);
		
		return mtUser;
	}	
	
	/**
	 * 从云端读取的好友静态数据拆分成本地数据
	 * @param jUserObj
	 * @param status
	 * @return
	 * @throws JSONException
	 */
	public MTUser prepareFriendCloudDataToDB(JSONObject jUserObj
			,int status) throws JSONException{
		MTUser mtUser = new MTUser();
		
		// Requires both the profile keys and the location and meet keys; a missing key in either
		// group throws JSONException.
		mtUser.setUserId(jUserObj.getInt("_id"));
		mtUser.setUserName(jUserObj.getString("_name"));
		mtUser.setUpdateTime(jUserObj.getString("_updatetime"));
		mtUser.setUserImage(jUserObj.getString("_image").getBytes());		
		
		mtUser.setTel(jUserObj.getString("Tel"));
		mtUser.setEmail(jUserObj.getString("Email"));
		mtUser.setNickName(jUserObj.getString("NickName"));
		mtUser.setCheckFriend(jUserObj.getString("CheckFriend"));		
		mtUser.setShareLoc(jUserObj.getString("ShareLoc"));
		mtUser.setShareVIPLoc(jUserObj.getString("ShareVIPLoc"));
		mtUser.setMajor(jUserObj.getString("Major"));
		mtUser.setCity(jUserObj.getString("Nativeplace"));
		mtUser.setHobby(jUserObj.getString("Hobby"));
		mtUser.setJob(jUserObj.getString("Job"));
		mtUser.setCompany(jUserObj.getString("Company"));
		mtUser.setSchool(jUserObj.getString("School"));				
		mtUser.setMotto(jUserObj.getString("Motto"));			
		mtUser.setLocation(jUserObj.getString("_location"));
		mtUser.setAddress(jUserObj.getString("_address"));			
		
		mtUser.setCurrentMeet(jUserObj.getString("CurrentMeet"));
		mtUser.setCurrentProcess(jUserObj.getString("CurrentProcess"));
		mtUser.setCurrentInitDistance(jUserObj.getString("CurrentInitDistance"));	
		mtUser.setStatus(status);
		
		return mtUser;
	}	
	
	/**
	 * 从云端读取的成员数据拆分成本地数据
	 * @param jUserObj
	 * @param status
	 * @return
	 * @throws JSONException
	 */
	public MTUser prepareMemberCloudDataToDB(JSONObject jUserObj
						,int status) throws JSONException{
		// Needs fewer keys than the other cloud converters: Tel, Email, ShareVIPLoc and the
		// profile columns such as Major and School are not read.
		MTUser mtUser = new MTUser();
				
		mtUser.setUserId(jUserObj.getInt("_id"));
		mtUser.setUserName(jUserObj.getString("_name"));
		mtUser.setUpdateTime(jUserObj.getString("_updatetime"));
		mtUser.setUserImage(jUserObj.getString("_image").getBytes());		
		mtUser.setNickName(jUserObj.getString("NickName"));
		mtUser.setCheckFriend(jUserObj.getString("CheckFriend"));		
		mtUser.setShareLoc(jUserObj.getString("ShareLoc"));		
		mtUser.setMotto(jUserObj.getString("Motto"));	
		
		mtUser.setLocation(jUserObj.getString("_location"));
		mtUser.setAddress(jUserObj.getString("_address"));
		
		mtUser.setCurrentMeet(jUserObj.getString("CurrentMeet"));
		mtUser.setCurrentProcess(jUserObj.getString("CurrentProcess"));
		mtUser.setCurrentInitDistance(jUserObj.getString("CurrentInitDistance"));
		
		// The caller's status is stored as given, as in the other parameterised converters.
		mtUser.setStatus(status);
		return mtUser;
		
	}
	
}
