/* Stand-in for baoyz's SwipeMenuCreator (the SwipeMenuListView library is not served): fills the swipe menu of a
 * row with its items. */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {

	void create(SwipeMenu menu);
}
