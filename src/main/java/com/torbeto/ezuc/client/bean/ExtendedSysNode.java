/*
 * Node subclass that adds nothing; it only forwards its four arguments to Node.
 */
package com.torbeto.ezuc.client.bean;

public class ExtendedSysNode extends Node {

	public ExtendedSysNode(String jid, String main, String sub, boolean undefine) {
		super(jid, main, sub, undefine);
	}

}
