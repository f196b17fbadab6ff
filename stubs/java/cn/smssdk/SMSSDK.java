/* Stand-in for Mob SMSSDK's SMSSDK (the SMS code service can't be had): getVerificationCode makes a 4-digit
 * code for the phone and "sends" it by writing the SMS text to the log (tag "SMSSDK"), where lastCode(phone) also
 * reads it back as the user reads an SMS; submitVerificationCode checks the typed code against it. Every answer
 * goes to each registered EventHandler on a background thread; a wrong code answers RESULT_ERROR with a Throwable
 * whose message is the service's JSON error {"status":468,"detail":...}. */
package cn.smssdk;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import android.content.Context;
import android.util.Log;

public class SMSSDK {

	public static final int RESULT_ERROR = 0;
	public static final int RESULT_COMPLETE = -1;
	public static final int EVENT_GET_VERIFICATION_CODE = 2;
	public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;

	private static final List<EventHandler> handlers = new CopyOnWriteArrayList<EventHandler>();
	private static final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	private static final Random random = new Random();

	// 没有服务器可连，app key 与 secret 无用
	public static void initSDK(Context context, String appKey, String appSecret, boolean readContacts) {
	}

	public static void registerEventHandler(EventHandler handler) {
		handlers.add(handler);
	}

	public static void unregisterAllEventHandler() {
		handlers.clear();
	}

	public static void getVerificationCode(String country, String phone) {
		String code = String.format("%04d", random.nextInt(10000));
		codes.put(phone, code);
		Log.i("SMSSDK", "SMS to +" + country + " " + phone + ": your Meeter verification code is " + code);
		answer(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, null);
	}

	// 最近发给该手机号的验证码（没有则为null）
	public static String lastCode(String phone) {
		return codes.get(phone);
	}

	public static void submitVerificationCode(String country, String phone, String code) {
		if (code.equals(codes.get(phone))) {
			answer(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, null);
		} else {
			answer(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR,
					new Throwable("{\"status\":468,\"detail\":\"The verification code is wrong\"}"));
		}
	}

	private static void answer(final int event, final int result, final Object data) {
		new Thread() {
			@Override
			public void run() {
				for (EventHandler handler : handlers) {
					handler.afterEvent(event, result, data);
				}
			}
		}.start();
	}
}
