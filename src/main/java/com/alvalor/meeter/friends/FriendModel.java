/*
 * Plain holder for one entry in the alphabetical friend list: user ID, display name, motto and the
 * letter used to group and order entries. It has no logic of its own; whoever builds the list
 * fills it through the setters.
 */
package com.alvalor.meeter.friends;

// 好友列表（A-Z排序）中的一个好友
public class FriendModel {

	private int userID;
	private String name;
	private String motto;
	// 拼音首字母（A-Z）或"#"
	private String sortLetters;

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMotto() {
		return motto;
	}

	public void setMotto(String motto) {
		this.motto = motto;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
