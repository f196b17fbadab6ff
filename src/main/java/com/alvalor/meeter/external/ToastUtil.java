/*
 * Shows Android toast messages and does nothing when the context is null. The variants differ in
 * length (long or short), in whether the text is a string or a resource id, and in whether the
 * toast is centred on screen. msToast reuses one shared toast, changing its text instead of
 * queueing a new one, and msToastCancel hides that shared toast.
 */
package com.alvalor.meeter.external;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtil {

	/**
	 * Created by the first msToast call and kept after that, so the gravity and context of that
	 * first call stay in use.
	 */
	private static Toast mToast;

	public static void show(Context context, String info) {
		if (context!=null) {
		Toast.makeText(context, info, Toast.LENGTH_LONG).show();
		}
	}

	public static void show(Context context, int info) {
		if (context!=null) {
		Toast.makeText(context, info, Toast.LENGTH_LONG).show();
		}
	}

	public static void sShow(Context context, int info) {
		if (context!=null) {
		Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
		}
	}
	public static void  mToast(Context context,int info){
		if (context!=null) {
		Toast toast=Toast.makeText(context, info, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		}
	}
	public static void msToast(Context context,int info){//消失时间较短
		if (context!=null) {
		if (mToast == null) {
			mToast=Toast.makeText(context, info, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		}else {
			// Replaces the text of the toast that is already there, so quick repeated calls don't
			// stack.
			mToast.setText(info);
		}
		mToast.show();
		}
	}
	public static void msToastCancel(){//消失
		if (mToast != null) {
		mToast.cancel();
		}
	}
	
	public static void  mtToast(Context context,String info){
		if (context!=null) {
		Toast toast=Toast.makeText(context, info, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		}
	}
	public static void  mstToast(Context context,String info){
		if (context!=null) {
		Toast toast=Toast.makeText(context, info, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		}
	}
}
