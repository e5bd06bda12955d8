/*
 * A mutable holder for one phone number string. The no-argument constructor gives a blank row
 * whose number is null until it is set.
 */
package com.torbeto.ezuc.client.contact;

/**
 * One editable row of the phone number table.
 */
class Phone {

	private String number;

	public Phone() {
	}

	public Phone(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}
}
