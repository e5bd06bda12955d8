/*
 * Holds a jid, main and sub display text, and an undefine flag. The jid and both texts can be
 * changed later, while the flag is fixed by the constructor.
 */
package com.torbeto.ezuc.client.bean;

import com.torbeto.ezuc.client.annotation.MigratedFromMobileApp;

@MigratedFromMobileApp
public class Node {

	private String mMainText;
	private String mSubText;
	private boolean mUndefine;
	private String jid;

	public Node(String jid, String main, String sub, boolean unDefine) {
		super();
		this.mMainText = main;
		this.mSubText = sub;
		this.mUndefine = unDefine;
		this.jid = jid;
	}

	public String getMainText() {
		return mMainText;
	}

	public String getSubText() {
		return mSubText;
	}

	public boolean isUndefine() {
		return mUndefine;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public void setMainText(String mainText) {
		this.mMainText = mainText;
	}

	public void setSubText(String subText) {
		this.mSubText = subText;
	}

	/**
	 * Puts sub text first and main text in brackets: main "Desk" with sub "101" gives "101[Desk]".
	 * A null part prints as "null".
	 */
	public String toString(){
		return mSubText + "[" + mMainText + "]";
	}
}
