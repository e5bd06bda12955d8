/*
 * Builds a rounded search box from a search icon, a hint text field and a clear icon laid out west
 * to east. Each insertion into or removal from the text field's document passes the whole current
 * text to the optional SearchCallback. The clear icon shows only while that text is not blank.
 * Pressing the clear icon empties the field, which triggers the same path with an empty key.
 */
package com.torbeto.ezuc.client.component;

import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.resource.I18NUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.lang3.StringUtils;

/**
 * The panel show search key word.
 *
 */
public class SearchField extends RoundedCornerPanel {

    /**
     * May be null, in which case doSearch skips the call; setSearchCallback can supply it after
     * construction.
     */
    private SearchCallback searchCallback;

    private JLabel lblSearch;
    private JTextField txtSearch;
    /**
     * Clear icon at the east edge, hidden until the field holds non-blank text.
     */
    private JLabel jLabel3;

    public static void main(String[] args) {
        JFrame frame = new JFrame();
        frame.getContentPane().add(new SearchField(null));
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
    }

    public SearchField() {
        super(10);
        initGUI();
    }

    public SearchField(SearchCallback searchCallback) {
        super(10);
        this.searchCallback = searchCallback;
        initGUI();
    }

    public SearchField(int arc, SearchCallback searchCallback) {
        super(arc);
        this.searchCallback = searchCallback;
        initGUI();
    }

    /**
     * This empty border replaces the one the superclass constructor set, giving 4 px top and
     * bottom and 8 px left and right. The panel stays opaque, so the superclass fills the rounded
     * shape white.
     */
    private void initGUI() {
        try {
            BorderLayout thisLayout = new BorderLayout();
            thisLayout.setHgap(5);

            setLayout(thisLayout);
            setBackground(Color.WHITE);
            setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
            {
                lblSearch = new JLabel();
                add(lblSearch, BorderLayout.WEST);
                lblSearch.setIcon(UIConstants.ICON_SEARCH);
            }
            {
                txtSearch = new HintTextField(I18NUtil.getString("common_placeholder_search"), UIConstants.FONT_14_PLAIN);
                add(txtSearch, BorderLayout.CENTER);
                txtSearch.setFont(UIConstants.FONT_14_PLAIN);
                txtSearch.setForeground(Color.DARK_GRAY);
                txtSearch.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
                // The field is transparent and borderless so the white rounded panel shows through
                // it as a single control.
                txtSearch.setOpaque(false);
                // The listener reads jLabel3, which is created in the next block; it is in place
                // before any edit can fire the listener.
                txtSearch.getDocument().addDocumentListener(new DocumentListener() {
                    @Override
                    public void insertUpdate(DocumentEvent e) {
                        final String key = txtSearch.getText();
                        doSearch(key);
                        // StringUtils.isNotBlank counts whitespace-only text as blank, so typing
                        // only spaces still searches with that text but keeps the clear icon
                        // hidden.
                        jLabel3.setVisible(StringUtils.isNotBlank(key));
                    }

                    @Override
                    public void removeUpdate(DocumentEvent e) {
                        final String key = txtSearch.getText();
                        doSearch(key);
                        jLabel3.setVisible(StringUtils.isNotBlank(key));
                    }

                    // changedUpdate reports attribute changes, not text edits, so it only
                    // refreshes the clear icon and does not search.
                    @Override
                    public void changedUpdate(DocumentEvent e) {
                        final String key = txtSearch.getText();
                        jLabel3.setVisible(StringUtils.isNotBlank(key));
                    }
                });
            }
            {
                jLabel3 = new JLabel();
                jLabel3.setVisible(false);
                add(jLabel3, BorderLayout.EAST);
                jLabel3.setIcon(UIConstants.icon_clear);
                jLabel3.setCursor(UIConstants.CURSOR_HAND);
                jLabel3.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseEntered(MouseEvent evt) {
                        // Hovering swaps to the pressed-looking clear icon, and leaving restores
                        // the plain one.
                        jLabel3.setIcon(UIConstants.icon_clearclick);
                    }
                    @Override
                    public void mouseExited(MouseEvent evt) {
                        jLabel3.setIcon(UIConstants.icon_clear);
                    }
                    @Override
                    public void mousePressed(MouseEvent evt) {
                        // Emptying non-blank text fires removeUpdate, so the callback receives an
                        // empty key and the clear icon hides.
                        txtSearch.setText("");
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setSearchCallback(SearchCallback searchCallback) {
        this.searchCallback = searchCallback;
    }

    private void doSearch(String key) {
        if (searchCallback != null) {
            searchCallback.doSearch(key);
        }
    }

    /**
     * Returns the raw field text without trimming.
     */
    public String getSearchKey() {
        return txtSearch.getText();
    }

    public void clearSearchKey() {
        this.txtSearch.setText("");
    }

    /**
     * The owner implements this to receive the full current text after each insertion or removal.
     */
    public interface SearchCallback {
        void doSearch(String key);
    }
}
