/*
 * Turns a meeting alarm broadcast into a user notification. onReceive reads the meeting's extras
 * and builds the reminder text from localized string resources. It then vibrates or plays the
 * default notification sound if the "MEETER" preferences ask for it. Finally it hands the text to
 * sendNotification, which posts it with an id derived from the meeting id, so a meeting's first
 * and second reminders do not replace each other.
 */
package com.alvalor.meeter.util;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.alvalor.meeter.MainActivity;
import com.alvalor.meeter.R;

import java.util.List;

public class EventAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle aBundle = new Bundle();
		// Replaces the empty bundle just made. The intent must carry MeetID, ReminderType,
		// MeetTopic and ReminderValue, plus MeetTime as a decimal millisecond string, or parseLong
		// throws.
		aBundle = intent.getExtras(); 
		int meetID = aBundle.getInt("MeetID");
    	String reminderType = aBundle.getString("ReminderType");
    	String meetTopic = aBundle.getString("MeetTopic");
    	String reminderValue = aBundle.getString("ReminderValue");
    	long time = Long.parseLong(aBundle.getString("MeetTime"));
    	String meetTime = MDate.getShortStringDate(time);
    	String meetPlace = aBundle.getString("MeetPlace");
    	
    	StringBuffer meetAlarmMessage = new StringBuffer();
    	// Keeps the reminder value minus either form of the "before" text (before or before_en) as
    	// the lead time. If neither occurs, nothing is added and the message begins with the
    	// "later" text.
    	if(reminderValue.contains(context.getString(R.string.before))){
    		meetAlarmMessage.append(reminderValue.replace(context.getString(R.string.before), ""));
    	}
    	if(reminderValue.contains(context.getString(R.string.before_en))){
    		meetAlarmMessage.append(reminderValue.replace(context.getString(R.string.before_en), ""));
    	}
    	
    	// Message order: lead time, "later", comma, topic, "will begin", comma, then the action
    	// hint chosen below.
    	meetAlarmMessage.append(context.getString(R.string.later));
    	meetAlarmMessage.append(context.getString(R.string.comma));
    	meetAlarmMessage.append(meetTopic);
    	meetAlarmMessage.append(context.getString(R.string.will_begin));
    	meetAlarmMessage.append(context.getString(R.string.comma));
    	
    	// Only the takeoff reminder type gets the set-off hint; every other type gets the
    	// remember-the-meeting text.
    	if(reminderType.equals(context.getString(R.string.takeoff_reminder))){
    		meetAlarmMessage.append(context.getString(R.string.ready_to_setoff));
    	}else{
    		meetAlarmMessage.append(context.getString(R.string.remember_the_meet));
    	}
    	
    	// 查询声音与震动的提醒设置
    	SharedPreferences cPreference = context.getSharedPreferences("MEETER", Context.MODE_PRIVATE);
		// Both toggles default to off when the key is missing, for example after logout clears the
		// preferences.
		boolean vibration_on = cPreference.getBoolean("vibration_noti", false);
		if(vibration_on == true){
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(400);
		}
		boolean vioce_on = cPreference.getBoolean("voice_noti", false);
		if(vioce_on == true){
			Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone ringtoneSound = RingtoneManager.getRingtone(context, ringtoneUri);
			// getRingtone may return null when no ringtone can be resolved, and playback is then
			// skipped.
			if (ringtoneSound != null) {
				ringtoneSound.play();
			}
		}
    	sendNotification(context, reminderType, String.valueOf(meetID), meetAlarmMessage.toString());
    	
	}
	
 // Post a notification to remind the user.
    private void sendNotification(Context context, String alertType, String meetID, String message) {
    	String ns = Context.NOTIFICATION_SERVICE;
    	// The id is the meeting id's digits followed by "11" for the first reminder or "22"
    	// otherwise, so meeting 7 gives 711 or 722. Ids of eight or more digits can push the
    	// result past int range, and Integer.valueOf then throws NumberFormatException.
    	String subID = "22";  // 第一次提醒:MeetID+11  第二次提醒:MeetID+22
    	if(alertType.equals(context.getString(R.string.first_reminder))){subID ="11";}
    	int messageID = Integer.valueOf(meetID + subID);
    	
    	NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(ns);
	    	// 创建消息构造器
	        NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(context);  
	        // Title and ticker are both the app name followed by the reminder type.
	        mBuilder.setContentTitle(context.getString(R.string.app_name)+alertType)  
	               .setContentText(message)  
	               .setTicker(context.getString(R.string.app_name)+alertType)
	               .setWhen(System.currentTimeMillis())
	               .setPriority(NotificationCompat.PRIORITY_DEFAULT)
	               .setOngoing(false)
	               .setSmallIcon(R.drawable.ic_launcher);
	        
	        Intent intent = new Intent(context, MainActivity.class);
	        // Brings an existing MainActivity to the top instead of stacking a new one.
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); 
	        // Every notification uses request code 0 and an identical intent, so all of them share
	        // one PendingIntent.
	        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
	        mBuilder.setContentIntent(pendingIntent);
	        mBuilder.setAutoCancel(true);   
	        mNotificationManager.notify(messageID, mBuilder.build());
	}
	
	/**
	 * Returns false only when the top running task belongs to another package; an empty task list
	 * counts as foreground.
	 */
	public boolean isAppForground(Context mContext) {  
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);  
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);  
        if (!tasks.isEmpty()) {  
            ComponentName topActivity = tasks.get(0).topActivity;  
            if (!topActivity.getPackageName().equals(mContext.getPackageName())) {  
                return false;  
            }  
        }  
        return true;  
    }
}
