/*
 * Shows a searchable, filterable list of bulletin headers in a scroll pane, with one
 * BulletinEntryPanel per bulletin, and keeps that list in step with the database. A background
 * QueryThread runs refreshBulletinListForMenu whenever a refresh is requested by the search field,
 * the filter popup, or a broadcast about bulletin list or status changes. doSearch then compares
 * the queried ids with entryPanelMap and removes, moves or inserts entry panels. The map is
 * updated on the calling thread, while changes to components are queued to the Swing event thread
 * through invokeLater. The current selection lives in selectedEntryPanel and is reported to
 * registered BulletinListeners; view ids of the form BULLETIN_<id> tie entries to the main panel's
 * viewer.
 */
package com.torbeto.ezuc.client.bulletin;

import com.torbeto.ezuc.bean.web.LiteBulletinHeader;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.SearchField;
import com.torbeto.ezuc.client.component.UCScrollPane;
import com.torbeto.ezuc.client.main.MainPanel;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.QueryThread;
import com.torbeto.ezuc.client.util.simulate.BroadcastReceiver;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.IntentFilter;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.db.UCDBBulletin;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class BulletinPanel extends JPanel {
    private BulletinFilterMenuPopup popupSortingMode;
    /**
     * Filter that doSearch applies. The constructor replaces it from the stored preference index
     * (0 ALL, 1 UNREAD, 2 MARKED); any other index keeps ALL.
     */
    private BulletinSortingMode sortingMode = BulletinSortingMode.ALL;
    private JLabel btnBulletinSort;
    private JPanel panelSearch;

    private SearchField sfHistory;

    // noContentPanel
    //      -- noContentLabel
    private JPanel noContentPanel;
    private JLabel noContentLabel;
    private JPanel panelContent;
    private JScrollPane spContentEntries;
    private JPanel panelContentEntries;
    /**
     * Bulletin id to entry panel, for every bulletin the list holds or is about to add. doSearch
     * writes it on the querying thread and the queued Swing runnables read it, hence the
     * synchronized wrapper.
     */
    private Map<Long, BulletinEntryPanel> entryPanelMap = Collections.synchronizedMap(new HashMap<Long, BulletinEntryPanel>());
    /**
     * One shared listener, attached to each panel in insertBulletin and detached in
     * removeBulletin.
     */
    EntryPanelMouseListener epml = new EntryPanelMouseListener();

    BroadcastReceiver receiver = null;
    IntentFilter filter = null;

    /**
     * Opens the panel alone in a frame. The constructor reads UCChatClient.context, so that must
     * already be set.
     */
    public static void main(String args[]) {
        JFrame frame = new JFrame();
        frame.getContentPane().add(new BulletinPanel());
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
    }

    private QueryThread queryThread = null;

    /**
     * initGUI must finish before the query thread starts, because each refresh reads sfHistory and
     * fills panelContentEntries.
     */
    public BulletinPanel() {
        int modeIndex = PreferencesUtil.getBulletinMenuSelection(UCChatClient.context);
        if (modeIndex == 0) {
            this.sortingMode = BulletinSortingMode.ALL;
        } else if (modeIndex == 1) {
            this.sortingMode = BulletinSortingMode.UNREAD;
        } else if (modeIndex == 2) {
            this.sortingMode = BulletinSortingMode.MARKED;
        }
        initGUI();
        initReceiver();
        queryThread = new QueryThread(UCChatClient.context, "BulletinPanel",
                new QueryThread.QueryListener() {

            @Override
            public void performAction() {
                // Catches any Throwable from a refresh and logs it, so it does not propagate out
                // of performAction.
                try {
                    refreshBulletinListForMenu();
                } catch (Throwable t) {
                    Log.i(BulletinPanel.class.getName(), t.getMessage(), t);
                }
            }
        });
        queryThread.start();
    }

    /**
     * Queued on the event thread. It does nothing if the scroll pane has not been built.
     */
    public void scrollTop() {
        if (spContentEntries != null) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    spContentEntries.getVerticalScrollBar().setValue(0);
                }
            });
        }
    }

    private void initGUI() {
        try {
            BorderLayout thisLayout = new BorderLayout();
            this.setLayout(thisLayout);
            this.setBackground(Color.WHITE);
            {
                panelSearch = new JPanel();
                BorderLayout panelSearchLayout = new BorderLayout();
                panelSearchLayout.setHgap(5);
                panelSearch.setLayout(panelSearchLayout);
                this.add(panelSearch, BorderLayout.NORTH);
                panelSearch.setBorder(UIConstants.BORDER_SEARCH_TOOLBAR);
                panelSearch.setBackground(UIConstants.BACKGROUND_SELECTED_TAB);
                {
                    sfHistory = new SearchField();
                    // The callback only requests a refresh; the query reads the key again from
                    // sfHistory when it runs.
                    sfHistory.setSearchCallback(new SearchField.SearchCallback() {

                        @Override
                        public void doSearch(String key) {
                            queryThread.requestRefresh();
                        }
                    });
                    panelSearch.add(sfHistory, BorderLayout.CENTER);
                }
                btnBulletinSort = new JLabel();
                panelSearch.add(btnBulletinSort, BorderLayout.EAST);
                btnBulletinSort.setIcon(UIConstants.ICON_SORT);
                btnBulletinSort.setToolTipText(I18NUtil.getString("common_btn_sorting"));
                btnBulletinSort.setPreferredSize(new Dimension(28, 28));
                btnBulletinSort.setMinimumSize(new Dimension(28, 28));
                btnBulletinSort.setCursor(UIConstants.CURSOR_HAND);
                // Hover and press swap the icon only while BulletinPanel is enabled. Release
                // builds the popup on first use and shows it just below the button, 13 px to the
                // left.
                btnBulletinSort.addMouseListener(new MouseAdapter() {

                    @Override
                    public void mouseExited(MouseEvent evt) {
                        if (isEnabled()) {
                            btnBulletinSort.setIcon(UIConstants.ICON_SORT);
                        }
                    }

                    @Override
                    public void mouseEntered(MouseEvent evt) {
                        if (isEnabled()) {
                            btnBulletinSort.setIcon(UIConstants.ICON_SORT_OVER);
                        }
                    }

                    @Override
                    public void mousePressed(MouseEvent evt) {
                        if (isEnabled()) {
                            btnBulletinSort.setIcon(UIConstants.ICON_SORT_OVER);
                        }
                    }

                    @Override
                    public void mouseReleased(MouseEvent evt) {
                        if (popupSortingMode == null) {
                            initPopupSortingMode();
                        }
                        popupSortingMode.show(btnBulletinSort, -13, btnBulletinSort.getHeight() - 2);
                    }
                });

            }
            {
                panelContent = new JPanel();
                BorderLayout panelContentLayout = new BorderLayout();
                this.add(panelContent, BorderLayout.CENTER);
                panelContent.setLayout(panelContentLayout);
                {
                    spContentEntries = new UCScrollPane(60);
                    panelContent.add(spContentEntries, BorderLayout.CENTER);
                    spContentEntries.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

                    panelContentEntries = new JPanel();
                    // A Y_AXIS BoxLayout stacks entries in component index order, so the index
                    // given to add is the row's position in the query result.
                    BoxLayout panelContentEntriesLayout = new BoxLayout(panelContentEntries, BoxLayout.Y_AXIS);
                    panelContentEntries.setLayout(panelContentEntriesLayout);
                    spContentEntries.setViewportView(panelContentEntries);
                    panelContentEntries.setBackground(Color.WHITE);
                }
                {
                    noContentPanel = new JPanel();
                    BorderLayout noContentLayout = new BorderLayout();
                    noContentPanel.setLayout(noContentLayout);
                    noContentPanel.setOpaque(true);
                    noContentPanel.setBackground(Color.WHITE);
                    noContentPanel.setMinimumSize(new Dimension(100, 100));
                    noContentPanel.setPreferredSize(new Dimension(100, 100));
                    {
                        noContentLabel = new JLabel();
                        noContentLabel.setOpaque(true);
                        noContentLabel.setBackground(Color.WHITE);
                        noContentLabel.setHorizontalAlignment(SwingConstants.CENTER);
                        noContentLabel.setText(I18NUtil.getString("bulletin_no_data"));
                        noContentLabel.setForeground(Color.LIGHT_GRAY);
                        noContentLabel.setFont(UIConstants.FONT_16_BOLD);
                        noContentPanel.add(noContentLabel, BorderLayout.CENTER);
                    }
                    // Visible from the start, because a new JPanel is visible, until a refresh
                    // finds entries and hides it.
                    panelContent.add(noContentPanel, BorderLayout.NORTH);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created lazily with the current mode. The callback stores the same index mapping the
     * constructor reads back (ALL 0, UNREAD 1, MARKED 2), then requests a refresh.
     */
    private void initPopupSortingMode() {
        popupSortingMode = new BulletinFilterMenuPopup(UCChatClient.getInstance(), sortingMode, new BulletinFilterMenuPopup.SortingModeCallback() {

            @Override
            public void onSortingModeChanged(BulletinSortingMode mode) {
                sortingMode = mode;
                if (sortingMode == BulletinSortingMode.ALL) {
                    PreferencesUtil.setBulletinMenuSelection(UCChatClient.context, 0);
                } else if (sortingMode == BulletinSortingMode.UNREAD) {
                    PreferencesUtil.setBulletinMenuSelection(UCChatClient.context, 1);
                } else if (sortingMode == BulletinSortingMode.MARKED) {
                    PreferencesUtil.setBulletinMenuSelection(UCChatClient.context, 2);
                }
                queryThread.requestRefresh();
            }
        });
    }

    /**
     * Both actions trigger the same full re-query; the diff in doSearch leaves unchanged entries
     * in place.
     */
    private void initReceiver() {
        this.receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    final String action = intent.getAction();
                    Log.d(BulletinPanel.class.getSimpleName(), " 收到廣播:" + action);
                    if ("ezuc.intent.action.event.BULLETIN_LIST_CHANGED".equals(action)) {
                        queryThread.requestRefresh();
                    } else if ("ezuc.intent.action.event.BULLETIN_STATUS_CHANGED".equals(action)) {
                        queryThread.requestRefresh();
                    }
                } catch (Throwable t) {
                    Log.e(BulletinPanel.class.getSimpleName(), "ERROR:" + t.getMessage(), t);

                }
            }
        };
        this.filter = new IntentFilter();
        this.filter.addAction("ezuc.intent.action.event.BULLETIN_LIST_CHANGED");
        this.filter.addAction("ezuc.intent.action.event.BULLETIN_STATUS_CHANGED");
        UCChatClient.context.registerReceiver(receiver, this.filter);
    }

    /**
     * Runs the query on the caller's thread rather than through queryThread. Because doSearch is
     * synchronized, it cannot overlap a thread refresh.
     */
    public void prepare() {
        refreshBulletinListForMenu();
    }

    /**
     * Clears the search key, the rows, the map and the selection at once. Unlike the refresh path,
     * the component removal here is not queued through invokeLater.
     */
    public void release() {
        sfHistory.clearSearchKey();
        panelContentEntries.removeAll();
        entryPanelMap.clear();
        noContentPanel.setVisible(entryPanelMap.keySet().size() == 0);
        selectedEntryPanel = null;
    }

    public void addBulletinListener(BulletinListener l) {
        this.listenerList.add(BulletinListener.class, l);
    }

    public void removeBulletinListener(BulletinListener l) {
        this.listenerList.remove(BulletinListener.class, l);
    }

    /**
     * EventListenerList keeps class and listener pairs in one array. Walking down from length
     * minus 2 in steps of 2 visits each pair in reverse registration order; with two listeners
     * (length 4), index 2 is notified first, then index 0.
     */
    protected void fireBulletinSelected(Long bulletinId) {
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == BulletinListener.class) {
                ((BulletinListener) listeners[i + 1]).bulletinSelected(bulletinId);
            }
        }
    }

    protected void fireUnreadMessageChanged() {
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == BulletinListener.class) {
                ((BulletinListener) listeners[i + 1]).unreadMessageChanged();
            }
        }
    }

    /**
     * Searches the container, not entryPanelMap, so a panel whose queued insert has not run yet is
     * not found and null is returned.
     */
    private BulletinEntryPanel getBulletinEntryPanel(Long bulletinId) {
        Component[] comps = panelContentEntries.getComponents();
        for (Component comp : comps) {
            if (comp instanceof BulletinEntryPanel) {
                BulletinEntryPanel bulletinPanel = (BulletinEntryPanel) comp;
                if (bulletinPanel.getBulletinId().equals(bulletinId)) {
                    return bulletinPanel;
                }
            }
        }
        return null;
    }

    /**
     * Returns a new list of the panels now in the container; changing it does not change the
     * panel.
     */
    public Collection<BulletinEntryPanel> getAllBulletinEntryPanel() {
        Collection<BulletinEntryPanel> ret = new ArrayList<BulletinEntryPanel>();
        Component[] comps = panelContentEntries.getComponents();
        for (Component comp : comps) {
            if (comp instanceof BulletinEntryPanel) {
                BulletinEntryPanel bulletinPanel = (BulletinEntryPanel) comp;
                ret.add(bulletinPanel);
            }
        }
        return ret;
    }

    /**
     * The bulletin and index are captured for a runnable that runs later. The selection flag is
     * read before the remove and set again after the re-add and update, so the highlight survives
     * the move.
     */
    private void moveBulletin(LiteBulletinHeader bulletin, int index) {
        BulletinEntryPanel bulletinPanel = entryPanelMap.get(bulletin.getId());
        if (bulletinPanel != null) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    final boolean selected = bulletinPanel.isSelected();
                    panelContentEntries.remove(bulletinPanel);
                    panelContentEntries.add(bulletinPanel, index);
                    noContentPanel.setVisible(entryPanelMap.keySet().size() == 0);
                    bulletinPanel.updateBulletin(bulletin);
                    panelContentEntries.revalidate();
                    panelContentEntries.repaint();
                    bulletinPanel.setSelected(selected);
                }
            });
        }
    }

    /**
     * The map entry is added at once, so the next doSearch already counts this id as present, even
     * before the panel reaches the container.
     */
    private void insertBulletin(LiteBulletinHeader bulletin, int index) {
        final BulletinEntryPanel bulletinPanel = new BulletinEntryPanel(bulletin.getId());
        entryPanelMap.put(bulletin.getId(), bulletinPanel);

        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // Fixed 60 px height with unlimited width; alignment 0.0 lines the left edges up
                // in the vertical BoxLayout.
                bulletinPanel.setMinimumSize(new Dimension(100, 60));
                bulletinPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));
                bulletinPanel.setAlignmentX(0.0f);
                bulletinPanel.setSelected(false);
                bulletinPanel.addMouseListener(epml);
                bulletinPanel.updateBulletin(bulletin);
                // Queued runnables run in the order doSearch issued them, so each earlier row is
                // already in place when index is used.
                panelContentEntries.add(bulletinPanel, index);
                noContentPanel.setVisible(entryPanelMap.keySet().size() == 0);
                panelContentEntries.revalidate();
                panelContentEntries.repaint();

            }
        });

    }

    /**
     * The map entry and any selection are dropped at once. Detaching the panel, resetting the
     * empty text and closing the bulletin in the main panel happen later on the event thread.
     */
    private void removeBulletin(Long bulletinId) {
        final BulletinEntryPanel bulletinPanel = entryPanelMap.get(bulletinId);
        if (bulletinPanel != null) {
            entryPanelMap.remove(bulletinPanel.getBulletinId());
            if (selectedEntryPanel == bulletinPanel) {
                selectedEntryPanel = null;
            }

            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    panelContentEntries.remove(bulletinPanel);
                    noContentLabel.setText(I18NUtil.getString("bulletin_no_data"));
                    noContentPanel.setVisible(entryPanelMap.keySet().size() == 0);
                    panelContentEntries.revalidate();
                    panelContentEntries.repaint();
                    bulletinPanel.removeMouseListener(epml);
                    UCChatClient.getInstance().getMainPanel().closeBulletin(bulletinPanel.getBulletinId());
                }
            });
        }
    }

    private void refreshBulletinListForMenu() {
        doSearch(sfHistory.getSearchKey());
    }

    /**
     * Synchronized so that prepare and thread refreshes never interleave their diffs against
     * entryPanelMap. The sorting mode chooses which database query runs.
     */
    private synchronized void doSearch(final String searchKey) {
        Log.d(BulletinPanel.class.getSimpleName(), "run doSearch, searchKeu:" + searchKey);
        System.currentTimeMillis();
        final Context ctx = UCChatClient.context;
        List<LiteBulletinHeader> headerList = null;
        switch (sortingMode) {
            case ALL:
                headerList = UCDBBulletin.getBulletinList(ctx, searchKey);
                break;
            case UNREAD:
                headerList = UCDBBulletin.getBulletinListByUnread(ctx, searchKey);
                break;
            case MARKED:
                headerList = UCDBBulletin.getBulletinListByMarked(ctx, searchKey);
                break;
        }

        // A copy of the current keys, so the set arithmetic below does not change the map.
        Set<Long> oldBulletinIds = getOldBulletinIds();

        // split current and queried ids into removed, kept and added sets
        final Set<Long> unchangedBulletinIds = new HashSet<Long>(oldBulletinIds);
        final Set<Long> newBulletinIds = getNewBulletinIds(headerList);
        // Example: old {1,2,3} and queried {2,3,4} give unchanged {2,3}, new {4} and old {1}, so 1
        // is removed, 2 and 3 are moved and 4 is inserted.
        unchangedBulletinIds.retainAll(newBulletinIds);
        newBulletinIds.removeAll(unchangedBulletinIds);
        oldBulletinIds.removeAll(unchangedBulletinIds);
        for (Long oldBulletinId : oldBulletinIds) {
            removeBulletin(oldBulletinId);
        }
        // Walks the results in query order so each row lands at index i. Example: with rows [B]
        // and results [A new, B kept], A is inserted at 0 giving [A,B]; B is then removed and
        // re-added at 1, giving [A,B].
        for (int i = 0; headerList != null && i < headerList.size(); i++) {
            LiteBulletinHeader bulletin = headerList.get(i);
            Long bulletinId = bulletin.getId();
            if (unchangedBulletinIds.contains(bulletinId)) {
                moveBulletin(bulletin, i);
            } else if (newBulletinIds.contains(bulletinId)) {
                insertBulletin(bulletin, i);
            }
        }

        // Fired on every refresh, since read states may have changed in the database.
        fireUnreadMessageChanged();
        // Drops the selection if its panel is no longer attached to a container.
        if (selectedEntryPanel != null) {
            if (selectedEntryPanel.getParent() == null) {
                selectedEntryPanel = null;
            }
        }
    }

    private Set<Long> getOldBulletinIds() {
        return new HashSet<Long>(entryPanelMap.keySet());
    }

    /**
     * Only membership is used here; ordering comes from headerList itself.
     */
    private Set<Long> getNewBulletinIds(List<LiteBulletinHeader> headerList) {
        Set<Long> ret = new HashSet<Long>();
        for (LiteBulletinHeader header : headerList) {
            ret.add(header.getId());
        }
        return ret;
    }

    public void setUnselectedBulletin() {
        if (selectedEntryPanel != null) {
            selectedEntryPanel.setSelected(false);
            selectedEntryPanel = null;
        }
    }

    /**
     * Prefix that turns bulletin ids into view ids; for example, id 42 becomes BULLETIN_42.
     */
    private static String BULLETIN_PREFIX = "BULLETIN_";
    BulletinEntryPanel selectedEntryPanel;

    public static String convertBulletinToViewId(Long bulletinId) {
        return BULLETIN_PREFIX + bulletinId;
    }

    /**
     * Removes the prefix length and parses the rest. Returns null for a suffix that is not a long,
     * such as BULLETIN_x, or for a null viewId, because any Throwable is caught.
     */
    public Long convertViewToBulletinId(String viewId) {
        try {
            String id = viewId.substring(BULLETIN_PREFIX.length());
            return Long.parseLong(id);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * viewId must not be null. A view id that is not a bulletin, cannot be parsed, or names no row
     * on screen clears the selection. Selecting a different panel fires unreadMessageChanged, then
     * bulletinSelected, and opens the viewer when showViewer is true. Selecting the current panel
     * again only reapplies the highlight, with no events.
     */
    public void setSelectedBulletin(String viewId, boolean showViewer) {
        if (!viewId.startsWith(BULLETIN_PREFIX)) {
            cleanSelectedEntryPanel();
            return;
        }
        Long bulletinId = convertViewToBulletinId(viewId);
        if (bulletinId == null) {
            cleanSelectedEntryPanel();
            return;
        }

        BulletinEntryPanel bulletinPanel = getBulletinEntryPanel(bulletinId);
        if (bulletinPanel == null) {
            cleanSelectedEntryPanel();
            return;
        }

        if (selectedEntryPanel == null || selectedEntryPanel != bulletinPanel) {
            cleanSelectedEntryPanel();
            selectedEntryPanel = bulletinPanel;
            selectedEntryPanel.setSelected(true);
            fireUnreadMessageChanged();
            fireBulletinSelected(selectedEntryPanel.getBulletinId());
            if (showViewer) {
                MainPanel mainPanel = UCChatClient.getInstance().getMainPanel();
                mainPanel.showBulletin(selectedEntryPanel.getBulletinId());
            }
        } else {
            selectedEntryPanel.setSelected(true);
        }
    }

    private void cleanSelectedEntryPanel() {
        if (selectedEntryPanel != null) {
            selectedEntryPanel.setSelected(false);
            selectedEntryPanel = null;
        }
    }

    /**
     * A left press on a row selects it and opens its viewer; other buttons are ignored. The cast
     * relies on this listener being attached only to BulletinEntryPanels.
     */
    class EntryPanelMouseListener extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent evt) {
            if (evt.getButton() == MouseEvent.BUTTON1) {
                BulletinEntryPanel panel = (BulletinEntryPanel) evt.getComponent();
                switchSelectedContactHistory(panel);
            }
        }

        @Override
        public void mouseReleased(MouseEvent evt) {
        }

        private void switchSelectedContactHistory(BulletinEntryPanel bulletinPanel) {
            BulletinPanel.this.setSelectedBulletin(convertBulletinToViewId(bulletinPanel.getBulletinId()), true);
        }
    }
}
