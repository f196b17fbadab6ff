/*
 * Converts between epoch-millisecond times and display strings using shared static
 * SimpleDateFormat instances in the default locale. Several helpers shorten a formatted date by
 * comparing fixed-length prefixes with a reference string of the same layout, so callers must pass
 * strings whose character positions match the patterns below. reminderTime maps localized reminder
 * labels to lead times in milliseconds. descendingDate sorts meetings with the latest start time
 * first.
 */
package com.alvalor.meeter.util;

import android.content.Context;

import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MTMeet;

import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class MDate {
	
	/**
	 * In this layout characters 0-3 are the year, 0-6 the year and month, 0-9 the full date, and
	 * index 11 starts the weekday; the prefix helpers below rely on these positions.
	 */
	public static SimpleDateFormat mformatter = new SimpleDateFormat("yyyy.MM.dd E HH:mm", Locale.getDefault());
	
	public static SimpleDateFormat msformatter = new SimpleDateFormat("MM.dd E HH:mm",Locale.getDefault());
	
	public static SimpleDateFormat meformatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
	
	/**
	 * Same as mformatter without the weekday, so the first 16 characters cover the whole string
	 * down to the minute.
	 */
	public static SimpleDateFormat mhformatter = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());
	
	public static SimpleDateFormat gdformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());

	/**
	 * DateFormat.format accepts a Number and treats it as epoch milliseconds.
	 */
	public static String getStringDate(Long date) {
		String dateString = mformatter.format(date);
		return dateString;
	}
	
	public static String getMStringDate(Long date) {
		String dateString = mhformatter.format(date);
		return dateString;
	}

	public static java.sql.Date getDateFromString(String dateString) throws ParseException {
		// The input must match mformatter exactly, weekday text in the default locale included, or
		// ParseException is thrown; the result keeps the same millisecond value.
		java.util.Date util_StartDate = mformatter.parse(dateString);
		java.sql.Date sql_StartDate = new java.sql.Date(util_StartDate.getTime());
		return sql_StartDate;
	}

	public static String getShortStringDate(Long date) {
		String dateString = msformatter.format(date);
		return dateString;
	}
	
	public static String getExtremeStringADate(Long date) {
		String dateString = meformatter.format(date);
		return dateString;
	}
	
	// 根据开始时间显示,如果和当前时间相邻,格式为省略公历及星级.
	public static String isSameMDate(Context context, String date1 ,String date2) {
		String shortResult = date2;
		if(date1.regionMatches(0, date2, 0, 10)){
			shortResult = context.getString(R.string.today) + " " + date2.substring(11, date2.length());  // 今天08:30
		}else if(date1.regionMatches(0, date2, 0, 7)){
			shortResult = date2.substring(5, date2.length());  // 同月MM.dd E HH:mm
		}else if(date1.regionMatches(0, date2, 0, 4)){
			shortResult = date2.substring(5, date2.length());  // 同年MM.dd E HH:mm
		}
		return shortResult;	
	}
	
	public static String isSameMTime(Context context, String date1 , String date2) {
		StringBuffer shortResult = new StringBuffer();
		shortResult.append(context.getString(R.string.bracket0));
		// Sixteen characters match only when both strings agree to the minute in the mhformatter
		// layout, which shows as just updated. With no matching prefix at all, only the two
		// brackets are returned.
		if(date1.regionMatches(0, date2, 0, 16)) {
			shortResult.append(context.getString(R.string.just_updated));
		} else if(date1.regionMatches(0, date2, 0, 10)) {
			shortResult.append(date2.substring(11, date2.length()));
		} else if(date1.regionMatches(0, date2, 0, 7)) {
			shortResult.append(date2.substring(5, date2.length()));
		} else if(date1.regionMatches(0, date2, 0, 4)) {
			shortResult.append(date2.substring(5, date2.length()));
		}
		shortResult.append(context.getString(R.string.bracket1));
		String result = shortResult.toString();
		return result;
	}
	
	// 根据显示格式省略年月日
	public static String isSameDate(String date1 ,String date2) {
		String shortResult = date2;
		// A match over the first 12 characters keeps date2 from index 14, and a date2 shorter than
		// that throws StringIndexOutOfBoundsException. Otherwise a shared year and month drops the
		// first five characters.
		if(date1.regionMatches(0, date2, 0, 12)){
			shortResult = date2.substring(14, date2.length());  // 09:30左右
		}else if(date1.regionMatches(0, date2, 0, 7)){
			shortResult = date2.substring(5, date2.length());  // MM.dd E HH:mm
		}else if(date1.regionMatches(0, date2, 0, 7)){
			shortResult = date2.substring(5, date2.length());  // MM.dd E HH:mm
		}
		return shortResult;	
	}
	
	// 根据显示格式显示"今天"
	public static String isSameTodayDate(Context context ,String date1 ,String date2) {
		String shortResult = date2;
		// Same rules as isSameDate, with the today label and a space put before the kept text.
		if(date1.regionMatches(0, date2, 0, 12)){
			shortResult = context.getString(R.string.today) + " " + date2.substring(14, date2.length());  // 09:30左右
		}else if(date1.regionMatches(0, date2, 0, 7)){
			shortResult = date2.substring(5, date2.length());  // MM.dd E HH:mm
		}else if(date1.regionMatches(0, date2, 0, 7)){
			shortResult = date2.substring(5, date2.length());  // MM.dd E HH:mm
		}
		return shortResult;	
	}
	
	/**
	 * Labels are matched by exact equality against string resources, and two labels each map to
	 * one day and to four hours. Any unknown label yields 0. Example: the four-hours label gives
	 * 4*60*60*1000 = 14,400,000 ms.
	 */
	public static long reminderTime(Context context, String reminderSetting) {
		long time = 0;
		if(reminderSetting.equals(context.getString(R.string.two_weeks_before))){
			time = (long)14*24*60*60*1000;  // 提前2周
		} else if(reminderSetting.equals(context.getString(R.string.one_week_before))){
			time = (long)7*24*60*60*1000;  // 提前1周
		} else if(reminderSetting.equals(context.getString(R.string.three_days_before))){
			time = (long)3*24*60*60*1000;  // 提前3天
		} else if(reminderSetting.equals(context.getString(R.string.two_days_before))){
			time = (long)2*24*60*60*1000;  // 提前2天
		} else if(reminderSetting.equals(context.getString(R.string.one_day_before)) ||
				reminderSetting.equals(context.getString(R.string.one_day_bbefore))){
			time = (long)24*60*60*1000;  // 提前1天
		} else if(reminderSetting.equals(context.getString(R.string.four_hours_before)) ||
				reminderSetting.equals(context.getString(R.string.four_hours_bbefore))){
			time = (long)4*60*60*1000;  // 提前4小时
		} else if(reminderSetting.equals(context.getString(R.string.two_hours_before))) {
			time = (long)2*60*60*1000;  // 提前2小时
		} else if(reminderSetting.equals(context.getString(R.string.one_hour_before))) {
			time = (long)60*60*1000;  // 提前1小时
		} else if(reminderSetting.equals(context.getString(R.string.thirty_mins_before))) {
			time = (long)30*60*1000;  // 提前30分钟
		} else if(reminderSetting.equals(context.getString(R.string.fifteen_mins_before))) {
			time = (long)15*60*1000;  // 提前15分钟
		}
		return time;
	}

	// 按会议开始时间排序
    public static void descendingDate(ArrayList<MTMeet> originMeets){   
        Collections.sort(originMeets, new Comparator<MTMeet>() {   
            int result;
			@Override  
            public int compare(MTMeet o1, MTMeet o2) {   
				result = 0;
				try {
					if(Long.parseLong(o1.getStartTime())>0 && Long.parseLong(o2.getStartTime())>0){
						java.sql.Date date1 = new java.sql.Date(Long.parseLong(o1.getStartTime()));
						java.sql.Date date2 = new java.sql.Date(Long.parseLong(o2.getStartTime()));
						if(date1.before(date2)){
							result = 1;
						} else if(date1.after(date2)){
							result = -1 ;
						}
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
                return result;   
            }   
        }); 
    } 
	
	public  int dateCompare(){
		return 0;
	}
}
