/*
 * Holds a message's content and a flag for showing its sender name, and gives trimmed display
 * text. Null or blank content displays as an empty string.
 */
package com.torbeto.ezuc.client.util;

import org.apache.commons.lang3.StringUtils;

public class LastMsg {

    private String content;
    private boolean showMsgSenderName;

    public String getContent() {
        return content;
    }

    public boolean isShowMsgSenderName() {
        return showMsgSenderName;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setShowMsgSenderName(boolean showMsgSenderName) {
        this.showMsgSenderName = showMsgSenderName;
    }
    
    public String getDispContentShort(){
    	
    	String dispContent="";
    	if(StringUtils.isNotBlank(content)){
    		dispContent=content.trim();
    	}
    	
    	// Cuts the trimmed text to its first 100 characters: 150 characters become 100, while
    	// exactly 100 is returned whole.
    	if(dispContent.length()>=100){
    		dispContent=dispContent.substring(0, 100);
    	}
    	
        return dispContent;
    }
    
    public String getDispContent(){
    	
    	String dispContent="";
    	if(StringUtils.isNotBlank(content)){
    		dispContent=content.trim();
    	}
    	
        return dispContent;
    }
}
