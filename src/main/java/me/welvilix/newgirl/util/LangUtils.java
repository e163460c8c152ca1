/*
 * Reports the default locale as language-country and treats any language code starting with zh as
 * Chinese; a null tag gives false.
 */
package me.welvilix.newgirl.util;

import java.util.Locale;

public class LangUtils {

	/**
	 * The system language, e.g. "zh-CN" or "en-US".
	 */
	public static String getSysLang() {
		Locale locale = Locale.getDefault();
		return locale.getLanguage() + "-" + locale.getCountry();
	}

	public static boolean isChinese(String lang) {
		return lang != null && lang.startsWith("zh");
	}

	public static boolean isChinese() {
		return isChinese(getSysLang());
	}
}
