package com.torbeto.mobile.ezuc.util;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.mobile.ezuc.bean.CustomerKey;
import com.torbeto.mobile.ezuc.bean.EmpKey;

public class KeyUtil {

	public static EmpKey genEmpKey(LiteContact contact) {
		EmpKey key = new EmpKey();
		key.setEmpId(contact.getId());
		key.setJid(contact.getJid());
		return key;
	}
	
	public static CustomerKey genCustomerKey(Long id, String account) {
		CustomerKey key = new CustomerKey();
		key.setCustomerId(id);
		key.setJid(account + JidUtil.SOCIAL_JID_SUFFIX);
		return key;
	}
	
	public static CustomerKey genCustomerKey(LiteCustomer liteCustomer) {
		return genCustomerKey(liteCustomer.getId(), liteCustomer.getAccount());
	}

}
