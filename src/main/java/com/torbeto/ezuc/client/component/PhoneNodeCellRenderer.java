/*
 * Renders phone directory nodes in a JList as text of the form "[main] sub". For extension nodes
 * it can also add the site name inside the brackets, looked up by the node's site id. The
 * constructor flag turns the site name on or off for the life of the renderer.
 */
package com.torbeto.ezuc.client.component;

import com.torbeto.ezuc.bean.web.LiteSite;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.bean.ExtenNode;
import com.torbeto.ezuc.client.bean.Node;
import com.torbeto.mobile.ezuc.manager.SiteManager;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class PhoneNodeCellRenderer extends DefaultListCellRenderer {
    private boolean mShowSite = false;
    public PhoneNodeCellRenderer(boolean showSite) {
        mShowSite = showSite;
    }
    
    @Override
    public Component getListCellRendererComponent
                   (JList list,
                    Object value,
                    int index,
                    boolean isSelected,
                    boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // Null values keep the superclass text and get only the padding.
        if (value != null) {
            Node node = (Node) value;
            // Only ExtenNode carries a site id, so only extensions can show a site name.
            if (node instanceof ExtenNode exten) {
                if (mShowSite) {
                    LiteSite site = SiteManager.getSite(UCChatClient.context, exten.getSiteId());
                    // With main text "101", site name "HQ" and sub text "Lobby" this gives "[101
                    // HQ] Lobby"; if the site lookup returns null it gives "[101] Lobby".
                    setText("[" + node.getMainText() + (site != null ? " " + site.getName() : "") + "] " + node.getSubText());
                } else {
                    setText("[" + node.getMainText() + "] " + node.getSubText());
                }
            } else {
                // Nodes that are not extensions use the plain format whatever the site flag says.
                setText("[" + node.getMainText() + "] " + node.getSubText());
            }
        }
        setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
        return this;
    }
}
