/*
 * Paints a panel as a rounded rectangle and then strokes it with a border. The fill is either a
 * gradient between two colours, chosen by one of five direction constants, or the panel background
 * when the panel is opaque. Constructors fix the arc, border colour and stroke, and set an empty
 * border as thick as the stroke so children sit inside the outline.
 */
package com.torbeto.ezuc.client.component;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class RoundedCornerPanel extends JPanel {

	/**
	 * The arc in pixel, default is 12 px.
	 */
	private int arc = 12;

	/**
	 * The color of border, default is LIGHT_GRAY.
	 */
	private Color borderColor = Color.LIGHT_GRAY;

	/**
	 * The stroke to paint the border.
	 * 
	 */
	private BasicStroke borderStroke;

	/** Direction of gradient */
	private int direction = HORIZONTAL;

	/** Gradient direction constant */
	public static final int HORIZONTAL = 0, VERTICAL = 1, RADIAL = 2,
			DIAGONAL_LEFT = 3, DIAGONAL_RIGHT = 4;

	/** Cyclic flag */
	private boolean cyclic;


	/** Location to end color */
	private int maxLength;

	/** Colors */
	private Color fromColor;
	/**
	 * Gradient end colour. A gradient is painted only when both this and fromColor are non-null.
	 */
	private Color toColor;

	/**
	 * The short constructors delegate with a 1 px light gray border; the default arc 12 matches
	 * the field's initial value.
	 */
	public RoundedCornerPanel() {
        this(12, 1f, Color.LIGHT_GRAY);
	}

    public RoundedCornerPanel(final int arc) {
        this(arc, 1f, Color.LIGHT_GRAY);
    }

    public RoundedCornerPanel(final int arc, final float borderThick) {
        this(arc, borderThick, Color.LIGHT_GRAY);
    }

    /**
     * The inset is the thickness truncated to int, so 1.5f gives 1 px on each side and 0f gives
     * none. The stroke has square caps, mitered joins and no dash pattern.
     */
    public RoundedCornerPanel(final int arc, final float borderThick, Color borderColor) {
        this.arc = arc;
        this.borderColor = borderColor;
        borderStroke = new BasicStroke(borderThick, BasicStroke.CAP_SQUARE,
                BasicStroke.JOIN_MITER, 1f, null, 0f);
        setBorder(BorderFactory.createEmptyBorder((int)borderThick,
                (int)borderThick, (int)borderThick, (int)borderThick));
    }

	public RoundedCornerPanel(final int arc, final float borderThick, Color borderColor, int direction,
			Color fromColor, Color toColor) {
		this.arc = arc;
		this.borderColor = borderColor;
		borderStroke = new BasicStroke(borderThick, BasicStroke.CAP_SQUARE,
				BasicStroke.JOIN_MITER, 1f, null, 0f);
		setBorder(BorderFactory.createEmptyBorder((int)borderThick,
                (int)borderThick, (int)borderThick, (int)borderThick));
		this.direction = direction;
		this.fromColor = fromColor;
		this.toColor = toColor;

		// With both gradient colours the panel is made non-opaque, so Swing paints the parent
		// behind the corners that paintComponent leaves unfilled.
		if (fromColor != null && toColor != null) {
			setOpaque(false);
		}
	}

	public Color getFromColor() {
		return fromColor;
	}

	public void setFromColor(Color fromColor) {
		this.fromColor = fromColor;
	}

	public Color getToColor() {
		return toColor;
	}

	public void setToColor(Color toColor) {
		this.toColor = toColor;
	}

	@Override
	protected void paintComponent(Graphics g) {
		final int width = getWidth();
		final int height = getHeight();

		Graphics2D g2d = (Graphics2D) g;

		// Store old color and settings
		Color oldColor = g2d.getColor();
		Stroke oldStroke = g2d.getStroke();

        // Shape
		final RoundRectangle2D rect = new RoundRectangle2D.Double(0, 0,
                width - 1, height - 1, arc, arc);

		// Anti-aliasing
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		// Set gradient & fill
		if (fromColor != null && toColor != null) {
			// Gradient paint
			Paint paint = null;
			// Each direction maps to gradient endpoints. HORIZONTAL runs left to right along the
			// middle row, and VERTICAL runs from the top to maxLength, or to the full height while
			// maxLength is 0. RADIAL spreads out from the centre with a radius of half the width.
			// DIAGONAL_LEFT runs top-left to bottom-right and DIAGONAL_RIGHT top-right to
			// bottom-left.
			switch (direction) {
			case HORIZONTAL:
				paint = new GradientPaint(0, this.getHeight() / 2, fromColor,
						this.getWidth(), this.getHeight() / 2, toColor, cyclic);
				break;
			case VERTICAL:
				paint = new GradientPaint(this.getWidth() / 2, 0, fromColor,
						this.getWidth() / 2, maxLength > 0 ? maxLength
								: this.getHeight(), toColor, cyclic);
				break;
			case RADIAL:
				paint = new RadialGradientPaint(new Point2D.Double(getWidth() / 2.0,
						getHeight() / 2.0), getWidth() / 2f, new float[] { 0f,
						1f }, new Color[] { fromColor, toColor });
				break;
			case DIAGONAL_LEFT:
				paint = new GradientPaint(0, 0, fromColor, this.getWidth(),
						this.getHeight(), toColor, cyclic);
				break;
			case DIAGONAL_RIGHT:
				paint = new GradientPaint(this.getWidth(), 0, fromColor,
						0, this.getHeight(), toColor, cyclic);
				break;
			}
			// Any other direction value leaves paint null, so it surfaces as an exception during
			// painting rather than in the constructor.
			if (paint == null) {
				throw new RuntimeException(
						"Invalid direction specified in GradientPanel");
			}

			// Gradient paint
			Paint oldPaint = g2d.getPaint();
			g2d.setPaint(paint);
			g2d.fill(rect);
			g2d.setPaint(oldPaint);
		} else if (isOpaque()) {
			// Background
			g2d.setColor(getBackground());
			// The solid fill uses getBackground only for opaque panels; a non-opaque panel without
			// a gradient gets just its border.
			g2d.fill(rect);
		}

		// paint border
		g2d.setColor(borderColor);
		g2d.setStroke(borderStroke);
		// The outline reuses the fill shape, sized width-1 by height-1 so the stroke stays within
		// the panel's bounds.
		g2d.draw(rect);

		// restore the original graphics settings
		g2d.setColor(oldColor);
		g2d.setStroke(oldStroke);
	}
}
