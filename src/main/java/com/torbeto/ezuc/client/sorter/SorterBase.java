/*
 * Gives subclasses an ICU collator for the app locale, so names sort by that language's rules
 * rather than by raw character codes; a Taiwan app locale uses the traditional Chinese collator.
 */
package com.torbeto.ezuc.client.sorter;

import com.torbeto.ezuc.client.resource.I18NUtil;
import com.ibm.icu.text.Collator;

import java.util.Locale;

public class SorterBase {
	protected Collator collator = null;
	
	public SorterBase() {
		Locale defaultLocale = I18NUtil.getAppLocale();
		if (Locale.TAIWAN.equals(defaultLocale)) {
			collator = Collator.getInstance(Locale.TRADITIONAL_CHINESE);
		} else {
			collator = Collator.getInstance(defaultLocale);
		}			
	}

}
