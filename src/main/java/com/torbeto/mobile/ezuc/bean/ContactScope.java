/*
 * Pairs an employee id with a scpoe int. Both fields are package-private, so same-package code can
 * bypass the setters.
 */
package com.torbeto.mobile.ezuc.bean;

public class ContactScope {
	long employeeId;

	int scpoe;

	public long getEmployeeId() {
		return employeeId;
	}

	public int getScpoe() {
		return scpoe;
	}

	public void setEmployeeId(long employeeId) {
		this.employeeId = employeeId;
	}

	public void setScpoe(int scpoe) {
		this.scpoe = scpoe;
	}

}
