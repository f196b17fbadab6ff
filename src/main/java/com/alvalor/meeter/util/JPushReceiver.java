/*
 * Handles JPush notification broadcasts in two steps. First it stores non-invitation notices as
 * message-box rows through MTMessageDao. Then it re-sends every received notification, with its
 * original extras plus DataSource "JPush", as NOTIFICATION_RECEIVED_ACTION. Other broadcast
 * actions are ignored.
 */
package com.alvalor.meeter.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.alvalor.meeter.data.MTMessage;
import com.alvalor.meeter.data.MTMessageDao;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JPush自定义广播接收器：收到通知后存入消息盒子（通知类，"1"），
 * 再以NOTIFICATION_RECEIVED_ACTION转发给正在显示的界面（如MainVIP_Activity的震动提醒）
 */
public class JPushReceiver extends BroadcastReceiver {

	public static final String NOTIFICATION_RECEIVED_ACTION = "com.alvalor.meeter.NOTIFICATION_RECEIVED_ACTION";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			return;
		}
		Bundle bundle = intent.getExtras();
		String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
		try {
			// A push without extras is parsed as an empty object, so every optString below yields
			// "" and the notice is still stored.
			JSONObject extraObj = new JSONObject(extras == null ? "{}" : extras);
			if (!"0".equals(extraObj.optString("NotificationType"))) { // 邀请类("0")由InvitationFragment从云端建立，不存
				saveNotice(context, bundle.getString(JPushInterface.EXTRA_ALERT), extraObj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Runs even when parsing failed, so listeners hear of every received notification.
		Intent nIntent = new Intent(NOTIFICATION_RECEIVED_ACTION);
		nIntent.putExtras(bundle);
		nIntent.putExtra("DataSource", "JPush");
		context.sendBroadcast(nIntent);
	}

	// 推送附加字段：NotificationType, NotificationSubType, MeetID, SenderID, Time
	private void saveNotice(Context context, String alert, JSONObject extraObj) {
		MTMessageDao mtMessageDao = new MTMessageDao(context);
		// 消息ID取收到时间（秒），与已有ID重复时顺延
		int messageID = (int) (System.currentTimeMillis() / 1000);
		while (mtMessageDao.findMessage(messageID) != null) {
			messageID++;
		}
		MTMessage mtMessage = new MTMessage();
		mtMessage.setMessageId(messageID);
		mtMessage.setMessageType("1");
		mtMessage.setMessageSubType(extraObj.optString("NotificationSubType"));
		mtMessage.setContent(alert);
		mtMessage.setMeetId(extraObj.optString("MeetID"));
		mtMessage.setSenderId(extraObj.optString("SenderID"));
		// Without a Time extra, the receive time in milliseconds is stored as text.
		mtMessage.setTime(extraObj.optString("Time", String.valueOf(System.currentTimeMillis())));
		mtMessage.setStatus(0);
		mtMessageDao.saveMessageDB(mtMessage);
	}
}
