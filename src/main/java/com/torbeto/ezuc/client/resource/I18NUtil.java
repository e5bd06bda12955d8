/*
 * Resolves display strings from the i18n/ucChatClient bundle, which is loaded once in a UTF-8
 * control with the locale chosen by getAppLocale. Missing keys are logged and the key itself is
 * returned. getAppName maps the stored product type to one of five product-name keys.
 */
package com.torbeto.ezuc.client.resource;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18NUtil {

	/**
	 * Loaded at class initialisation, so the locale is fixed for the whole run even if the default
	 * changes later.
	 */
	private static ResourceBundle resource = ResourceBundle.getBundle("i18n/ucChatClient", getAppLocale(), new UTF8Control());

	/**
	 * 取得目前系統語系
	 * 
	 * @return Locale
	 */
	public static Locale getAppLocale() {
		// Language and country must both match; Locale.CHINESE has an empty country, so it matches
		// only a plain zh default, and zh_HK, for example, falls through to US.
		Locale locale = Locale.getDefault();
		if (Locale.TAIWAN.getCountry().equals(locale.getCountry())
				&& Locale.TAIWAN.getLanguage().equals(locale.getLanguage())) {
			return Locale.TAIWAN;// 儘量依照字串的順序從精確比對到泛用比對
		} else if (Locale.CHINA.getCountry().equals(locale.getCountry())
				&& Locale.CHINA.getLanguage().equals(locale.getLanguage())) {
			return Locale.CHINA;
		} else if (Locale.CHINESE.getCountry().equals(locale.getCountry())
				&& Locale.CHINESE.getLanguage().equals(locale.getLanguage())) {
			return Locale.CHINESE;
		}
		return Locale.US;
	}

	/**
	 * 取得app的顯示名稱
	 */
	public static String getAppName() {
		// With no stored PRODUCTTYPE the default 0 gives the product_ezuc_name string; values
		// beyond 3 give product_other_name.
		int productType = PreferencesUtil.getInt(UCChatClient.context, "PRODUCTTYPE", 0);
		return getProductName(productType);
	}

	/**
	 * 依產品類型取得產品的顯示名稱
	 * @param productType
	 */
	public static String getProductName(int productType){
		if(productType==0){
			return I18NUtil.getString("product_ezuc_name");
		}else if(productType==1){
			return I18NUtil.getString("product_ezphone_name");
		}else if(productType==2){
			return I18NUtil.getString("product_miracle_name");
		}else if(productType==3){
			return I18NUtil.getString("product_ezcc_name");
		}else{
			return I18NUtil.getString("product_other_name");
		}
	}

	/**
	 * 取得某個 key 的 String
	 * 
	 * @param key
	 *            String

	 * @return String
	 */
	public static String getString(String key) {
		String value;
		try {
			value = resource.getString(key);
		} catch (MissingResourceException e) {
			Log.e(I18NUtil.class.getSimpleName(),
					"missing resource key = " + key);
			// Returning the key keeps callers from receiving null, so the UI shows the raw key
			// text instead.
			value = key;
		}
		return value;
	}

}
