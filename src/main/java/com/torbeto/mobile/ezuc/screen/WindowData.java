/*
 * Groups a window's numeric id, name and icon into one value.
 */
package com.torbeto.mobile.ezuc.screen;

import javax.swing.ImageIcon;

class WindowData {
    Long id;
    String name;
    ImageIcon icon;

    public WindowData(Long _id, String _name, ImageIcon _icon) {
        id = _id;
        name = _name;
        icon = _icon;
    }
}
