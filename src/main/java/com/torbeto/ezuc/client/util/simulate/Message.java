/*
 * Plain holder of a message code, two int arguments and a Bundle made on first use; the obtain
 * factories only fill the fields.
 */
package com.torbeto.ezuc.client.util.simulate;

import com.torbeto.ezuc.client.annotation.SimulateAndroid;

/**
 * A code with two int arguments and a data Bundle, handed to Handler.handleMessage.
 */
@SimulateAndroid(androidClassName = "android.os.Message")
public class Message {
  public int what;
  
  public int arg1;
  
  public int arg2;
  
  /**
   * Stays null until getData or setData, so toString shows null for a message whose data was never
   * asked for.
   */
  private Bundle data;
  
  public Message() {
    
  }
  
  /**
   * The handler is not kept: the message goes to whichever Handler it is sent to, so it may be
   * null.
   */
  public static Message obtain(Handler handler, int what) {
    Message msg = new Message();
    msg.what = what;
    return msg;
  }
  
  public static Message obtain(Handler handler, int what, int arg1, int arg2) {
    Message msg = obtain(handler, what);
    msg.arg1 = arg1;
    msg.arg2 = arg2;
    return msg;
  }
  
  /**
   * Never null: a message sent without data gets an empty Bundle, which then stays with it.
   */
  public Bundle getData() {
    if (data == null) {
      data = new Bundle();
    }
    return data;
  }
  
  public void setData(Bundle data) {
    // setData(null) makes the next getData create a fresh empty Bundle.
    this.data = data;
  }
  
  @Override
  public String toString() {
    return "Message [what=" + what + ", arg1=" + arg1 + ", arg2=" + arg2 + ", data=" + data + "]";
  }
}
