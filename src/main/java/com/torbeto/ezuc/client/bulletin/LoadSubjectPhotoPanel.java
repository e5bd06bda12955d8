/*
 * Swing panel that starts as a 200x100 placeholder with a loading label and a close icon, then
 * shows a photo. showImage copies a cached file to the temp directory, reads it through FileUtil
 * into mImage and, on the Swing event thread, hides the label and resizes the panel to the image
 * plus a border. paintComponent draws mImage centered in a white frame with a dark outline, shrunk
 * to fit the panel but never enlarged.
 */
package com.torbeto.ezuc.client.bulletin;

import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.chat.DownloadFileTask;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

public class LoadSubjectPhotoPanel extends JPanel implements ImageObserver {
    /**
     * Frame margin added to the image on each axis; centering splits it into 8 px per side, which
     * is the gap between the frame corner and the image corner in paintComponent.
     */
    private static final int BORDER_THICK = 16;
    private static final Image IMAGE_WAITING = UIConstants.ICON_LOADING24.getImage();

    private JLabel lblMessage;
    private BufferedImage mImage;
    private DownloadFileTask mDownloadTask;

    public LoadSubjectPhotoPanel() {
        initGUI();
    }

    private void initGUI() {
        try {
            setOpaque(false);
            // Placeholder size; showImage replaces both the preferred and maximum size with the
            // image size plus BORDER_THICK.
            setPreferredSize(new Dimension(200, 100));
            setMaximumSize(new Dimension(200, 100));
            setBackground(new Color(0xff, 0x80, 0x80));
            SpringLayout thisLayout = new SpringLayout();
            setLayout(thisLayout);
            this.lblMessage = new JLabel();
            // The label is pinned 20 px inside the left, right and bottom edges, so the text spans
            // the width near the bottom.
            thisLayout.putConstraint(SpringLayout.WEST, this.lblMessage, 20, SpringLayout.WEST, this);
            thisLayout.putConstraint(SpringLayout.EAST, this.lblMessage, -20, SpringLayout.EAST, this);
            thisLayout.putConstraint(SpringLayout.SOUTH, this.lblMessage, -20, SpringLayout.SOUTH, this);
            this.add(this.lblMessage);
            lblMessage.setHorizontalAlignment(JLabel.CENTER);
            lblMessage.setForeground(Color.WHITE);
            lblMessage.setFont(UIConstants.FONT_14_PLAIN);
            lblMessage.setText(I18NUtil.getString("common_title_loading"));

            // close button
            JLabel lblClose = new JLabel();
            lblClose.setIcon(UIConstants.ICON_CLOSE);
            lblClose.setCursor(UIConstants.CURSOR_HAND);
            lblClose.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent evt) {
                    // MouseAdapter has no setVisible, so this hides the enclosing panel; it does
                    // not cancel any download.
                    setVisible(false);
                }
            });
            thisLayout.putConstraint(SpringLayout.NORTH, lblClose, 6, SpringLayout.NORTH, this);
            thisLayout.putConstraint(SpringLayout.EAST, lblClose, -6, SpringLayout.EAST, this);
            this.add(lblClose);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelDownloadIfNotCompleted() {
        // Only a task that is still alive is cancelled; with no task or a finished one this does
        // nothing.
        if (mDownloadTask != null && mDownloadTask.isAlive()) {
            mDownloadTask.cancel();
        }
    }

    /**
     * Scales the image by the smaller of the two fit ratios, capped at 1. Example: a 216x116 panel
     * leaves 200x100; a 400x100 image gives ratios 0.5 and 1.0, so it is shown at 200x50, while a
     * 100x50 image gives 2.0 capped to 1 and stays 100x50.
     */
    private Dimension countImageDisplaySize(BufferedImage image) {
        int compWidth = getWidth() - BORDER_THICK;
        int compHeight = getHeight() - BORDER_THICK;
        int imgWidth = image.getWidth();
        int imgHeight = image.getHeight();

        float r = Math.min((float) compWidth / imgWidth, (float) compHeight / imgHeight);
        float dispRatio = Math.min(1.0f, r);

        int imgDispWidth = (int) (imgWidth * dispRatio);
        int imgDispHeight = (int) (imgHeight * dispRatio);
        return new Dimension(imgDispWidth, imgDispHeight);
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (mImage != null) {
            int width = getWidth();
            int height = getHeight();

            Dimension dispSize = countImageDisplaySize(mImage);
            int imgDispWidth = dispSize.width;
            int imgDispHeight = dispSize.height;

            int bgX = (width - imgDispWidth - BORDER_THICK) / 2;
            int bgY = (height - imgDispHeight - BORDER_THICK) / 2;
            g.setColor(Color.WHITE);
            // Width and height are reduced by 1 because drawRect covers one pixel more than its
            // arguments, which keeps the outline within imgDisp + BORDER_THICK pixels.
            g.fillRect(bgX, bgY, imgDispWidth + BORDER_THICK - 1, imgDispHeight + BORDER_THICK - 1);
            g.setColor(Color.DARK_GRAY);
            g.drawRect(bgX, bgY, imgDispWidth + BORDER_THICK - 1, imgDispHeight + BORDER_THICK - 1);

            int imgX = (width - imgDispWidth) / 2;
            int imgY = (height - imgDispHeight) / 2;
            // The scaled copy is rebuilt from mImage on every paint, so the display follows the
            // current panel size.
            BufferedImage bi = GraphicUtil.createScaledCenterImage(mImage, imgDispWidth, imgDispHeight);
            g.drawImage(bi, imgX, imgY, imgDispWidth, imgDispHeight, LoadSubjectPhotoPanel.this);
        }
    }

    public void showImage(final File cacheFile, String imageName) {
        // copy to general temp directory and read
        try {
        	// Copies under imageName into FileUtil's temp directory, overwriting a file of the
        	// same name, and reads the copy rather than the cache file.
        	File imageFile = new File(FileUtil.getTempDir(), imageName);
            Files.copy(cacheFile.toPath(), imageFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            mImage = FileUtil.readFileHandleExif(imageFile);
        } catch (IOException e) {
            e.printStackTrace();
            // On a copy or read failure, or a null image below, the panel keeps its loading text
            // and placeholder size.
            return;
        }
        if (mImage == null) {
            return;
        }

        // Layout changes are posted to the event thread, so this works whichever thread calls
        // showImage.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                lblMessage.setVisible(false);

                LoadSubjectPhotoPanel.this.setPreferredSize(
                        new Dimension(mImage.getWidth() + BORDER_THICK, mImage.getHeight() + BORDER_THICK));
                LoadSubjectPhotoPanel.this.setMaximumSize(
                        new Dimension(mImage.getWidth() + BORDER_THICK, mImage.getHeight() + BORDER_THICK));
                LoadSubjectPhotoPanel.this.revalidate();
                LoadSubjectPhotoPanel.this.repaint();

                // The parent is revalidated too because the new preferred size changes its layout;
                // a panel not yet added skips this.
                if (LoadSubjectPhotoPanel.this.getParent() != null) {
                    LoadSubjectPhotoPanel.this.getParent().revalidate();
                    LoadSubjectPhotoPanel.this.getParent().repaint();
                }
            }
        });
    }
}
