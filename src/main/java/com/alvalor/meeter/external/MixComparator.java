/*
 * Orders friends by their sort letters using plain string comparison, except that # sorts after
 * every other value.
 */
package com.alvalor.meeter.external;

import com.alvalor.meeter.friends.FriendModel;

import java.util.Comparator;

// 按首字母排序好友，"#"排在最后
public class MixComparator implements Comparator<FriendModel> {

	@Override
	public int compare(FriendModel o1, FriendModel o2) {
		String l1 = o1.getSortLetters();
		String l2 = o2.getSortLetters();
		if (l1.equals(l2)) {
			return 0;
		} else if (l1.equals("#")) {
			return 1;
		} else if (l2.equals("#")) {
			return -1;
		}
		return l1.compareTo(l2);
	}
}
