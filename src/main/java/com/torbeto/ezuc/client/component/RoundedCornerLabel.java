/*
 * Draws a JLabel's text and icon over a rounded-rectangle background with a stroked border, where
 * the background is either a vertical two-colour gradient or a single solid colour. Constructors
 * store the arc, stroke thickness, colours and icons in fields and then call init, which derives
 * the padding, the stroke and the three paint fields that paintComponent reads. Only constructors
 * that also call initAnimation react to the mouse. Entering, leaving and pressing copy the over,
 * normal or click set into those paint fields through changeUI, then repaint.
 */
package com.torbeto.ezuc.client.component;

import com.torbeto.ezuc.client.UIConstants;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class RoundedCornerLabel extends JLabel {
	/**
	 * The arc in pixel, default is 28 px.
	 */
	private int borderArc = 28;
	/**
	 * Top and bottom padding in pixels, used by init for the empty border; only the constructor
	 * taking borderArc and borderWidth changes it.
	 */
	private int borderWidth = 6;

	/**
	 * The thickness of border, default is 2 px.
	 */
	private float borderThick = 2f;

	/**
	 * The color of border, default is WHITE.
	 */
	private Color borderColor = Color.WHITE;

	/**
	 * The stroke to paint the border.
	 * 
	 */
	private BasicStroke borderStroke;

	/**
	 * Icon and backgrounds for the normal state, applied when the mouse leaves; the From/To pair
	 * wins over the solid colour when both ends are non-null.
	 */
	private Icon normalIcon = null;
	private Color normalBackground = null;
	private Color normalBackgroundFrom = null;
	private Color normalBackgroundTo = null;

	/**
	 * Icon and backgrounds applied when the mouse enters the label.
	 */
	private Icon overIcon = null;
	private Color overBackground = null;
	private Color overBackgroundFrom = null;
	private Color overBackgroundTo = null;

	/**
	 * Icon and backgrounds applied when a mouse button is pressed on the label.
	 */
	private Icon clickIcon = null;
	private Color clickBackground = null;
	private Color clickBackgroundFrom = null;
	private Color clickBackgroundTo = null;

	/**
	 * Colours actually read by paintComponent. init starts them from the normal set and changeUI
	 * replaces them on mouse events. When all three are null, only the border is painted.
	 */
	private Color paintBackground;
	private Color paintBackgroundFrom;
	private Color paintBackgroundTo;

	/**
	 * Every constructor assigns its fields before calling init, because init reads borderArc,
	 * borderWidth, borderThick and the normal colours to build the border, the stroke and the
	 * starting paint colours.
	 */
	public RoundedCornerLabel(final int arc) {
		this.borderArc = arc;
		init();
	}

	public RoundedCornerLabel(final int arc, final float borderThick) {
		this.borderArc = arc;
		this.borderThick = borderThick;
		init();
	}

	public RoundedCornerLabel(final String text, final int arc,
			final float borderThick) {
		setText(text);
		this.borderArc = arc;
		this.borderThick = borderThick;
		init();
	}

	public RoundedCornerLabel(final String text, final int arc,
			final float borderThick, Color backgroud) {
		setText(text);
		this.borderArc = arc;
		this.borderThick = borderThick;
		this.normalBackground = backgroud;
		init();
	}

	public RoundedCornerLabel(final String text) {
		setText(text);
		init();
	}

	public RoundedCornerLabel(final String text, Icon icon) {
		setText(text);
		setIcon(icon);
		init();
	}

	public RoundedCornerLabel(final String text, Icon icon, Color backgroud) {
		setText(text);
		setIcon(icon);
		normalBackground = backgroud;
		init();
	}

	public RoundedCornerLabel(final String text, Icon icon, Color backgroud,
			float borderThick) {
		setText(text);
		setIcon(icon);
		normalBackground = backgroud;
		this.borderThick = borderThick;
		init();
	}

	/**
	 * One icon serves all three states and only solid backgrounds are given, so the gradient
	 * fields stay null and the solid colour is painted.
	 */
	public RoundedCornerLabel(final String text, Icon icon,
			Color normalBackgroud, Color overBackgroud, Color clickBackgroud) {
		setText(text);
		setIcon(icon);
		this.clickIcon = icon;
		this.overIcon = icon;
		this.normalIcon = icon;
		this.normalBackground = normalBackgroud;
		this.overBackground = overBackgroud;
		this.clickBackground = clickBackgroud;
		init();
		initAnimation();
	}


	public RoundedCornerLabel(final String text, Icon icon,
			Color normalBackgroud, Color overBackgroud, Color clickBackgroud, int borderArc, int borderWidth) {
		setText(text);
		setIcon(icon);
		this.clickIcon = icon;
		this.overIcon = icon;
		this.normalIcon = icon;
		this.normalBackground = normalBackgroud;
		this.overBackground = overBackgroud;
		this.clickBackground = clickBackgroud;
		this.borderArc = borderArc;
		this.borderWidth = borderWidth;
		init();
		initAnimation();
	}
	
	/**
	 * Gradient-only variant: each state gets a top and a bottom colour and the solid colours stay
	 * null. paintComponent therefore takes the gradient branch whenever both colours of the
	 * current state are non-null.
	 */
	public RoundedCornerLabel(final String text, Icon icon,
			Color normalBackgroudFrom, Color normalBackgroudTo,
			Color overBackgroudFrom, Color overBackgroudTo,
			Color clickBackgroudFrom, Color clickBackgroudTo) {
		setText(text);
		setIcon(icon);
		this.clickIcon = icon;
		this.overIcon = icon;
		this.normalIcon = icon;
		this.normalBackgroundFrom = normalBackgroudFrom;
		this.normalBackgroundTo = normalBackgroudTo;
		this.overBackgroundFrom = overBackgroudFrom;
		this.overBackgroundTo = overBackgroudTo;
		this.clickBackgroundFrom = clickBackgroudFrom;
		this.clickBackgroundTo = clickBackgroudTo;
		init();
		initAnimation();
	}

	/**
	 * Horizontal padding is half the arc so text keeps clear of the curved corners: the default
	 * arc 28 gives 14 px left and right, with borderWidth 6 px top and bottom. The label is
	 * non-opaque because paintComponent fills only the rounded shape, so the parent shows in the
	 * corners.
	 */
	private void init() {
		setFont(UIConstants.FONT_12_PLAIN);
		setBorder(BorderFactory.createEmptyBorder(borderWidth,
				borderArc / 2, borderWidth, borderArc / 2));
		setOpaque(false);
		paintBackgroundFrom = normalBackgroundFrom;
		paintBackgroundTo = normalBackgroundTo;
		paintBackground = normalBackground;
		// The stroke is built once here, so borderThick must already hold its final value when
		// init runs.
		borderStroke = new BasicStroke(borderThick);
	}

	/**
	 * The isEnabled checks keep a disabled label in whatever look it had when it was disabled.
	 */
	private void initAnimation() {
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseExited(MouseEvent evt) {
				if (isEnabled()) {
					changeUI(normalBackgroundFrom, normalBackgroundTo,
                            normalBackground, normalIcon);
				}
			}

			@Override
			public void mouseEntered(MouseEvent evt) {
				if (isEnabled()) {
					changeUI(overBackgroundFrom, overBackgroundTo,
                            overBackground, overIcon);
				}
			}

			@Override
			public void mousePressed(MouseEvent evt) {
				if (isEnabled()) {
					changeUI(clickBackgroundFrom, clickBackgroundTo,
                            clickBackground, clickIcon);
				}
			}
		});
	}

	/**
	 * The parameters shadow the fields of the same names. The icon goes through setIcon so that
	 * super.paintComponent draws it, and repaint then shows the new background.
	 */
	private void changeUI(Color paintBackgroundFrom, Color paintBackgroundTo,
			Color paintBackground, Icon paintingIcon) {
		this.paintBackgroundFrom = paintBackgroundFrom;
		this.paintBackgroundTo = paintBackgroundTo;
		this.paintBackground = paintBackground;
		setIcon(paintingIcon);
		repaint();
	}

	public int getArc() {
		return borderArc;
	}

	/**
	 * Recomputes the side padding from the new arc, so arc 20 gives 10 px left and right, with 6
	 * px top and bottom.
	 */
	public void setArc(int arc) {
		this.borderArc = arc;
		setBorder(BorderFactory.createEmptyBorder(6, arc / 2, 6, arc / 2));
		repaint();
	}

	public Color getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(Color strokeColor) {
		this.borderColor = strokeColor;
		repaint();
	}

	public Icon getNormalIcon() {
		return normalIcon;
	}

	/**
	 * The state setters only store the value. It reaches the paint fields and the shown icon when
	 * changeUI next applies that state on a mouse event.
	 */
	public void setNormalIcon(Icon normalIcon) {
		this.normalIcon = normalIcon;
		repaint();
	}

	public Color getNormalBackgroundFrom() {
		return normalBackgroundFrom;
	}

	public void setNormalBackgroundFrom(Color normalBackgroundFrom) {
		this.normalBackgroundFrom = normalBackgroundFrom;
		repaint();
	}

	public Color getNormalBackgroundTo() {
		return normalBackgroundTo;
	}

	public void setNormalBackgroundTo(Color normalBackgroundTo) {
		this.normalBackgroundTo = normalBackgroundTo;
		repaint();
	}

	public Color getNormalBackground() {
		return normalBackground;
	}

	public void setNormalBackground(Color normalBackground) {
		this.normalBackground = normalBackground;
		repaint();
	}

	public Icon getOverIcon() {
		return overIcon;
	}

	public void setOverIcon(Icon overIcon) {
		this.overIcon = overIcon;
		repaint();
	}

	public Color getOverBackgroundFrom() {
		return overBackgroundFrom;
	}

	public void setOverBackgroundFrom(Color overBackgroundFrom) {
		this.overBackgroundFrom = overBackgroundFrom;
		repaint();
	}

	public Color getOverBackgroundTo() {
		return overBackgroundTo;
	}

	public void setOverBackgroundTo(Color overBackgroundTo) {
		this.overBackgroundTo = overBackgroundTo;
		repaint();
	}

	public Color getOverBackground() {
		return overBackground;
	}

	public void setOverBackground(Color overBackground) {
		this.overBackground = overBackground;
		repaint();
	}

	public Icon getClickIcon() {
		return clickIcon;
	}

	public void setClickIcon(Icon clickIcon) {
		this.clickIcon = clickIcon;
		repaint();
	}

	public Color getClickBackgroundFrom() {
		return clickBackgroundFrom;
	}

	public void setClickBackgroundFrom(Color clickBackgroundFrom) {
		this.clickBackgroundFrom = clickBackgroundFrom;
		repaint();
	}

	public Color getClickBackgroundTo() {
		return clickBackgroundTo;
	}

	public void setClickBackgroundTo(Color clickBackgroundTo) {
		this.clickBackgroundTo = clickBackgroundTo;
		repaint();
	}

	public Color getClickBackground() {
		return clickBackground;
	}

	public void setClickBackground(Color clickBackground) {
		this.clickBackground = clickBackground;
		repaint();
	}

	/**
	 * Order matters here: the background is filled first, then the border is stroked, and
	 * super.paintComponent draws text and icon last, on top. Because the label is non-opaque, the
	 * superclass does not fill a rectangle over the rounded shape.
	 */
	@Override
	public void paintComponent(Graphics g) {
		final int width = getWidth();
		final int height = getHeight();

		final Graphics2D g2d = (Graphics2D) g;

		final Color oldColor = g2d.getColor();

		final Stroke oldStroke = g2d.getStroke();

		// Shape
		final RoundRectangle2D rect = new RoundRectangle2D.Double(0, 0, width,
				height, borderArc, borderArc);
		// The fill shape uses the full size, while the border shape is one pixel smaller so the
		// stroke stays inside the bounds. A 100x30 label, for example, is filled at 100x30 and
		// outlined at 99x29.
		final RoundRectangle2D rect2 = new RoundRectangle2D.Double(0, 0,
                width - 1, height - 1, borderArc, borderArc);

		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		// The gradient takes precedence when both ends are set. It runs vertically along the
		// horizontal centre, from the top colour at y 0 to the bottom colour at y height; a width
		// of 101 puts that centre at x 50 through integer division. The previous Paint is restored
		// afterwards.
		if (paintBackgroundFrom != null && paintBackgroundTo != null) {
			final Paint paint = new GradientPaint(width/2, 0, paintBackgroundFrom,
					width/2, height, paintBackgroundTo, true);

			final Paint oldPaint = g2d.getPaint();
			g2d.setPaint(paint);
			g2d.fill(rect);
			g2d.setPaint(oldPaint);
		} else if (paintBackground != null) {
			g2d.setColor(paintBackground);
			g2d.fill(rect);
		}

		// paint border
		g2d.setColor(borderColor);
		g2d.setStroke(borderStroke);
		g2d.draw(rect2);

		// restore the original graphics settings
		g2d.setColor(oldColor);
		g2d.setStroke(oldStroke);

		super.paintComponent(g2d);
	}

	/**
	 * Demo frame with four variants: a plain bordered label, an icon label on a solid background,
	 * one with arc 20 and a 6 px border, and a gradient label that changes colours on hover and
	 * press.
	 */
	public static void main(String[] args) {
		JFrame frame = new JFrame();

		frame.getContentPane().setLayout(new FlowLayout());

		frame.getContentPane().add(new RoundedCornerLabel("RoundedCorner label"));
		frame.getContentPane().add(new RoundedCornerLabel("RoundedCorner label", UIConstants.ICON_CHATROOM_48, UIConstants.BACKGROUND_UNJOINED_NORMAL));
        // The int 6 widens to the float border thickness, and arc 20 gives 10 px side padding.
        frame.getContentPane().add(new RoundedCornerLabel("Call aaa", 20, 6));
		
		frame.getContentPane().add(new RoundedCornerLabel("Call", UIConstants.ICON_DIAL, Color.PINK, Color.RED, 
				Color.YELLOW, Color.ORANGE,
				Color.LIGHT_GRAY, Color.DARK_GRAY));

		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.pack();
		frame.setVisible(true);
	}
}
