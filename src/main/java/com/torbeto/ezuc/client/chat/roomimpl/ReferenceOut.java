/*
 * Shows a quoted message as a rounded banner holding a reply icon, the quote text and a close
 * icon, and reports user actions to a ReferenceClose callback. The constructor stores the callback
 * before init builds the components, so the mouse listeners created there can reach it. setMsg
 * writes the formatted quote into the text pane. A press on the text calls onMouseClicked and a
 * click on the close icon calls onReferenceCancel.
 */
package com.torbeto.ezuc.client.chat.roomimpl;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.chat.dom.UCThreadException;
import com.torbeto.ezuc.client.component.RoundedCornerPanel;
import com.torbeto.ezuc.client.text.HistoryTextWriter;
import com.torbeto.ezuc.client.text.MsgTextConverter;
import com.torbeto.ezuc.client.text.MsgTextWriter;
import com.torbeto.ezuc.client.util.MsgUtil;
import com.torbeto.ezuc.client.util.QuoteItem;
import com.torbeto.mobile.ezuc.bean.Message;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.DefaultCaret;

public class ReferenceOut extends JPanel {

  private JTextPane mMsgPane;

  /**
   * Callback passed to the constructor; the close-icon handler skips its call when this is null.
   */
  private ReferenceClose mCloseListener;

  public ReferenceOut(ReferenceClose closeListener) {
    mCloseListener = closeListener;
    init();
  }

  public void init() {
    GridBagLayout thisLayout = new GridBagLayout();
    setLayout(thisLayout);
    setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    setBackground(Color.WHITE);

    JPanel referenceMsg = new RoundedCornerPanel();
    referenceMsg.setLayout(new GridBagLayout());
    // Weight 1.0 with horizontal fill stretches the banner across the row, while the 100-pixel
    // right inset keeps it away from the right edge.
    add(referenceMsg, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 100), 10, 10));

    JLabel title = new JLabel();
    title.setIcon(UIConstants.ICON_REPLY);
    title.setFont(UIConstants.FONT_12_BOLD);
    title.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 0));
    referenceMsg.add(title, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

    mMsgPane = new JTextPane();
    mMsgPane.setFont(UIConstants.FONT_12_PLAIN);
    mMsgPane.setForeground(UIConstants.COLOR_LIGHT_GRAY);
    mMsgPane.setOpaque(false);
    // Enabled but not editable, the pane shows styled text and still receives mouse presses while
    // the user cannot change it; MyCaret keeps appended text from scrolling the view.
    mMsgPane.setEnabled(true);
    mMsgPane.setEditable(false);
    mMsgPane.setCaret(new MyCaret());
    mMsgPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    // Listens for the press rather than a full click, so a press followed by a drag over the text
    // still notifies the callback.
    mMsgPane.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent evt) {
        mCloseListener.onMouseClicked();
      }
    });

    referenceMsg.add(mMsgPane, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));

    JLabel lblClose = new JLabel();
    lblClose.setCursor(UIConstants.CURSOR_HAND);
    lblClose.setIcon(UIConstants.ICON_CLOSE);
    lblClose.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 10));
    lblClose.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent evt) {
        if (mCloseListener != null) {
          mCloseListener.onReferenceCancel();
        }
      }

      @Override
      public void mouseEntered(MouseEvent e) {
        lblClose.setIcon(UIConstants.ICON_CLOSE_OVER);
      }

      @Override
      public void mouseExited(MouseEvent e) {
        lblClose.setIcon(UIConstants.ICON_CLOSE);
      }
    });
    referenceMsg.add(lblClose, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
  }

  /**
   * Joins owner, time and content with single spaces, turns line breaks into spaces so the quote
   * reads as one line, and passes it to MsgTextConverter with a HistoryTextWriter bound to the
   * pane. When getQuoteItem returns null, the pane is left untouched.
   */
  public void setMsg(Message quoteMsg, boolean confRoom) {
      QuoteItem item = MsgUtil.getQuoteItem(UCChatClient.context, quoteMsg);
      if (item != null) {
        StringBuilder builder = new StringBuilder();
        builder.append(item.getOwnerName());
        builder.append(" ");
        builder.append(item.getTime());
        builder.append(" ");
        builder.append(item.getMsgContent());
        // For example, owner Sales, time 10:02 and content hi, newline, all becomes Sales 10:02 hi
        // all.
        String msgContent = builder.toString().replace("\n", " ");
        MsgTextWriter writer = new HistoryTextWriter(mMsgPane, 12, 80);
        try {
          MsgTextConverter.convertAndAppendText(msgContent, writer);
        } catch (UCThreadException e) {
        }
      }
  }

  // Caret that never scrolls the pane to keep itself visible
  class MyCaret extends DefaultCaret {
    /**
     * DefaultCaret calls this to scroll the caret rectangle into view, and the empty body drops
     * that request.
     */
    @Override
    protected void adjustVisibility(Rectangle nloc) {
    }
  }

  // listener
  public interface ReferenceClose {
    public void onReferenceCancel();
    public void onMouseClicked();
  }

}
