/* Stand-in for Mob SMSSDK's EventHandler (the SMS code service can't be had): the callback that SMSSDK calls,
 * on a background thread, with each answer. */
package cn.smssdk;

public class EventHandler {

	// event: SMSSDK.EVENT_*; result: SMSSDK.RESULT_COMPLETE or RESULT_ERROR; data: null, or the Throwable of an error
	public void afterEvent(int event, int result, Object data) {
	}
}
