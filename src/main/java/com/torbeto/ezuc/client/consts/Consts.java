/*
 * Gathers shared constants for the client: action names, field keys, MIME types, size limits,
 * format templates, and regular-expression strings that recognise e-mail addresses, links, HTML
 * anchors and emoji. Most members are compile-time constants grouped into nested static classes.
 * The link and emoji patterns are built by joining smaller fragments, so editing a fragment
 * changes every pattern that embeds it. The one static initializer fills EMOJI_LETTER_MAP and
 * builds EMOJI_COUNTRY from SUFFIX_COUNTRY, and it must run before EMOJI_2WORD is initialized,
 * because that field embeds EMOJI_COUNTRY.
 */
package com.torbeto.ezuc.client.consts;

import com.torbeto.ezuc.client.annotation.MigratedFromMobileApp;

import java.util.HashMap;

@MigratedFromMobileApp
public class Consts {
    /**
     * Each action is one shared dotted prefix plus its own last segment. All thirteen values
     * differ, so each string stands for exactly one action.
     */
    public static class IntentAction {
        public static final String PHONE = "com.torbeto.mobile.ezuc.phone";
        public static final String INCOMINGCALL = "com.torbeto.mobile.ezuc.incomingcall";
        public static final String CONTACTSPICKER = "com.torbeto.mobile.ezuc.contactpicker";
        public static final String LOGIN = "com.torbeto.mobile.ezuc.login";
        public static final String VOICEMEETING = "com.torbeto.mobile.ezuc.voicemeetingnotify";
        public static final String CHATNOTIFY = "com.torbeto.mobile.ezuc.chatnotify";
        public static final String GROUPSETTINGS = "com.torbeto.mobile.ezuc.groupsettings";
        public static final String KEYPAD = "com.torbeto.mobile.ezuc.keypad";
        public static final String CONTACT = "com.torbeto.mobile.ezuc.contact";
        public static final String CONTACT_IMPORT = "com.torbeto.mobile.ezuc.contactImport";
        public static final String CHAT = "com.torbeto.mobile.ezuc.chatroom";
        public static final String WIFINOTIFICATION = "com.torbeto.mobile.ezuc.wifinotification";
        public static final String MAINPAGE = "com.torbeto.mobile.ezuc.mainpage";
    }

    /**
     * Bare scheme names with no colon or slashes, so they compare against a parsed scheme
     * component, not against the start of a URI string.
     */
    public static class Scheme {
        public static final String FILE = "file";
        public static final String CONTENT = "content";
    }

    /**
     * Codes start at 1, so 0 is never a valid device type.
     */
    public static class DeviceType {
        public static final int PHONE = 1;
        public static final int TABLET = 2;
        public static final int PC = 3;
    }

    public static class AddressBookType {
        public static final String TYPE_LOCATION = "location";
    }

    /**
     * Three distinct codes from 0 to 2. Comparisons must use the numbers, because no other type
     * guards them.
     */
    public static class ExpiredType {
        public static final int NORMAL = 0;
        public static final int NEXTTIME = 1;
        public static final int EXPIRED = 2;
    }

    /**
     * IMAGE, VIDEO and AUDIO end in a slash, so each is only the top-level part of a MIME type.
     * TIFF is a complete type.
     */
    public static class MineType {
        public static final String TIFF = "image/tiff";
        public static final String IMAGE = "image/";
        public static final String VIDEO = "video/";
        public static final String AUDIO = "audio/";

    }

    /**
     * Key names for the fields of an enterprise record. The server address comes as a single
     * internal IP, an external IP and port pair, and a list key.
     */
    public static class EnterpriseTag {
        public static final String CREATETIME = "createTime";
        public static final String ID = "id";
        public static final String LASTUPDATE = "lastUpdateTime";
        public static final String NAME = "name";
        public static final String NO = "no";
        public static final String SERVERIP = "ucrmServerIp";
        public static final String UCRM_EXTERNAL_IP = "ucrmServerExternalIp";
        public static final String UCRM_EXTERNAL_PORT = "ucrmServerExternalPort";
        public static final String SERVERIPLIST = "serverIpList";
    }

    /**
     * Download URL and file size come in matching triples: default, Mac and Arm64. Each
     * per-language changelog key is "changeLog" plus the matching Language code with a capital
     * first letter, for example "tw" gives "changeLogTw", so the two classes must change together.
     */
    public static class VersionTag {
        public static final String VERSION = "versionName";
        public static final String URL = "downloadUrl";
        public static final String URL_FOR_MAC = "downloadUrlForMac";
        public static final String URL_FOR_ARM64 = "downloadUrlForArm64";
        public static final String DETAILS = "details";
        public static final String RELEASEDATE = "releaseDate";
        public static final String FILESIZE = "fileSize";
        public static final String FILESIZE_FOR_MAC = "fileSizeForMac";
        public static final String FILESIZE_FOR_ARM64 = "fileSizeForArm64";
        public static final String CHANGELOG = "changeLog";
        public static final String VERSIONCODE = "versionCode";
        public static final String CHANGELOGLANGUAGE = "changeLogLanguage";
        public static final String TW = "changeLogTw";
        public static final String CN = "changeLogCn";
        public static final String EN = "changeLogEn";
        public static final String JA = "changeLogJa";
        public static final String KO = "changeLogKo";
    }

    /**
     * Lower-case two-letter codes. The INTRO_* URLs at the end of the class use the same codes as
     * their path segment.
     */
    public static class Language {
        public static final String TW = "tw";
        public static final String CN = "cn";
        public static final String EN = "en";
        public static final String JA = "ja";
        public static final String KO = "ko";
    }

    /**
     * A complete MIME type, unlike the prefixes in MineType.
     */
    public static final String MINETYPEJPEG = "image/jpeg";
    
    public static final String FILEJPEG = ".jpg";
    public static final String FILEMP4 = ".mp4";

    /**
     * Ends with the same extension as FILEJPEG.
     */
    public static final String CHAT_PREVIEW_IMAGE_FILE_NAME = "ucpreviewtemp.jpg";

    public static final String EMAIL_PATTERN =
            "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * Every entry has the exact shape "(xx)" and entries are joined by "|". The static initializer
     * depends on that shape: it splits on the bar and reads characters 1 and 2 of each piece. As a
     * regex, each code is a capturing group, which shifts group numbers in any pattern that embeds
     * this string.
     */
    public static final String SUFFIX_COUNTRY = "(ac)|(uk)|(ad)|(ae)|(af)|(ag)|(ai)|(al)|(am)|(an)|(ao)|(aq)|(ar)|(as)|(at)|(au)|(aw)|(ax)|(az)|"
            + "(ba)|(bb)|(bd)|(be)|(bf)|(bg)|(bh)|(bi)|(bl)|(bj)|(bm)|(bn)|(bo)|(bq)|(br)|(bs)|(bt)|(bv)|(bw)|(by)|(bz)|"
            + "(ca)|(cc)|(cd)|(cf)|(cg)|(ch)|(ci)|(ck)|(cl)|(cm)|(cn)|(co)|(cr)|(cs)|(cu)|(cv)|(cx)|(cy)|(cz)|(cw)|"
            + "(dd)|(de)|(dj)|(dk)|(dm)|(do)|(dz)|"
            + "(ec)|(ee)|(eg)|(eh)|(er)|(es)|(et)|(eu)|"
            + "(fi)|(fj)|(fk)|(fm)|(fo)|(fr)|(fx)|"
            + "(ga)|(gb)|(gd)|(ge)|(gf)|(gh)|(gi)|(gg)|(gl)|(gm)|(gn)|(gp)|(gq)|(gr)|(gs)|(gt)|(gu)|(gw)|(gy)|"
            + "(hk)|(hm)|(hn)|(hr)|(hu)|(ht)|"
            + "(ic)|(id)|(ie)|(il)|(im)|(in)|(io)|(iq)|(ir)|(is)|(it)|"
            + "(je)|(jm)|(jo)|(jp)|"
            + "(ke)|(kg)|(kh)|(ki)|(km)|(kn)|(kp)|(kr)|(kw)|(ky)|(kz)|"
            + "(la)|(lb)|(lc)|(li)|(lk)|(lr)|(ls)|(lt)|(lu)|(lv)|(ly)|"
            + "(ma)|(mc)|(md)|(me)|(mg)|(mh)|(mk)|(ml)|(mm)|(mn)|(mo)|(mp)|(mq)|(mr)|(ms)|(mt)|(mu)|(mv)|(mw)|(mx)|(my)|(mz)|"
            + "(na)|(nc)|(ne)|(nf)|(ng)|(ni)|(nl)|(no)|(np)|(nr)|(nt)|(nu)|(nz)|"
            + "(om)|"
            + "(pa)|(pe)|(pf)|(pg)|(ph)|(pk)|(pl)|(pm)|(pn)|(pr)|(ps)|(pt)|(pw)|(py)|"
            + "(qa)|"
            + "(re)|(ro)|(rs)|(ru)|(rw)|"
            + "(sa)|(sb)|(sc)|(sd)|(se)|(sg)|(sh)|(si)|(sj)|(sk)|(sl)|(sm)|(sn)|(so)|(sr)|(ss)|(st)|(su)|(sv)|(sx)|(sy)|(sz)|"
            + "(tc)|(td)|(tf)|(tg)|(th)|(tj)|(tk)|(tl)|(tm)|(tn)|(to)|(tp)|(tr)|(tt)|(tv)|(tw)|(tz)|"
            + "(ua)|(ug)|(uk)|(um)|(us)|(uy)|(uz)|"
            + "(va)|(vc)|(ve)|(vg)|(vi)|(vn)|(vu)|"
            + "(wf)|(ws)|"
            + "(xk)|"
            + "(ye)|(yt)|(yu)|"
            + "(za)|(zm)|(zr)|(zw)";

    /**
     * Generic suffixes followed by the country list, all as one unanchored alternation. Each name
     * is its own capturing group, so the group count of the link patterns grows with this list.
     */
    public static final String SUFFIX_PATTERN = "(areo)|(asia)|(arpa)|(biz)|(com)|(cat)|(coop)|(edu)|(firm)|(gov)|(info)|(int)|"
            + "(jobs)|(mil)|(museum)|(mobi)|(name)|(nato)|(net)|(nom)|(org)|(post)|(pro)|(store)|(tel)|(travel)|(web)|(xxx)|" + SUFFIX_COUNTRY;

    public static final String ANY_WORD = "[\u4e00-\u9fa5]\\w#@%:;$()~_?!\\+\\-\\=\\.\\&";
    /**
     * Also a fragment for use inside brackets. It allows only word characters, dots, hyphens and
     * the same leading range, so a host ends at ":" or "/".
     */
    public static final String DOMAIN_WORD = "[\u4e00-\u9fa5]\\w\\.\\-";
    public static final String HAS_HTTP_PREFIX_PATTERN = "https?://[" + DOMAIN_WORD + "]+(:[\\d]*)?(/[" + ANY_WORD + "]+)*(/?)";
    public static final String NO_HTTP_PREFIX_PATTERN = "[" + ANY_WORD + "]+\\.(" + SUFFIX_PATTERN + ")(/[" + ANY_WORD + "]+)*(/?)";
    public static final String HAS_WWW_AS_PREFIX_PATTERN = "www\\.[" + ANY_WORD + "]+\\.(" + SUFFIX_PATTERN + ")(/[" + ANY_WORD + "]+)*(/?)";

    /**
     * Case-insensitive. Group 1 holds the attribute text and group 2 the link text. The reluctant
     * .+? stops at the first closing tag, and without DOTALL an anchor that spans a line break
     * does not match.
     */
    public static final String HTML_A_TAG_PATTERN = "(?i)<a([^>]+)>(.+?)</a>";
    /**
     * Group 1 always holds the whole attribute value. Traces: href="x" gives group 1 "\"x\"" and
     * group 2 "x\""; href='x' gives only group 1 "'x'"; href=x gives groups 1 and 3 equal to "x".
     */
    public static final String HTML_A_HREF_TAG_PATTERN = "\\s*(?i)href\\s*=\\s*(\"([^\"]*\")|'[^']*'|([^'\">\\s]+))";


    /**
     * One code point from the same range whose 26 single members fill EMOJI_LETTER_MAP, from the A
     * entry to the Z entry.
     */
    public static final String EMOJI_LETTER = "[\uD83C\uDDE6-\uD83C\uDDFF]";

    /**
     * Not final. It starts empty and is filled once by the static initializer below. Later writes
     * to it do not reach EMOJI_2WORD, which is joined only once during class initialization.
     */
    public static String EMOJI_COUNTRY = "";
    /**
     * Keys are upper-case letters A to Z, each mapped to a one-character class. The static
     * initializer upper-cases its lookups to match these keys.
     */
    public static HashMap<String, String> EMOJI_LETTER_MAP = new HashMap<String, String>();

    // Builds the regional-indicator flag pattern for every country code in SUFFIX_COUNTRY
    static {
        EMOJI_LETTER_MAP.put("A", "[\uD83C\uDDE6]");
        EMOJI_LETTER_MAP.put("B", "[\uD83C\uDDE7]");
        EMOJI_LETTER_MAP.put("C", "[\uD83C\uDDE8]");
        EMOJI_LETTER_MAP.put("D", "[\uD83C\uDDE9]");
        EMOJI_LETTER_MAP.put("E", "[\uD83C\uDDEA]");
        EMOJI_LETTER_MAP.put("F", "[\uD83C\uDDEB]");
        EMOJI_LETTER_MAP.put("G", "[\uD83C\uDDEC]");
        EMOJI_LETTER_MAP.put("H", "[\uD83C\uDDED]");
        EMOJI_LETTER_MAP.put("I", "[\uD83C\uDDEE]");
        EMOJI_LETTER_MAP.put("J", "[\uD83C\uDDEF]");
        EMOJI_LETTER_MAP.put("K", "[\uD83C\uDDF0]");
        EMOJI_LETTER_MAP.put("L", "[\uD83C\uDDF1]");
        EMOJI_LETTER_MAP.put("M", "[\uD83C\uDDF2]");
        EMOJI_LETTER_MAP.put("N", "[\uD83C\uDDF3]");
        EMOJI_LETTER_MAP.put("O", "[\uD83C\uDDF4]");
        EMOJI_LETTER_MAP.put("P", "[\uD83C\uDDF5]");
        EMOJI_LETTER_MAP.put("Q", "[\uD83C\uDDF6]");
        EMOJI_LETTER_MAP.put("R", "[\uD83C\uDDF7]");
        EMOJI_LETTER_MAP.put("S", "[\uD83C\uDDF8]");
        EMOJI_LETTER_MAP.put("T", "[\uD83C\uDDF9]");
        EMOJI_LETTER_MAP.put("U", "[\uD83C\uDDFA]");
        EMOJI_LETTER_MAP.put("V", "[\uD83C\uDDFB]");
        EMOJI_LETTER_MAP.put("W", "[\uD83C\uDDFC]");
        EMOJI_LETTER_MAP.put("X", "[\uD83C\uDDFD]");
        EMOJI_LETTER_MAP.put("Y", "[\uD83C\uDDFE]");
        EMOJI_LETTER_MAP.put("Z", "[\uD83C\uDDFF]");
        // The bar is wrapped in a character class because split takes a regex, and a bare "|" is
        // an empty alternation that would split between every character. The result is "(ac)",
        // "(uk)", and so on.
        String[] countryCode = Consts.SUFFIX_COUNTRY.split("[|]");
        for (int i = 0; i < countryCode.length; i++) {
            // A bar goes before every piece except the first, so the pattern has no empty
            // alternative at either end.
            if (i != 0) {
                EMOJI_COUNTRY += "|";
            }
            String codeF = countryCode[i];
            // Index 0 is the opening parenthesis, so "(ac)" yields "a" here and "c" on the next
            // line.
            String code1 = codeF.substring(1, 2);
            String code2 = codeF.substring(2, 3);
            // For "(ac)" this gives the A entry followed by the C entry, a pattern for that
            // two-code-point pair. A character with no map entry would put the text "null" into
            // the pattern, so every code must be two ASCII letters.
            String patternx = EMOJI_LETTER_MAP.get(code1.toUpperCase()) + EMOJI_LETTER_MAP.get(code2.toUpperCase());
            EMOJI_COUNTRY += patternx;
        }
    }

    /**
     * The same range appears as the optional or required modifier in many EMOJI_PERSON
     * alternatives.
     */
    public static final String EMOJI_COLOR = "[\uD83C\uDFFB-\uD83C\uDFFF]";
    public static final String EMOJI_GROUP_VARIATION = "[\uFE0E]|[\uFE0F]";
    public static final String EMOJI_GROUP_1 = "[\uD83D\uDE00-\uD83D\uDE4F]";
    public static final String EMOJI_GROUP_2 = "[\u2700-\u27BF]";
    public static final String EMOJI_GROUP_3 = "[\uD83D\uDE80-\uD83D\uDEC0]";
    public static final String EMOJI_GROUP_4 = "[\u2460-\u24FF]|[\uD83C\uDD70-\uD83C\uDDFF]|[\uD83C\uDE00-\uD83C\uDEFF]";
    public static final String EMOJI_GROUP_5 = "[\u0080-\u00FF]|[\u2000-\u206F]|[\u2100-\u214F]|[\u2190-\u21FF]|[\u2300-\u23FF]|"
            + "[\u25A0-\u25ff]|[\u2500-\u26FF]|[\u2900-\u297F]|[\u2B00-\u2BFF]|[\u3000-\u303F]|[\u3200-\u32FF]|[\uD83C\uDC00-\uD83C\uDC2F]|[\uD83C\uDCA0-\uD83C\uDCFF]|[\uD83C\uDF00-\uD83D\uDDFF]";
    public static final String EMOJI_GROUP_5a = "[\u2100-\u214F]|[\u2190-\u21FF]|[\u25a0-\u25ff]|[\u2300-\u23ff]|[\u2000-\u206f]";
    public static final String EMOJI_GROUP_6A = "[\uD83D\uDE01-\uD83D\uDEFF]";
    public static final String EMOJI_GROUP_6B = "[\uD83D\uDE81-\uD83D\uDEC5]";
    public static final String EMOJI_GROUP_6C = "[\uD83C\uDF0D-\uD83D\uDD67]";
    public static final String EMOJI_GROUP_6D = "[\uD83E\uDD01-\uD83E\uDDFF]";
    /**
     * Each alternative is a class of one code point, since Java regex treats a surrogate pair
     * inside a class as one code point. The combined pattern therefore matches exactly one code
     * point, and the order of the alternatives does not change the result.
     */
    public static final String EMOJI_WORD = EMOJI_COLOR
            + "|" + EMOJI_GROUP_VARIATION
            + "|" + EMOJI_LETTER
            + "|" + EMOJI_GROUP_1
            + "|" + EMOJI_GROUP_2
            + "|" + EMOJI_GROUP_3
            + "|" + EMOJI_GROUP_4
            + "|" + EMOJI_GROUP_5
            + "|" + EMOJI_GROUP_5a
            + "|" + EMOJI_GROUP_6A
            + "|" + EMOJI_GROUP_6B
            + "|" + EMOJI_GROUP_6C
            + "|" + EMOJI_GROUP_6D;

    public static final String EMOJI_1WORD = "[\u00A9]|[\u00AE]";

    public static final String EMOJI_PERSON = ""
            + "[\uD83D\uDC68][\u200D][\uD83D\uDC69][\u200D][\uD83D\uDC67][\u200D][\uD83D\uDC66]|"
            + "[\uD83D\uDC68][\u200D][\uD83D\uDC69][\u200D][\uD83D\uDC66][\u200D][\uD83D\uDC66]|"
            + "[\uD83D\uDC68][\u200D][\uD83D\uDC69][\u200D][\uD83D\uDC67][\u200D][\uD83D\uDC67]|"
            + "[\uD83D\uDC68][\u200D][\uD83D\uDC68][\u200D][\uD83D\uDC67][\u200D][\uD83D\uDC66]|"
            + "[\uD83D\uDC68][\u200D][\uD83D\uDC68][\u200D][\uD83D\uDC66][\u200D][\uD83D\uDC66]|"
            + "[\uD83D\uDC68][\u200D][\uD83D\uDC68][\u200D][\uD83D\uDC67][\u200D][\uD83D\uDC67]|"
            + "[\uD83D\uDC69][\u200D][\uD83D\uDC69][\u200D][\uD83D\uDC67][\u200D][\uD83D\uDC66]|"
            + "[\uD83D\uDC69][\u200D][\uD83D\uDC69][\u200D][\uD83D\uDC66][\u200D][\uD83D\uDC66]|"
            + "[\uD83D\uDC69][\u200D][\uD83D\uDC69][\u200D][\uD83D\uDC67][\u200D][\uD83D\uDC67]|"
            + "[\uD83D\uDC68][\u200D][\uD83D\uDC69][\u200D][\uD83D\uDC66]|"
            + "[\uD83D\uDC68][\u200D][\uD83D\uDC69][\u200D][\uD83D\uDC67]|"
            + "[\uD83D\uDC68][\u200D][\uD83D\uDC68][\u200D][\uD83D\uDC66]|"
            + "[\uD83D\uDC68][\u200D][\uD83D\uDC68][\u200D][\uD83D\uDC67]|"
            + "[\uD83D\uDC69][\u200D][\uD83D\uDC69][\u200D][\uD83D\uDC66]|"
            + "[\uD83D\uDC69][\u200D][\uD83D\uDC69][\u200D][\uD83D\uDC67]|"
            + "[\uD83D\uDC68][\u200D][\uD83D\uDC66][\u200D][\uD83D\uDC66]|"
            + "[\uD83D\uDC68][\u200D][\uD83D\uDC67][\u200D][\uD83D\uDC67]|"
            + "[\uD83D\uDC68][\u200D][\uD83D\uDC67][\u200D][\uD83D\uDC66]|"
            + "[\uD83D\uDC69][\u200D][\uD83D\uDC66][\u200D][\uD83D\uDC66]|"
            + "[\uD83D\uDC69][\u200D][\uD83D\uDC67][\u200D][\uD83D\uDC67]|"
            + "[\uD83D\uDC69][\u200D][\uD83D\uDC67][\u200D][\uD83D\uDC66]|"
            + "[\uD83D\uDC68][\u200D][\uD83D\uDC66]|"
            + "[\uD83D\uDC68][\u200D][\uD83D\uDC67]|"
            + "[\uD83D\uDC69][\u200D][\uD83D\uDC66]|"
            + "[\uD83D\uDC69][\u200D][\uD83D\uDC67]|"
            + "[\uD83D\uDC68-\uD83D\uDC69][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D][\u2695][\uFE0F]|"
            + "[\uD83D\uDC68-\uD83D\uDC69][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D][\uD83C\uDF93]|"
            + "[\uD83D\uDC68-\uD83D\uDC69][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D][\uD83C\uDFEB]|"
            + "[\uD83D\uDC68-\uD83D\uDC69][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D][\u2696][\uFE0F]|"
            + "[\uD83D\uDC68-\uD83D\uDC69][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D][\uD83C\uDF3E]|"
            + "[\uD83D\uDC68-\uD83D\uDC69][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D][\uD83C\uDF73]|"
            + "[\uD83D\uDC68-\uD83D\uDC69][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D][\uD83D\uDD27]|"
            + "[\uD83D\uDC68-\uD83D\uDC69][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D][\uD83C\uDFED]|"
            + "[\uD83D\uDC68-\uD83D\uDC69][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D][\uD83D\uDCBC]|"
            + "[\uD83D\uDC68-\uD83D\uDC69][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D][\uD83D\uDD2C]|"
            + "[\uD83D\uDC68-\uD83D\uDC69][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D][\uD83D\uDCBB]|"
            + "[\uD83D\uDC68-\uD83D\uDC69][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D][\uD83C\uDFA4]|"
            + "[\uD83D\uDC68-\uD83D\uDC69][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D][\uD83C\uDFA8]|"
            + "[\uD83D\uDC68-\uD83D\uDC69][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D][\u2708][\uFE0F]|"
            + "[\uD83D\uDC68-\uD83D\uDC69][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D][\uD83D\uDE80]|"
            + "[\uD83D\uDC68-\uD83D\uDC69][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D][\uD83D\uDE92]|"
            + "[\uD83D\uDC6E][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D]([\u2640]|[\u2642])[\uFE0F]|"
            + "[\uD83D\uDC6E][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83D\uDD75]([\uFE0F]|[\uD83C\uDFFB-\uD83C\uDFFF])[\u200D]([\u2640]|[\u2642])[\uFE0F]|"
            + "[\uD83D\uDD75][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83D\uDC82][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D]([\u2640]|[\u2642])[\uFE0F]|"
            + "[\uD83D\uDC82][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83D\uDC77][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D]([\u2640]|[\u2642])[\uFE0F]|"
            + "[\uD83D\uDC77][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83D\uDC73][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D]([\u2640]|[\u2642])[\uFE0F]|"
            + "[\uD83D\uDC73][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83D\uDC71][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D]([\u2640]|[\u2642])[\uFE0F]|"
            + "[\uD83D\uDC71][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83D\uDE4D][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D]([\u2640]|[\u2642])[\uFE0F]|"
            + "[\uD83D\uDE4D][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83D\uDE4E][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D]([\u2640]|[\u2642])[\uFE0F]|"
            + "[\uD83D\uDE4E][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83D\uDE45][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D]([\u2640]|[\u2642])[\uFE0F]|"
            + "[\uD83D\uDE45][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83D\uDE46][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D]([\u2640]|[\u2642])[\uFE0F]|"
            + "[\uD83D\uDE46][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83D\uDC81][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D]([\u2640]|[\u2642])[\uFE0F]|"
            + "[\uD83D\uDC81][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83D\uDE4B][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D]([\u2640]|[\u2642])[\uFE0F]|"
            + "[\uD83D\uDE4B][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83D\uDE47][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D]([\u2640]|[\u2642])[\uFE0F]|"
            + "[\uD83D\uDE47][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83E\uDD26][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D]([\u2640]|[\u2642])[\uFE0F]|"
            + "[\uD83E\uDD26][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83E\uDD37-\uD83E\uDD39][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D]([\u2640]|[\u2642])[\uFE0F]|"
            + "[\uD83E\uDD37-\uD83E\uDD39][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83E\uDD3C-\uD83E\uDD3E][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D]([\u2640]|[\u2642])[\uFE0F]|"
            + "[\uD83E\uDD3C-\uD83E\uDD3E][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83D\uDC69][\u200D][\u2764][\uFE0F][\u200D][\uD83D\uDC8B][\u200D][\uD83D\uDC68]|"
            + "[\uD83D\uDC68][\u200D][\u2764][\uFE0F][\u200D][\uD83D\uDC8B][\u200D][\uD83D\uDC68]|"
            + "[\uD83D\uDC69][\u200D][\u2764][\uFE0F][\u200D][\uD83D\uDC8B][\u200D][\uD83D\uDC69]|"
            + "[\uD83D\uDC69][\u200D][\u2764][\uFE0F][\u200D][\uD83D\uDC68]|"
            + "[\uD83D\uDC68][\u200D][\u2764][\uFE0F][\u200D][\uD83D\uDC68]|"
            + "[\uD83D\uDC69][\u200D][\u2764][\uFE0F][\u200D][\uD83D\uDC69]|"
            + "[\uD83D\uDC86][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D]([\u2640]|[\u2642])[\uFE0F]|"
            + "[\uD83D\uDC86][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83D\uDC87][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D]([\u2640]|[\u2642])[\uFE0F]|"
            + "[\uD83D\uDC87][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83D\uDEB6][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D]([\u2640]|[\u2642])[\uFE0F]|"
            + "[\uD83D\uDEB6][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83C\uDFC3][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D]([\u2640]|[\u2642])[\uFE0F]|"
            + "[\uD83C\uDFC3][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83D\uDC6F][\u200D]([\u2640]|[\u2642])[\uFE0F]|"
            + "[\uD83D\uDC6F]|"
            + "[\uD83E\uDD30-\uD83E\uDD36][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83C\uDFCC]([\uFE0F]|[\uD83C\uDFFB-\uD83C\uDFFF])[\u200D]([\u2640]|[\u2642])[\uFE0F]|"
            + "[\uD83C\uDFCC][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83C\uDFC4][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D]([\u2640]|[\u2642])[\uFE0F]|"
            + "[\uD83C\uDFC4][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83D\uDEA3][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D]([\u2640]|[\u2642])[\uFE0F]|"
            + "[\uD83D\uDEA3][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83C\uDFCA][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D]([\u2640]|[\u2642])[\uFE0F]|"
            + "[\uD83C\uDFCA][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\u26F9]([\uFE0F]|[\uD83C\uDFFB-\uD83C\uDFFF])[\u200D]([\u2640]|[\u2642])[\uFE0F]|"
            + "[\u26F9][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83C\uDFCB]([\uFE0F]|[\uD83C\uDFFB-\uD83C\uDFFF])[\u200D]([\u2640]|[\u2642])[\uFE0F]|"
            + "[\uD83C\uDFCB][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83D\uDEB4-\uD83D\uDEB5][\uD83C\uDFFB-\uD83C\uDFFF]?[\u200D]([\u2640]|[\u2642])[\uFE0F]|"
            + "[\uD83D\uDEB4-\uD83D\uDEB5][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83C\uDFC2][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83C\uDFC7][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83D\uDD74][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83D\uDECC][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83D\uDEC0][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83D\uDC83][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83D\uDC85][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83D\uDD7A][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83D\uDC7C][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83C\uDF85][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83E\uDD33][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83D\uDCAA][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83D\uDE4C][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83D\uDE4F][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83D\uDC4A-\uD83D\uDC4F][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83D\uDC42-\uD83D\uDC43][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83D\uDC46-\uD83D\uDC50][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83D\uDD90][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83D\uDD96][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\u261D][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83D\uDD95][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\u270A-\u270D][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83E\uDD1A-\uD83E\uDD1E][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83E\uDD18-\uD83E\uDD19][\uD83C\uDFFB-\uD83C\uDFFF]|"
            + "[\uD83D\uDC66-\uD83D\uDC78][\uD83C\uDFFB-\uD83C\uDFFF]";

    public static final String EMOJI_2WORD = ""
            + EMOJI_PERSON
            + "|" + EMOJI_1WORD
            + "|" + EMOJI_COUNTRY
            + "|" + "[*][\u20E3]|[*][\uFE0F][\u20E3]|"
            + "[#][\u20E3]|[#][\uFE0F][\u20E3]|"
            + "[0][\u20E3]|[0][\uFE0F][\u20E3]|"
            + "[1][\u20E3]|[1][\uFE0F][\u20E3]|"
            + "[2][\u20E3]|[2][\uFE0F][\u20E3]|"
            + "[3][\u20E3]|[3][\uFE0F][\u20E3]|"
            + "[4][\u20E3]|[4][\uFE0F][\u20E3]|"
            + "[5][\u20E3]|[5][\uFE0F][\u20E3]|"
            + "[6][\u20E3]|[6][\uFE0F][\u20E3]|"
            + "[7][\u20E3]|[7][\uFE0F][\u20E3]|"
            + "[8][\u20E3]|[8][\uFE0F][\u20E3]|"
            + "[9][\u20E3]|[9][\uFE0F][\u20E3]";


    /**
     * 3072 × 1024 = 3,145,728 bytes. The product is computed as an int and then widened, which
     * fits easily at this size.
     */
    public static final long FILESIZE_LIMIT = 3072 * 1024;//3MB
    /**
     * 256 × 1024 = 262,144 bytes.
     */
    public static final long AUDIOLIMIT = 256 * 1024; //256KB
    public static final long AUDIOTIMELIMIT = 700;

    // common time period
    public static final int ONRESUMEDELAY = 0;

    // attachment file
    public static final String INSTALLFILE = "ezuc.apk";
    /**
     * The MIME type that matches the ".apk" file named by INSTALLFILE.
     */
    public static final String INSTALLTYPE = "application/vnd.android.package-archive";

    public static final String EMAILFORMAT = "plain/text";
    // camera photo
    public static final String UCPHOTONAME = "uc_camera.jpg";
    /**
     * A wildcard image type, unlike the exact JPEG type in MINETYPEJPEG. The camera file name
     * above still uses the .jpg extension.
     */
    public static final String PHOTOTYPE = "image/*";

    // crop photo
    public static final String CROPACTION = "com.android.camera.action.CROP";
    /**
     * Equal X and Y values give a 1:1 aspect ratio. The CROPKEY* strings below are the names under
     * which such values are passed.
     */
    public static final int CROPASPECTY = 1;
    public static final int CROPASPECTX = 1;
    public static final boolean CROPFLAG = true;
    public static final boolean CROPRETURNFLAG = true;
    public static final String CROPKEYASPECTX = "aspectX";
    public static final String CROPKEYASPECTY = "aspectY";
    public static final String CROPKEYOUTPUTX = "outputX";
    public static final String CROPKEYOUTPUTY = "outputY";
    public static final String CROPKEY = "crop";
    public static final String CROPKEYRETURN = "return-data";

    /**
     * A standard charset name that the Java charset lookups accept.
     */
    public static final String ENCODE = "UTF-8";

    // Key
    public static final String KEYRESULT = "result";
    public static final String KEYJID = "jid";
    public static final String KEYTYPE = "type";

    /**
     * The only key in this block written in upper case; matching is exact, so the case must stay
     * as it is.
     */
    public static final String KEYEXIT = "EXIT";

    public static final String KEYPHONEACTION = "phoneAction";
    public static final String KEYPHONE_FROM_UNLOCK = "phoneActionFromUnlock";
    public static final String KEYPHONENUMBER = "phoneNumber";
    public static final String KEYPHONEDESTSITEID = "phoneDestSiteId";
    public static final String KEYPHONEROLE = "role";

    public static final String KEY_CONTACT_INFO = "contactInfo";
    public static final String KEY_JIDLIST = "jidList";
    public static final String KEY_TITLE = "txtTitle";
    public static final String KEY_SUMMARY1 = "txtSummary1";
    public static final String KEY_SUMMARY2 = "txtSummary2";
    public static final String KEY_STATUS = "txtStatus";
    public static final String KEY_AMOUNT = "txtAmount";
    public static final String KEY_ICON = "imgIcon";
    public static final String KEY_ICON1 = "imgIcon1";
    public static final String KEY_ICON2 = "imgIcon2";
    public static final String KEY_ICON3 = "imgIcon3";
    public static final String KEY_ICON4 = "imgIcon4";
    public static final String KEY_BACKGROUND = "background";

    public static final String KEY_IMAGE = "image";
    public static final String KEY_SUBTEXT = "txtSummary";

    /**
     * KEY_ID and KEY_NAME have the same text as EnterpriseTag.ID and EnterpriseTag.NAME, so a map
     * can be read with either constant.
     */
    public static final String KEY_PREFIX = "prefix";
    public static final String KEY_SITEID = "siteId";
    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_EMPLOYEEID = "employeeId";
    public static final String KEY_PINCODE = "pinCode";
    public static final String KEY_TEXT = "text";
    public static final String KEY_NUMBER = "number";
    public static final String KEY_ROOMID = "roomId";

    /**
     * The value is all lower case, unlike the camel-case keys around it; lookups must use this
     * exact text.
     */
    public static final String KEY_SINGLE_MODE = "singleselect";
    public static final String KEY_MINETYPE = "mineType";

    // result
    public static final String KEY_RC = "rc";

    // chatroom
    public static final String KEY_CHATROOM = "chatRoomId";
    public static final String KEY_USERCOUNT = "userNum";

    // login
    public static final String KEY_EXPIREDTYPE = "reminderExpiredType";
    public static final String KEY_EXPIREDDAYS = "passwordRemainingDays";
    public static final String KEY_DESTEXT = "destExt";
    public static final String KEY_CALLTYPE = "callType";

    // extensions split key
    public final static String EXTSP1 = " ";
    /**
     * Every separator here is a single character that means itself in a regular expression, so
     * String.split treats each one literally.
     */
    public final static String EXTSP2 = ":";
    public final static String EXTSP3 = ",";
    public final static String EXTSP4 = "-";
    public final static String EXTSP5 = "_";

    /**
     * Uses the same prefix as the IntentAction values but a different last segment, so it never
     * equals any of them.
     */
    public final static String NOTIFYCANCELMSG = "com.torbeto.mobile.ezuc.cancelmsg";

    public static class PhoneAction {
        public static final String PHONEACTION_SIP_DIAL = "sipDial";
    }

    /**
     * A String.format template: String.format(REGEX, "abc") gives ".*abc.*", which matches any
     * text containing "abc". The inserted text is not quoted, so regex metacharacters in it still
     * take effect.
     */
    public final static String REGEX = ".*%s.*";
    /**
     * Positional arguments fix the order: String.format(VOICEMAIL_FORMAT, "a", "b") gives
     * "voicemail-a-b.mp3".
     */
    public final static String VOICEMAIL_FORMAT = "voicemail-%1$s-%2$s.mp3";
    /**
     * The WAV and MP3 templates differ only in extension, so the same two arguments produce paired
     * names.
     */
    public final static String RECORDING_FORMAT_WAV = "recording-%1$s-%2$s.wav";
    public final static String RECORDING_FORMAT_MP3 = "recording-%1$s-%2$s.mp3";
    /**
     * Each clear count is half of its matching max count: 60 of 120, and 40 of 80 for the external
     * pair.
     */
    public static final int THUMBMNAILMAXCOUNT = 120;
    public static final int THUMBMNAILCLEARCOUNT = 60;
    public static final int EXTERNALTHUMBMNAILMAXCOUNT = 80;
    public static final int EXTERNALTHUMBMNAILCLEARCOUNT = 40;

    // dialpad tag
    public static final String MODE_HANDSET_TAG = "[mode_handset]";
    /**
     * Each tag is wrapped in square brackets. Used unescaped in a regex, the brackets would form a
     * character class, so exact matching needs a literal search or Pattern.quote.
     */
    public static final String MODE_HEADSET_TAG = "[mode_headset]";
    public static final String MODE_BLUETOOTH_TAG = "[mode_bluetooth]";
    public static final String NOTIIFYOFFTAG = "[mode_noticeoff]";
    public static final String MODEMUTE = "[mute_s]";
    public static final String MODE_VIDEO_MUTE = "[video_mute_s]";
    public static final String MODESPEAKER = "[speaker_s]";

    /**
     * All three URLs share one path whose language segment equals the Language code, and each has
     * the same "v=2" query.
     */
    public static final String INTRO_EN = "http://intro.example/en/index.html?v=2";
    public static final String INTRO_CN = "http://intro.example/cn/index.html?v=2";
    public static final String INTRO_TW = "http://intro.example/tw/index.html?v=2";
}
