package me.welvilix.newgirl.util;

import android.content.SharedPreferences;
import android.text.TextUtils;

import me.welvilix.newgirl.MyApp;

public class ResLockMgr {
	
	private SharedPreferences sPre = SharedPreferenceUtil.getDefaultSharedPreferences(MyApp.app());
	
	/**
	 * @param rid  资源名称 
	 * @param lock  是否解锁 true:解锁 false:锁定
	 */
	public void unLock(String rid,boolean lock) {
		if(rid != null){			
			sPre.edit().putBoolean(rid,lock).commit();
		}
	}
	
	/**
	 * 检查指定的rid 是否锁定
	 * @param rid 资源名称
	 * @return true:解锁 ;false:锁定
	 */
	public boolean check(String rid){
		// An empty or null rid counts as unlocked. An unknown rid counts as locked.
		return TextUtils.isEmpty(rid)? true:sPre.getBoolean(rid,false);
	}
	
}
