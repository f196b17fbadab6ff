/*
 * Stores, reads, counts and deletes rows of the messageBox table for MTMessage objects through raw
 * SQL on one SQLiteDatabase that all instances share. The constructor fills that shared handle, so
 * an instance must be built before any method runs, and building another one replaces the handle
 * for every instance. Write methods bind MTMessage getters to positional placeholders. Each read
 * method maps the same eight columns back by name through setters and returns null or an empty
 * list when no row matches. Every read method closes its cursor before returning.
 */
package com.alvalor.meeter.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class MTMessageDao {
	
	  /**
	   * Static, so every MTMessageDao reads and writes through whichever handle the most recent
	   * constructor stored.
	   */
	  private static SQLiteDatabase database; 
	  
		public MTMessageDao(Context context){
			  database=MDataBaseHelper.getInstance(context);
		  }

		 /**
		  * Appended to INSERT_TABLE_SQL_MESSAGE at call time; its eight placeholders line up, in
		  * order, with the eight columns listed there and the eight values saveMessageDB binds.
		  */
		 private static final String STATIC_MESSAGE_VALUES = "values(?, ?, ?, ?, ?, ?, ?, ?)";
		 public static final String INSERT_TABLE_SQL_MESSAGE =
	                "insert into messageBox (_id,"
	                    + "NotificationType,"
	                    + "NotificationSubType,"
	                    + "Content,"
	                    + "MeetID,"
	                    + "SenderID,"
	                    + "Time,"
	                    + "Status)";
		 /**
		  * The eight placeholders are bound in column order with _id last, because the final one
		  * belongs to the where clause; a new column needs its value placed before the id in
		  * updateMessageDB.
		  */
		 public static final String UPDATE_TABLE_SQL_MESSAGE =
	                "update messageBox set "
	                    + "NotificationType= ?,"
	                    + "NotificationSubType= ?,"
	                    + "Content= ?,"
	                    + "MeetID= ?,"
	                    + "SenderID= ?,"
	                    + "Time= ?,"
	                    + "Status= ? "
	                    + "where _id = ? ";
		  public void saveMessageDB(MTMessage message) {
			  // The row's _id comes from message.getMessageId() rather than being generated here,
			  // and the array order must match the column list of the insert.
			  database.execSQL(INSERT_TABLE_SQL_MESSAGE + STATIC_MESSAGE_VALUES,
	                    new Object[]{
						  message.getMessageId(),	  
						  message.getMessageType(),
						  message.getMessageSubType(),
						  message.getContent(),
						  message.getMeetId(),
						  message.getSenderId(),
						  message.getTime(),
						  message.getStatus()
	                  });
			  	
		  }
		  
		  public void updateMessageDB(MTMessage message) {
			  // If no row has this message's id, the update changes nothing and nothing signals
			  // it, since execSQL returns no row count.
			  database.execSQL(UPDATE_TABLE_SQL_MESSAGE,
	                    new Object[]{
						  message.getMessageType(),
						  message.getMessageSubType(),
						  message.getContent(),
						  message.getMeetId(),
						  message.getSenderId(),
						  message.getTime(),
						  message.getStatus(),
						  message.getMessageId()
	                  });
			  	
		  }
		  
		  /**
		   * The Integer is sent as its decimal text, so a null id throws NullPointerException
		   * before the query runs.
		   */
		  public MTMessage findMessage(Integer messageId){
			  MTMessage message=null;
			   Cursor cursor = database.rawQuery("select * from messageBox where _id=?", new String[]{messageId.toString()});
	    		// moveToFirst is false on an empty result, which leaves message null; only the
	    		// first row is read.
	    		if (cursor.moveToFirst()) {
	    			message = new MTMessage();
	    			message.setMessageId(cursor.getInt(cursor.getColumnIndex("_id")));
	    			message.setMessageType(cursor.getString(cursor.getColumnIndex("NotificationType")));
	    			message.setMessageSubType(cursor.getString(cursor.getColumnIndex("NotificationSubType")));
	    			message.setContent(cursor.getString(cursor.getColumnIndex("Content")));
	    			message.setMeetId(cursor.getString(cursor.getColumnIndex("MeetID")));
	    			message.setSenderId(cursor.getString(cursor.getColumnIndex("SenderID")));
	    			message.setTime(cursor.getString(cursor.getColumnIndex("Time")));
	    			message.setStatus(cursor.getInt(cursor.getColumnIndex("Status")));
	    			
	    		}	    
	    		cursor.close();
			  	return message;
		  }
		  
		  /**
		   * Returns the first row that has both the given sub type and MeetID, or null if there is
		   * none; the query has no ORDER BY, so it does not fix which row comes first when several
		   * match.
		   */
		  public MTMessage findEventMessage(String subType, String meetId){
			  MTMessage message=null;
			   Cursor cursor = database.rawQuery("select * from messageBox where NotificationSubType=? and MeetID=?", new String[]{subType,meetId});
	    		if (cursor.moveToFirst()) {
	    			message = new MTMessage();
	    			message.setMessageId(cursor.getInt(cursor.getColumnIndex("_id")));
	    			message.setMessageType(cursor.getString(cursor.getColumnIndex("NotificationType")));
	    			message.setMessageSubType(cursor.getString(cursor.getColumnIndex("NotificationSubType")));
	    			message.setContent(cursor.getString(cursor.getColumnIndex("Content")));
	    			message.setMeetId(cursor.getString(cursor.getColumnIndex("MeetID")));
	    			message.setSenderId(cursor.getString(cursor.getColumnIndex("SenderID")));
	    			message.setTime(cursor.getString(cursor.getColumnIndex("Time")));
	    			message.setStatus(cursor.getInt(cursor.getColumnIndex("Status")));
	    			
	    		}	    
	    		cursor.close();
			  	return message;
		  }
		  
		  /**
		   * Works like findEventMessage, but matches the SenderID column against friendId instead
		   * of MeetID.
		   */
		  public MTMessage findMemberMessage(String subType, String friendId){
			  MTMessage message=null;
			   Cursor cursor = database.rawQuery("select * from messageBox where NotificationSubType=? and SenderID=?", new String[]{subType,friendId});
	    		if (cursor.moveToFirst()) {
	    			message = new MTMessage();
	    			message.setMessageId(cursor.getInt(cursor.getColumnIndex("_id")));
	    			message.setMessageType(cursor.getString(cursor.getColumnIndex("NotificationType")));
	    			message.setMessageSubType(cursor.getString(cursor.getColumnIndex("NotificationSubType")));
	    			message.setContent(cursor.getString(cursor.getColumnIndex("Content")));
	    			message.setMeetId(cursor.getString(cursor.getColumnIndex("MeetID")));
	    			message.setSenderId(cursor.getString(cursor.getColumnIndex("SenderID")));
	    			message.setTime(cursor.getString(cursor.getColumnIndex("Time")));
	    			message.setStatus(cursor.getInt(cursor.getColumnIndex("Status")));
	    			
	    		}	    
	    		cursor.close();
			  	return message;
		  }
		  
		  /**
		   * Collects every row of the given type, sorted by the Time column in descending order;
		   * the list is empty, never null, when nothing matches.
		   */
		  public List<MTMessage> findAllMessage(String messageType){
			 List<MTMessage> messages=new ArrayList<MTMessage>();
			   Cursor cursor = database.rawQuery("select * from messageBox where NotificationType=? ORDER BY Time DESC", new String[]{messageType});
	    		// A fresh cursor sits before the first row, so moveToNext visits each row once and
	    		// stops after the last.
	    		while(cursor.moveToNext()){
	    			MTMessage message = new MTMessage();
	    			message.setMessageId(cursor.getInt(cursor.getColumnIndex("_id")));
	    			message.setMessageType(cursor.getString(cursor.getColumnIndex("NotificationType")));
	    			message.setMessageSubType(cursor.getString(cursor.getColumnIndex("NotificationSubType")));
	    			message.setContent(cursor.getString(cursor.getColumnIndex("Content")));
	    			message.setMeetId(cursor.getString(cursor.getColumnIndex("MeetID")));
	    			message.setSenderId(cursor.getString(cursor.getColumnIndex("SenderID")));
	    			message.setTime(cursor.getString(cursor.getColumnIndex("Time")));
	    			message.setStatus(cursor.getInt(cursor.getColumnIndex("Status")));
	    			messages.add(message);	    			
	    		}	    
	    		cursor.close();
			  	return messages;
		  }
		  
		  /**
		   * Like findAllMessage, but also filters on Status, sent as decimal text, and applies no
		   * ordering.
		   */
		  public List<MTMessage> findMessages(String messageType, Integer status){
			 List<MTMessage> messages=new ArrayList<MTMessage>();
			   Cursor cursor = database.rawQuery("select * from messageBox where NotificationType=? and Status=?", new String[]{messageType,status.toString()});
	    		while(cursor.moveToNext()){
	    			MTMessage message = new MTMessage();
	    			message.setMessageId(cursor.getInt(cursor.getColumnIndex("_id")));
	    			message.setMessageType(cursor.getString(cursor.getColumnIndex("NotificationType")));
	    			message.setMessageSubType(cursor.getString(cursor.getColumnIndex("NotificationSubType")));
	    			message.setContent(cursor.getString(cursor.getColumnIndex("Content")));
	    			message.setMeetId(cursor.getString(cursor.getColumnIndex("MeetID")));
	    			message.setSenderId(cursor.getString(cursor.getColumnIndex("SenderID")));
	    			message.setTime(cursor.getString(cursor.getColumnIndex("Time")));
	    			message.setStatus(cursor.getInt(cursor.getColumnIndex("Status")));
	    			messages.add(message);	    			
	    		}	    
	    		cursor.close();
			  	return messages;
		  }
		  
		  /**
		   * Counts rows with the given Status by stepping through every matching row, so three
		   * matching rows yield 3 and none yields 0; the work grows with the number of matches.
		   */
		  public int findNewMessageQty(Integer status){
			  int qty=0;
			   Cursor cursor = database.rawQuery("select * from messageBox where Status=?", new String[]{status.toString()});
	    		while(cursor.moveToNext()){
	    			qty++;
	    		}	    
	    		cursor.close();
			  	return qty;
		  }
		  
		  public long getMessageCount() {
		        //获得当前的信件的总数
			  	long messageCount=0;
		        // count(*) always returns exactly one row, even for an empty table, so the
		        // unchecked moveToFirst and getLong(0) read a valid value; an empty table gives 0.
		        Cursor cursor = database.rawQuery("select count(*) from messageBox ",null);
		        cursor.moveToFirst();  
		        messageCount=cursor.getLong(0);
		        cursor.close();
			  	return messageCount;
		    }
		  
		  public void deleteMessageDB(Integer messageId){
			  // The id is bound as text; a null id throws NullPointerException before the delete.
			  database.execSQL("delete from messageBox where _id = ? ", new Object[]{messageId.toString()});
		  }
		  
		  /**
		   * Removes every row whose MeetID equals the decimal text of meetId, so meetId 7 deletes
		   * rows stored with MeetID "7".
		   */
		  public void deleteMessageByMeet(Integer meetId){
			  database.execSQL("delete from messageBox where MeetID = ? ", new Object[]{meetId.toString()});
		  }

}
