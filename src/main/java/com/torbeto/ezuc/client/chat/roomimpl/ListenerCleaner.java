/*
 * Static helpers that each remove every registered listener of one kind from a component, button
 * or action. A null argument does nothing.
 */
package com.torbeto.ezuc.client.chat.roomimpl;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;

public class ListenerCleaner {

    public static void cleanKeyListner(Component comp) {
        if (comp != null) {
            // The getter returns an array, so removing listeners inside the loop does not disturb
            // the iteration. The same holds for the other helpers.
            for (KeyListener listener: comp.getKeyListeners()) {
                comp.removeKeyListener(listener);
            }
        }
    }

    public static void cleanComponentListner(Component comp) {
        if (comp != null) {
            for (ComponentListener listener: comp.getComponentListeners()) {
                comp.removeComponentListener(listener);
            }
        }
    }

    public static void cleanFocusListner(Component comp) {
        if (comp != null) {
            for (FocusListener listener: comp.getFocusListeners()) {
                comp.removeFocusListener(listener);
            }
        }
    }

    public static void cleanMouseListner(Component comp) {
        if (comp != null) {
            for (MouseListener listener: comp.getMouseListeners()) {
                comp.removeMouseListener(listener);
            }
        }
    }

    /**
     * Removes only the listeners that getActionListeners reports for the button.
     */
    public static void cleanActionListner(AbstractButton button) {
        if (button != null) {
            for (ActionListener listener: button.getActionListeners()) {
                button.removeActionListener(listener);
            }
        }
    }

    /**
     * Removes the listeners registered for property changes on the given action.
     */
    public static void cleanPropertyChangeListener(AbstractAction button) {
        if (button != null) {
            for (PropertyChangeListener listener: button.getPropertyChangeListeners()) {
                button.removePropertyChangeListener(listener);
            }
        }
    }

}
