/*
 * Holds one meeting or one saved address as plain mutable fields, serializable so a whole instance
 * can be passed as one object. MTAddrDao uses only the address part. When inserting or updating,
 * it reads location, address, place and image through the getters. When reading rows back, it
 * fills addrId and those same four fields through the setters. Each constructor fills a different
 * subset and leaves every other field at its Java default (0 for ints, null for objects), so
 * callers must not assume a field holds a value unless their constructor or a setter put it there.
 */
package com.alvalor.meeter.data;

import java.io.Serializable;

public class MTMeet implements Serializable {

	private int meetId;

	private String topic;

	private String updateTime;

	private String startTime;

	private String endTime;

	private String address;

	/**
	 * Row id of the address in favAddr or historyAddr. updateAddrDB uses it in its where clause,
	 * so an instance that never had it set (left at 0) only updates a row whose _id is 0.
	 */
	private int addrId;

	private String location;

	private String place;

	/**
	 * MTAddrDao writes this to the _image column and reads it back from there; the constructors'
	 * snapshot parameter is stored here.
	 */
	private String image;

	private String important;

	private int organizer;

	private String releaseTime;

	private String closeTime;

	private String activityRemind;

	private String takeoffRemind;

	private String pendingList;

	private String refuseList;

	private String lateList;

	private String isPublic;

	/**
	 * Boxed, so it stays null until setReleaseStatus is called, since no constructor sets it.
	 * Unboxing that null result into a boolean throws NullPointerException.
	 */
	private Boolean releaseStatus;

	private String brief;

	private String memberList;

	private String memberStatus;

	private int status;

	public MTMeet() {
	}

	/**
	 * The overloads are told apart only by parameter count and types. This one takes eight
	 * arguments, ending with snapshot and memberList; fields not listed here stay 0 or null.
	 */
	public MTMeet(int meetId, String topic, String address, String startTime,
			String endTime, String important, String snapshot,
			String memberList) {
		this.meetId = meetId;
		this.topic = topic;
		this.address = address;
		this.startTime = startTime;
		this.endTime = endTime;
		this.important = important;
		this.image = snapshot;
		this.memberList = memberList;
	}

	public MTMeet(int meetId, String topic, int organizer, String startTime,
			String address) {
		this.meetId = meetId;
		this.topic = topic;
		this.organizer = organizer;
		this.startTime = startTime;
		this.address = address;
	}

	/**
	 * Address-only form matching the favAddr row columns. image stays null, so saving this
	 * instance through MTAddrDao passes null for the _image value.
	 */
	public MTMeet(int addrId, String location, String address, String place) {
		this.addrId = addrId;
		this.location = location;
		this.address = address;
		this.place = place;
	}

	/**
	 * Starts with the same int, String, String, String as the eight-argument form, but takes five
	 * arguments ending with an int status, so the argument count picks this one.
	 */
	public MTMeet(int meetId, String topic, String address, String startTime,
			int status) {
		this.meetId = meetId;
		this.topic = topic;
		this.address = address;
		this.startTime = startTime;
		this.status = status;
	}

	/**
	 * Sets every field except meetId, addrId, updateTime and releaseStatus; meetId stays 0 until
	 * setMeetId is called.
	 */
	public MTMeet(int organizer, String snapshot, String location,
			String place, String address, String topic, String releaseTime,
			String startTime, String endTime, String closeTime,
			String activityRemind, String takeoffRemind, String important,
			String isPublic, String brief, String memberList,
			String pendingList, String refuseList, String lateList,
			String memberStatus, int status) {
		this.organizer = organizer;
		this.image = snapshot;
		this.location = location;
		this.place = place;
		this.address = address;
		this.topic = topic;
		this.releaseTime = releaseTime;
		this.startTime = startTime;
		this.endTime = endTime;
		this.closeTime = closeTime;
		this.activityRemind = activityRemind;
		this.takeoffRemind = takeoffRemind;
		this.important = important;
		this.isPublic = isPublic;
		this.brief = brief;
		this.memberList = memberList;
		this.pendingList = pendingList;
		this.refuseList = refuseList;
		this.lateList = lateList;
		this.memberStatus = memberStatus;
		this.status = status;
	}

	public int getMeetId() {
		return meetId;
	}

	public void setMeetId(int meetId) {
		this.meetId = meetId;
	}

	/**
	 * Returns 0 when no constructor or setter has set addrId, for example for an instance built by
	 * the five-argument constructors.
	 */
	public int getAddrId() {
		return addrId;
	}

	public void setAddrId(int addrId) {
		this.addrId = addrId;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	/**
	 * @Method Name: getOrganizer
	 * @Description: Get the organizer (only id)
	 * @param: @return
	 * @return int
	 */
	public int getOrganizer() {
		return organizer;
	}

	/**
	 * @Method Name: setOrganizer
	 * @Description: Set the meet organizer (only id)
	 * @param: @param organizer
	 * @return void
	 */
	public void setOrganizer(int organizer) {
		this.organizer = organizer;
	}

	public String getReleaseTime() {
		return releaseTime;
	}

	public void setReleaseTime(String releaseTime) {
		this.releaseTime = releaseTime;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getCloseTime() {
		return closeTime;
	}

	public void setCloseTime(String closeTime) {
		this.closeTime = closeTime;
	}

	public String getPendingList() {
		return pendingList;
	}

	public void setPendingList(String pendingList) {
		this.pendingList = pendingList;
	}

	public String getRefuseList() {
		return refuseList;
	}

	public void setRefuseList(String refuseList) {
		this.refuseList = refuseList;
	}

	public String getLateList() {
		return lateList;
	}

	public void setLateList(String lateList) {
		this.lateList = lateList;
	}

	public String getActivityRemind() {
		return activityRemind;
	}

	public void setActivityRemind(String activityRemind) {
		this.activityRemind = activityRemind;
	}

	public String getTakeoffRemind() {
		return takeoffRemind;
	}

	public void setTakeoffRemind(String takeoffRemind) {
		this.takeoffRemind = takeoffRemind;
	}

	public String getImportant() {
		return important;
	}

	public void setImportant(String important) {
		this.important = important;
	}

	public String getIsPublic() {
		return isPublic;
	}

	public void setIsPublic(String isPublic) {
		this.isPublic = isPublic;
	}

	public String getBrief() {
		return brief;
	}

	public void setBrief(String brief) {
		this.brief = brief;
	}

	public Boolean getReleaseStatus() {
		return releaseStatus;
	}

	public void setReleaseStatus(Boolean releaseStatus) {
		this.releaseStatus = releaseStatus;
	}

	public String getMemberList() {
		return memberList;
	}

	public void setMemberList(String memberList) {
		this.memberList = memberList;
	}

	public String getMemberStatus() {
		return memberStatus;
	}

	public void setMemberStatus(String memberStatus) {
		this.memberStatus = memberStatus;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

}
