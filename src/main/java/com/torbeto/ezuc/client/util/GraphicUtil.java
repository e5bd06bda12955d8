/*
 * A static image toolkit built on Java2D and ImageIO. Composite images are drawn into a new ARGB
 * BufferedImage through createGraphics, which turns on antialiasing and bicubic interpolation, and
 * all resizing goes through scaleImage. Inputs pass through toBufferedImage first, so toolkit
 * images and BufferedImages are treated alike. A missing photo falls back to one cached default
 * person, read from the classpath or drawn. Drawing errors are logged, and the photo and room
 * image methods still return an image of the requested size.
 */
package com.torbeto.ezuc.client.util;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;

/**
 * Image helpers of the UI: scaled icons, round personal photos with rings and overlays, chat room
 * images made of the members' photos, thumbnails and Base64 image text.
 *
 * <p>Used while UIConstants initialises, so nothing here refers to UIConstants, and the icon
 * methods never throw: a missing or broken image gives a transparent icon of the asked size.
 */
public class GraphicUtil {

  private static final String TAG = GraphicUtil.class.getSimpleName();

  /** Longest side of the thumbnail sent with an image message. */
  private static final int THUMBNAIL_MAX_SIZE = 200;

  /** Thumbnails are cut to at most this ratio of long to short side. */
  private static final double THUMBNAIL_MAX_ASPECT = 3.0;

  /**
   * Classpath path of the default photo; when it cannot be read, drawDefaultPerson paints a
   * 96-pixel one instead.
   */
  private static final String DEFAULT_PERSON_RESOURCE = "images/noname96.png";

  /**
   * Created by getDefaultPerson on first use and handed to every caller as the same object, so
   * drawing on it would change every later default photo.
   */
  private static BufferedImage defaultPerson;

  private GraphicUtil() {
  }

  // ---------------------------------------------------------------------------------------------
  // icons

  public static ImageIcon getScaledIcon(Image image, int width, int height) {
    try {
      BufferedImage source = toBufferedImage(image);
      if (source != null) {
        return new ImageIcon(scaleImage(source, width, height));
      }
      Log.w(TAG, "getScaledIcon: no image");
    } catch (Exception e) {
      Log.e(TAG, "getScaledIcon", e);
    }
    return new ImageIcon(createEmptyImage(width, height));
  }

  /** Icon from a classpath resource, e.g. "images/menu/reply.png". */
  public static ImageIcon getScaledIcon(String resourcePath, int width, int height) {
    // A null path is treated like a missing resource rather than passed to getResource.
    URL url = resourcePath == null ? null : GraphicUtil.class.getClassLoader().getResource(resourcePath);
    if (url == null) {
      Log.w(TAG, "getScaledIcon: resource not found " + resourcePath);
      return new ImageIcon(createEmptyImage(width, height));
    }
    // ImageIcon loads the URL fully before the Image overload converts and scales it.
    return getScaledIcon(new ImageIcon(url).getImage(), width, height);
  }

  public static ImageIcon scale(ImageIcon icon, int width, int height) {
    // A null icon gives a transparent icon of the given size.
    return getScaledIcon(icon == null ? null : icon.getImage(), width, height);
  }

  // ---------------------------------------------------------------------------------------------
  // personal photos

  public static Image getPresencedPersonalPhoto(int width, int height, Image photo, Image presence, boolean round) {
    // A plain photo with an optional presence badge: no ring and no overlay.
    return getPresencedPersonalPhoto(width, height, photo, presence, round, null, null, null);
  }

  /**
   * A person's photo at the given size; the default person when there is no photo.
   *
   * @param presence small image drawn at the bottom right (none if null)
   * @param round clip the photo to a circle
   * @param borderFrom with borderTo, the colours of a ring around the photo (e.g. room admins);
   *     no ring if either is null
   * @param overlay drawn at the bottom right over everything, a third of the size (e.g. a
   *     microphone state); none if null
   */
  public static Image getPresencedPersonalPhoto(int width, int height, Image photo, Image presence, boolean round,
      Color borderFrom, Color borderTo, Image overlay) {
    // At least 1 x 1, because BufferedImage rejects a zero or negative size. The drawing below
    // still uses the requested width and height.
    BufferedImage result = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = createGraphics(result);
    try {
      BufferedImage source = toBufferedImage(photo);
      if (source == null) {
        source = getDefaultPerson();
      }
      boolean ring = borderFrom != null && borderTo != null;
      // The ring width is a sixteenth of the shorter side, at least 2. For example, 64 x 64 gives
      // an inset of 4, a 56 x 56 photo and a 4-pixel ring, while 20 x 20 gives 2.
      int inset = ring ? Math.max(2, Math.min(width, height) / 16) : 0;
      int pw = width - inset * 2;
      int ph = height - inset * 2;
      // Skipped when no room is left inside the ring; for example, 3 x 3 with a ring leaves -1.
      if (pw > 0 && ph > 0) {
        BufferedImage scaled = createScaledCenterImage(source, pw, ph);
        if (round) {
          g.setClip(new Ellipse2D.Double(inset, inset, pw, ph));
        }
        g.drawImage(scaled, inset, inset, null);
        // The clip is cleared so the ring and the corner images are not cut to the circle.
        g.setClip(null);
      }
      if (ring) {
        float stroke = inset;
        g.setPaint(new GradientPaint(0, 0, borderFrom, width, height, borderTo));
        g.setStroke(new BasicStroke(stroke));
        if (round) {
          // The stroke is centred on the outline, so starting at half its width keeps the whole
          // ring inside the image, over the inset left around the photo.
          g.draw(new Ellipse2D.Double(stroke / 2, stroke / 2, width - stroke, height - stroke));
        } else {
          g.draw(new Rectangle2D.Double(stroke / 2, stroke / 2, width - stroke, height - stroke));
        }
      }
      if (presence != null) {
        // The presence badge takes a quarter of each side: a 64-pixel photo gets a 16 x 16 badge
        // at (48, 48).
        drawCorner(g, presence, width, height, 4);
      }
      if (overlay != null) {
        // The overlay is drawn after the badge at a third of the size, so in a 64-pixel photo the
        // 21 x 21 overlay at (43, 43) covers the 16-pixel badge.
        drawCorner(g, overlay, width, height, 3);
      }
    } catch (Exception e) {
      // A failure leaves whatever was drawn so far, and that image is still returned.
      Log.e(TAG, "getPresencedPersonalPhoto", e);
    } finally {
      g.dispose();
    }
    return result;
  }

  /** Draws an image into the bottom right corner, 1/divisor of the size. */
  private static void drawCorner(Graphics2D g, Image image, int width, int height, int divisor) {
    BufferedImage source = toBufferedImage(image);
    if (source == null) {
      return;
    }
    // At least one pixel each way, so very small photos still get a corner image.
    int w = Math.max(1, width / divisor);
    int h = Math.max(1, height / divisor);
    g.drawImage(scaleImage(source, w, h), width - w, height - h, null);
  }

  /**
   * Synchronized so that two threads asking at once load or draw the default only once.
   */
  private static synchronized BufferedImage getDefaultPerson() {
    if (defaultPerson == null) {
      URL url = GraphicUtil.class.getClassLoader().getResource(DEFAULT_PERSON_RESOURCE);
      try {
        defaultPerson = url == null ? null : ImageIO.read(url);
      } catch (IOException e) {
        Log.w(TAG, "cannot read " + DEFAULT_PERSON_RESOURCE + ": " + e.getMessage());
      }
      if (defaultPerson == null) {
        // Also reached when the resource exists but ImageIO cannot decode it, since read then
        // returns null.
        defaultPerson = drawDefaultPerson(96);
      }
    }
    return defaultPerson;
  }

  /** A grey head and shoulders on a light background. */
  private static BufferedImage drawDefaultPerson(int size) {
    BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = createGraphics(image);
    g.setColor(new Color(0xDD, 0xDD, 0xDD));
    g.fillRect(0, 0, size, size);
    g.setColor(new Color(0x99, 0x99, 0x99));
    // The head is a circle 40% of the size across, centred and starting 15% down. The body is a
    // wider ellipse from 60% down that runs past the bottom edge and is cut off there.
    g.fill(new Ellipse2D.Double(size * 0.3, size * 0.15, size * 0.4, size * 0.4));
    g.fill(new Ellipse2D.Double(size * 0.12, size * 0.6, size * 0.76, size * 0.7));
    g.dispose();
    return image;
  }

  // ---------------------------------------------------------------------------------------------
  // chat room images

  /**
   * A chat room's image made of up to four members' photos (the signed-in user left out unless
   * alone). Members with a photo come first.
   *
   * @param contactCache jid to contact, filled as contacts are looked up; may be null
   * @param big 170 px with the members' big photos, else 64 px with the small ones
   * @param round a round image, else one with rounded corners
   */
  public static Image getChatRoomImage(Context context, List<String> participantJids,
      Map<String, LiteContact> contactCache, boolean big, boolean round) {
    // Members' photos are fetched at 96 px for the big image and 48 px for the small one, then
    // scaled into their tiles.
    int size = big ? 170 : 64;
    return getCompoundRoundedCornerImage(getParticipantImages(context, participantJids, contactCache, big ? 96 : 48),
        size, size, true, round);
  }

  /** The same at 48 px, for lists. */
  public static Image getChatRoomImage48(Context context, List<String> participantJids,
      Map<String, LiteContact> contactCache, boolean round) {
    return getCompoundRoundedCornerImage(getParticipantImages(context, participantJids, contactCache, 48),
        48, 48, true, round);
  }

  private static List<Image> getParticipantImages(Context context, List<String> participantJids,
      Map<String, LiteContact> contactCache, int photoSize) {
    List<Image> images = new ArrayList<>();
    if (participantJids == null) {
      return images;
    }
    // Copied, so removing the user's own jid leaves the caller's list unchanged.
    List<String> jids = new ArrayList<>(participantJids);
    String myJid = PreferencesUtil.getUserJid(context);
    // The user is kept in a one-member list, so that member's photo still shows; the jid match
    // ignores case.
    if (jids.size() > 1 && myJid != null) {
      jids.removeIf(jid -> myJid.equalsIgnoreCase(jid));
    }
    int defaults = 0;
    for (String jid : jids) {
      if (images.size() >= 4) {
        break;
      }
      LiteContact contact = ContactManager.getContact(context, contactCache, jid);
      // A jid without a contact, or a contact without an image, is only counted here and filled in
      // with the default person later.
      Image image = contact == null ? null : ContactManager.getContactImage(contact, photoSize, true, false);
      if (image == null) {
        defaults++;
      } else {
        images.add(image);
      }
    }
    // Defaults are added after all real photos and only up to four images. For example, three
    // members with photos and two without give three photos and one default.
    while (images.size() < 4 && defaults-- > 0) {
      images.add(getDefaultPerson());
    }
    return images;
  }

  /**
   * Up to four images tiled into one: one fills it, two side by side, three as one left and two
   * right, four as a 2x2 grid. An empty list gives the default person.
   *
   * @param roundTiles give each tile rounded corners
   * @param round clip the whole image to a circle, else round its corners
   */
  public static Image getCompoundRoundedCornerImage(List<Image> images, int width, int height, boolean roundTiles,
      boolean round) {
    // The same 1 x 1 floor as the photo method; the cells below are laid out from the requested
    // size.
    BufferedImage result = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = createGraphics(result);
    try {
      List<BufferedImage> tiles = new ArrayList<>();
      if (images != null) {
        for (Image image : images) {
          BufferedImage b = toBufferedImage(image);
          if (b != null) {
            tiles.add(b);
          }
          // Images that cannot be converted are dropped without taking a slot, so a later image
          // can still take that place.
          if (tiles.size() == 4) {
            break;
          }
        }
      }
      if (tiles.isEmpty()) {
        tiles.add(getDefaultPerson());
      }
      // The outer corner arc is a quarter of the shorter side, at least 2: 64 x 64 gives 16 and
      // 170 x 170 gives 42.
      int arc = Math.max(2, Math.min(width, height) / 4);
      if (round) {
        g.setClip(new Ellipse2D.Double(0, 0, width, height));
      } else {
        g.setClip(new RoundRectangle2D.Double(0, 0, width, height, arc, arc));
      }
      g.setColor(Color.WHITE);
      // The white fill behind the tiles shows in the gaps between them.
      g.fillRect(0, 0, width, height);
      // The gap is a thirty-second of the width, at least 1, and only with two or more tiles. A
      // width of 64 gives a gap of 2 and halves of 31; a width of 170 gives 5 and 82.
      int gap = tiles.size() > 1 ? Math.max(1, width / 32) : 0;
      int halfW = (width - gap) / 2;
      int halfH = (height - gap) / 2;
      // Each cell is {x, y, width, height}. Right and bottom cells start at width - halfW and
      // height - halfH, so they meet the far edges even when rounding leaves an odd pixel; at 170
      // the right column starts at 88.
      int[][] cells;
      switch (tiles.size()) {
        case 1:
          cells = new int[][] { { 0, 0, width, height } };
          break;
        case 2:
          cells = new int[][] { { 0, 0, halfW, height }, { width - halfW, 0, halfW, height } };
          break;
        case 3:
          cells = new int[][] { { 0, 0, halfW, height }, { width - halfW, 0, halfW, halfH },
              { width - halfW, height - halfH, halfW, halfH } };
          break;
        // Four tiles; the cap above means there are never more.
        default:
          cells = new int[][] { { 0, 0, halfW, halfH }, { width - halfW, 0, halfW, halfH },
              { 0, height - halfH, halfW, halfH }, { width - halfW, height - halfH, halfW, halfH } };
          break;
      }
      // The outer circle or rounded rectangle is kept, both to restore after each tile and to
      // intersect with each tile's own rounded rectangle.
      Shape outer = g.getClip();
      for (int i = 0; i < cells.length; i++) {
        int[] c = cells[i];
        // Cells of zero size are skipped; for example, a width of 1 gives a gap of 1 and halves of
        // 0.
        if (c[2] <= 0 || c[3] <= 0) {
          continue;
        }
        BufferedImage tile = createScaledCenterImage(tiles.get(i), c[2], c[3]);
        // A single tile is never rounded on its own and relies on the outer clip alone.
        if (roundTiles && tiles.size() > 1) {
          int tileArc = Math.max(2, Math.min(c[2], c[3]) / 4);
          Area area = new Area(outer);
          area.intersect(new Area(new RoundRectangle2D.Double(c[0], c[1], c[2], c[3], tileArc, tileArc)));
          g.setClip(area);
        }
        g.drawImage(tile, c[0], c[1], null);
        g.setClip(outer);
      }
    } catch (Exception e) {
      Log.e(TAG, "getCompoundRoundedCornerImage", e);
    } finally {
      g.dispose();
    }
    return result;
  }

  // ---------------------------------------------------------------------------------------------
  // components

  /** The direct children of a container that are of the given type. */
  public static List<Component> getChildComponent(Container container, Class<?> type) {
    List<Component> result = new ArrayList<>();
    // Nested containers are not searched, and the result keeps the container's child order.
    for (Component child : container.getComponents()) {
      if (type.isInstance(child)) {
        result.add(child);
      }
    }
    return result;
  }

  // ---------------------------------------------------------------------------------------------
  // Base64

  /** Decodes Base64 image data (a "data:...;base64," prefix and line breaks allowed); null if it is no image. */
  public static BufferedImage convertBase64StringToImage(String base64) {
    if (base64 == null) {
      return null;
    }
    try {
      String text = base64.trim();
      int comma = text.indexOf(',');
      // The header is cut only when the text starts with "data:" and has a comma after it; plain
      // Base64 text is decoded as it is.
      if (text.startsWith("data:") && comma > 0) {
        text = text.substring(comma + 1);
      }
      // The MIME decoder skips line breaks and other characters outside the Base64 alphabet, where
      // the basic decoder would throw.
      byte[] data = Base64.getMimeDecoder().decode(text);
      // ImageIO.read returns null for bytes that no reader recognises, so unknown formats also end
      // as null.
      return ImageIO.read(new ByteArrayInputStream(data));
    } catch (Exception e) {
      Log.w(TAG, "convertBase64StringToImage: " + e.getMessage());
      return null;
    }
  }

  /** PNG data of the image as Base64 text; null for null. */
  public static String convertImageToBase64String(BufferedImage image) {
    if (image == null) {
      return null;
    }
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // PNG keeps the alpha channel, so transparent images survive a round trip through
      // convertBase64StringToImage.
      ImageIO.write(image, "png", out);
      return Base64.getEncoder().encodeToString(out.toByteArray());
    } catch (IOException e) {
      Log.e(TAG, "convertImageToBase64String", e);
      return null;
    }
  }

  /** The message thumbnail of an image file (upright as its EXIF says), under key "base64Image". */
  public static Map<String, Object> cropImageAsBase64(File file) {
    return cropImageAsBase64(FileUtil.readFileHandleExif(file));
  }

  /**
   * The message thumbnail of an image: cut to at most 3:1, at most 200 px on the long side, as
   * Base64 PNG under key "base64Image" (null when there is no image).
   */
  public static Map<String, Object> cropImageAsBase64(BufferedImage image) {
    Map<String, Object> result = new HashMap<>();
    if (image == null) {
      // The key is present with a null value, so callers can read it without checking containsKey.
      result.put("base64Image", null);
      return result;
    }
    int w = image.getWidth();
    int h = image.getHeight();
    // The cut allows at most 3:1 either way: 1000 x 200 keeps 600 x 200, while 300 x 400 is within
    // the ratio and stays whole.
    int cw = (int) Math.min(w, Math.round(h * THUMBNAIL_MAX_ASPECT));
    int ch = (int) Math.min(h, Math.round(w * THUMBNAIL_MAX_ASPECT));
    // The cut is centred: for 1000 x 200, the kept part starts at x = 200.
    BufferedImage cut = image.getSubimage((w - cw) / 2, (h - ch) / 2, cw, ch);
    // Scaled so the long side is at most 200 and never enlarged: 600 x 200 becomes 200 x 67, while
    // 150 x 100 keeps its size.
    double ratio = Math.min(1.0, (double) THUMBNAIL_MAX_SIZE / Math.max(cw, ch));
    BufferedImage thumbnail = scaleImage(cut, Math.max(1, (int) Math.round(cw * ratio)),
        Math.max(1, (int) Math.round(ch * ratio)));
    result.put("base64Image", convertImageToBase64String(thumbnail));
    return result;
  }

  // ---------------------------------------------------------------------------------------------
  // scaling and cutting

  /** The largest centred square of the image. */
  public static BufferedImage crop(BufferedImage image) {
    int w = image.getWidth();
    int h = image.getHeight();
    int side = Math.min(w, h);
    // getSubimage shares pixels with the source, so the square is copied into its own image. For
    // example, 300 x 200 keeps x from 50 to 250.
    return copy(image.getSubimage((w - side) / 2, (h - side) / 2, side, side));
  }

  /** Scaled to the given height, keeping the aspect ratio. */
  public static BufferedImage convertThumbnailImage(BufferedImage image, int height) {
    // The width follows the aspect ratio: a 400 x 300 image asked for height 150 becomes 200 x
    // 150.
    int width = Math.max(1, (int) Math.round((double) image.getWidth() * height / image.getHeight()));
    return scaleImage(image, width, Math.max(1, height));
  }

  /**
   * A video's thumbnail: scaled so its longer side is {@code size}, with a play sign of
   * {@code iconSize} in the middle.
   */
  public static BufferedImage convertVideoThumbnailImage(BufferedImage image, int size, int iconSize) {
    // The ratio comes from the longer side, so small images are enlarged too: 640 x 360 at size
    // 160 gives 160 x 90.
    double ratio = (double) size / Math.max(image.getWidth(), image.getHeight());
    int w = Math.max(1, (int) Math.round(image.getWidth() * ratio));
    int h = Math.max(1, (int) Math.round(image.getHeight() * ratio));
    // scaleImage always builds a new image, so the play sign drawn here leaves the caller's image
    // unchanged.
    BufferedImage result = scaleImage(image, w, h);
    Graphics2D g = createGraphics(result);
    // The sign shrinks to fit small thumbnails; for example, iconSize 48 in a 160 x 40 image is 40
    // across.
    int d = Math.min(iconSize, Math.min(w, h));
    double x = (w - d) / 2.0;
    double y = (h - d) / 2.0;
    // A translucent dark disc under a nearly opaque white ring and triangle, with the triangle's
    // corners placed as fractions of the disc size.
    g.setColor(new Color(0, 0, 0, 120));
    g.fill(new Ellipse2D.Double(x, y, d, d));
    g.setColor(new Color(255, 255, 255, 230));
    g.setStroke(new BasicStroke(Math.max(1f, d / 20f)));
    g.draw(new Ellipse2D.Double(x, y, d, d));
    Path2D triangle = new Path2D.Double();
    triangle.moveTo(x + d * 0.38, y + d * 0.28);
    triangle.lineTo(x + d * 0.38, y + d * 0.72);
    triangle.lineTo(x + d * 0.74, y + d * 0.5);
    triangle.closePath();
    g.fill(triangle);
    g.dispose();
    return result;
  }

  /** Scaled to cover width x height, the overflow cut off evenly on both sides. */
  public static BufferedImage createScaledCenterImage(BufferedImage image, int width, int height) {
    width = Math.max(1, width);
    height = Math.max(1, height);
    // The larger ratio makes the image cover both sides. For example, 400 x 200 into 100 x 100
    // uses 0.5, scales to 200 x 100 and keeps x from 50 to 150.
    double ratio = Math.max((double) width / image.getWidth(), (double) height / image.getHeight());
    // ceil, and the max with the target, stop rounding from leaving the scaled image a pixel short
    // of the cell.
    int sw = Math.max(width, (int) Math.ceil(image.getWidth() * ratio));
    int sh = Math.max(height, (int) Math.ceil(image.getHeight() * ratio));
    BufferedImage scaled = scaleImage(image, sw, sh);
    // Copied so the result does not share its raster with the whole scaled image.
    return copy(scaled.getSubimage((sw - width) / 2, (sh - height) / 2, width, height));
  }

  public static BufferedImage createScaledImage(BufferedImage image, double ratio) {
    // Both sides use the same ratio, rounded and at least 1 pixel: 0.5 turns 101 x 51 into 51 x
    // 26.
    int w = Math.max(1, (int) Math.round(image.getWidth() * ratio));
    int h = Math.max(1, (int) Math.round(image.getHeight() * ratio));
    return scaleImage(image, w, h);
  }

  /**
   * Writes the image of src (upright as its EXIF says), scaled by ratio, to dst in the format of
   * dst's extension (PNG if none is known); JPEG at quality 0.8.
   */
  public static void writeScaledImage(File src, File dst, float ratio) throws IOException {
    BufferedImage image = FileUtil.readFileHandleExif(src);
    if (image == null) {
      throw new IOException("not an image: " + src);
    }
    BufferedImage scaled = createScaledImage(image, ratio);
    String format = FileUtil.getFileExtension(dst);
    // jpeg and jpg are treated as one, so both reach the JPEG writer with its set quality.
    if ("jpeg".equals(format)) {
      format = "jpg";
    }
    // With no extension, or one that no ImageIO writer handles, the image is written as PNG while
    // dst keeps its name.
    if (format == null || !ImageIO.getImageWritersBySuffix(format).hasNext()) {
      format = "png";
    }
    // JPEG and BMP take no alpha channel, so the image is flattened onto white first, and
    // transparent areas become white.
    if ("jpg".equals(format) || "bmp".equals(format)) {
      BufferedImage rgb = new BufferedImage(scaled.getWidth(), scaled.getHeight(), BufferedImage.TYPE_INT_RGB);
      Graphics2D g = rgb.createGraphics();
      g.setColor(Color.WHITE);
      g.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
      g.drawImage(scaled, 0, 0, null);
      g.dispose();
      scaled = rgb;
    }
    if ("jpg".equals(format)) {
      writeJpeg(scaled, dst, 0.8f);
    } else if (!ImageIO.write(scaled, format.toLowerCase(Locale.ROOT), dst)) {
      throw new IOException("no writer for " + format);
    }
  }

  private static void writeJpeg(BufferedImage image, File dst, float quality) throws IOException {
    // The writer is taken directly so that the compression quality can be set, which ImageIO.write
    // offers no way to do.
    ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
    if (dst.exists()) {
      // An old file is removed first, since the file output stream writes over it without
      // truncating, and a longer old file would leave trailing bytes.
      dst.delete();
    }
    try (ImageOutputStream out = ImageIO.createImageOutputStream(dst)) {
      writer.setOutput(out);
      ImageWriteParam param = writer.getDefaultWriteParam();
      param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      // Quality runs from 0.0 to 1.0, and the explicit mode set above is required before a quality
      // can be set.
      param.setCompressionQuality(quality);
      writer.write(null, new IIOImage(image, null, null), param);
    } finally {
      // Disposed in every case; the stream itself is closed by try-with-resources.
      writer.dispose();
    }
  }

  // ---------------------------------------------------------------------------------------------
  // internals

  /** A smooth copy at the given size; large reductions go in halving steps to keep detail. */
  private static BufferedImage scaleImage(BufferedImage source, int width, int height) {
    width = Math.max(1, width);
    height = Math.max(1, height);
    BufferedImage current = source;
    int w = source.getWidth();
    int h = source.getHeight();
    // Each pass halves a side, never below the target, and jumps straight to the target when
    // enlarging. For example, 800 x 600 to 100 x 100 goes through 400 x 300 and 200 x 150 to 100 x
    // 100.
    do {
      if (w > width) {
        w = Math.max(width, w / 2);
      } else {
        w = width;
      }
      if (h > height) {
        h = Math.max(height, h / 2);
      } else {
        h = height;
      }
      BufferedImage next = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = createGraphics(next);
      // Src copies the alpha as it is instead of blending it with the empty target.
      g.setComposite(AlphaComposite.Src);
      g.drawImage(current, 0, 0, w, h, null);
      g.dispose();
      current = next;
    } while (w != width || h != height);
    return current;
  }

  private static BufferedImage toBufferedImage(Image image) {
    if (image == null) {
      return null;
    }
    // BufferedImages are returned as they are, not copied.
    if (image instanceof BufferedImage) {
      return (BufferedImage) image;
    }
    // ImageIcon waits until a toolkit image is loaded.
    ImageIcon icon = new ImageIcon(image);
    int w = icon.getIconWidth();
    int h = icon.getIconHeight();
    // A width or height of -1 or 0 means the toolkit could not load the image, which callers treat
    // as no image.
    if (w <= 0 || h <= 0) {
      return null;
    }
    BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = result.createGraphics();
    g.drawImage(icon.getImage(), 0, 0, null);
    g.dispose();
    return result;
  }

  private static BufferedImage copy(BufferedImage image) {
    // Always ARGB, whatever the source type, so copies keep their alpha.
    BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = result.createGraphics();
    g.setComposite(AlphaComposite.Src);
    g.drawImage(image, 0, 0, null);
    g.dispose();
    return result;
  }

  private static BufferedImage createEmptyImage(int width, int height) {
    return new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
  }

  private static Graphics2D createGraphics(BufferedImage image) {
    // Bicubic interpolation and quality rendering keep the stepwise scaling smooth; the caller
    // disposes of the returned Graphics2D.
    Graphics2D g = image.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    return g;
  }
}
