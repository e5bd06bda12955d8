/*
 * Carries the CustomerKey of the customer photo to load, as one kind of PhotoLoadTask. The setter
 * stores the key by reference.
 */
package com.torbeto.mobile.ezuc.bean;

import com.torbeto.ezuc.client.bean.PhotoLoadTask;

/**
 * Used to load a customer photo.
 */
public class CustomerPhotoTask implements PhotoLoadTask {

	private CustomerKey mCustomerKey;

	public CustomerKey getCustomerKey() {
		return mCustomerKey;
	}

	public void setCustomerKey(CustomerKey customerKey) {
		this.mCustomerKey = customerKey;
	}

	@Override
	public String toString() {
		return "EmpPhotoTask [mCustomerKey=" + mCustomerKey + "]";
	}

}
