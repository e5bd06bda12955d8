/*
 * Lays out and manages the client's files below the user's home folder. Every folder getter starts
 * from getAppRootDir and goes through mkdirs, so the folder exists when it returns. The exceptions
 * are the update folder when create is false and the bulletin folders, which only the attachment
 * and subject-photo getters create. The photo, logo and login-image helpers just map a jid or id
 * to a file and hand it to readImage, writeFile or deleteFile, which log failures. The class also
 * names cache files by URL hash, guesses MIME types, formats sizes, turns JPEGs upright from their
 * EXIF data and opens the file chooser for sending.
 */
package com.torbeto.mobile.ezuc.util;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.chat.SelectFileHandler;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.UCMobileConstants;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;

/**
 * Where the client keeps its files, and helpers around them. Everything lives below
 * {@code ~/ucChatClient}:
 * <pre>
 *   ucpref.properties                      preferences (Editor)
 *   db/                                    local databases
 *   photo/                                 photos: &lt;jid&gt;_s.png, &lt;jid&gt;_b.png, mycontact_&lt;id&gt;_s|b.png,
 *                                          msg_channel_&lt;id&gt;.png, logo_s.png, logo_b.png
 *   reg_logo.png, reg_background.png       the enterprise's login screen images
 *   bulletin/&lt;id&gt;/subject.png, att_&lt;n&gt;     bulletin subject photos and attachments
 *   temp/                                  files opened or saved under their own names
 *   temp/cache/                            downloaded files, one per URL
 *   update/                                downloaded updates
 *   chat/, doc/, fax/, voicemail/, ...     per-type folders (Context.getExternalFilesDir)
 * </pre>
 * Subclassed by MediaFileUtil. No method throws a checked exception: read methods give null and
 * write/delete methods log failures.
 */
public class FileUtil {

  private static final String TAG = FileUtil.class.getSimpleName();

  /**
   * Folder name under user.home. Changing it moves where every file is looked up, and files in the
   * old folder are left behind.
   */
  private static final String APP_DIR_NAME = "ucChatClient";

  public FileUtil() {
  }

  // ---------------------------------------------------------------------------------------------
  // directories

  /** {@code ~/ucChatClient}, created if missing. */
  public static File getAppRootDir() {
    // user.home is read and the path rebuilt on every call; nothing is cached.
    return mkdirs(new File(System.getProperty("user.home"), APP_DIR_NAME));
  }

  /** Folder of the local databases; it exists on return (callers build JDBC paths from its URI). */
  public static File getDatabaseDir() {
    return mkdirs(new File(getAppRootDir(), "db"));
  }

  public static File getTempDir() {
    return mkdirs(new File(getAppRootDir(), "temp"));
  }

  public static File getPhotoRoot() {
    return mkdirs(new File(getAppRootDir(), "photo"));
  }

  public static File getUpdateRoot(boolean create) {
    File dir = new File(getAppRootDir(), "update");
    // With create false the File is returned as is and may not exist, so a caller can check for
    // updates without making the folder.
    return create ? mkdirs(dir) : dir;
  }

  /** Folder for one kind of file ("chat", "doc", "fax", "voicemail", "recording", ...). */
  public static File getExternalFileDir(String type) {
    // A blank type falls back to the root itself, not to a folder named by whitespace.
    if (TextUtils.isBlank(type)) {
      return getAppRootDir();
    }
    return mkdirs(new File(getAppRootDir(), type));
  }

  private static File getBulletinRoot() {
    // Not passed through mkdirs, so checking or deleting bulletin files never creates this folder.
    return new File(getAppRootDir(), "bulletin");
  }

  private static File getBulletinDir(long bulletinId) {
    return new File(getBulletinRoot(), String.valueOf(bulletinId));
  }

  private static File mkdirs(File dir) {
    // mkdirs also returns false when another thread created the folder in between; the isDirectory
    // check keeps that case from being logged. A real failure is only logged, the File is still
    // returned, and later writes fail on their own.
    if (!dir.exists() && !dir.mkdirs() && !dir.isDirectory()) {
      Log.e(TAG, "cannot create directory " + dir.getAbsolutePath());
    }
    return dir;
  }

  // ---------------------------------------------------------------------------------------------
  // files

  /**
   * Where the file downloaded from a URL is kept: a name made from a hash of the URL, with the
   * extension of the URL's last path segment, so that the file opens in the right program.
   */
  public static File getDownloadCacheFile(String url) {
    // A null URL is hashed as "" so it still gets a name.
    String key = url == null ? "" : url;
    // 40 of the 64 hex digits (160 bits) are kept. The same URL always maps to the same file, and
    // different URLs practically never collide.
    String name = sha256Hex(key).substring(0, 40);
    String path = key;
    int cut = indexOfAny(path, '?', '#');
    if (cut >= 0) {
      path = path.substring(0, cut);
    }
    String ext = getFileExtension(path.substring(path.lastIndexOf('/') + 1));
    // Only extensions of 1 to 8 lower-case letters or digits are kept; an empty, long or odd
    // extension leaves the name without one.
    if (ext != null && ext.matches("[a-z0-9]{1,8}")) {
      name = name + "." + ext;
    }
    // The cache folder is created on every call, so the caller can write the returned file at
    // once.
    return new File(mkdirs(new File(getTempDir(), "cache")), name);
  }

  public static File getBulletinAttachment(long bulletinId, int index) {
    // The bulletin folder is created here, before the caller writes the attachment.
    return new File(mkdirs(getBulletinDir(bulletinId)), "att_" + index);
  }

  public static File getBulletinSubjectPhoto(long bulletinId) {
    return new File(mkdirs(getBulletinDir(bulletinId)), "subject.png");
  }

  /**
   * Writes the page into the temp folder and gives its file: URL. A WebView loads file: images
   * only into a page that was itself loaded from a file, not into one given by loadContent.
   */
  public static String getTempPageURL(String name, String html) {
    File file = new File(getTempDir(), name);
    // The page is written as UTF-8 bytes, and any file with the same name in the temp folder is
    // replaced. A null html throws NullPointerException.
    writeFile(file, new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
    return file.toURI().toString();
  }

  /**
   * The last name of a path or URL (query left off), with characters that are not allowed in
   * file names replaced by '_', so that it can be used as a file name in the temp folder.
   */
  public static String extractFileName(String name) {
    // Null gives "file", the same fallback used for a name that cleans down to nothing.
    if (name == null) {
      return "file";
    }
    String result = name;
    int cut = indexOfAny(result, '?', '#');
    // The query is cut only for URLs (text containing "://") and only when it doesn't start the
    // text. A plain name such as "a?b" keeps its '?', which the replacement below turns into '_',
    // giving "a_b".
    if (cut > 0 && result.contains("://")) {
      result = result.substring(0, cut);
    }
    // Keeps whatever follows the last '/' or '\', whichever comes later, so both path styles work:
    // "C:\docs\a.txt" gives "a.txt".
    result = result.substring(Math.max(result.lastIndexOf('/'), result.lastIndexOf('\\')) + 1);
    // Each listed character and every control character becomes '_', then surrounding whitespace
    // is trimmed.
    result = result.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    // An empty result, "." or ".." would name the folder itself or its parent, so these also
    // become "file".
    if (result.isEmpty() || result.equals(".") || result.equals("..")) {
      return "file";
    }
    return result;
  }

  /** Lower-case text after the last dot of the name, "" without a dot, null for null. */
  public static String getFileExtension(String fileName) {
    if (fileName == null) {
      return null;
    }
    // The folder part is dropped first, so a dot in a folder name is not taken as the extension:
    // "a.b/c" gives "", not "b/c".
    String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
    int dot = name.lastIndexOf('.');
    // A trailing dot also gives "": "name." gives "". Locale.ROOT keeps the lower-casing
    // independent of the default locale, for example Turkish dotted and dotless i.
    return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
  }

  public static String getFileExtension(File file) {
    return file == null ? null : getFileExtension(file.getName());
  }

  /** MIME type guessed from the file name, null if unknown. */
  public static String getFileMimeType(String fileName) {
    if (fileName == null) {
      return null;
    }
    String ext = getFileExtension(fileName);
    // The name is rebuilt as "x.<ext>" so that only the extension decides. Java's built-in table
    // is asked first, and the switch below only covers what it doesn't know.
    String type = URLConnection.guessContentTypeFromName("x." + ext);
    if (type != null) {
      return type;
    }
    // ext is never null here because fileName isn't. A name without a dot gives "", which falls to
    // default and returns null.
    switch (ext) {
      case "bmp": return "image/bmp";
      case "tif":
      case "tiff": return "image/tiff";
      case "webp": return "image/webp";
      case "mp4":
      case "m4v": return "video/mp4";
      case "mov": return "video/quicktime";
      case "avi": return "video/x-msvideo";
      case "wmv": return "video/x-ms-wmv";
      case "mpg":
      case "mpeg": return "video/mpeg";
      case "3gp": return "video/3gpp";
      case "3g2": return "video/3gpp2";
      case "mp3": return "audio/mpeg";
      case "m4a": return "audio/mp4";
      case "aac": return "audio/aac";
      case "flac": return "audio/flac";
      case "wav": return "audio/x-wav";
      case "aiff": return "audio/x-aiff";
      case "pdf": return "application/pdf";
      case "rtf": return "application/rtf";
      case "csv": return "text/csv";
      case "txt":
      case "log": return "text/plain";
      case "svg": return "image/svg+xml";
      case "zip": return "application/zip";
      case "rar": return "application/vnd.rar";
      case "doc": return "application/msword";
      case "xls": return "application/vnd.ms-excel";
      case "ppt": return "application/vnd.ms-powerpoint";
      case "docx": return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
      case "xlsx": return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
      case "pptx": return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
      case "ppsx": return "application/vnd.openxmlformats-officedocument.presentationml.slideshow";
      case "vsd": return "application/vnd.visio";
      default: return null;
    }
  }

  /** A byte count as text, e.g. 512 B, 1.5 KB, 20 MB. */
  public static String convertFileSizeDisplay(long size) {
    // Negative sizes also take this branch, so -5 gives "-5 B".
    if (size < 1024) {
      return size + " B";
    }
    String[] units = { "KB", "MB", "GB", "TB" };
    double value = size;
    int unit = -1;
    // Divides by 1024 until the value is below 1024 or the unit reaches TB. 1536 gives 1.5 KB;
    // 2^50 bytes stops at TB and prints "1,024 TB".
    while (value >= 1024 && unit < units.length - 1) {
      value /= 1024;
      unit++;
    }
    // Keeps at most one decimal, rounded half-even, with separators from the default locale.
    // 20971520 prints "20 MB", and 1048575 bytes is 1023.999 KB, which prints "1,024 KB".
    return new DecimalFormat("#,##0.#").format(value) + " " + units[unit];
  }

  public static String getFileSizeText(long size) {
    return convertFileSizeDisplay(size);
  }

  /** True if both files hold the same bytes; false also when either cannot be read. */
  public static boolean contentEquals(File file1, File file2) {
    try {
      // Different lengths answer at once without opening either file; a missing file has length 0.
      if (file1.length() != file2.length()) {
        return false;
      }
      // mismatch returns the position of the first differing byte, or -1 only when the contents
      // are identical.
      return Files.mismatch(file1.toPath(), file2.toPath()) == -1L;
    } catch (IOException e) {
      Log.w(TAG, "contentEquals", e);
      return false;
    }
  }

  // ---------------------------------------------------------------------------------------------
  // photos

  public static BufferedImage readJidSmallPhoto(String jid) {
    return readImage(jidPhoto(jid, UCMobileConstants.SMALLPHOTOPOSTFIX));
  }

  public static BufferedImage readJidBigPhoto(String jid) {
    return readImage(jidPhoto(jid, UCMobileConstants.BIGPHOTOPOSTFIX));
  }

  public static void writeJidSmallPhoto(String jid, InputStream is) {
    writeFile(jidPhoto(jid, UCMobileConstants.SMALLPHOTOPOSTFIX), is);
  }

  public static void writeJidBigPhoto(String jid, InputStream is) {
    writeFile(jidPhoto(jid, UCMobileConstants.BIGPHOTOPOSTFIX), is);
  }

  public static void deleteJidSmallPhoto(String jid) {
    deleteFile(jidPhoto(jid, UCMobileConstants.SMALLPHOTOPOSTFIX));
  }

  public static void deleteJidBigPhoto(String jid) {
    deleteFile(jidPhoto(jid, UCMobileConstants.BIGPHOTOPOSTFIX));
  }

  public static boolean existJidSmallPhoto(String jid) {
    return jidPhoto(jid, UCMobileConstants.SMALLPHOTOPOSTFIX).exists();
  }

  public static BufferedImage readContactSmallPhoto(long contactId) {
    return readImage(contactPhoto(contactId, UCMobileConstants.SMALLPHOTOPOSTFIX));
  }

  public static BufferedImage readContactBigPhoto(long contactId) {
    return readImage(contactPhoto(contactId, UCMobileConstants.BIGPHOTOPOSTFIX));
  }

  public static void writeContactSmallPhoto(long contactId, InputStream is) {
    writeFile(contactPhoto(contactId, UCMobileConstants.SMALLPHOTOPOSTFIX), is);
  }

  public static void writeContactBigPhoto(long contactId, InputStream is) {
    writeFile(contactPhoto(contactId, UCMobileConstants.BIGPHOTOPOSTFIX), is);
  }

  public static void deleteContactSmallPhoto(long contactId) {
    deleteFile(contactPhoto(contactId, UCMobileConstants.SMALLPHOTOPOSTFIX));
  }

  public static void deleteContactBigPhoto(long contactId) {
    deleteFile(contactPhoto(contactId, UCMobileConstants.BIGPHOTOPOSTFIX));
  }

  public static BufferedImage readMessageChannelPhoto(long channelId) {
    return readImage(messageChannelPhoto(channelId));
  }

  public static void writeMessageChannelPhoto(long channelId, InputStream is) {
    writeFile(messageChannelPhoto(channelId), is);
  }

  public static void deleteMessageChannelPhoto(long channelId) {
    deleteFile(messageChannelPhoto(channelId));
  }

  public static BufferedImage readLogoBigPhoto() {
    return readImage(new File(getPhotoRoot(), UCMobileConstants.BIGLOGOPHOTOPOSTFIX));
  }

  public static void writeLogoBigPhoto(InputStream is) {
    writeFile(new File(getPhotoRoot(), UCMobileConstants.BIGLOGOPHOTOPOSTFIX), is);
  }

  public static void writeLogoSmallPhoto(InputStream is) {
    writeFile(new File(getPhotoRoot(), UCMobileConstants.SMALLLOGOPHOTOPOSTFIX), is);
  }

  public static BufferedImage readBulletinSubjectPhoto(long bulletinId) {
    return readImage(getBulletinSubjectPhoto(bulletinId));
  }

  public static void writeBulletinSubjectPhoto(long bulletinId, InputStream is) {
    writeFile(getBulletinSubjectPhoto(bulletinId), is);
  }

  public static boolean existBulletinSubjectPhoto(long bulletinId) {
    // The path is built without getBulletinSubjectPhoto, so checking does not create the bulletin
    // folder.
    return new File(getBulletinDir(bulletinId), "subject.png").exists();
  }

  public static void deleteBulletinSubjectPhoto(long bulletinId) {
    // Built the same way, so deleting never creates the bulletin folder.
    deleteFile(new File(getBulletinDir(bulletinId), "subject.png"));
  }

  public static void deleteBulletinAttachment(long bulletinId, int index) {
    // Deleting an attachment likewise leaves the bulletin folder uncreated.
    deleteFile(new File(getBulletinDir(bulletinId), "att_" + index));
  }

  // Login screen images of the enterprise; kept outside the photo folder, so that they stay
  // when the user's data is cleaned at logout.

  public static BufferedImage readRegistrationLogoFile() {
    return readImage(new File(getAppRootDir(), UCMobileConstants.REG_LOGO));
  }

  public static BufferedImage readRegistrationBackgtoundFile() {
    return readImage(new File(getAppRootDir(), UCMobileConstants.REG_BACKGROUND));
  }

  public static void writeRegistrationLogoFile(InputStream is) {
    writeFile(new File(getAppRootDir(), UCMobileConstants.REG_LOGO), is);
  }

  public static void writeRegistrationBackgtoundFile(InputStream is) {
    writeFile(new File(getAppRootDir(), UCMobileConstants.REG_BACKGROUND), is);
  }

  public static void deleteRegistrationLogoFile() {
    deleteFile(new File(getAppRootDir(), UCMobileConstants.REG_LOGO));
  }

  public static void deleteRegistrationBackgtoundFile() {
    deleteFile(new File(getAppRootDir(), UCMobileConstants.REG_BACKGROUND));
  }

  private static File jidPhoto(String jid, String postfix) {
    // The jid goes through extractFileName, so characters such as '/' or ':' can't leave the photo
    // folder or break the name. A null jid becomes "file".
    return new File(getPhotoRoot(), extractFileName(jid) + postfix);
  }

  private static File contactPhoto(long contactId, String postfix) {
    // Contact and channel ids are numbers, so unlike jids they are put into the name without
    // cleaning.
    return new File(getPhotoRoot(), UCMobileConstants.MYCONTACT_PREFIX_ + contactId + postfix);
  }

  private static File messageChannelPhoto(long channelId) {
    return new File(getPhotoRoot(), UCMobileConstants.MSG_CHANNEL_PREFIX_ + channelId + UCMobileConstants.PHOTOPOSTFIX);
  }

  private static BufferedImage readImage(File file) {
    // A missing file or a folder gives null without an exception or a log line.
    if (!file.isFile()) {
      return null;
    }
    try {
      // ImageIO.read gives null for a format it cannot decode, and that null is passed on
      // unchanged.
      return ImageIO.read(file);
    } catch (Exception e) {
      Log.w(TAG, "cannot read image " + file.getAbsolutePath() + ": " + e.getMessage());
      return null;
    }
  }

  /** Writes the stream to a temporary file beside the target, then moves it in place. */
  private static void writeFile(File file, InputStream is) {
    File tmp = null;
    try {
      mkdirs(file.getParentFile());
      // The "tmp_" prefix keeps the prefix at the three characters createTempFile requires, even
      // for very short names. The temp file sits in the target's folder, so the move below is a
      // rename within one folder. The target is touched only after the whole stream has been
      // copied.
      tmp = File.createTempFile("tmp_" + file.getName(), ".part", file.getParentFile());
      // The stream is read to its end but not closed here; closing it stays with the caller.
      Files.copy(is, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
      Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      Log.e(TAG, "cannot write " + file.getAbsolutePath(), e);
      // On failure the partial temp file is removed, and the target keeps its old content.
      if (tmp != null) {
        tmp.delete();
      }
    }
  }

  private static void deleteFile(File file) {
    // A missing file is not an error; only a failed delete of an existing file is logged.
    if (file.exists() && !file.delete()) {
      Log.w(TAG, "cannot delete " + file.getAbsolutePath());
    }
  }

  // ---------------------------------------------------------------------------------------------
  // cleaning

  /** Deletes a file, or a folder with everything in it. */
  public static void deleteDirectory(File dir) {
    if (dir == null || !dir.exists()) {
      return;
    }
    // listFiles gives null for a plain file or an unreadable folder, so a file passed in goes
    // straight to the final delete.
    File[] children = dir.listFiles();
    if (children != null) {
      for (File child : children) {
        // isDirectory follows links, so the link check is what stops recursion into a linked
        // folder's target; the link itself is deleted as a file.
        if (child.isDirectory() && !Files.isSymbolicLink(child.toPath())) {
          deleteDirectory(child);
        } else {
          deleteFile(child);
        }
      }
    }
    // The folder is deleted last, after its children. If any child stayed, this delete fails and
    // is only logged.
    deleteFile(dir);
  }

  /** Empties the temp folder (download cache included). */
  public static void cleanTempDir() {
    deleteDirectory(getTempDir());
    // deleteDirectory removed the folder itself, so calling the getter again recreates it empty.
    getTempDir();
  }

  public static void cleanUserPhoto() {
    deleteDirectory(getPhotoRoot());
    getPhotoRoot();
  }

  public static void cleanBulletinAttachment() {
    // Not recreated, since getBulletinRoot never creates folders; the bulletin getters make them
    // again when needed.
    deleteDirectory(getBulletinRoot());
  }

  // ---------------------------------------------------------------------------------------------
  // images

  /** Reads an image and turns it upright as its EXIF orientation says; null if not an image. */
  public static BufferedImage readFileHandleExif(File file) {
    BufferedImage image = readImage(file);
    if (image == null) {
      return null;
    }
    int orientation = readExifOrientation(file);
    // readExifOrientation opens the file a second time; for a non-JPEG the header doesn't match
    // and it gives 1. Only codes above 1 go to rotate, which builds a new image for 3, 6 and 8 and
    // returns the same image for any other code.
    return orientation > 1 ? rotate(image, orientation) : image;
  }

  /**
   * Turns an image by an EXIF orientation code: 1 as it is, 3 half a turn, 6 a quarter turn
   * clockwise, 8 a quarter turn counter-clockwise (other codes leave it as it is).
   */
  public static BufferedImage rotate(BufferedImage image, int orientation) {
    int w = image.getWidth();
    int h = image.getHeight();
    AffineTransform t = new AffineTransform();
    int newW = w;
    int newH = h;
    switch (orientation) {
      case 3:
        // The transform rotates first and then translates, so (x, y) goes to (w − x, h − y): the
        // top-left corner lands at (w, h), the bottom-right.
        t.translate(w, h);
        t.rotate(Math.PI);
        break;
      case 6:
        // A quarter turn swaps width and height. Here (x, y) maps to (h − y, x): in a 4-wide,
        // 3-high image the top-left corner goes to (3, 0), the top-right corner of the 3-wide,
        // 4-high result.
        newW = h;
        newH = w;
        t.translate(h, 0);
        t.rotate(Math.PI / 2);
        break;
      case 8:
        newW = h;
        newH = w;
        // Here (x, y) maps to (y, w − x), so the top-left corner lands at (0, w), the bottom-left
        // of the result.
        t.translate(0, w);
        t.rotate(-Math.PI / 2);
        break;
      default:
        return image;
    }
    int type = image.getType();
    // This BufferedImage constructor rejects TYPE_CUSTOM and gives the indexed types a default
    // palette, which would lose colors, so those images are drawn into ARGB instead.
    if (type == BufferedImage.TYPE_CUSTOM || type == BufferedImage.TYPE_BYTE_INDEXED || type == BufferedImage.TYPE_BYTE_BINARY) {
      type = BufferedImage.TYPE_INT_ARGB;
    }
    BufferedImage result = new BufferedImage(newW, newH, type);
    Graphics2D g = result.createGraphics();
    // The source image is left unchanged, and the caller gets a new image.
    g.drawImage(image, t, null);
    g.dispose();
    return result;
  }

  /** The orientation tag (0x0112) of a JPEG's EXIF block; 1 if there is none. */
  private static int readExifOrientation(File file) {
    try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
      // A JPEG starts with the start-of-image marker; any other start counts as having no
      // orientation.
      if (in.readUnsignedShort() != 0xFFD8) {
        return 1;
      }
      while (true) {
        int marker = in.readUnsignedShort();
        // Every marker begins with an 0xFF byte. Once scan data or end-of-image is reached, no
        // more metadata segments follow, so the search ends with 1.
        if ((marker & 0xFF00) != 0xFF00 || marker == 0xFFDA || marker == 0xFFD9) {
          return 1;
        }
        // The length field counts its own two bytes; a value below 2 is malformed and ends the
        // search.
        int length = in.readUnsignedShort() - 2;
        if (length < 0) {
          return 1;
        }
        // Each segment is read whole, so the stream stays lined up on the next marker. A truncated
        // file makes readFully throw, and the catch turns that into 1.
        byte[] segment = new byte[length];
        in.readFully(segment);
        // Only an APP1 segment with the "Exif" header is parsed. The six bytes skipped are "Exif"
        // and its two padding bytes, which leaves the TIFF block.
        if (marker == 0xFFE1 && length > 14 && new String(segment, 0, 4, StandardCharsets.ISO_8859_1).equals("Exif")) {
          return parseTiffOrientation(Arrays.copyOfRange(segment, 6, segment.length));
        }
      }
    } catch (Exception e) {
      // Any failure, including a short file or an index past the end in parseTiffOrientation,
      // gives 1, so the image is shown as stored.
      return 1;
    }
  }

  private static int parseTiffOrientation(byte[] tiff) {
    // "II" means little-endian; anything else, normally "MM", is read big-endian.
    boolean little = tiff[0] == 'I' && tiff[1] == 'I';
    // Byte 4 holds the first directory's offset from the TIFF start. Below 8 it would overlap the
    // header, and a negative value from a set high bit is rejected too.
    int ifd = readInt(tiff, 4, little);
    if (ifd < 8 || ifd + 2 > tiff.length) {
      return 1;
    }
    int entries = readShort(tiff, ifd, little);
    for (int i = 0; i < entries; i++) {
      // Entries are 12 bytes each (tag, type, count, value) after a 2-byte count, and a short
      // value sits at entry + 8. With ifd 8, entry 0 is at 10 and its value at 18.
      int entry = ifd + 2 + i * 12;
      // An entry running past the data ends the loop, so a count larger than the data stops the
      // scan early.
      if (entry + 12 > tiff.length) {
        break;
      }
      if (readShort(tiff, entry, little) == 0x0112) {
        int value = readShort(tiff, entry + 8, little);
        // Only codes 1 to 8 exist; any other value counts as 1.
        return value >= 1 && value <= 8 ? value : 1;
      }
    }
    return 1;
  }

  private static int readShort(byte[] b, int off, boolean little) {
    // Masking with 0xFF stops Java's signed bytes from spreading sign bits. The bytes 0x01, 0x02
    // give 0x0201 little-endian and 0x0102 big-endian.
    return little ? (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 : (b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF);
  }

  private static int readInt(byte[] b, int off, boolean little) {
    // Joins two 16-bit halves in the stream's byte order into one 32-bit value.
    return little ? readShort(b, off, true) | readShort(b, off + 2, true) << 16
        : readShort(b, off, false) << 16 | readShort(b, off + 2, false);
  }

  // ---------------------------------------------------------------------------------------------
  // choosing files

  /**
   * The chat room's "send file" button: lets the user choose one or more files, starting in the
   * folder chosen last time, and hands them to SelectFileHandler, which confirms and sends them
   * through the callback. Runs on the Swing event thread.
   */
  public static void sendFile(FileSelectionCallback callback) {
    JFileChooser chooser = new JFileChooser();
    chooser.setMultiSelectionEnabled(true);
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    // The last folder comes from preferences. A blank value or a folder that no longer exists
    // falls back to user.home.
    String lastDirPath = PreferencesUtil.getChatLastOpenDir(UCChatClient.context);
    File lastDir = TextUtils.isNotBlank(lastDirPath) ? new File(lastDirPath) : null;
    chooser.setCurrentDirectory(lastDir != null && lastDir.isDirectory() ? lastDir : new File(System.getProperty("user.home")));
    // The dialog is modal. Any result other than approve (cancel, close or error) ends here, and
    // the preferences are not touched.
    if (chooser.showOpenDialog(UCChatClient.getInstance()) != JFileChooser.APPROVE_OPTION) {
      return;
    }
    File[] selected = chooser.getSelectedFiles();
    // If getSelectedFiles comes back empty, the single getSelectedFile is used instead, so one
    // picked file is not lost.
    if (selected == null || selected.length == 0) {
      selected = chooser.getSelectedFile() == null ? new File[0] : new File[] { chooser.getSelectedFile() };
    }
    if (selected.length == 0) {
      return;
    }
    // The first file's folder is saved for next time before the files are handed on.
    File dir = selected[0].getParentFile();
    if (dir != null) {
      PreferencesUtil.setChatLastOpenDir(UCChatClient.context, dir.getAbsolutePath());
    }
    // Arrays.asList is a fixed-size view over the array, so the handler cannot add or remove
    // entries.
    List<File> files = Arrays.asList(selected);
    SelectFileHandler.handleSelectedFileList(files, callback);
  }

  /**
   * Gives the position of whichever of the two characters comes first, or -1 if neither occurs:
   * "a#b?c" gives 1.
   */
  private static int indexOfAny(String s, char a, char b) {
    int i = s.indexOf(a);
    int j = s.indexOf(b);
    if (i < 0) {
      return j;
    }
    return j < 0 ? i : Math.min(i, j);
  }

  private static String sha256Hex(String text) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      for (byte d : digest) {
        // Each byte becomes two lower-case hex digits, so the result is always 64 characters long,
        // which getDownloadCacheFile cuts to 40.
        sb.append(String.format("%02x", d));
      }
      return sb.toString();
    } catch (Exception e) {
      // Every Java platform must offer SHA-256, so this is not expected; the exception is rethrown
      // unchecked rather than declared.
      throw new IllegalStateException(e);
    }
  }
}
