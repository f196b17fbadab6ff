/*
 * Application that holds an app-wide language string, set to "zh_cn" on each process start and
 * changeable through the setter.
 */
package com.alvalor.meeter.util;

import android.app.Application;

public class Data extends Application {
	private String language = null;

	public String getLanguage(){
		return language;
	}
	public void setLanguage(String sel){
		language = sel;
	}
	
	@Override
	public void onCreate() {
		language = "zh_cn";
		super.onCreate();
	}
}
