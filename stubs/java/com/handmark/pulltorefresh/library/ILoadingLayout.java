/* Stand-in for Android-PullToRefresh's ILoadingLayout (the library is not served): the text of the loading
 * layouts shown while a refresh runs. */
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {

	void setLastUpdatedLabel(CharSequence label);
}
