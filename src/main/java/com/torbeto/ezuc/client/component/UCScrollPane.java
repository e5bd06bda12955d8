/*
 * JScrollPane variants, each of which replaces the default border with an empty zero-width border.
 * The two constructors that take unitIncrement also set how far one scroll unit moves the vertical
 * scrollbar.
 */
package com.torbeto.ezuc.client.component;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

public class UCScrollPane extends JScrollPane {
	public UCScrollPane() {
		super();
		this.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
	}

	public UCScrollPane(int unitIncrement) {
		super();
		this.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		// Only the vertical bar gets the custom increment; the horizontal bar keeps its default.
		getVerticalScrollBar().setUnitIncrement(unitIncrement);
	}

	public UCScrollPane(Component comp) {
		super(comp);
		this.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
	}

	public UCScrollPane(Component comp, int vsbPolicy, int hsbPolicy) {
		super(comp, vsbPolicy, hsbPolicy);
		this.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
	}

	public UCScrollPane(Component comp, int vsbPolicy, int hsbPolicy, int unitIncrement) {
		super(comp, vsbPolicy, hsbPolicy);
		this.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		getVerticalScrollBar().setUnitIncrement(unitIncrement);
	}
}
