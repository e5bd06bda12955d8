/*
 * Panel laid out by a WrapLayout with left alignment and 12-pixel horizontal and vertical gaps.
 * Its background is dark gray unless the constructor is given a color.
 */
package com.torbeto.ezuc.client.chat.roomimpl;

import com.torbeto.ezuc.client.util.WrapLayout;

import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.JPanel;

public class WidgetPanel extends JPanel {

  public static final int H_GAP = 12;
  public static final int V_GAP = 12;

  WrapLayout thisayout = new WrapLayout(FlowLayout.LEFT, H_GAP, V_GAP);

  public WidgetPanel() {
    this.setLayout(thisayout);
    this.setBackground(Color.DARK_GRAY);
  }

  public WidgetPanel(Color background) {
    this.setLayout(thisayout);
    this.setBackground(background);
  }

}
