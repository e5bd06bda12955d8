/*
 * Subclasses the pjsua2 Endpoint to watch SIP transport state changes. Every change is logged, and
 * only a change to DISCONNECTED becomes a broadcast on the context of the SipServiceHelper given
 * at construction.
 */
package com.torbeto.sip;

import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;

import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.OnTransportStateParam;
import org.pjsip.pjsua2.pjsip_transport_state;

/**
 * The phone's SIP library endpoint. A lost connection to the PBX is reported as
 * SIP_EVENT_CONNECTION_FAILED.
 */
class SipEndPoint extends Endpoint {
    private static final String TAG = "MyEndpoint";

    private final SipServiceHelper sipServiceHelper;

    public SipEndPoint(SipServiceHelper sipServiceHelper) {
        this.sipServiceHelper = sipServiceHelper;
    }

    @Override
    public void onTransportState(OnTransportStateParam prm) {
        Log.i(TAG, "onTransportState:" + prm.getState());
        // Other states, including a restored connection, are only logged and send no event.
        if (prm.getState() == pjsip_transport_state.PJSIP_TP_STATE_DISCONNECTED) {
            BroadcastUtil.sendSipConnectionFailedEvent(sipServiceHelper.getAppContext());
        }
    }
}
