/*
 * Reads device and package details. isNew compares the installed versionName with the stored one.
 * On first run or a version change it stores the new version and resets four resource-archive
 * flags to false, so it returns true once per version.
 */
package me.welvilix.newgirl.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import me.welvilix.newgirl.MyConstants;

public class PhoneUtil {

	/**
	 * 获取SIM卡序列号
	 */
	public static String getSimSerialNumber(Context ctx) {
		// Goes through the telephony service and returns its SIM serial number.
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSimSerialNumber();
	}
	
	/**
	 * 判断是否为新版本
	 * @param ctx
	 * @return
	 */
	public static boolean isNew(Context ctx){
		boolean is_new = false;
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			String ver = pi.versionName;
			String ver_sp = SharedPreferenceUtil.getKeyString(MyConstants.VERSION, null);
			// A missing stored version counts as new.
			if(TextUtils.isEmpty(ver_sp) || !ver.equals(ver_sp)){
				is_new = true;
			}
			if(is_new){
				SharedPreferenceUtil.putKeyString(MyConstants.VERSION, ver);
				//初始化
				SharedPreferenceUtil.putKeyBoolean("BG.zip", false);
				SharedPreferenceUtil.putKeyBoolean("Hand.zip", false);
				SharedPreferenceUtil.putKeyBoolean("RES1.zip", false);
				SharedPreferenceUtil.putKeyBoolean("RES2.zip", false);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return is_new;
	}
}
