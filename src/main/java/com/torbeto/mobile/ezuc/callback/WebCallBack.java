/*
 * Callback contract for a websocket client. An implementation supplies the server URI, login
 * credentials, and device and version details through the getters. It learns of socket lifecycle
 * events through the notify methods, and of server replies and pushed changes through the
 * remaining methods. Many replies pass a numeric code with a text detail plus org.json payloads.
 * Others add a timestamp or a request id, whose type varies between long, Long, String and
 * JSONObject from method to method.
 */
package com.torbeto.mobile.ezuc.callback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public interface WebCallBack {

    void onDestroy();

    /**
     * ws on open
     */
    void notifyOnOpen();

    /**
     * ws on close
     */
    void notifyOnClose(int code, String reason, boolean remote);

    /**
     * msg send failed
     */
    void notifySendMsgFailed();

    /**
     * time out
     */
    void notifyTimeout();

    /**
     * exception
     */
    void notifyException(String message);

    /**
     * websocket url
     */
    String getURI();

    /**
     * login id
     */
    String getLoginID();

    /**
     * login token
     */
    String getLoginToken();

    /**
     * enterprise No
     */
    String getEnterpriseNo();

    /**
     * login sip ws
     */
    String getLoginSip();

    /**
     * login pwd
     */
    String getLoginPWD();

    /**
     * app Type
     */
    int getAppType();

    /**
     * version code
     */
    int getVersionCode();

    /**
     * version name
     */
    String getVersionName();

    /**
     * version date
     */
    String getVersionDate();

    /**
     * Device Name
     */
    String getDeviceName();

    /**
     * device Type
     */
    int getDeviceType();

    /**
     * product Type
     */
    int getProductType();

    /**
     * gcm RegistrationId
     */
    String getGcmRegistrationId();

    /**
     * Login SessionId
     */
    String getLoginSessionId();

    /**
     * Device OS
     */
    String getDeviceOS();

    /**
     * Device Id
     */
    String getDeviceId();

    /**
     * mac address
     */
    String getMacAddress();

    /**
     * Login reply: returnCode and returnInfo give the outcome, and the same call also carries the
     * theme code, the address-book scope as a String, and the tenant data as a JSONObject.
     */
    void loginResult(int returnCode, String returnInfo, String themCode, String addressBookScope, JSONObject tenantData);

    /**
     * The logout reply carries only a text detail, with no numeric code as loginResult has.
     */
    void logoutResult(String returnInfo);

    /**
     * The timestamp is a boxed Long here and in several later list callbacks, so the type admits
     * null and an implementation should not unbox it without checking; deleteJidList and
     * changeLocationList use a primitive long instead.
     */
    void changeAddressBookScope(JSONObject result, Long timestamp);

    /**
     * The three employee-change callbacks differ in shape: the by-ids and full-list variants pass
     * a JSONArray with a Long timestamp, while the by-JIDs variant passes a JSONObject and no
     * timestamp; each also takes a separate alterResult object.
     */
    void changeEmployeeListByIds(JSONArray result, JSONObject alterResult, Long timestamp);

    void changeEmployeeListByJids(JSONObject result, JSONObject alterResult);

    void changeEmployeeList(JSONArray result, JSONObject alterResult, Long timestamp);

    void deleteJidList(JSONArray result, long timestamp);

    void changeLocationList(JSONArray result, long timestamp);

    /**
     * Each meet-me push arrives as a single JSONObject, and this interface fixes no field layout
     * for it.
     */
    void changeMeetMeList(JSONObject result);

    void changeOneMeetMe(JSONObject result);

    void changeMeetMeListUser(JSONObject result);

    void meetMeJoinEvent(JSONObject result);

    void meetMeLeaveEvent(JSONObject result);

    void meetMeEndEvent(JSONObject result);

    void meetMeTalkingEvent(JSONObject result);

    void meetMeMuteEvent(JSONObject result);

    void meetMeLockEvent(JSONObject result);

    /**
     * The five meet-me control results carry only a return code and a long requestId, with no text
     * detail.
     */
    void meetMeLockResult(int returnCode, long requestId);

    void meetMeUnLockResult(int returnCode, long requestId);

    void meetMeMuteAllResult(int returnCode, long requestId);

    void meetMeUnMuteAllResult(int returnCode, long requestId);

    void meetMeKickAllResult(int returnCode, long requestId);

    void allSiteListResult(JSONArray info);

    void allOutboundPrefixListResult(JSONArray returnInfo);

    /**
     * Unlike most results, this request id is a String, not a long.
     */
    void updateOutboundPrefixResult(int returnCode, String requestId);

    void mySiteListResult(JSONArray sites);

    void sipAccountResult(JSONObject sipAccount);

    void changePersonalPhotoResult(JSONObject result);

    /**
     * makeCallResult, joinConference and findDynamicConfRoom share the returnCode and returnInfo
     * pair, and only makeCallResult and findDynamicConfRoom add a JSONObject payload.
     */
    void makeCallResult(int returnCode, String returnInfo, JSONObject result);

    void joinConference(int returnCode, String returnInfo);

    void findDynamicConfRoom(int returnCode, String returnInfo, JSONObject result);

    /**
     * The code parameter is named ncode here, and the room id is passed back with it.
     */
    void joinChatRoomResult(int ncode, String returnInfo, String roomId);

    void dataChange(JSONObject result);

    void processDataChangedEvent(JSONObject result);

    /**
     * A single chat event arrives as a JSONObject, while the by-event-id and by-packet-id
     * callbacks below pass a JSONArray together with a long requestId.
     */
    void processChatEvent(JSONObject result);

    void receiveChatEvent(JSONObject array);

    void receiveOldChatEventByEventId(JSONArray array, long requestId);

    void receiveChatEventDetailsByEventId(JSONArray array, long requestId);

    void receiveRefChatEventDetailsByPacketId(JSONArray array, long requestId);

    /**
     * In this callback and the next, the detail parameter is errorMsg rather than returnInfo, and
     * a long requestId follows it.
     */
    void deletePersonalRecordResult(int code, String errorMsg, long requestId);

    void deleteVoiceMessageResult(int code, String errorMsg, long requestId);

    void listVoiceAndRecordMessageResult(JSONObject result, long requestId);

    void listDeletedVoiceAndRecordMessageResult(JSONObject result, long requestId);

    void changePasswordResult(int code, String errorMsg, JSONObject para);

    void changeCompanyName(JSONObject result);

    /**
     * jidObject appears beside the result here and in several later callbacks, such as the contact
     * photo, call records and free seating results, giving the implementation a second JSON object
     * next to the payload.
     */
    void verifyPinCodeResult(int code, String errorMsg, JSONObject result, JSONObject jidObject);

    void getConferenceRoomMemberListResult(int returnCode, String returnInfo, JSONArray result, JSONObject jidObject);

    /**
     * The four personal profile updates report only returnCode and returnInfo, with no payload.
     */
    void updatePersonalPhonesResult(int returnCode, String returnInfo);

    void updatePersonalGenderResult(int returnCode, String returnInfo);

    void updatePersonalBirthdayResult(int returnCode, String returnInfo);

    void updatePersonalBirthdayHideTypeResult(int returnCode, String returnInfo);

    /**
     * notification Message
     */
    void gotMessage(JSONObject result);

    /**
     * Get All Device Info
     */
    void getDeviceInfoResult(int returnCode, String returnInfo, JSONArray result);

    /**
     * Update One Device Info
     */
    void updateDeviceInfoResult(int returnCode, String returnInfo, JSONObject result);

    /**
     * from Facility List leaveConference
     */
    void leaveConferenceResult(int returnCode, String returnInfo);

    void updateRingSiteResult(int returnCode, String returnInfo);

    void getRingSiteResult(int returnCode, String returnInfo, JSONObject result);

    void addExternalContactResult(int returnCode, String returnInfo, JSONObject result);

    void modifyExternalContactResult(int returnCode, String returnInfo);

    /**
     * Carries a single returnJid and a primitive long timestamp rather than a JSON payload.
     */
    void changeExternalContactList(int returnCode, String returnInfo, String returnJid, long timestamp);

    void changeExternalContactPhotoResult(int returnCode, String result, JSONObject jidObject);

    void deleteExternalContactResult(int returnCode, String returnInfo);

    void addGroupInfoResult(int returnCode, String returnInfo);

    void modifyGroupResult(int returnCode, String returnInfo);

    void deleteGroupResult(int returnCode, String returnInfo);

    void changeGroupList(JSONArray result, long timestamp);

    void getVoiceConfigResult(int returnCode, String returnInfo, JSONObject result);

    void updateVoiceConfigResult(int returnCode, String returnInfo);

    void getLanguageListResult(int returnCode, String returnInfo, JSONArray result);

    /**
     * The flag comes back as a boolean beside the code and detail.
     */
    void setDNDFlagResult(int returnCode, String returnInfo, boolean result);

    void deleteDeviceResult(int returnCode, String returnInfo);

    void getCustomerInfoResult(int returnCode, String returnInfo, JSONObject result);

    /**
     * The customer list passes a JSONArray with a boxed Long timestamp, while the single-customer
     * result above passes a JSONObject and no timestamp.
     */
    void getCustomerInfoListResult(int returnCode, String returnInfo, JSONArray result, Long timestamp);

    void updateCustomerLevelResult(int returnCode, String returnInfo, JSONObject result);

    void getCustomerHistoryLogResult(int returnCode, String returnInfo, JSONArray result, JSONObject jsonObject);

    void getCustomerServiceCategoryResult(int returnCode, String returnInfo, JSONObject result);

    void setCustomerServiceDoneResult(int returnCode, String returnInfo, JSONObject result);

    void setCustomerManualTransferResult(int returnCode, String returnInfo, JSONObject result);

    void getValidCustomersResult(int returnCode, String returnInfo, JSONObject result);

    void updateLoginSipResult(int returnCode, String returnInfo);

    void receiveOneRoomInfo(JSONObject result, JSONObject roomInfo);

    void getPhoneEmpStatusResult(int returnCode, String returnInfo, JSONArray result);

    void getPhoneLocStatusResult(int returnCode, String returnInfo, JSONArray result);

    void getLoginDeviceListResult(int returnCode, String returnInfo, JSONArray result);

    void updateRemoveLoginDeviceResult(int returnCode, String returnInfo);

    void changeRoomSubjectResult(int returnCode, String returnInfo);

    void disableChatRoomNoticeResult(int returnCode, String returnInfo);

    void enableChatRoomNoticeResult(int returnCode, String returnInfo, boolean result);

    void getDisableChatRoomNoticeListResult(int returnCode, JSONArray result);

    /**
     * Send acknowledgements identify the message by a String id; the success callbacks add a long
     * eventId, and the failure callback carries errorCode as a String rather than an int.
     */
    void getSendMessageSucceed(String id, long eventId);

    void getSendRoomMessageSucceed(String id, long eventId);

    void getSendMessageFailed(String id, String errorCode, String errorMsg);

    void makeTwoStepTransferResult(int returnCode, String returnInfo);

    void makeThreeWayCallingResult(int returnCode, String returnInfo);

    void makeInviteConferenceResult(int returnCode, String returnInfo);

    /**
     * Both blacklist results pass a third String, add, beside the code and detail.
     */
    void addPhoneNumToOutboundBlackList(int returnCode, String returnInfo, String add);

    void addPhoneNumToInboundBlackList(int returnCode, String returnInfo, String add);

    void checkRecentCallRecords(int returnCode, String returnInfo, JSONObject result, JSONObject jidObject);

    void fetchFreeSeatingList(int returnCode, String returnInfo, JSONObject result, JSONObject jidObject);

    /**
     * These three callbacks pass a JSONArray with a primitive long sinceTime, while the bulletin
     * lists below use a boxed Long sinceTime.
     */
    void getChatMessageReaderInfoByTimestamp(int code, JSONArray result, long sinceTime);

    void getDeletedGroupListResult(int code, JSONArray result, long sinceTime);

    void getDeletedContactListResult(int code, JSONArray result, long sinceTime);

    void getUnreadChatEventIdList(int code, String returnInfo, JSONArray result);

    // Bulletin

    void getPublishBulletinListResult(int code, String returnInfo, JSONArray allList, Long sinceTime);

    /**
     * The bulletin list results share one shape: code, returnInfo, a JSONArray allList and a Long
     * sinceTime; getBulletinInfoResult instead passes a JSONObject.
     */
    void getSuppressBulletinListResult(int code, String returnInfo, JSONArray allList, Long sinceTime);

    void getBulletinInfoResult(int code, String returnInfo, JSONObject result, Long sinceTime);

    void markBulletinAsRead(int code, String returnInfo, long requestId);

    /**
     * Adds a boolean mark beside the long requestId.
     */
    void markBulletinAsMark(int code, String returnInfo, long requestId, boolean mark);

    void getBulletinReadCountListResult(int code, String returnInfo, JSONArray allList, Long sinceTime);

    /**
     * The read-status updates key on a String id; markChatEventRead and markChatEventPlayed also
     * take a boxed Long requestId.
     */
    void recordUpdateReadStatusForPersonalRecord(int code, String returnInfo, String roomId);

    void recordUpdateReadStatusForVoiceMessage(int code, String returnInfo, String msgId);

    void markChatEventRead(int code, String returnInfo, String eventId, Long requestId);

    void markChatEventPlayed(int code, String returnInfo, String eventId, Long requestId);

    void getApiUserListResult(int code, String returnInfo, JSONArray allList, Long sinceTime);

    void getDeletedApiUserListResult(int code, String returnInfo, JSONArray allList, Long sinceTime);

    /**
     * These three results pass count as a primitive long and the request id as a boxed Long.
     */
    void getChatEventBeginTime(int code, String returnInfo, long count, Long requestId);

    void getCalculateOldestChatEventId(int code, String returnInfo, long count, Long requestId);

    void getCalculateCurrentChatEventId(int code, String returnInfo, long count, Long requestId);

    /**
     * The extra address-book results pass one JSONObject and a Long requestId, with no separate
     * code or detail.
     */
    void getAddExtraAddressBookByJidsReuslt(JSONObject allResult, Long requestId);

    void getRemoveExtraAddressBookByJidsReuslt(JSONObject allResult, Long requestId);

    /**
     * The phone query comes back as a JSONObject next to its result.
     */
    void matchEmplyeeByPhoneNumber(JSONObject phone, JSONObject result);

    void receiveRoomsUpdate(JSONArray result, Long timestamp);

    /**
     * Deleting by event ids passes an ArrayList of Long ids, while the room and user variants pass
     * the single String id.
     */
    void deleteChatEventByEventIdsResult(int code, String returnInfo, ArrayList<Long> eventIds);

    void deleteChatEventByRoomJidResult(int code, String returnInfo, String roomId);

    void deleteChatEventByUserJidResult(int code, String returnInfo, String userJid);

    void getPlayedChatEventIdList(int code, String returnInfo, JSONArray allList, Long timestamp);

    // recall
    void getRecallInfoByTimestamp(int code, JSONArray result, long sinceTime);

    /**
     * Keys on a String packetId, while getRecallInfoByTimestamp above takes a primitive long
     * sinceTime.
     */
    void markChatMsgRecalled(int code, String errorMsg, String packetId);

    // contact center
    void agentLoginResult(int code, String errorMsg);

    /**
     * The contact-center agent results report code and errorMsg, and only agentChangeStateResult
     * adds a JSONObject.
     */
    void agentLogoutResult(int code, String errorMsg);

    void agentChangeStateResult(int code, String errorMsg, JSONObject jsonObject);

    // read reply count
    void getReaderTimeListResult(int code, String errorMsg, JSONArray timeList, JSONObject requestId);

    // Fax
    void getFaxDocList(int code, String returnInfo, JSONArray result, Long timestamp);

    /**
     * Each fax document action passes back a String faxDocId with code and returnInfo, while the
     * fax list callbacks pass a JSONArray and a boxed Long timestamp.
     */
    void faxUpdateReadStatus(int code, String returnInfo, String faxDocId);

    void faxDeleteFaxDoc(int code, String returnInfo, String faxDocId);

    void faxResendFaxDoc(int code, String returnInfo, String faxDocId);

    void faxCancelFaxDoc(int code, String returnInfo, String faxDocId);

    void getFaxDocDeletedList(int code, String returnInfo, JSONArray result, Long timestamp);

    /**
     * check is a JSONObject passed beside the records array.
     */
    void getEmpContactRecordsResult(int code, String returnInfo, JSONArray result, JSONObject check);

    void getSatisfactionSurveyList(int code, String returnInfo, JSONObject result);

    void getAllDepartmentList(int code, String returnInfo, JSONArray result);

    /**
     * The last three call-control results carry only code and returnInfo.
     */
    void parkCall(int code, String returnInfo);

    void cancelFreeSeating(int code, String returnInfo);

    void requestFreeSeating(int code, String returnInfo);
}
