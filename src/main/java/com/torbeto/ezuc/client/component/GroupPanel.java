/*
 * Collapsible group for a list: a clickable title bar sits over a vertical content panel of
 * 60-pixel rows. Adding and removing rows updates the visible-row count in the title, the bottom
 * line under the content, and whether the expand arrow and the whole group show. A left click on
 * the title records the new state in a saved preference list chosen by GroupPanelType, flips
 * expanded, then notifies the ExpandListener. The overridden size methods report a height built
 * from the title and, only while expanded, the visible rows, so a vertical BoxLayout parent sizes
 * the group exactly.
 */
package com.torbeto.ezuc.client.component;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;

@SuppressWarnings("serial")
public class GroupPanel extends JPanel {

    /**
     * Title colors and borders are shared by all instances; TITLE_BORDER draws a bottom line plus
     * 6 px vertical and 15 px horizontal padding.
     */
    public static final Color TITLE_FOREGROUND = new Color(0x808080);
    public static final Color TITLE_BACKGROUND = new Color(0xf9f9f9);
    public static final Color TITLE_BORDER_COLOR = new Color(0xc6c6c6);

    public static final Border TITLE_BORDER = BorderFactory.createCompoundBorder(new CustomLineBorder(TITLE_BORDER_COLOR, 0, 0, 1, 0), BorderFactory.createEmptyBorder(6, 15, 6, 15));

    /**
     * The content gets the bottom line only while it has visible rows; otherwise it gets the empty
     * border.
     */
    public static final Border CONTENT_EMPTY_BORDER = BorderFactory.createEmptyBorder();
    public static final Border CONTENT_BORDER = new CustomLineBorder(TITLE_BORDER_COLOR, 0, 0, 1, 0);

    private JPanel panelTitle;
    private JPanel panelContent;
    private JLabel lblTitle;
    private JLabel lblExpand;
    /**
     * groupId keys the saved preference lists; groupName is the title text without the count.
     */
    String groupId;
    String groupName;

    /**
     * The group starts collapsed; updateTitleWhenContentChanged decides whether row changes
     * rewrite the title with a count.
     */
    boolean expanded = false;
    boolean updateTitleWhenContentChanged = true;

    /**
     * This stays null when the three-argument constructor is used, and then clickGroup touches no
     * preference list.
     */
    private GroupPanelType mGroupPanelType;
    private ExpandListener expandListener;

    /**
     * Demo that builds two groups in a vertically stacked scroll pane.
     */
    public static void main(String[] args) {
        JTextField area1 = new JTextField("text 11111 ");
        area1.setMinimumSize(new Dimension(Integer.MAX_VALUE, 60));
        area1.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));
        JTextArea area2 = new JTextArea("test 22222");
        area2.setMinimumSize(new Dimension(Integer.MAX_VALUE, 60));
        area2.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));

        GroupPanel groupPanel1 = new GroupPanel("Group1", "Group 1", null, GroupPanelType.alphabet, null);
        groupPanel1.addContentComponent(area1);
        groupPanel1.addContentComponent(area2);
        groupPanel1.addContentComponent(new JButton("bbb"));
        groupPanel1.addContentComponent(new JLabel("ccc"));

        GroupPanel groupPanel2 = new GroupPanel("Group2", "Group 2", null, GroupPanelType.alphabet, null);
        groupPanel2.addContentComponent(new JCheckBox("aaa"));
        groupPanel2.addContentComponent(new JCheckBox("bbb"));
        groupPanel2.addContentComponent(new JCheckBox("ccc"));

        JPanel groups = new JPanel();
        BoxLayout panelContentLayout = new BoxLayout(groups, BoxLayout.Y_AXIS);
        groups.setLayout(panelContentLayout);
        groups.add(groupPanel1);
        groups.add(groupPanel2);

        JScrollPane jScrollPane1 = new JScrollPane();
        jScrollPane1.setViewportView(groups);

        JFrame frame = new JFrame();
        frame.getContentPane().add(jScrollPane1);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * initGUI must run first because it creates lblTitle; the given icon then replaces the default
     * group icon.
     */
    public GroupPanel(String groupId, String groupName, Icon groupIcon, GroupPanelType groupPanelType,
                      ExpandListener expandListener) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.mGroupPanelType = groupPanelType;
        this.expandListener = expandListener;

        initGUI();

        lblTitle.setText(groupName);
        lblTitle.setIcon(groupIcon);
    }

    /**
     * With the title bar hidden, nothing can toggle the group by clicking, so the content is shown
     * at once; the panel itself stays hidden as initGUI leaves it.
     */
    public GroupPanel(String groupId, String groupName, boolean titleVisible) {
        this.groupId = groupId;
        this.groupName = groupName;

        initGUI();

        panelTitle.setVisible(titleVisible);
        if (!titleVisible) {
            panelContent.setVisible(true);
        }
    }

    /**
     * Builds the title bar, with the name label in the center and the expand arrow on the east,
     * above the content panel. The content and the whole group start hidden and become visible
     * through setExpanded and the row methods.
     */
    private void initGUI() {
        try {
            BorderLayout thisLayout = new BorderLayout();
            this.setLayout(thisLayout);
            {
                panelTitle = new JPanel();
                BorderLayout panelTitleLayout = new BorderLayout();
                panelTitle.setLayout(panelTitleLayout);
                this.add(panelTitle, BorderLayout.NORTH);
                panelTitle.setBackground(TITLE_BACKGROUND);
                panelTitle.setBorder(TITLE_BORDER);
                panelTitle.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mousePressed(MouseEvent evt) {
                        panelTitleMousePressed(evt);
                    }
                });
                {
                    lblTitle = new JLabel();
                    panelTitle.add(lblTitle, BorderLayout.CENTER);
                    lblTitle.setText("");
                    lblTitle.setIcon(UIConstants.ICON_GROUP);
                    lblTitle.setForeground(TITLE_FOREGROUND);
                    lblTitle.setFont(UIConstants.FONT_14_BOLD);
                    lblExpand = new JLabel();
                    panelTitle.add(lblExpand, BorderLayout.EAST);
                    lblExpand.setIcon(UIConstants.ICON_COLLAPSE);
                    lblExpand.setCursor(UIConstants.CURSOR_HAND);

                    // The arrow stays hidden until a row is added.
                    lblExpand.setVisible(false);
                }
            }
            {
                panelContent = new JPanel();
                BoxLayout panelContentLayout = new BoxLayout(panelContent, BoxLayout.Y_AXIS);
                panelContent.setLayout(panelContentLayout);
                this.add(panelContent, BorderLayout.CENTER);
                panelContent.setBackground(Color.WHITE);
                panelContent.setBorder(CONTENT_EMPTY_BORDER);
                panelContent.setVisible(false);
            }

            // The group stays hidden until addContentComponent with an index, or
            // removeContentComponent with visible rows left, shows it.
            this.setVisible(false);//for init
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the listener so later title clicks notify no one; the panel is otherwise unchanged.
     */
    public void clean() {
        expandListener = null;
    }

    /**
     * The title becomes the name plus the visible-row count; for example "Sales" with three
     * visible rows reads "Sales (3)". The border follows the same count. Nothing happens while
     * updates are turned off.
     */
    public void updateTitleByVisibleComponentCount() {
        if (updateTitleWhenContentChanged) {
            int visibleCompCount = this.getVisibleContentComponentCount();
            lblTitle.setText(groupName + (visibleCompCount == 0 ? (" (" + visibleCompCount + ")") : (" (" + visibleCompCount + ")"))); //$NON-NLS-2$
            panelContent.setBorder(visibleCompCount == 0 ? CONTENT_EMPTY_BORDER : CONTENT_BORDER);
        }
    }

    private void panelTitleMousePressed(MouseEvent evt) {
        // Only the left button toggles; clickGroup runs before the listener, so the listener sees
        // the new expanded state.
        if (evt.getButton() == MouseEvent.BUTTON1) {
            clickGroup();

            if (expandListener != null) {
                expandListener.onChanged();
            }
        }
    }

    /**
     * Saves the state the group is about to take, then flips it. For alphabet, department and
     * status the id is kept in a list of expanded groups, while for general it is kept in a list
     * of collapsed groups, so the add and remove calls are mirrored there.
     */
    public void clickGroup() {
        if (expanded) {
            if (mGroupPanelType == GroupPanelType.alphabet) {
                PreferencesUtil.removeFromCompanyAddressBookExpandList(UCChatClient.context, groupId);
            } else if (mGroupPanelType == GroupPanelType.department) {
                PreferencesUtil.removeFromOrgAddressBookExpandList(UCChatClient.context, groupId);
            } else if (mGroupPanelType == GroupPanelType.status) {
                PreferencesUtil.removeFromStatusAddressBookExpandList(UCChatClient.context, groupId);
            } else if (mGroupPanelType == GroupPanelType.general) {
                PreferencesUtil.addToGeneralBookCollapseList(UCChatClient.context, groupId);
            }
        } else {
            if (mGroupPanelType == GroupPanelType.alphabet) {
                PreferencesUtil.addToCompanyAddressBookExpandList(UCChatClient.context, groupId);
            } else if (mGroupPanelType == GroupPanelType.department) {
                PreferencesUtil.addToOrgAddressBookExpandList(UCChatClient.context, groupId);
            } else if (mGroupPanelType == GroupPanelType.status) {
                PreferencesUtil.addToStatusAddressBookExpandList(UCChatClient.context, groupId);
            } else if (mGroupPanelType == GroupPanelType.general) {
                PreferencesUtil.removeFromGeneralBookCollapseList(UCChatClient.context, groupId);
            }
        }
        this.setExpanded(!expanded);
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * Sets the plain name; the count returns on the next updateTitleByVisibleComponentCount call.
     */
    public void setGroupName(String groupName) {
        this.groupName = groupName;
        lblTitle.setText(groupName);
    }

    public void setGroupIcon(Icon icon) {
        this.lblTitle.setIcon(icon);
    }

    /**
     * Search mode forces expansion without saving it to preferences; false leaves the current
     * state alone.
     */
    public void setMode(boolean isSearch) {
        if (isSearch) {
            this.setExpanded(true);
        }
    }

    public boolean isExpaned() {
        return expanded;
    }

    /**
     * Only shows or hides the content and swaps the arrow icon, which also changes the height
     * getComponentsHeight returns. It saves no preference and notifies no listener.
     */
    public void setExpanded(boolean b) {
        expanded = b;
        if (expanded) {
            panelContent.setVisible(true);
            lblExpand.setIcon(UIConstants.ICON_COLLAPSE);
        } else {
            panelContent.setVisible(false);
            lblExpand.setIcon(UIConstants.ICON_EXPAND);
        }
    }

    /**
     * Turning updates on recounts right away; turning them off drops the count from the title.
     */
    public void setUpdateTitleWhenContentChanged(boolean updateTitleWhenContentChanged) {
        this.updateTitleWhenContentChanged = updateTitleWhenContentChanged;

        if (updateTitleWhenContentChanged) {
            this.updateTitleByVisibleComponentCount();
        } else {
            this.lblTitle.setText(groupName);
        }
    }

    public Component[] getContentComponents() {
        return panelContent.getComponents();
    }

    /**
     * Matches with isAssignableFrom, so subclasses of cls count too. The result is a new array in
     * container order, and it is empty if nothing matches.
     */
    public Component[] getContentComponents(Class cls) {
        List<Component> ret = new ArrayList<Component>();

        Component[] childComps = panelContent.getComponents();
        for (Component childComp : childComps) {
            if (cls.isAssignableFrom(childComp.getClass())) {
                ret.add(childComp);
            }
        }
        return ret.toArray(new Component[ret.size()]);
    }

    /**
     * Counts by each row's visibility flag, so rows hidden by callers are left out of titles and
     * heights.
     */
    public int getVisibleContentComponentCount() {
        int count = 0;
        Component[] comps = panelContent.getComponents();
        for (Component comp : comps) {
            if (comp.isVisible()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Unlike the indexed overload, this one does not make the group itself visible.
     */
    public void addContentComponent(JComponent comp) {
        this.panelContent.add(comp);
        this.panelContent.setBorder(CONTENT_BORDER);
        this.initContentComponent(comp);
        this.lblExpand.setVisible(true);
        this.updateTitleByVisibleComponentCount();
    }

    /**
     * The index follows Container.add, where -1 appends.
     */
    public void addContentComponent(JComponent comp, int index) {
        this.panelContent.add(comp, index);
        this.panelContent.setBorder(CONTENT_BORDER);
        this.initContentComponent(comp);
        this.lblExpand.setVisible(true);
        this.setVisible(true);
        this.updateTitleByVisibleComponentCount();
    }

    /**
     * After removal, the border, the arrow and the group's own visibility all follow the number of
     * visible rows left.
     */
    public void removeContentComponent(Component comp) {
        this.panelContent.remove(comp);

        int visibleCompCount = this.getVisibleContentComponentCount();
        this.panelContent.setBorder(visibleCompCount == 0 ? CONTENT_EMPTY_BORDER : CONTENT_BORDER);
        this.lblExpand.setVisible(visibleCompCount > 0);
        this.setVisible(visibleCompCount > 0); // hide the group when nothing in it is visible
        this.updateTitleByVisibleComponentCount();
    }

    /**
     * Reorders only: the row count is unchanged, so the title and border are left as they are. The
     * index applies to the list after removal.
     */
    public void moveContentComponent(JComponent comp, int index) {
        this.panelContent.remove(comp);
        this.panelContent.add(comp, index);
    }

    /**
     * Empties the content but, unlike removeContentComponent, leaves the group's own visibility as
     * it is.
     */
    public void clearContentComponent() {
        this.panelContent.removeAll();
        this.panelContent.setBorder(CONTENT_EMPTY_BORDER);
        this.lblExpand.setVisible(false);
        this.updateTitleByVisibleComponentCount();
    }

    /**
     * Fixes each row at 60 px tall and full width so the content BoxLayout stretches it sideways.
     * getComponentsHeight assumes the same 60, so both must change together.
     */
    private void initContentComponent(JComponent comp) {
        comp.setMinimumSize(new Dimension(Integer.MAX_VALUE, 60));
        comp.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));
        comp.setAlignmentX(Component.LEFT_ALIGNMENT);
    }

    /**
     * All three sizes share the computed height, so a BoxLayout parent gives the group exactly
     * that height; only the width differs.
     */
    @Override
    public Dimension getMinimumSize() {
        return new Dimension(100, this.getComponentsHeight());
    }

    @Override
    public Dimension getMaximumSize() {
        return new Dimension(Integer.MAX_VALUE, this.getComponentsHeight());
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(super.getPreferredSize().width, this.getComponentsHeight());
    }

    /**
     * Visible title height plus, only while expanded, 60 px per visible row and the content border insets.
     * Example: title 30 px, three visible rows, 1 px bottom line gives 30 + 180 + 1 = 211.
     * Collapsed, it is 30.
     */
    private int getComponentsHeight() {
        // Uses the content border's current insets, so the empty border and the line border give
        // different heights.
        Insets inset = panelContent.getBorder().getBorderInsets(panelContent);

        int visibleCompCount = 0;
        Component[] comps = panelContent.getComponents();
        for (Component comp : comps) {
            if (comp.isVisible()) {
                visibleCompCount++;
            }
        }
        return (panelTitle.isVisible() ? panelTitle.getPreferredSize().height : 0)
               + (panelContent.isVisible() ? (visibleCompCount * 60 + inset.top + inset.bottom) : 0);
    }
}
