package com.torbeto.sip;

import com.torbeto.ezuc.client.util.simulate.Bundle;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;

import org.apache.commons.lang3.StringUtils;
import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.SipHeaderVector;
import org.pjsip.pjsua2.SipRxData;

class SipAccount extends Account {
    /**
     * Time of the previous onRegState callback, first set when the account is built; used only to
     * log the seconds between callbacks, e.g. callbacks 1 800 000 ms apart log last:1800.
     */
    long lastSystemTime=System.currentTimeMillis();
    /**
     * One slot per line, sized by PhoneAgent.LINE_COUNT; null means the line is free. Line
     * arguments must be valid indexes into this array or an ArrayIndexOutOfBoundsException is
     * thrown.
     */
    private final SipCall[] currentCall;

    private final SipServiceHelper sipServiceHelper;
    /**
     * Appended after the number by getSipNum to form the call target URI.
     */
    private final String makeCallSuffix;

    public SipAccount(SipServiceHelper sipServiceHelper, String makeCallSuffix) {
        this.sipServiceHelper = sipServiceHelper;
        this.makeCallSuffix = makeCallSuffix;
        currentCall = new SipCall[PhoneAgent.LINE_COUNT];
    }

    /**
     * Like the other per-line commands below, this is a no-op when the line has no call and leaves
     * the slot filled.
     */
    public void answerCall(int line) {
        if (currentCall[line] != null) {
            Log.w(SipAccount.class.getSimpleName(), "answerCall call:" + currentCall[line]);
            currentCall[line].answer();
            Log.w(SipAccount.class.getSimpleName(), "answerCall call:" + currentCall[line] + " done!");
        }
    }

    public void hangupCall(int line) {
        SipCall call=currentCall[line];
        if (call!= null) {
            Log.w(SipAccount.class.getSimpleName(), "hangupCall call:" + currentCall[line]);
            try {
                CallInfo ci = call.getInfo();
                Log.i(SipAccount.class.getSimpleName(), "hangup & call state:"+ ci.getState());
                // hangup is skipped when the reported state is 6; any exception from getInfo or
                // hangup is only logged. The slot is not cleared here, cleanCall does that.
                if (ci.getState() !=6){
                    call.hangup();
                }
            } catch (Exception e) {
                Log.w("Call already invalid: " + e.getMessage(),e);
            }
            Log.w(SipAccount.class.getSimpleName(), "hangupCall call:" + call + " done!");
        }
    }

    public void rejectCall(int line) {
        if (currentCall[line] != null) {
            Log.w(SipAccount.class.getSimpleName(), "rejectCall call:" + currentCall[line]);
            currentCall[line].reject();
            Log.w(SipAccount.class.getSimpleName(), "rejectCall call:" + currentCall[line] + " done!");
        }
    }

    public void bridgeCall(int line) {
        if (currentCall[line] != null) {
            Log.w(SipAccount.class.getSimpleName(), "bridgeCall call:" + currentCall[line]);
            currentCall[line].bridgeCall();
            Log.w(SipAccount.class.getSimpleName(), "bridgeCall call:" + currentCall[line] + " done!");
        }
    }

    public void sendDTMF(int line, String dtmf) {
        if (currentCall[line] != null) {
            Log.w(SipAccount.class.getSimpleName(), "sendDTMF call:" + currentCall[line] + ", dtmf:" + dtmf);
            currentCall[line].sendDTMF(dtmf);
            Log.w(SipAccount.class.getSimpleName(), "sendDTMF call:" + currentCall[line] + ", dtmf:" + dtmf + " done!");
        }
    }

    public void holdCall(int line) {
        if (currentCall[line] != null) {
            Log.w(SipAccount.class.getSimpleName(), "holdCall call:" + currentCall[line]);
            currentCall[line].holdCall();
            Log.w(SipAccount.class.getSimpleName(), "holdCall call:" + currentCall[line] + " done!");
        }
    }

    public void unHoldCall(int line) {
        if (currentCall[line] != null) {
            Log.w(SipAccount.class.getSimpleName(), "unHoldCall call:" + currentCall[line]);
            currentCall[line].unHoldCall();
            Log.w(SipAccount.class.getSimpleName(), "unHoldCall call:" + currentCall[line] + " done!");
        }
    }

    public void transferCall(int line, String phoneNumber) {
        if (currentCall[line] != null) {
            Log.w(SipAccount.class.getSimpleName(), "transferCall call:" + currentCall[line]);
            // The number is turned into a SIP URI with getSipNum before the transfer.
            currentCall[line].transferCall(getSipNum(phoneNumber));
            Log.w(SipAccount.class.getSimpleName(), "transferCall call:" + currentCall[line] + " done!");
        }
    }

    public void transferReplaceCall(int line,int destLine) {
        if (currentCall[line] != null) {
            Log.w(SipAccount.class.getSimpleName(), "transferCall call:" + currentCall[line]);
            // Only the source line is checked; callers must ensure destLine holds a call, since
            // currentCall[destLine] is passed as it is.
            currentCall[line].transferReplaceCall(currentCall[destLine]);
            Log.w(SipAccount.class.getSimpleName(), "transferCall call:" + currentCall[line] + " done!");
        }
    }

    public void muteCall(int line) {
        if (currentCall[line] != null) {
            Log.w(SipAccount.class.getSimpleName(), "muteCall call:" + currentCall[line]);
            currentCall[line].muteCall();
            Log.w(SipAccount.class.getSimpleName(), "muteCall call:" + currentCall[line] + " done!");
        }
    }

    public void unMuteCall(int line) {
        if (currentCall[line] != null) {
            Log.w(SipAccount.class.getSimpleName(), "unMuteCall call:" + currentCall[line]);
            currentCall[line].unMuteCall();
            Log.w(SipAccount.class.getSimpleName(), "unMuteCall call:" + currentCall[line] + " done!");
        }
    }

    public void playRingTone(int line) {
        if (currentCall[line] != null) {
            Log.w(SipAccount.class.getSimpleName(), "playRingTone call:" + currentCall[line]);
            currentCall[line].playRingTone();
            Log.w(SipAccount.class.getSimpleName(), "playRingTone call:" + currentCall[line] + " done!");
        }
    }

    public void preForAutoAnswer(int line) {
        if (currentCall[line] != null) {
            Log.w(SipAccount.class.getSimpleName(), "preForAutoAnswer call:" + currentCall[line]);
            currentCall[line].preForAutoAnswer();
            Log.w(SipAccount.class.getSimpleName(), "preForAutoAnswer call:" + currentCall[line] + " done!");
        }
    }

    public void stopRingTone(int line) {
        if (currentCall[line] != null) {
            Log.w(SipAccount.class.getSimpleName(), "stopRingTone call:" + currentCall[line]);
            currentCall[line].stopRingTone();
            Log.w(SipAccount.class.getSimpleName(), "stopRingTone call:" + currentCall[line] + " done!");
        }
    }

    public void adjustVolumnGain(int line, Bundle data) {
        if (currentCall[line] != null) {
            Log.w(SipAccount.class.getSimpleName(), "adjustVolumnGain call:" + currentCall[line]);
            currentCall[line].adjustVolumnGain(data);
            Log.w(SipAccount.class.getSimpleName(), "adjustVolumnGain call:" + currentCall[line] + " done!");
        }
    }

    public void startRecording(int line,PhoneLineInfo lineInfo) {
        if (currentCall[line] != null) {
            Log.w(SipAccount.class.getSimpleName(), "startRecording call:" + currentCall[line]);
            currentCall[line].startRecording(lineInfo);
            Log.w(SipAccount.class.getSimpleName(), "startRecording call:" + currentCall[line] + " done!");
        }
    }
    public void stopRecording(int line) {
        if (currentCall[line] != null) {
            Log.w(SipAccount.class.getSimpleName(), "stopRecording call:" + currentCall[line]);
            currentCall[line].stopRecording();
            Log.w(SipAccount.class.getSimpleName(), "stopRecording call:" + currentCall[line] + " done!");
        }
    }

    public void checkSipMsg(String sipMsg){
        if (currentCall[0] != null){
            if (sipMsg.contains("Reason")){
                currentCall[0].setReason(SipUtils.getHeaderData(sipMsg, "Reason"));
            }
        }
        parsePjsuaLog(sipMsg);
    }

    /**
     * Splits raw SIP text into request line, headers and body, and acts only on NOTIFY requests
     * with an Event header. Example: lines "NOTIFY sip:100@h SIP/2.0", "Call-ID: abc", "Event:
     * talk" and a blank line yield isNotify true, callId abc, event talk and an empty body, then a
     * talk broadcast for the line whose call id is abc.
     */
    public void parsePjsuaLog(String rawText) {
        if (rawText == null || rawText.isEmpty()) return;

        String[] lines = rawText.split("\\r?\\n");
        boolean isNotify = false;
        String event = null;
        String callId = null;
        StringBuilder body = new StringBuilder();
        boolean headerEnded = false;
        String firstLine = null;

        for (String line : lines) {
            String trimmed = line.trim();

            // The first line shaped like "METHOD sip:... SIP/2.0" is the request line, and its
            // first word decides whether this is a NOTIFY.
            if (firstLine == null && trimmed.matches("^[A-Z]+\\s+sip:.*SIP/2.0$")) {
                firstLine = trimmed.split("\\s+")[0];
                isNotify = "NOTIFY".equalsIgnoreCase(firstLine);
            } else if (!headerEnded && trimmed.isEmpty()) {
                headerEnded = true;
            } else if (!headerEnded) {
                if (trimmed.toLowerCase().startsWith("event:")) {
                    // The value is everything after the first colon, trimmed, so "Event:
                    // talk;id=1" gives "talk;id=1", which matches neither case in the switch
                    // below.
                    event = line.substring(line.indexOf(":") + 1).trim();
                }
                if (trimmed.toLowerCase().startsWith("call-id:")) {
                    callId = line.substring(line.indexOf(":") + 1).trim();
                }
            } else {
                body.append(line).append("\n");
            }
        }
        if (!isNotify) return;
        if (event == null) return;
        String talkInfo = body.toString().trim();
        // Stays 0 when no call's id equals callId, including when the message had no Call-ID; if
        // several calls match, the last one wins.
        int myLine = 0;
        Log.i(SipAccount.class.getSimpleName() , "callId:" + callId);
        for (int i=0; i<  this.currentCall.length;i++){
            if (this.currentCall[i] !=null && this.currentCall[i].getCallIdString() != null) {
                Log.i(SipAccount.class.getSimpleName() , "currentCall[i].getCallIdString():" + this.currentCall[i].getCallIdString() +" "+ this.currentCall[i].getMyLine());
                if (this.currentCall[i].getCallIdString().equals(callId)){
                    myLine = this.currentCall[i].getMyLine();
                }
            }
        }
        Log.i(SipAccount.class.getSimpleName() , "檢測到 NOTIFY，Event: " + event + " Body: " + talkInfo);
        // Event names compare without regard to case; only talk and hold are broadcast, anything
        // else is printed to standard output.
        switch (event.toLowerCase()) {
            case "talk":
                try {
                    Log.i(SipAccount.class.getSimpleName() , "talk myLine:" +myLine);
                    BroadcastUtil.sendSipNotifyTalkEvent(sipServiceHelper.getAppContext(), myLine);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "hold":
                try {
                    Log.i(SipAccount.class.getSimpleName() , "hold myLine:" +myLine);
                    BroadcastUtil.sendSipNotifyHoldEvent(sipServiceHelper.getAppContext(), myLine);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                System.out.println("Unhandle Event: " + event);
        }
    }

    /**
     * 撥打電話
     *
     * @param number
     */
    public void makeCall(int line, String number, String delayDtmf, String linkId, long empId, long contactId) {
        // Any call already on this line is released first, so makeCall replaces it rather than
        // refusing.
        cleanCall(line);

        try {

            // -1 is passed as the call id for the new outgoing call, where onIncomingCall passes
            // the received id instead.
            SipCall call = new SipCall(sipServiceHelper, this, -1);
            call.setMyLine(line);

            // The caller is stored as a full SIP URI, e.g. "1001" becomes "sip:1001" followed by
            // makeCallSuffix.
            call.setCaller(getSipNum(number));
            CallOpParam prm = new CallOpParam();

            SipHeaderVector shv = new SipHeaderVector();

            // Custom headers are added only for values that are present: blank strings and -1 ids
            // are skipped. Example: linkId "", empId 42, contactId -1 and delayDtmf "" give one
            // header, ucEmpId: 42, and the vector is attached only when it is not empty.
            if(StringUtils.isNotBlank(linkId)){
                SipHeader sh = new SipHeader();
                sh.setHName("linkId");
                sh.setHValue(linkId);
                shv.add(sh);
            }

            if (empId != -1) {
                SipHeader sh = new SipHeader();
                sh.setHName("ucEmpId");
                sh.setHValue(String.valueOf(empId));
                shv.add(sh);
            }

            if (contactId != -1) {
                SipHeader sh = new SipHeader();
                sh.setHName("ucContactId");
                sh.setHValue(String.valueOf(contactId));
                shv.add(sh);
            }

            if (StringUtils.isNotBlank(delayDtmf)){
                SipHeader sh = new SipHeader();
                sh.setHName("delayDtmf");
                sh.setHValue(delayDtmf);
                shv.add(sh);
            }

            if ( shv.size() >0) {
                prm.getTxOption().setHeaders(shv);
            }

            CallSetting opt = prm.getOpt();
            // The call is set up with one audio stream and no video.
            opt.setAudioCount(1);
            opt.setVideoCount(0);

            // The slot is filled before dialing so a failure in makeCall or playDialRing is
            // released by cleanCall in the catch block.
            currentCall[line] = call;
            currentCall[line].makeCall(call.getCaller(), prm);
            currentCall[line].playDialRing();
            currentCall[line] = call;
        } catch (Throwable e) {
            cleanCall(line);
            Log.e(SipPhoneService.class.getSimpleName(), "make call fail", e);
            // The failure is reported for this line with 0 as the last argument.
            BroadcastUtil.sendSipCallFailedEvent(sipServiceHelper.getAppContext(), line, 0);
        }

    }

    private String getSipNum(String num) {
        return "sip:" + num + makeCallSuffix;
    }

    /**
     * Calls cleanSelf on the line's call before clearing the slot; a second call for the same line
     * then finds null and does nothing.
     */
    public void cleanCall(int line) {
        if (currentCall == null) {
            return;
        }

        // Release existing call
        if (currentCall[line] != null) {
            currentCall[line].cleanSelf();
            currentCall[line] = null;
        }
        if ((currentCall[0] == null)&&(currentCall[1] == null)){
        }
    }

    public void cleanAllCall() {
        cleanCall(0);
        cleanCall(1);
    }

    public boolean hasCurrentCall(int line) {
        return currentCall[line] != null;
    }

    @Override
    public void onRegState(OnRegStateParam prm) {
        try {
            long now = System.currentTimeMillis();

            Log.i(SipAccount.class.getSimpleName(), "onRegState id:" + getId() + ", status:" + prm.getStatus() + ", code:" + prm.getCode() + ", reason:" + prm.getReason() + ", expiration:" + prm.getExpiration()+", last:"+(now-lastSystemTime)/1000);

            // An expiration of 0 is reported as unregistration with the reason only; any other
            // value is reported as a registration state with reason and status code.
            if (prm.getExpiration() == 0) {
                BroadcastUtil.sendSipUnregStateEvent(sipServiceHelper.getAppContext(), prm.getReason());
            } else {
                BroadcastUtil.sendSipRegStateEvent(sipServiceHelper.getAppContext(), prm.getReason(), prm.getCode());
            }

            // Updated only after the broadcast succeeds, so a callback that throws leaves the
            // previous time in place.
            lastSystemTime=now;
        } catch (Throwable t) {
            Log.i(SipPhoneService.class.getSimpleName(), t.getLocalizedMessage());
        }
    }

    @Override
    public void onIncomingCall(OnIncomingCallParam prm) {
        try {
            int incomingCallId = prm.getCallId();

            int thisLine = -1;
            if (currentCall[0] == null){
                thisLine = 0;
            } else if(currentCall[1] == null){
                thisLine = 1;
            }
            // The rejecting SipCall is bound to the incoming call id, never stored in a slot, and
            // deleted in finally even when the 486 hangup fails.
            if (thisLine == -1){
                // Both lines busy: reject with 486 Busy Here
                try {
                    SipCall rejectCall = new SipCall(sipServiceHelper, this, incomingCallId);
                    try {
                        CallOpParam param = new CallOpParam();
                        param.setStatusCode(486);
                        rejectCall.hangup(param);
                    } catch (Exception e) {
                        Log.e(SipAccount.class.getSimpleName(), "Reject call failed: " + e.getMessage());
                    } finally {
                        rejectCall.delete();
                    }
                } catch (Exception e) {
                    Log.e(SipAccount.class.getSimpleName(), "Reject call failed: " + e.getMessage());
                }
                return;
            }

            SipCall call = new SipCall(sipServiceHelper, this, incomingCallId);
            // The slot is taken before the message is parsed and stays taken if a later step
            // throws, since the catch below only logs.
            currentCall[thisLine] = call;

            SipRxData data = prm.getRdata();

            Log.i(SipAccount.class.getSimpleName(), "info:" + data.getInfo());
            Log.i(SipAccount.class.getSimpleName(), "WholeMsg: " + data.getWholeMsg());

            String sipMsg = data.getWholeMsg();
            // These three header values and the From value are read from the whole raw message and
            // forwarded unchanged in the incoming broadcast.
            String blinfo = SipUtils.getHeaderData(sipMsg, "BL_INFO");
            String blRuleInfo = SipUtils.getHeaderData(sipMsg, "BL_RULE_INFO");
            String blPattern = SipUtils.getHeaderData(sipMsg, "BL_PATTERN");

            call.setMyLine(thisLine);
            // Unlike makeCall, the caller here is the raw From header value, not a URI built by
            // getSipNum.
            call.setCaller(SipUtils.getHeaderData(sipMsg, "From"));

            // A non-zero device check is only logged; the incoming call is still broadcast.
            int result = sipServiceHelper.checkDeviceReadyOrNot();
            if (result != 0) {
                Log.e(SipAccount.class.getSimpleName(),  "checkDeviceReadyOrNot:" + result);
            }

            CallInfo ci = call.getInfo();

            // The broadcast carries the line chosen above and the call id string from CallInfo.
            BroadcastUtil.sendSipIncomingEvent(sipServiceHelper.getAppContext(), currentCall[thisLine].getCaller(), call.getMyLine(), blinfo, blRuleInfo, blPattern,ci.getCallIdString());
        } catch (Throwable e) {
            Log.e(SipAccount.class.getSimpleName(), "==>" + e.getLocalizedMessage(), e);
        }
    }
}
