/*
 * Identifies a customer by jid and customer id together. Value-based equals and hashCode mean two
 * keys with equal parts compare equal and hash alike.
 */
package com.torbeto.mobile.ezuc.bean;

public class CustomerKey {

	private String mJid;
	private Long mCustomerId;

	public String getJid() {
		return mJid;
	}

	public void setJid(String jid) {
		this.mJid = jid;
	}

	public Long getCustomerId() {
		return mCustomerId;
	}

	public void setCustomerId(Long customerId) {
		this.mCustomerId = customerId;
	}

	@Override
	public int hashCode() {
		// Combines both parts with the usual 31 multiplier and treats null as 0. For example, both
		// null gives 31 * (31 * 1 + 0) + 0 = 961.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mCustomerId == null) ? 0 : mCustomerId.hashCode());
		result = prime * result + ((mJid == null) ? 0 : mJid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so a subclass instance never equals a plain CustomerKey.
		if (getClass() != obj.getClass())
			return false;
		CustomerKey other = (CustomerKey) obj;
		// A null part matches only a null part on the other key.
		if (mCustomerId == null) {
			if (other.mCustomerId != null)
				return false;
		} else if (!mCustomerId.equals(other.mCustomerId))
			return false;
		if (mJid == null) {
			if (other.mJid != null)
				return false;
		} else if (!mJid.equals(other.mJid))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "EmpKey [jid=" + mJid + ", customerId=" + mCustomerId + "]";
	}
}
