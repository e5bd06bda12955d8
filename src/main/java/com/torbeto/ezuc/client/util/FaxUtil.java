/*
 * Maps an outgoing fax status code to a localized label: 0, 1, 2, 4 and 7 read as sending, 3 and 5
 * as failed, 6 as success, and 8 as cancelled.
 */
package com.torbeto.ezuc.client.util;

import com.torbeto.ezuc.client.resource.I18NUtil;

public class FaxUtil {
	
	public static String getFaxOutMsg(int status){

		// Any code not listed below keeps this sending label.
		String statusText= I18NUtil.getString("fax_status_out_sending");
		
		if(	status==0
			|| status==1
			|| status==2
			|| status==4
			|| status==7
			){
			
			statusText= I18NUtil.getString("fax_status_out_sending");
			
		}else if(	status==3
				|| status==5
				){
			
			statusText=I18NUtil.getString("fax_status_out_failed");
			
		}else if(	status==6
				){
			
			statusText=I18NUtil.getString("fax_status_out_success");
			
		}else if(	status==8
				){
			
			statusText=I18NUtil.getString("fax_status_out_cancel");
			
		}
		
		return statusText;
		
	}
	
	
}
