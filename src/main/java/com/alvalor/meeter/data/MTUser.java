/*
 * Holds one user's account, profile, setting and current-activity values as a Serializable bean,
 * filled through one of three constructors or through the setters. Each constructor covers a
 * different subset of fields and leaves the rest at null or 0, so a field is set only if the path
 * that built the object set it. Company and motto are the only values that are normalised: their
 * getters and setters turn null into an empty string. Every other getter returns the stored value
 * unchanged.
 */
package com.alvalor.meeter.data;

import java.io.Serializable;

public class MTUser implements Serializable{
	
	private int userId;	
	private String userName;
	private String password;
	private String updateTime;
	/**
	 * Stored and returned by reference, so the constructors, the getter and the setter share the
	 * caller's array, and changing its bytes changes this user's image.
	 */
	private byte[] userImage;
	private String tel;
	private String email;
	private String nickName;
	private String city;
	private String major;
	private String hobby;
	private String job;
	private String company;
	private String school;
	private String motto;
	private String checkFriend;
	private String shareLoc;
	private String shareVIPLoc;
	private String nearbyShow;
	private String friRecom;
	private String currentProcess;
	private String currentInitDistance;
	private String currentMeet;
	private String location;
	private String address;
	private int friendship;
	private int status;
	/**
	 * Leaves every field null or 0, for callers that fill values one by one through setters.
	 */
	public MTUser(){
	}

	/**
	 * Sets only id, name, image and currentProcess; all profile and setting fields stay null.
	 */
	public MTUser(int userId, String userName, byte[] userImage, String currentProcess){
		this.userId=userId;
		this.userName=userName;
		this.currentProcess=currentProcess;
		this.userImage=userImage;
		
	}
	
	/**
	 * Only this constructor sets friendship, while password, the setting strings and
	 * currentProcess stay null. Company and motto are assigned directly, so they can hold null
	 * here, though their getters still return an empty string.
	 */
	public MTUser(int userId,int friendship, String userName, byte[] userImage,String tel, String email, String nickName, 
			 String major, String city,String hobby, String job, String company, String school, String motto
			 ){
		this.userId=userId;
		this.friendship=friendship;
		this.userName=userName;
		this.userImage=userImage;
		this.tel=tel;
		this.email=email;
		this.nickName=nickName;
		this.major=major;
		this.city=city;
		this.hobby=hobby;
		this.job=job;
		this.company=company;
		this.school=school;
		this.motto=motto;
		
	}
	
	
	/**
	 * Sets the password and setting strings along with the profile; friendship and status stay 0,
	 * and updateTime, location, address, currentMeet and currentInitDistance stay null until their
	 * setters run.
	 */
	public MTUser(int userId, String userName, String password, byte[] userImage,String tel, String email, String nickName,
			String checkFriend, String shareLoc, String shareVIPLoc, String nearbyShow, String friRecom,
			 String major, String city,String hobby, String job, String company, String school, String motto,
			 String currentProcess){
		this.userId=userId;
		this.userName=userName;
		this.password=password;
		this.userImage=userImage;
		this.tel=tel;
		this.email=email;
		this.nickName=nickName;
		this.checkFriend=checkFriend;
		this.shareLoc=shareLoc;
		this.shareVIPLoc=shareVIPLoc;
		this.nearbyShow=nearbyShow;
		this.friRecom=friRecom;
		this.major=major;
		this.city=city;
		this.hobby=hobby;
		this.job=job;
		this.company=company;
		this.school=school;
		this.motto=motto;
		this.currentProcess=currentProcess;
		
	}

	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	
	public int getFriendship() {
		return friendship;
	}
	public void setFriendship(int friendship) {
		this.friendship = friendship;
	}
	
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	
	public byte[] getUserImage() {
		return userImage;
	}
	public void setUserImage(byte[] userImage) {
		this.userImage = userImage;
	}
	
	public String getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	
	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}


	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getCheckFriend() {
		return checkFriend;
	}

	public void setCheckFriend(String checkFriend) {
		this.checkFriend = checkFriend;
	}

	public String getShareLoc() {
		return shareLoc;
	}

	public void setShareLoc(String shareLoc) {
		this.shareLoc = shareLoc;
	}

	public String getShareVIPLoc() {
		return shareVIPLoc;
	}

	public void setShareVIPLoc(String shareVIPLoc) {
		this.shareVIPLoc = shareVIPLoc;
	}

	public String getNearbyShow() {
		return nearbyShow;
	}

	public void setNearbyShow(String nearbyShow) {
		this.nearbyShow = nearbyShow;
	}

	public String getFriRecom() {
		return friRecom;
	}

	public void setFriRecom(String friRecom) {
		this.friRecom = friRecom;
	}

	public String getMajor() {
		return major;
	}

	public void setMajor(String major) {
		this.major = major;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getHobby() {
		return hobby;
	}

	public void setHobby(String hobby) {
		this.hobby = hobby;
	}

	public String getJob() {
		return job;
	}

	public void setJob(String job) {
		this.job = job;
	}

	public String getCompany() {
		// A null field, possible when a constructor assigned null, is read as an empty string, so
		// callers never receive null.
		return company!=null?company: "";
	}

	/**
	 * Null becomes an empty string, so after this call the field itself is never null.
	 */
	public void setCompany(String company) {
		if(company!=null)
		this.company = company;
		else this.company = "";
	}

	public String getSchool() {
		return school;
	}

	public void setSchool(String school) {
		this.school = school;
	}

	public String getMotto() {
		return motto !=null ? motto : "";
	}

	/**
	 * As with company, a null motto is stored as an empty string.
	 */
	public void setMotto(String motto) {
		if(motto!=null)
		this.motto = motto;
		else this.motto = "";
	
	}

	public String getCurrentProcess() {
		return currentProcess;
	}

	public void setCurrentProcess(String currentProcess) {
		this.currentProcess = currentProcess;
	}

	public String getCurrentInitDistance() {
		return currentInitDistance;
	}

	public void setCurrentInitDistance(String currentInitDistance) {
		this.currentInitDistance = currentInitDistance;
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

	public String getCurrentMeet() {
		return currentMeet;
	}

	public void setCurrentMeet(String currentMeet) {
		this.currentMeet = currentMeet;
	}

	/**
	 * No constructor assigns status, so it reads 0 until setStatus is called.
	 */
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

}
