// Stand-in for the pjsua2 binding (org.pjsip.pjsua2, the Java binding of the PJSIP library): only the members
// the project calls, with the same signatures, so the real binding can replace this package.
package org.pjsip.pjsua2;

/**
 * A call. An outgoing call goes CALLING, EARLY after 300 ms, then CONNECTING, CONFIRMED and one
 * ACTIVE audio media after 1 s, unless the registrar (Stack) says the callee rings: then once it
 * answers. The registrar is told of each call, its answer and its end, and may end it. Every
 * callback comes on the stand-in's event thread, never inside the method that caused it.
 * makeCall refuses, as pjsua does, a destination pjsip cannot parse as a SIP URI.
 */
public class Call {
  /** sip:/sips: URI as pjsip parses it: a user part before '@' has at least one character, no spaces. */
  private static final java.util.regex.Pattern SIP_URI = java.util.regex.Pattern.compile(
      "(?i)sips?:(?:[\\w\\-.!~*'()%&=+$,;?/#]+(?::[\\w\\-.!~*'()%&=+$,]+)?@)?"
      + "(?:\\[[0-9a-f:.]+]|[\\w\\-.]+)(?::\\d+)?(?:;[^;?\\s]+)*(?:\\?\\S+)?");
  private static final int NULL = pjsip_inv_state.PJSIP_INV_STATE_NULL;
  private static final int CALLING = pjsip_inv_state.PJSIP_INV_STATE_CALLING;
  private static final int INCOMING = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
  private static final int EARLY = pjsip_inv_state.PJSIP_INV_STATE_EARLY;
  private static final int CONNECTING = pjsip_inv_state.PJSIP_INV_STATE_CONNECTING;
  private static final int CONFIRMED = pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED;
  private static final int DISCONNECTED = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
  private static final int MEDIA_NONE = pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;
  private static final int MEDIA_ACTIVE = pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE;
  private static final int MEDIA_LOCAL_HOLD = pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD;

  private final Account acc;
  // All fields below are guarded by Stack.LOCK.
  private int id;
  private int state = NULL;
  String callIdString = "";
  boolean incoming;
  private boolean ending;
  private boolean remoteRinging;
  private boolean deleted;
  private int mediaStatus = MEDIA_NONE;
  private AudioMedia media;
  private long rxBytes;
  private long activeSince;

  public Call(Account acc, int call_id) {
    this.acc = acc;
    this.id = call_id;
    if (call_id >= 0) {
      synchronized (Stack.LOCK) {
        String pending = Stack.bindIncoming(this, call_id);
        if (pending != null) {
          callIdString = pending;
          state = INCOMING;
          incoming = true;
        }
      }
    }
  }

  public CallInfo getInfo() throws Exception {
    synchronized (Stack.LOCK) {
      checkValid();
      CallMediaInfoVector mediaInfos = new CallMediaInfoVector();
      if (mediaStatus != MEDIA_NONE) {
        mediaInfos.add(new CallMediaInfo(0, pjmedia_type.PJMEDIA_TYPE_AUDIO, mediaStatus));
      }
      return new CallInfo(id, state, callIdString, incoming, mediaInfos);
    }
  }

  public void makeCall(String dst_uri, CallOpParam prm) throws Exception {
    StringBuilder invite = new StringBuilder();
    synchronized (Stack.LOCK) {
      if (deleted || id >= 0) {
        throw new Exception("Call already in use (PJ_EINVALIDOP)");
      }
      if (!SIP_URI.matcher(dst_uri).matches()) {
        throw new Exception("Invalid Request URI (PJSIP_EINVALIDREQURI): " + dst_uri);
      }
      id = Stack.addCall(this, acc);
      callIdString = Stack.token();
      state = CALLING;
      invite.append("INVITE ").append(dst_uri).append(" SIP/2.0\n");
      invite.append("Call-ID: ").append(callIdString).append('\n');
      for (SipHeader h : prm.getTxOption().headers) {
        invite.append(h.hName).append(": ").append(h.hValue).append('\n');
      }
    }
    String msg = invite.toString();
    Stack.toRegistrar(acc, "INVITE " + callIdString + " " + dst_uri.replaceFirst("^sips?:", "").replaceFirst("@.*$", ""));
    Stack.post(() -> {
      Stack.log("TX Request msg INVITE/cseq=1 (call " + id + "):\n" + msg);
      step(CALLING, CALLING);
    }, 0);
    Stack.post(() -> step(CALLING, EARLY), 300);
    Stack.post(this::connect, 1000);
  }

  public void answer(CallOpParam prm) throws Exception {
    int code = prm.statusCode == 0 ? 200 : prm.statusCode;
    synchronized (Stack.LOCK) {
      checkValid();
      if (!incoming || ending || (state != INCOMING && state != EARLY)) {
        throw new Exception("Call is not ringing (PJSIP_ESESSIONSTATE)");
      }
      if (code >= 300) {
        ending = true;
      }
    }
    if (code < 200) {
      Stack.post(() -> step(INCOMING, EARLY), 0);
    } else if (code < 300) {
      Stack.toRegistrar(acc, "200 " + callIdString);
      Stack.post(this::connect, 0);
    } else {
      Stack.post(this::disconnect, 0);
    }
  }

  public void hangup(CallOpParam prm) throws Exception {
    synchronized (Stack.LOCK) {
      checkValid();
      if (state == NULL || state == DISCONNECTED) {
        throw new Exception("Call already terminated (PJSIP_ESESSIONTERMINATED)");
      }
      if (ending) {
        return;
      }
      ending = true;
    }
    Stack.log("Call " + id + " hanging up" + (prm.statusCode != 0 ? " with code " + prm.statusCode : ""));
    Stack.post(this::disconnect, 0);
  }

  public void setHold(CallOpParam prm) throws Exception {
    checkConfirmed();
    Stack.post(() -> mediaChanged(MEDIA_LOCAL_HOLD), 0);
  }

  /** With CallSetting flag 1 (PJSUA_CALL_UNHOLD) a held call's media becomes active again. */
  public void reinvite(CallOpParam prm) throws Exception {
    checkConfirmed();
    boolean unhold = (prm.getOpt().flag & 1) != 0;
    Stack.post(() -> mediaChanged(unhold ? MEDIA_ACTIVE : -1), 0);
  }

  public void dialDtmf(String digits) throws Exception {
    checkConfirmed();
    Stack.log("Call " + id + " dialing DTMF " + digits);
  }

  /** The far end accepts the REFER and ends this call 500 ms later. */
  public void xfer(String dest, CallOpParam prm) throws Exception {
    checkConfirmed();
    Stack.log("Call " + id + " transferred to " + dest);
    Stack.post(this::disconnect, 500);
  }

  public void xferReplaces(Call dest_call, CallOpParam prm) throws Exception {
    checkConfirmed();
    if (dest_call == null) {
      throw new Exception("Invalid argument (PJ_EINVAL): no destination call");
    }
    dest_call.checkConfirmed();
    Stack.log("Call " + id + " transferred, replacing call " + dest_call.id);
    Stack.post(this::disconnect, 500);
    Stack.post(dest_call::disconnect, 500);
  }

  public Media getMedia(long med_idx) {
    synchronized (Stack.LOCK) {
      return med_idx == 0 && mediaStatus != MEDIA_NONE ? media : null;
    }
  }

  /** Received bytes grow by 8 per ms (64 kbit/s) while the media is active. */
  public StreamStat getStreamStat(long med_idx) throws Exception {
    synchronized (Stack.LOCK) {
      checkValid();
      if (med_idx != 0 || media == null) {
        throw new Exception("No such media (PJ_EINVAL)");
      }
      return new StreamStat(rxBytesNow());
    }
  }

  /** Ends the call silently if it is still up (the registrar is told); no callback comes afterwards. */
  public synchronized void delete() {
    boolean live;
    synchronized (Stack.LOCK) {
      if (deleted) {
        return;
      }
      deleted = true;
      live = state != NULL && state != DISCONNECTED;
      if (media != null) {
        media.active = false;
      }
      Stack.removeCall(id, this);
    }
    if (live) {
      Stack.toRegistrar(acc, "BYE " + callIdString);
    }
  }

  public void onCallState(OnCallStateParam prm) {
  }

  public void onCallMediaState(OnCallMediaStateParam prm) {
  }

  private void checkValid() throws Exception {
    if (deleted || id < 0) {
      throw new Exception("Invalid call (PJ_EINVAL)");
    }
  }

  private void checkConfirmed() throws Exception {
    synchronized (Stack.LOCK) {
      checkValid();
      if (state != CONFIRMED || ending) {
        throw new Exception("Call is not confirmed (PJSIP_ESESSIONSTATE)");
      }
    }
  }

  private long rxBytesNow() {
    return rxBytes + (mediaStatus == MEDIA_ACTIVE ? (System.currentTimeMillis() - activeSince) * 8 : 0);
  }

  // The methods below run on the event thread.

  private boolean step(int from, int to) {
    synchronized (Stack.LOCK) {
      if (deleted || ending || state != from) {
        return false;
      }
      state = to;
    }
    onCallState(new OnCallStateParam());
    return true;
  }

  /** A line about this call from the registrar: 180 (the callee rings), 200 (it answered) or BYE. */
  void fromRegistrar(String status) {
    synchronized (Stack.LOCK) {
      remoteRinging = "180".equals(status);
    }
    if ("200".equals(status)) {
      connect();
    } else if ("BYE".equals(status)) {
      disconnect();
    }
  }

  private void connect() {
    synchronized (Stack.LOCK) {
      if (remoteRinging) {
        return;
      }
      if (state == INCOMING && !ending) {
        state = EARLY;
      }
      if (media == null) {
        media = new AudioMedia(350, 4000);
      }
    }
    if (step(EARLY, CONNECTING) && step(CONNECTING, CONFIRMED)) {
      mediaChanged(MEDIA_ACTIVE);
    }
  }

  /** status -1 keeps the current one (a re-INVITE that changes nothing). */
  private void mediaChanged(int status) {
    synchronized (Stack.LOCK) {
      if (deleted || ending || state != CONFIRMED) {
        return;
      }
      rxBytes = rxBytesNow();
      activeSince = System.currentTimeMillis();
      if (status != -1) {
        mediaStatus = status;
      }
      media.active = mediaStatus == MEDIA_ACTIVE;
    }
    onCallMediaState(new OnCallMediaStateParam());
  }

  void disconnect() {
    synchronized (Stack.LOCK) {
      if (deleted || state == DISCONNECTED || state == NULL) {
        return;
      }
      rxBytes = rxBytesNow();
      ending = true;
      state = DISCONNECTED;
      mediaStatus = MEDIA_NONE;
      if (media != null) {
        media.active = false;
      }
      Stack.removeCall(id, this);
    }
    Stack.toRegistrar(acc, "BYE " + callIdString);
    onCallState(new OnCallStateParam());
  }
}
