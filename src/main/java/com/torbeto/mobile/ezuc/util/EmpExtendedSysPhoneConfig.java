/*
 * Holds four numbered extended phone slots. Each slot has an enable flag and three label strings,
 * Tw, Cn and En. The values are filled in through plain setters with no validation. hasFlagEnabled
 * reports whether any slot is on. The getEmpExtendedSysPhoneNameN methods pick one slot's display
 * label for a given Locale.
 */
package com.torbeto.mobile.ezuc.util;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class EmpExtendedSysPhoneConfig {
	/**
	 * Slot 1: the flag defaults to false and all three labels are null until they are set.
	 */
	private boolean empExtendedSystemPhoneFlag1 = false;
	private String empExtendedSystemPhoneColumnNameTw1 = null;
	private String empExtendedSystemPhoneColumnNameCn1 = null;
	private String empExtendedSystemPhoneColumnNameEn1 = null;

	/**
	 * Slot 2 has the same shape and defaults as slot 1.
	 */
	private boolean empExtendedSystemPhoneFlag2 = false;
	private String empExtendedSystemPhoneColumnNameTw2 = null;
	private String empExtendedSystemPhoneColumnNameCn2 = null;
	private String empExtendedSystemPhoneColumnNameEn2 = null;

	/**
	 * Slot 3 has the same shape and defaults as slot 1.
	 */
	private boolean empExtendedSystemPhoneFlag3 = false;
	private String empExtendedSystemPhoneColumnNameTw3 = null;
	private String empExtendedSystemPhoneColumnNameCn3 = null;
	private String empExtendedSystemPhoneColumnNameEn3 = null;

	/**
	 * Slot 4 has the same shape and defaults as slot 1.
	 */
	private boolean empExtendedSystemPhoneFlag4 = false;
	private String empExtendedSystemPhoneColumnNameTw4 = null;
	private String empExtendedSystemPhoneColumnNameCn4 = null;
	private String empExtendedSystemPhoneColumnNameEn4 = null;

	/**
	 * True when at least one of the four flags is set; a new instance returns false because every
	 * flag starts as false.
	 */
	public boolean hasFlagEnabled() {
		return empExtendedSystemPhoneFlag1 || empExtendedSystemPhoneFlag2 || empExtendedSystemPhoneFlag3 || empExtendedSystemPhoneFlag4;
	}

	/**
	 * This getter and the label getters below return the raw stored values, which may be null or
	 * blank, without any locale fallback. Use getEmpExtendedSysPhoneNameN when a display label is
	 * needed.
	 */
	public boolean isEmpExtendedSystemPhoneFlag1() {
		return empExtendedSystemPhoneFlag1;
	}

	public String getEmpExtendedSystemPhoneColumnNameTw1() {
		return empExtendedSystemPhoneColumnNameTw1;
	}

	public String getEmpExtendedSystemPhoneColumnNameCn1() {
		return empExtendedSystemPhoneColumnNameCn1;
	}

	public String getEmpExtendedSystemPhoneColumnNameEn1() {
		return empExtendedSystemPhoneColumnNameEn1;
	}

	public boolean isEmpExtendedSystemPhoneFlag2() {
		return empExtendedSystemPhoneFlag2;
	}

	public String getEmpExtendedSystemPhoneColumnNameTw2() {
		return empExtendedSystemPhoneColumnNameTw2;
	}

	public String getEmpExtendedSystemPhoneColumnNameCn2() {
		return empExtendedSystemPhoneColumnNameCn2;
	}

	public String getEmpExtendedSystemPhoneColumnNameEn2() {
		return empExtendedSystemPhoneColumnNameEn2;
	}

	public boolean isEmpExtendedSystemPhoneFlag3() {
		return empExtendedSystemPhoneFlag3;
	}

	public String getEmpExtendedSystemPhoneColumnNameTw3() {
		return empExtendedSystemPhoneColumnNameTw3;
	}

	public String getEmpExtendedSystemPhoneColumnNameCn3() {
		return empExtendedSystemPhoneColumnNameCn3;
	}

	public String getEmpExtendedSystemPhoneColumnNameEn3() {
		return empExtendedSystemPhoneColumnNameEn3;
	}

	public boolean isEmpExtendedSystemPhoneFlag4() {
		return empExtendedSystemPhoneFlag4;
	}

	public String getEmpExtendedSystemPhoneColumnNameTw4() {
		return empExtendedSystemPhoneColumnNameTw4;
	}

	public String getEmpExtendedSystemPhoneColumnNameCn4() {
		return empExtendedSystemPhoneColumnNameCn4;
	}

	public String getEmpExtendedSystemPhoneColumnNameEn4() {
		return empExtendedSystemPhoneColumnNameEn4;
	}

	/**
	 * The setters store exactly what they are given, including null or blank text. A blank Tw or
	 * Cn label is later skipped by the name methods in favour of the En label.
	 */
	public void setEmpExtendedSystemPhoneFlag1(final boolean empExtendedSystemPhoneFlag1) {
		this.empExtendedSystemPhoneFlag1 = empExtendedSystemPhoneFlag1;
	}

	public void setEmpExtendedSystemPhoneColumnNameTw1(final String empExtendedSystemPhoneColumnNameTw1) {
		this.empExtendedSystemPhoneColumnNameTw1 = empExtendedSystemPhoneColumnNameTw1;
	}

	public void setEmpExtendedSystemPhoneColumnNameCn1(final String empExtendedSystemPhoneColumnNameCn1) {
		this.empExtendedSystemPhoneColumnNameCn1 = empExtendedSystemPhoneColumnNameCn1;
	}

	public void setEmpExtendedSystemPhoneColumnNameEn1(final String empExtendedSystemPhoneColumnNameEn1) {
		this.empExtendedSystemPhoneColumnNameEn1 = empExtendedSystemPhoneColumnNameEn1;
	}

	public void setEmpExtendedSystemPhoneFlag2(final boolean empExtendedSystemPhoneFlag2) {
		this.empExtendedSystemPhoneFlag2 = empExtendedSystemPhoneFlag2;
	}

	public void setEmpExtendedSystemPhoneColumnNameTw2(final String empExtendedSystemPhoneColumnNameTw2) {
		this.empExtendedSystemPhoneColumnNameTw2 = empExtendedSystemPhoneColumnNameTw2;
	}

	public void setEmpExtendedSystemPhoneColumnNameCn2(final String empExtendedSystemPhoneColumnNameCn2) {
		this.empExtendedSystemPhoneColumnNameCn2 = empExtendedSystemPhoneColumnNameCn2;
	}

	public void setEmpExtendedSystemPhoneColumnNameEn2(final String empExtendedSystemPhoneColumnNameEn2) {
		this.empExtendedSystemPhoneColumnNameEn2 = empExtendedSystemPhoneColumnNameEn2;
	}

	public void setEmpExtendedSystemPhoneFlag3(final boolean empExtendedSystemPhoneFlag3) {
		this.empExtendedSystemPhoneFlag3 = empExtendedSystemPhoneFlag3;
	}

	public void setEmpExtendedSystemPhoneColumnNameTw3(final String empExtendedSystemPhoneColumnNameTw3) {
		this.empExtendedSystemPhoneColumnNameTw3 = empExtendedSystemPhoneColumnNameTw3;
	}

	public void setEmpExtendedSystemPhoneColumnNameCn3(final String empExtendedSystemPhoneColumnNameCn3) {
		this.empExtendedSystemPhoneColumnNameCn3 = empExtendedSystemPhoneColumnNameCn3;
	}

	public void setEmpExtendedSystemPhoneColumnNameEn3(final String empExtendedSystemPhoneColumnNameEn3) {
		this.empExtendedSystemPhoneColumnNameEn3 = empExtendedSystemPhoneColumnNameEn3;
	}

	public void setEmpExtendedSystemPhoneFlag4(final boolean empExtendedSystemPhoneFlag4) {
		this.empExtendedSystemPhoneFlag4 = empExtendedSystemPhoneFlag4;
	}

	public void setEmpExtendedSystemPhoneColumnNameTw4(final String empExtendedSystemPhoneColumnNameTw4) {
		this.empExtendedSystemPhoneColumnNameTw4 = empExtendedSystemPhoneColumnNameTw4;
	}

	public void setEmpExtendedSystemPhoneColumnNameCn4(final String empExtendedSystemPhoneColumnNameCn4) {
		this.empExtendedSystemPhoneColumnNameCn4 = empExtendedSystemPhoneColumnNameCn4;
	}

	public void setEmpExtendedSystemPhoneColumnNameEn4(final String empExtendedSystemPhoneColumnNameEn4) {
		this.empExtendedSystemPhoneColumnNameEn4 = empExtendedSystemPhoneColumnNameEn4;
	}

	/**
	 * Starts from the En label. It switches to the Tw label only for a locale equal to
	 * Locale.TRADITIONAL_CHINESE (zh_TW), and to the Cn label only for Locale.SIMPLIFIED_CHINESE
	 * (zh_CN), and in each case only when that label is not blank. Locale.equals also compares
	 * script and variant, so zh, zh_HK or a locale with a script tag falls back to En. For
	 * example, with locale zh_TW, Tw "  " and En "Mobile", the result is "Mobile". The En label
	 * may itself be null, and then null is returned.
	 */
	public String getEmpExtendedSysPhoneName1(Locale locale) {
		String label = empExtendedSystemPhoneColumnNameEn1;

		// The constant is the receiver of equals, so a null locale does not throw and simply
		// yields the En label.
		if (Locale.TRADITIONAL_CHINESE.equals(locale)) {
			if (StringUtils.isNotBlank(empExtendedSystemPhoneColumnNameTw1)) {
				label = empExtendedSystemPhoneColumnNameTw1;
			}
		} else if (Locale.SIMPLIFIED_CHINESE.equals(locale)) {
			if (StringUtils.isNotBlank(empExtendedSystemPhoneColumnNameCn1)) {
				label = empExtendedSystemPhoneColumnNameCn1;
			}
		}
		return label;
	}

	/**
	 * Slot 2 follows the same selection rules as getEmpExtendedSysPhoneName1.
	 */
	public String getEmpExtendedSysPhoneName2(Locale locale) {
		String label = empExtendedSystemPhoneColumnNameEn2;

		if (Locale.TRADITIONAL_CHINESE.equals(locale)) {
			if (StringUtils.isNotBlank(empExtendedSystemPhoneColumnNameTw2)) {
				label = empExtendedSystemPhoneColumnNameTw2;
			}
		} else if (Locale.SIMPLIFIED_CHINESE.equals(locale)) {
			if (StringUtils.isNotBlank(empExtendedSystemPhoneColumnNameCn2)) {
				label = empExtendedSystemPhoneColumnNameCn2;
			}
		}
		return label;
	}

	/**
	 * Slot 3 follows the same selection rules as getEmpExtendedSysPhoneName1.
	 */
	public String getEmpExtendedSysPhoneName3(Locale locale) {
		String label = empExtendedSystemPhoneColumnNameEn3;

		if (Locale.TRADITIONAL_CHINESE.equals(locale)) {
			if (StringUtils.isNotBlank(empExtendedSystemPhoneColumnNameTw3)) {
				label = empExtendedSystemPhoneColumnNameTw3;
			}
		} else if (Locale.SIMPLIFIED_CHINESE.equals(locale)) {
			if (StringUtils.isNotBlank(empExtendedSystemPhoneColumnNameCn3)) {
				label = empExtendedSystemPhoneColumnNameCn3;
			}
		}
		return label;
	}

	/**
	 * Slot 4 follows the same selection rules as getEmpExtendedSysPhoneName1.
	 */
	public String getEmpExtendedSysPhoneName4(Locale locale) {
		String label = empExtendedSystemPhoneColumnNameEn4;

		if (Locale.TRADITIONAL_CHINESE.equals(locale)) {
			if (StringUtils.isNotBlank(empExtendedSystemPhoneColumnNameTw4)) {
				label = empExtendedSystemPhoneColumnNameTw4;
			}
		} else if (Locale.SIMPLIFIED_CHINESE.equals(locale)) {
			if (StringUtils.isNotBlank(empExtendedSystemPhoneColumnNameCn4)) {
				label = empExtendedSystemPhoneColumnNameCn4;
			}
		}
		return label;
	}
}
