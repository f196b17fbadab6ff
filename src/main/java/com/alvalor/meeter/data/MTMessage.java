/*
 * Plain holder for one message-box entry, filled and read through getters and setters that do no
 * checks. The type and status values are codes described on their fields. meetId and senderId are
 * kept as strings, and time as text.
 */
package com.alvalor.meeter.data;

// 消息盒子中的一条消息（邀请或通知）
public class MTMessage {

	/**
	 * Stays 0 until setMessageId is called, as do the other int fields.
	 */
	private int messageId;

	// "0"为邀请，"1"为通知
	private String messageType;

	private String messageSubType;

	private String content;

	private String meetId;

	private String senderId;

	/**
	 * Kept as text; callers do any parsing.
	 */
	private String time;

	// 0未读，1已读，2已接受，3已拒绝
	private int status;

	public MTMessage() {
	}

	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getMessageSubType() {
		return messageSubType;
	}

	public void setMessageSubType(String messageSubType) {
		this.messageSubType = messageSubType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getMeetId() {
		return meetId;
	}

	public void setMeetId(String meetId) {
		this.meetId = meetId;
	}

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
