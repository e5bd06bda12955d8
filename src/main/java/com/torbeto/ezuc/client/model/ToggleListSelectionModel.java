/*
 * Decides whether a call belongs to a mouse gesture by the valueIsAdjusting flag. Within a
 * gesture, gestureStarted records whether the first change has happened, because only that first
 * change may remove a row.
 */
package com.torbeto.ezuc.client.model;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JList;

/**
 * Multi-selection without Ctrl: a mouse click on a row flips that row, leaving the others as they
 * are. Dragging after the press adds the rows passed over. Keyboard moves and calls from code keep
 * the default behaviour, because they do not run inside a mouse gesture.
 */
public class ToggleListSelectionModel extends DefaultListSelectionModel {
	private static final long serialVersionUID = 1L;

	/**
	 * True from the first selection change of a press until its release.
	 */
	private boolean gestureStarted = false;

	/**
	 * The list's UI marks a press-to-release gesture with setValueIsAdjusting on this model, so
	 * the list itself is not needed after construction.
	 */
	public ToggleListSelectionModel(JList<?> list) {
		super();
		setSelectionMode(list.getSelectionMode());
	}

	@Override
	public void setSelectionInterval(int index0, int index1) {
		if (!getValueIsAdjusting()) {
			super.setSelectionInterval(index0, index1);
			return;
		}
		// Only the first change of a gesture can remove, and only for a single row. Later changes
		// in the same gesture, as a drag produces, are always added.
		if (!gestureStarted && index0 == index1 && isSelectedIndex(index0)) {
			// The pressed row was already chosen: the click takes it out.
			super.removeSelectionInterval(index0, index1);
		} else {
			super.addSelectionInterval(index0, index1);
		}
		gestureStarted = true;
	}

	@Override
	public void setValueIsAdjusting(boolean isAdjusting) {
		if (!isAdjusting) {
			// The release ends the gesture, so the next press again chooses between adding and
			// removing.
			gestureStarted = false;
		}
		super.setValueIsAdjusting(isAdjusting);
	}
}
