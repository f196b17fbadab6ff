package com.alvalor.meeter.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class MTAddrDao {

	/**
	 * The field is static, so every constructor call replaces the one handle that all instances
	 * and all methods here share.
	 */
	private static SQLiteDatabase database;

	public static final String INSERT_TABLE_SQL_ADDR = "insert into favAddr "
			+ "(_location,_address,Place,_image)";

	public static final String INSERT_TABLE_SQL_HISTORY_ADDR = "insert into historyAddr "
			+ "(_location,_address,Place,_image)";

	/**
	 * Both inserts use this suffix, so its four placeholders must stay aligned with the four
	 * columns named in each insert prefix.
	 */
	private static final String STATIC_ADDR_VALUES = "values(?, ?, ?, ?)";

	public static final String UPDATE_TABLE_SQL_ADDR = "update favAddr "
			+ "set _location= ?,_address= ?,Place= ?,_image= ?"
			+ " where _id = ? ";
	
	//Constructor
	/**
	 * MTAddrDao constructor
	 * TODO database maybe need to only initialization once instead of any times of calling constructor
	 * @param context
	 */
	public MTAddrDao(Context context) {
		database = MDataBaseHelper.getInstance(context);
	}

	/**
	 * save one address to DB
	 * 
	 * @param addr
	 */
	public int saveAddrDB(MTMeet addr) {
		database.execSQL(INSERT_TABLE_SQL_ADDR + STATIC_ADDR_VALUES,
				new Object[] { addr.getLocation(), addr.getAddress(),
						addr.getPlace(), addr.getImage() });
		// LAST_INSERT_ROWID is tracked per connection, so this query must run on the same database
		// right after the insert to return the new row's _id.
		Cursor rawQuery = database.rawQuery(
				"select LAST_INSERT_ROWID() ", null);// 查询返回数据集合
		rawQuery.moveToFirst();
		int addrId = rawQuery.getInt(0);
		rawQuery.close();
		return addrId;
	}

	/**
	 * update one address's content
	 * 
	 * @param address
	 */
	public void updateAddrDB(MTMeet address) {
		// Arguments bind in placeholder order, with the _id from getAddrId last; if no row has
		// that _id, nothing changes and no error is raised.
		database.execSQL(
				UPDATE_TABLE_SQL_ADDR,
				new Object[] { address.getLocation(), address.getAddress(),
						address.getPlace(), address.getImage(),
						address.getAddrId() });
	}
	
	/**
	 * save one history address to DB
	 * 
	 * @param addr
	 */
	public int saveHistoryAddrDB(MTMeet addr) {
		database.execSQL(INSERT_TABLE_SQL_HISTORY_ADDR + STATIC_ADDR_VALUES,
				new Object[] { addr.getLocation(), addr.getAddress(),
						addr.getPlace(), addr.getImage() });
		// This has the same ordering rule as the favourite insert: it must directly follow the
		// insert on this connection.
		Cursor rawQuery = database.rawQuery(
				"select LAST_INSERT_ROWID() ", null);// 查询返回数据集合
		rawQuery.moveToFirst();
		int addrId = rawQuery.getInt(0);
		rawQuery.close();
		return addrId;
	}

	/**
	 * delete address from DB
	 * 
	 * @param id
	 */
	public void deleteAddrDB(Integer id) {
		// A null id throws NullPointerException from toString before the statement runs.
		database.execSQL("delete from favAddr"
				+ " where _id = ? ", new Object[] { id.toString() });
	}

	/**
	 * delete history address from DB
	 * 
	 * @param id
	 */
	public void deleteHistoryAddrDB(Integer id) {
		database.execSQL("delete from historyAddr"
				+ " where _id = ? ", new Object[] { id.toString() });
	}

	/**
	 * search address form DB
	 * 
	 * @param addrPlace
	 * @return the address id, or 100000009 if no address matches
	 */
	public int searchAddrDB(String addrPlace) {
		// This value is returned unchanged when no row has this Place; when several rows match,
		// only the first row's _id is returned.
		int addrID = 100000009;
		Cursor cursor = database
				.rawQuery(
						"select _id from favAddr"
								+ " where Place = ? ",
						new String[] { addrPlace });
		if (cursor.moveToFirst()) {
			addrID = cursor.getInt(0);
		}

		cursor.close();
		return addrID;
	}
	
	/**
	 * search history address form DB
	 * 
	 * @param addrPlace
	 * @return the address id, or 100000009 if no address matches
	 */
	public int searchHistoryAddrDB(String addrPlace) {
		int addrID = 100000009;
		Cursor cursor = database
				.rawQuery(
						"select _id from historyAddr"
								+ " where Place = ? ",
						new String[] { addrPlace });
		if (cursor.moveToFirst()) {
			addrID = cursor.getInt(0);
		}

		cursor.close();
		return addrID;
	}

	/**
	 * get history address table count
	 * 
	 * @return count that indicate how many rows are in the history table
	 */
	public long getHistoryAddrCount() {
		// count(*) always yields exactly one row, so the first row is read without checking; an
		// empty table gives 0.
		Cursor rawQuery = database.rawQuery("select count(*) from historyAddr"
				+ " ", null);
		rawQuery.moveToFirst();
		long count = rawQuery.getLong(0);
		rawQuery.close();
		return count;
	}

	/**
	 * find all addresses from DB
	 * 
	 * @return addresses List<MTMeet>
	 */
	public List<MTMeet> findAllAddresses() {
		List<MTMeet> addresses = new ArrayList<MTMeet>();
		Cursor cursor = database.rawQuery("select * from favAddr"
				+ " ", null);
		// There is no ORDER BY, so list order is whatever the database returns; an empty table
		// gives an empty list.
		while (cursor.moveToNext()) {
			MTMeet address = new MTMeet();
			// Columns are looked up by name, so the result does not depend on the table's column
			// order.
			address.setAddrId(cursor.getInt(cursor.getColumnIndex("_id")));
			address.setLocation(cursor.getString(cursor
					.getColumnIndex("_location")));
			address.setAddress(cursor.getString(cursor
					.getColumnIndex("_address")));
			address.setPlace(cursor.getString(cursor.getColumnIndex("Place")));
			address.setImage(cursor.getString(cursor.getColumnIndex("_image")));
			addresses.add(address);
		}
		cursor.close();
		return addresses;
	}
	
	/**
	 * find all history addresses from DB
	 * 
	 * @return addresses List<MTMeet>
	 */
	public List<MTMeet> findAllHistoryAddresses() {
		List<MTMeet> addresses = new ArrayList<MTMeet>();
		Cursor cursor = database.rawQuery("select * from historyAddr"
				+ " ", null);
		while (cursor.moveToNext()) {
			MTMeet address = new MTMeet();
			address.setAddrId(cursor.getInt(cursor.getColumnIndex("_id")));
			address.setLocation(cursor.getString(cursor
					.getColumnIndex("_location")));
			address.setAddress(cursor.getString(cursor
					.getColumnIndex("_address")));
			address.setPlace(cursor.getString(cursor.getColumnIndex("Place")));
			address.setImage(cursor.getString(cursor.getColumnIndex("_image")));
			addresses.add(address);
		}
		cursor.close();
		return addresses;
	}
}
