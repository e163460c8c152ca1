/*
 * Wraps android.util.Base64 with the DEFAULT flag and returns null instead of throwing when
 * encoding or decoding fails.
 */
package me.welvilix.newgirl.util;

import android.text.TextUtils;
import android.util.Base64;

/**
 * Base64转换类
 */
public class BASE64Util {
	
	public static String encoded(String str){
		// Null or empty input gives an empty string; other text is converted with the platform
		// default charset.
		return TextUtils.isEmpty(str) ? "" : encoded(str.getBytes());
	}
	
	public static String encoded(byte[] bs){
		String str = null;
		try {
			// Base64.DEFAULT wraps the output with line breaks.
			str = Base64.encodeToString(bs, Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return  str;
	}
	
	public static String decode(String base64){
		String rst = null;
		try {
			// If decoding fails, decode2Bytes returns null, the String constructor then throws,
			// and null is returned.
			rst = new String(decode2Bytes(base64));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rst;
	}
	
	public static byte[] decode2Bytes(String base64){
		byte[] bs = null;
		try {
			bs = Base64.decode(base64.getBytes(), Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bs;
	}
	
}
