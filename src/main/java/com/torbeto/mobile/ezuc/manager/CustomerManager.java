/*
 * Helpers for customer-service customers: they decide whether a customer's session is still
 * usable, record session data taken from incoming messages, re-request customer info from the
 * server and load customer photos. Behaviour splits on ApiVersion.isApi7Later. Newer servers only
 * need missing records fetched, while the older path writes expiry, session id and transfer flag
 * from the message properties into local storage. Photo lookups read local files and request a
 * refresh through ContactManager when none is found, so such a call returns no photo itself.
 */
package com.torbeto.mobile.ezuc.manager;

import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.bean.PhotoLoadTask;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.CustomerKey;
import com.torbeto.mobile.ezuc.bean.CustomerPhotoTask;
import com.torbeto.mobile.ezuc.db.UCDBCustomer;
import com.torbeto.mobile.ezuc.util.ApiVersion;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.KeyUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerManager
{
	/**
	 * A session counts as expired when expireTime is missing, not positive or not later than now.
	 * On newer APIs the signed-in user must also be the assigner, compared case-insensitively
	 * after JID conversion, and status must be non-zero.
	 */
	public static boolean isValid(Context context, LiteCustomer customer)
	{
		if (customer == null) return false;

		Long expireTime = customer.getExpireTime();
		boolean sessionExpired = expireTime == null || expireTime <= 0 || (expireTime - System.currentTimeMillis() <= 0);

		if (ApiVersion.isApi7Later())
		{
			String myJid = PreferencesUtil.getUserJid(context);
			String myAccount = JidUtil.convertKey(myJid);
			boolean isOwner = myAccount.equalsIgnoreCase(customer.getAssigner());
			if (!customer.isSessionClose() && !sessionExpired && isOwner && customer.getStatus() != 0)
			{
				return true;
			}
		}
		else
		{
			if (!customer.isSessionClose() && !sessionExpired)
			{
				return true;
			}
		}
		return false;
	}

	public static LiteCustomer getCustomerInfo(Context context, String customerAaccount)
	{
		LiteCustomer dbCustomer = UCDBCustomer.getCustomer(context, customerAaccount);
		return dbCustomer;
	}

	public static List<String> searchCustomer(Context context, String searchKey)
	{
		return UCDBCustomer.findCustomerIds(context, searchKey);
	}

	public static void processWeChatMessageOld(Context ctx, String customerJid, JSONObject props, boolean isOldEvent)
	{
		try
		{
			long timestamp = PreferencesUtil.getLong(ctx, "customer.service.cotegory.timestamp", 0L);
			// The service category list is requested again when the stored timestamp is zero or
			// older than three minutes (180000 ms).
			if(timestamp == 0 || System.currentTimeMillis() - timestamp > 3 * 60 * 1000)
			{
				WebAgent.getInstance().getCustomerServiceCategory();
			}

			boolean transferred = props.has("transferred") ? props.getBoolean("transferred") : false;
			String sessionId = props.has("sessionId") ? props.getString("sessionId") : null;
			// Both expireTime and serverReceiveTime are required; a missing one throws
			// JSONException and nothing is stored.
			long serverExpireTime = props.getLong("expireTime");
			long serverReceiveTime = props.getLong("serverReceiveTime");

			// The server's remaining lifetime is re-based onto the local clock. For example,
			// expireTime 10000 and serverReceiveTime 4000 give 6000 ms, so a live new event
			// expires 6000 ms from now. Old or already expired events keep the server value.
			long serverExpiredDiff = serverExpireTime - serverReceiveTime;
			long expiredTime = serverExpireTime;
			boolean isExpired = serverExpiredDiff <= 0;
			if (!isExpired && !isOldEvent)
			{
				expiredTime = System.currentTimeMillis() + serverExpiredDiff;
			}

			Log.d(CustomerManager.class.getSimpleName(), "transferred:" + transferred + " sessionId:" + sessionId);
			String acct = JidUtil.convertKey(customerJid);
			LiteCustomer cust = getCustomerInfo(ctx, acct);
			// Known customers are updated and unknown ones get a temporary record; in both cases
			// full info is then requested from the server.
			if (cust != null)
			{
				UCDBCustomer.updateCustomerStatusInfoOld(ctx, acct, expiredTime, sessionId, transferred);
			}
			else
			{
				UCDBCustomer.addCustomerTemp(ctx, acct, expiredTime, sessionId, transferred);
			}

			// Only a session that has not expired gets its session-close value set to 0.
			if (!isExpired)
			{
				UCDBCustomer.updateCustomerSessionClose(ctx, acct, 0);
			}

			WebAgent.getInstance().getCustomerInfo(acct);
		}
		catch (JSONException e)
		{
			Log.e(CustomerManager.class.getSimpleName(), e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Newer APIs only request customers that are not stored yet; older ones go through the
	 * property-based path.
	 */
	public static void handleCustomer(Context context, String customerJid, JSONObject props, boolean isOldEvent)
	{
		if (ApiVersion.isApi7Later())
		{
			String acct = JidUtil.convertKey(customerJid);
			LiteCustomer cust = getCustomerInfo(context, acct);
			if (cust == null) WebAgent.getInstance().getCustomerInfo(acct);
		}
		else
		{
			processWeChatMessageOld(context, customerJid, props, isOldEvent);
		}
	}

	/**
	 * The ids field is used as one customer id. A missing field or an unknown customer ends the
	 * call; otherwise that customer's info is requested again.
	 */
	public static void onCustomerDataChange(Context context, JSONObject dataObj)
	{
		Log.i(CustomerManager.class.getSimpleName(), "onCustomerDataChange:" + (dataObj == null ? "" : dataObj.toString()));
		if(dataObj == null)return;
		String id = null;
		try
		{
			id = dataObj.getString("ids");
		}
		catch (JSONException e)
		{
			Log.e(CustomerManager.class.getSimpleName(), e.getLocalizedMessage());
		}
		if(id == null)return;

		LiteCustomer dbCustomer = UCDBCustomer.getCustomerById(context, id);
		if(dbCustomer == null)
		{
			Log.i(CustomerManager.class.getSimpleName(), "LiteCustomer null");
			return ;
		}
		WebAgent.getInstance().getCustomerInfo(dbCustomer.getAccount());
	}

	/**
	 * Sizes of 64 and above try the big photo first, and smaller sizes the small one. With
	 * noDefault a missing photo gives null; otherwise GraphicUtil builds the image even without a
	 * photo.
	 */
	public static Image getContactImage(LiteCustomer customer, int photoSize, boolean noDefault)
	{
		Image contactImage = null;
		if (customer != null && customer.isPersonalPhoto())
		{
			CustomerKey customerKey = KeyUtil.genCustomerKey(customer);
			if (photoSize >= 64)
			{
				contactImage = getContactPhotoWithType(UCChatClient.context, PhotoType.BIG, customerKey);
			}else{
				contactImage = getContactPhotoWithType(UCChatClient.context, PhotoType.SMALL, customerKey);
			}
		}

		if (contactImage == null && noDefault) return null;
		return GraphicUtil.getPresencedPersonalPhoto(photoSize, photoSize, contactImage, null, true);
	}



	/**
	 * Each size falls back to the other one. When SMALL is wanted, the BIG fallback is read only
	 * locally; when BIG is wanted, the SMALL fallback may also request a refresh.
	 */
	public static Image getContactPhotoWithType(Context context, PhotoType photoType, CustomerKey customerKey)
	{
		BufferedImage img = null;
		if (photoType == PhotoType.SMALL)
		{
			img =  getPhotoWithRefresh(context, PhotoType.SMALL, customerKey, true);
			if(img == null){
				img =  getPhotoWithRefresh(context, PhotoType.BIG, customerKey, false);
			}
		}
		else if (photoType == PhotoType.BIG)
		{
			img =  getPhotoWithRefresh(context, PhotoType.BIG, customerKey, true);
			if(img == null){
				img =  getPhotoWithRefresh(context, PhotoType.SMALL, customerKey, true);
			}
		}
		if (img != null)
		{
			return img;
		}

		return null;
	}

	/**
	 * Returns only what is on disk now. When nothing is found and loadFromWeb is set, a refresh is
	 * requested for customers marked as having a personal photo, and null is still returned.
	 */
	public static BufferedImage getPhotoWithRefresh(Context context, PhotoType type, CustomerKey customerKey, boolean loadFromWeb)
	{
		if (customerKey == null)
		{
			return null;
		}

		BufferedImage mImage = ContactManager.getPhotoFromLocal(context, type, customerKey.getJid());

		if (mImage == null && loadFromWeb)
		{
			LiteCustomer dbCustomer = UCDBCustomer.getCustomerById(context, String.valueOf(customerKey.getCustomerId()));
			if (dbCustomer != null && dbCustomer.isPersonalPhoto())
			{
				refreshPhoto(context, type, customerKey);
			}
		}

		return mImage;
	}

	private static void refreshPhoto(Context context, PhotoType type, CustomerKey customerKey)
	{
		ArrayList<PhotoLoadTask> list = new ArrayList<PhotoLoadTask>();
		CustomerPhotoTask t = new CustomerPhotoTask();
		t.setCustomerKey(customerKey);
		list.add(t);
		ContactManager.refreshPhotoList(context, type, list);
	}

	/**
	 * The URI points to the small photo stored as jid plus _s.png under the photo root; the result
	 * is null when that file is absent.
	 */
	public static String getContactPhotoURI(String jid)
	{
		File imageFile = new File(FileUtil.getPhotoRoot(), jid + "_s.png");

		if (imageFile.exists())
		{
			return imageFile.toURI().toString();
		}
		return null;
	}
}
