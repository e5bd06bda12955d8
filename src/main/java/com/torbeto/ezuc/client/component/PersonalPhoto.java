/*
 * Paints an image stretched to fill the whole component and can overlay a localized white "edit"
 * caption at the bottom. setImage and setHasEditLabel change what the next paint draws.
 */
package com.torbeto.ezuc.client.component;

import com.torbeto.ezuc.client.resource.I18NUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

public class PersonalPhoto extends JComponent {
	private Image image;
	private boolean mHasEditLabel = false;

	public PersonalPhoto() {
		super();
		mHasEditLabel = false;
	}
	
	public PersonalPhoto(boolean hasEditLabel) {
		super();
		mHasEditLabel = hasEditLabel;
	}

	public void setImage(Image image) {
		this.image = image;
		// Repaints at once so the new image shows without waiting for another paint.
		repaint();
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		int width = getWidth();
		int height = getHeight();

		Graphics2D g2d = (Graphics2D) g;
		// The image is scaled to the component's current size, so its aspect ratio follows the
		// component and not the image; a null image draws nothing.
		g2d.drawImage(image, 0, 0, width, height, null);
		
		if (mHasEditLabel) {
			String label = I18NUtil.getString("common_btn_edit");
			Rectangle2D rect = g2d.getFontMetrics().getStringBounds(label, g2d);
			int stringWidth = (int)rect.getWidth();
			g2d.setColor(Color.WHITE);
			// Centres the caption horizontally; with a width of 100 and a caption 30 pixels wide
			// it starts at x=35, with its baseline 5 pixels above the bottom edge.
			int start = width / 2 - stringWidth / 2;
			g2d.drawString(label, start, height - 5);
		}
		
	}
	
    public void setHasEditLabel(boolean hashEditLabel) {
        // Takes effect on the next repaint, because this setter does not call repaint.
        mHasEditLabel = hashEditLabel;
    }
}
