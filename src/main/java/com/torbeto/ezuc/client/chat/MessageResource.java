/*
 * Loads two HTML templates from the classpath once, when the class is first initialised, and fills
 * their $-placeholders with URIs of bundled images. The static block reads message_template.html
 * into messageTemplate and messageArea_body.html into messageAreaBody. It then puts a font-family
 * list chosen by the app locale and the background image URI into the body. Each group of icon
 * URIs is resolved in its own try block, so a URISyntaxException stops only that group at the
 * failing image, leaving its later fields null and its placeholders unreplaced, while later groups
 * still run. The remaining public static fields hold icon URIs that are stored but not put into
 * either template.
 */
package com.torbeto.ezuc.client.chat;

import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.simulate.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.util.Locale;

public class MessageResource {
    /**
     * Page body HTML after the static block has replaced $fontFamily and $bodyBackgroundURL; if
     * reading fails part way, it holds only the lines read before the IOException.
     */
    public static String messageAreaBody = null;
    /**
     * Per-message HTML; the static block replaces its $...IconURI placeholders with image URIs.
     */
    public static String messageTemplate = null;
    /**
     * Status icon URIs are resolved in the last try group and are not put into any template.
     */
    public static String messageStatusIconURI_none = null;
    public static String messageStatusIconURI_sending = null;
    public static String messageStatusIconURI_notProcessed = null;
    public static String locationIconURI = null;
    public static String punchCardIconURI = null;
    /**
     * Audio animation frames numbered 1 to 3, for others' and own messages; only frame 3 of each
     * set is put into messageTemplate.
     */
    public static String audio3IconURI = null;
    public static String audio2IconURI = null;
    public static String audio1IconURI = null;
    public static String audioSelf3IconURI = null;
    public static String audioSelf2IconURI = null;
    public static String audioSelf1IconURI = null;
    public static String audioUnplayIconURI = null;
    public static String videoIconURI = null;
    /**
     * Voice-mail frames 5 down to 1 plus a base icon; only the base voiceMailIconURI replaces a
     * template placeholder.
     */
    public static String voiceMail5IconURI = null;
    public static String voiceMail4IconURI = null;
    public static String voiceMail3IconURI = null;
    public static String voiceMail2IconURI = null;
    public static String voiceMail1IconURI = null;
    public static String voiceMailIconURI = null;
    public static String personalRecordIconURI = null;
    public static String phoneTalkingIconURI = null;
    public static String phoneCancelIconURI = null;
    /**
     * Resolved in the last try group together with the status, cancel, file-missing and reply
     * icons.
     */
    public static String noNamePhotoURI = null;
    public static String publicPhonePhotoURI = null;
    public static String cancelUploadIconURI = null;
    public static String cancelDownloadIconURI = null;
    public static String fileMissingIconURI = null;
    public static String fileMissingSquareIconURI = null;
    public static String replyIconURI = null;

    static {
        // Each line gets '\n' appended because readLine strips line terminators, so the stored
        // text keeps its line breaks, normalised to '\n'.
        StringBuilder sb = new StringBuilder();

        try {
            String sCurrentLine;
            // No charset is passed to InputStreamReader, so the platform default charset decodes
            // the file.
            BufferedReader br = new BufferedReader(new InputStreamReader(MessageArea.class.getResourceAsStream("/message_template.html")));

            while ((sCurrentLine = br.readLine()) != null) {
                sb.append(sCurrentLine).append('\n');
            }
        } catch (IOException e) {
            // On an IOException the template keeps whatever lines were appended so far, possibly
            // none.
            Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
        }

        messageTemplate = sb.toString();

        // A fresh builder keeps the body text from being appended after the template text.
        sb = new StringBuilder();

        try {
            String sCurrentLine;
            BufferedReader br = new BufferedReader(new InputStreamReader(MessageArea.class.getResourceAsStream("/messageArea_body.html")));

            while ((sCurrentLine = br.readLine()) != null) {
                sb.append(sCurrentLine).append('\n');
            }
        } catch (IOException e) {
            Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
        }

        messageAreaBody = sb.toString();

        // Throwable is caught so that a failure while getting the locale leaves $fontFamily
        // unreplaced instead of failing class initialisation.
        try {
            Locale locale = I18NUtil.getAppLocale();

            // Locale.CHINA and Locale.SIMPLIFIED_CHINESE get a list that tries simplified-Chinese
            // fonts first, and any other locale gets a traditional-Chinese-first list; both end
            // with the generic serif fallback.
            if (locale == Locale.CHINA || locale == Locale.SIMPLIFIED_CHINESE) {
                messageAreaBody = messageAreaBody.replace("$fontFamily", "\"Microsoft YaHei\", \"微软雅黑\", \"SimSun\", \"宋体\", \"Microsoft JhengHei\", \"微軟正黑體\", \"PMingLiU\", \"MingLiU\", serif");
            } else {
                messageAreaBody = messageAreaBody.replace("$fontFamily", "\"Microsoft JhengHei\", \"微軟正黑體\", \"Microsoft YaHei\", \"微软雅黑\", \"SimSun\", \"宋体\", \"PMingLiU\", \"MingLiU\", serif");
            }
        } catch (Throwable t) {
            Log.e(MessageArea.class.getSimpleName(), t.getLocalizedMessage(), t);
        }

        try {
            // toURI().toString() gives a URI string whose scheme depends on where the resource
            // lives, for example file: for a directory or jar: inside an archive, so the HTML can
            // load the image directly.
            String uri = MessageArea.class.getClassLoader().getResource("images/background_chatroom.jpg").toURI().toString();
            messageAreaBody = messageAreaBody.replace("$bodyBackgroundURL", uri);
        } catch (URISyntaxException e1) {
            Log.e(MessageArea.class.getSimpleName(), e1.getLocalizedMessage(), e1);
        }

        // A URISyntaxException anywhere in this group skips all five template replacements below,
        // not only the one for the failing image.
        try {
            audio3IconURI = MessageArea.class.getClassLoader().getResource("images/message/audio3.png").toURI().toString();
            audio2IconURI = MessageArea.class.getClassLoader().getResource("images/message/audio2.png").toURI().toString();
            audio1IconURI = MessageArea.class.getClassLoader().getResource("images/message/audio1.png").toURI().toString();

            audioSelf3IconURI = MessageArea.class.getClassLoader().getResource("images/message/audioSelf3.png").toURI().toString();
            audioSelf2IconURI = MessageArea.class.getClassLoader().getResource("images/message/audioSelf2.png").toURI().toString();
            audioSelf1IconURI = MessageArea.class.getClassLoader().getResource("images/message/audioSelf1.png").toURI().toString();

            audioUnplayIconURI = MessageArea.class.getClassLoader().getResource("images/message/audio_unplaymark.png").toURI().toString();

            locationIconURI = MessageArea.class.getClassLoader().getResource("images/message/location.png").toURI().toString();

            punchCardIconURI = MessageArea.class.getClassLoader().getResource("images/message/punchCard.png").toURI().toString();

            publicPhonePhotoURI = MessageArea.class.getClassLoader().getResource("images/phone/public_phone.png").toURI().toString();

            // String.replace swaps every occurrence, so a placeholder used several times in the
            // template gets the URI in each place.
            messageTemplate = messageTemplate.replace("$locationIconURI", locationIconURI);
            messageTemplate = messageTemplate.replace("$punchCardIconURI", punchCardIconURI);
            // Frame 3 stands in as the static audio icon; frames 1 and 2 stay available only
            // through the fields.
            messageTemplate = messageTemplate.replace("$audioIconURI", audio3IconURI);
            messageTemplate = messageTemplate.replace("$audioSelfIconURI", audioSelf3IconURI);
            messageTemplate = messageTemplate.replace("$audioUnplayIconURI", audioUnplayIconURI);
        } catch (URISyntaxException e1) {
            Log.e(MessageArea.class.getSimpleName(), e1.getLocalizedMessage(), e1);
        }

        try {
            videoIconURI = MessageArea.class.getClassLoader().getResource("images/message/video.png").toURI().toString();

            messageTemplate = messageTemplate.replace("$videoIconURI", videoIconURI);
        } catch (URISyntaxException e1) {
            Log.e(MessageArea.class.getSimpleName(), e1.getLocalizedMessage(), e1);
        }

        try {
            voiceMail5IconURI = MessageArea.class.getClassLoader().getResource("images/message/voicemail5.png").toURI().toString();
            voiceMail4IconURI = MessageArea.class.getClassLoader().getResource("images/message/voicemail4.png").toURI().toString();
            voiceMail3IconURI = MessageArea.class.getClassLoader().getResource("images/message/voicemail3.png").toURI().toString();
            voiceMail2IconURI = MessageArea.class.getClassLoader().getResource("images/message/voicemail2.png").toURI().toString();
            voiceMail1IconURI = MessageArea.class.getClassLoader().getResource("images/message/voicemail1.png").toURI().toString();
            voiceMailIconURI = MessageArea.class.getClassLoader().getResource("images/message/voicemail.png").toURI().toString();

            // Only the base voice-mail icon goes into the template; the numbered frames stay in
            // fields.
            messageTemplate = messageTemplate.replace("$voiceMailIconURI", voiceMailIconURI);
        } catch (URISyntaxException e1) {
            Log.e(MessageArea.class.getSimpleName(), e1.getLocalizedMessage(), e1);
        }

        try {
            personalRecordIconURI = MessageArea.class.getClassLoader().getResource("images/message/chat_personal_record.png").toURI().toString();

            messageTemplate = messageTemplate.replace("$personalRecordIconURI", personalRecordIconURI);
        } catch (URISyntaxException e1) {
            Log.e(MessageArea.class.getSimpleName(), e1.getLocalizedMessage(), e1);
        }

        try {
            phoneTalkingIconURI = MessageArea.class.getClassLoader().getResource("images/phone/chatcall_s.png").toURI().toString();

            messageTemplate = messageTemplate.replace("$phoneTalkingIconURI", phoneTalkingIconURI);
        } catch (URISyntaxException e1) {
            Log.e(MessageArea.class.getSimpleName(), e1.getLocalizedMessage(), e1);
        }

        try {
            phoneCancelIconURI = MessageArea.class.getClassLoader().getResource("images/phone/chatcall_miss_s.png").toURI().toString();

            messageTemplate = messageTemplate.replace("$phoneCancelIconURI", phoneCancelIconURI);
        } catch (URISyntaxException e1) {
            Log.e(MessageArea.class.getSimpleName(), e1.getLocalizedMessage(), e1);
        }

        try {
            // This URI is used only for substitution and is not kept in a field.
            String ezucIconURI = MessageArea.class.getClassLoader().getResource("images/EZUCLogo32.png").toURI().toString();
            messageTemplate = messageTemplate.replace("$ezucIconURI", ezucIconURI);
        } catch (URISyntaxException e1) {
            Log.e(MessageArea.class.getSimpleName(), e1.getLocalizedMessage(), e1);
        }
        
        // Logs the fully substituted message template at debug level.
        Log.d(MessageArea.class.getSimpleName(), "------------------- messageAreaBody ------------------------- \n" + messageTemplate);


        // None of these URIs is substituted into either template here; they are only stored in the
        // fields.
        try {
            noNamePhotoURI = MessageArea.class.getClassLoader().getResource("images/noname32.png").toURI().toString();

            messageStatusIconURI_none = MessageArea.class.getClassLoader().getResource("images/message/status/none.png").toURI().toString();
            messageStatusIconURI_sending = MessageArea.class.getClassLoader().getResource("images/message/status/sending.gif").toURI().toString();
            messageStatusIconURI_notProcessed = MessageArea.class.getClassLoader().getResource("images/message/status/notProcessed.png").toURI().toString();

            cancelUploadIconURI = MessageArea.class.getClassLoader().getResource("images/message/cancelUpload.png").toURI().toString();
            cancelDownloadIconURI = MessageArea.class.getClassLoader().getResource("images/message/cancelDownload.png").toURI().toString();
            fileMissingIconURI = MessageArea.class.getClassLoader().getResource("images/bulletin/bulletin_photo_default.png").toURI().toString();
            fileMissingSquareIconURI = MessageArea.class.getClassLoader().getResource("images/bulletin/bulletin_photo_default_square.png").toURI().toString();
            replyIconURI = MessageArea.class.getClassLoader().getResource("images/menu/reply.png").toURI().toString();
        } catch (URISyntaxException e) {
            Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
        }
    }
}
