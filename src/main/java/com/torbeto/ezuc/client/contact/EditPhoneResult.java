/*
 * Holds the numbers a confirmed EditPhoneDialog returns; the list is stored as given, not copied.
 */
package com.torbeto.ezuc.client.contact;

import com.torbeto.ezuc.bean.web.LiteTeleNumber;

import java.util.List;

public class EditPhoneResult {
    private List<LiteTeleNumber> numbers;

	public List<LiteTeleNumber> getNumbers() {
		return numbers;
	}

	public void setNumbers(List<LiteTeleNumber> numbers) {
		this.numbers = numbers;
	}
}
