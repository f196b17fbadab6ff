/*
 * Holds the data for one row of a menu list, and the constructor used decides which kind of row it
 * is. The kinds are a profile row with image, name and ID; a blank spacer carrying only text; a
 * sub-row with its own icon and divider flag; or a main row with icon, counter text and divider
 * flag. Fields not set by the chosen constructor stay at Java defaults (null, 0, false), except
 * the counter, and setters can change nearly every field later.
 */
package com.alvalor.meeter;

import android.graphics.Bitmap;

public class MenuList_Item {

	private Bitmap profileImage;
	private String userName; 
	private String userID; 

	private String title;
	private int icon;
	/**
	 * Counter text is kept as a String, not a number; it reads "0" unless the five-argument
	 * constructor or setCount replaces it, and that constructor can store null.
	 */
	private String count = "0";
	private boolean isCounterVisible = false;
	private boolean isDividerVisible = false;
	/**
	 * Divider flag for sub-rows, kept apart from the main-row divider flag so each kind of row can
	 * set its own.
	 */
	private boolean isSDividerVisible = false;
	
	private String blankTextSpace;
	
	private String subTitle;
	private int subIcon;
	
	boolean isHeader;
	
	/**
	 * Leaves every field at its default, for callers that fill the item through setters.
	 */
	public MenuList_Item(){

	}

	public MenuList_Item(Bitmap profileImage, String userName, String userID){
		this.profileImage = profileImage;
		this.userName = userName;
		this.userID = userID;
	}
	
	public MenuList_Item(String blankTextSpace){
		this.blankTextSpace = blankTextSpace;
	}
	
	public MenuList_Item(String subTitle, int subIcon, boolean isSDividerVisible){
		this.subTitle = subTitle;
		this.subIcon = subIcon;
		this.isSDividerVisible = isSDividerVisible;
	}
	
	public MenuList_Item(String title, int icon, boolean isCounterVisible, String count, boolean isDividerVisible){

		this.title = title;
		this.icon = icon;
		this.isCounterVisible = isCounterVisible;
		this.count = count;
		this.isDividerVisible = isDividerVisible;
	}

	public Bitmap getProfileImage(){
		return profileImage;
	}
	
	public String getUserName(){
		return userName;
	}
	
	public String getUserID(){
		return userID;
	}
	
	public String getTitle(){
		return title;
	}

	public int getIcon(){
		return icon;
	}
	
	public String getCount(){
		return count;
	}

	public boolean getCounterVisibility(){
		return isCounterVisible;
	}
	
	public boolean getDividerVisibility(){
		return isDividerVisible;
	}
	
	public boolean getSDividerVisibility(){
		return isSDividerVisible;
	}
	
	public String getBlankSpace(){
		return blankTextSpace;
	}
	
	public String getSubTitle(){
		return subTitle;
	}
	
	public int getSubIcon(){
		return subIcon;
	}
	
	public void setProfileImage(Bitmap profileImage){
		this.profileImage = profileImage;
	}
	
	public void setUserName(String userName){
		this.userName = userName;
	}
	
	public void setUserID(String userID){
		this.userID = userID;
	}
	
	public void setTitle(String title){
		this.title = title;
	}

	public void setIcon(int icon){
		this.icon = icon;
	}

	public void setCount(String count){
		this.count = count;
	}
	
	public void setBlankSpace(String blankTextSpace){
		this.blankTextSpace = blankTextSpace; 
	}
	
	public void setSubTitle(String subTitle){
		this.subTitle = subTitle; 
	}
	
	public void setSubIcon(int subIcon){
		this.subIcon = subIcon; 
	}
	
	public void setCounterVisibility(boolean isCounterVisible){
		this.isCounterVisible = isCounterVisible;
	}
	
	public void setDividerVisibility(boolean isDividerVisible){
		this.isDividerVisible = isDividerVisible; 
	}

	public void setSDividerVisibility(boolean isSDividerVisible){
		this.isSDividerVisible = isSDividerVisible; 
	}
}
