/* Stand-in for the JPush Android SDK's TagAliasCallback (the SDK is not served and needs the phone's push
 * service): told the result of JPushInterface.setAliasAndTags, 0 meaning done. */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {

	void gotResult(int code, String alias, Set<String> tags);
}
