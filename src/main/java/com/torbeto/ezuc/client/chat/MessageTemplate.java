/*
 * Looks up the template elements for each kind of chat message in a DOM document by id, and keeps
 * them in package-private fields for other classes in the package. The own-message and
 * others'-message templates have matching my* and other* fields, while the system and notice
 * templates are not split by sender. Each field holds the element whose id equals the field's
 * name. The lookup runs once, in the constructor, so the document must already contain the
 * template markup; an id that is not present leaves its field null, following the DOM
 * getElementById contract.
 */
package com.torbeto.ezuc.client.chat;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MessageTemplate {
    /**
     * Templates for messages the user sent; each field name is also the element id it is read
     * from.
     */
    Element myMessageTemplate;
    Element myLocationTemplate;
    Element myPunchCardTemplate;
    Element myImageTemplate;
    Element myImageWithMsgTemplate;
    Element myAudioTemplate;
    Element myVideoTemplate;
    Element myVideoWithMsgTemplate;
    Element myDocumentTemplate;
    Element myDocumentWithMsgTemplate;
    /**
     * Templates for messages from other participants, including voice mail, which has no
     * own-message counterpart.
     */
    Element otherMessageTemplate;
    Element otherLocationTemplate;
    Element otherPunchCardTemplate;
    Element otherImageTemplate;
    Element otherImageWithMsgTemplate;
    Element otherAudioTemplate;
    Element otherVideoTemplate;
    Element otherVideoWithMsgTemplate;
    Element otherVoiceMailTemplate;
    Element otherPersonalRecordTemplate;
    /**
     * Read in the constructor after the other* group, under the same id-equals-name rule.
     */
    Element myPersonalRecordTemplate;
    Element otherDocumentTemplate;
    Element otherDocumentWithMsgTemplate;
    /**
     * These two templates have no my/other variant.
     */
    Element systemMessageTemplate;
    Element noticeMessageTemplate;
    /**
     * Call-status templates, with own and others' variants for talking and cancelled calls.
     */
    Element myPhoneTalkingTemplate;
    Element otherPhoneTalkingTemplate;
    Element myPhoneCancelTemplate;
    Element otherPhoneCancelTemplate;

    /**
     * Elements are looked up only here: elements added to doc later are not picked up, while later
     * edits to the held elements are visible, since DOM lookups return live node references.
     */
    public MessageTemplate(Document doc) {
        myMessageTemplate = doc.getElementById("myMessageTemplate");
        myLocationTemplate = doc.getElementById("myLocationTemplate");
        myPunchCardTemplate = doc.getElementById("myPunchCardTemplate");
        myImageTemplate = doc.getElementById("myImageTemplate");
        myImageWithMsgTemplate = doc.getElementById("myImageWithMsgTemplate");
        myAudioTemplate = doc.getElementById("myAudioTemplate");
        myVideoTemplate = doc.getElementById("myVideoTemplate");
        myVideoWithMsgTemplate = doc.getElementById("myVideoWithMsgTemplate");
        myDocumentTemplate = doc.getElementById("myDocumentTemplate");
        myDocumentWithMsgTemplate = doc.getElementById("myDocumentWithMsgTemplate");

        otherMessageTemplate = doc.getElementById("otherMessageTemplate");
        otherLocationTemplate = doc.getElementById("otherLocationTemplate");
        otherPunchCardTemplate = doc.getElementById("otherPunchCardTemplate");
        otherImageTemplate = doc.getElementById("otherImageTemplate");
        otherImageWithMsgTemplate = doc.getElementById("otherImageWithMsgTemplate");
        otherAudioTemplate = doc.getElementById("otherAudioTemplate");
        otherVideoTemplate = doc.getElementById("otherVideoTemplate");
        otherVideoWithMsgTemplate = doc.getElementById("otherVideoWithMsgTemplate");
        otherVoiceMailTemplate = doc.getElementById("otherVoiceMailTemplate");
        otherPersonalRecordTemplate = doc.getElementById("otherPersonalRecordTemplate");

        myPersonalRecordTemplate = doc.getElementById("myPersonalRecordTemplate");

        otherDocumentTemplate = doc.getElementById("otherDocumentTemplate");
        otherDocumentWithMsgTemplate = doc.getElementById("otherDocumentWithMsgTemplate");
        systemMessageTemplate = doc.getElementById("systemMessageTemplate");
        noticeMessageTemplate = doc.getElementById("noticeMessageTemplate");
        myPhoneTalkingTemplate = doc.getElementById("myPhoneTalkingTemplate");
        otherPhoneTalkingTemplate = doc.getElementById("otherPhoneTalkingTemplate");
        myPhoneCancelTemplate = doc.getElementById("myPhoneCancelTemplate");
        otherPhoneCancelTemplate = doc.getElementById("otherPhoneCancelTemplate");
    }
}
