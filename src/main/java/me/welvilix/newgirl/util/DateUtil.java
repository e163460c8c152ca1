/*
 * Formats millisecond timestamps for display in the default time zone. formatDate gives a relative
 * day label (today, yesterday or the day before), or otherwise "M-d", followed by " HH:mm". The
 * other helpers apply fixed patterns.
 */
package me.welvilix.newgirl.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.R;

/**
 * @Description: 关于时间的提示与转换的工具类
 */
public class DateUtil {

	/**
	 * 获取当前年-月-日
	 */
	public static String getNow(){
		return getYMd(new Date());
	}
	
	public static String getYMd(Date date){
		String rst = null;
		try {
			// Month and day are not zero-padded, so single-digit values print as one digit.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d");
			rst = format.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rst;
	}

	public static String formatDate(long ms) {
		String date = parseDate(ms);
		String hm = getHm(ms);
		// If either part is missing the result is null. The leading space from getHm separates the
		// two parts, so "3-5" and " 14:05" give "3-5 14:05".
		if(!TextUtils.isEmpty(date) && !TextUtils.isEmpty(hm)){
			return date + hm;
		}
		return null;
	}

	/**
	 * Subtracts the time elapsed today from now to get the start of today, then compares ms with
	 * it and with the two day starts before it. At 10:30:15 that is 37,815,000 ms back, so a time
	 * 20 hours before that midnight gets the yesterday label. Future times count as today, and
	 * anything older falls back to "M-d".
	 */
	private static String parseDate(long ms) {
		try {
			// 获取当前时间
			Calendar calendar = Calendar.getInstance();
			// 今天已过去的毫秒值
			long passedToday = (calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar
					.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND)) * 1000;

			// 今天0时0点0秒
			long dayTime = calendar.getTimeInMillis() - passedToday;
			// 今日
			if (dayTime < ms)
				return MyApp.app().getString(R.string.hall_jt);
			// 昨日
			if (dayTime < ms + 24 * 60 * 60 * 1000L)
				return MyApp.app().getString(R.string.hall_zt);
			// 前日
			if (dayTime < ms + 48 * 60 * 60 * 1000L)
				return MyApp.app().getString(R.string.hall_qt);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getMd(ms);
	}
	
	/**
	 * "yyyy-M-d HH:mm"格式时间显示
	 */
	public static String getyMdHm(long ms){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-M-d HH:mm");
		Date date = new Date(ms);
		return formatter.format(date);
	}
	
	/**
	 * "M-d"格式时间显示
	 */
	public static String getMd(long ms){
		SimpleDateFormat formatter = new SimpleDateFormat("M-d");
		Date date = new Date(ms);
		return formatter.format(date);
	}
	
	/**
	 * The pattern keeps a leading space so the result can be appended directly to a date label.
	 */
	public static String getHm(long ms){
		String rst = null;
		try {
			SimpleDateFormat formatter = new SimpleDateFormat(" HH:mm");
			Date date = new Date(ms);
			rst = formatter.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rst;
	}

}
