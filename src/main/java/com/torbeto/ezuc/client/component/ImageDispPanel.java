/*
 * Shows a still image scaled to fit a given parent size, drawn centred in a component sized to the
 * result. The constructor first blocks until the image has loaded, then computes one scale factor,
 * builds the scaled copy and fixes the component size, which paint and getPreferredSize use
 * afterwards.
 */
package com.torbeto.ezuc.client.component;

import com.torbeto.ezuc.client.util.GraphicUtil;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

public class ImageDispPanel extends JComponent {

    private BufferedImage mImage;
    private Dimension mSize;

    public ImageDispPanel(double mainRatio, Dimension parentSize, BufferedImage image) {

        // Blocks the calling thread until the image is fully loaded, so the width and height read
        // below are final.
        MediaTracker mt = new MediaTracker(this);
        mt.addImage(image, 0);
        try {
            mt.waitForAll();
        } catch (InterruptedException ex) {
            //ignored
        }

        double ratio1 = getRatio(image, new Dimension((int) parentSize.getWidth(),(int) parentSize.getHeight()));
        // The fit ratio is capped at 1, so an image already smaller than the parent is not
        // enlarged before mainRatio is applied. For example, an 800x600 image in a 400x400 parent
        // gives min(0.5, 0.667) = 0.5, and mainRatio 0.8 then gives 0.4, so the display size is
        // 320x240.
        double ratio2 = Math.min(1,ratio1);
        double finalRatio = ratio2 * mainRatio;
        int imgDispWidth = (int) (image.getWidth() * finalRatio);
        int imgDispHeight = (int) (image.getHeight() * finalRatio);

        mSize = new Dimension(imgDispWidth,imgDispHeight);

        mImage = GraphicUtil.createScaledImage(image, finalRatio);
        setSize(mSize);
    }

    @Override
    public void paint(Graphics g) {
        // Offsets centre the scaled image inside mSize and are 0 when the two sizes match.
        int imgX = (int) ((mSize.getWidth() - mImage.getWidth()) / 2);
        int imgY = (int) ((mSize.getHeight() - mImage.getHeight()) / 2);
        g.drawImage(mImage,
                imgX, imgY, mImage.getWidth(), mImage.getHeight(), this);
    }

    /**
     * Picks the smaller of the width and height ratios, so the whole image fits inside parentSize
     * while keeping its aspect ratio.
     */
    private double getRatio(BufferedImage image, Dimension parentSize) {
        double ratio;
        double width = parentSize.getWidth();
        double height = parentSize.getHeight();
        double ratio1 = width / image.getWidth();
        double ratio2 = height / image.getHeight();
        if (ratio1 > ratio2) {
            ratio = ratio2;
        }
        else {
            ratio = ratio1;
        }
        return ratio;
    }

    @Override
    public Dimension getPreferredSize() {
        return mSize;
    }

}
