/*
 * Provides a standalone window for inspecting the client's HSQLDB file databases read-only. Two
 * radio buttons pick between the UC and user database URLs. Picking one closes the current
 * connection and opens the other on a background thread, which also fills the table combo box.
 * Choosing a table writes a select statement into the SQL field. Pressing Enter or the query
 * button runs that text on another thread and hands the result set to a QueryTableModel shown in
 * the result table. The connection and statement fields are shared by these threads and closeDB,
 * and all component updates go back to the event thread.
 */
package com.torbeto.ezuc.client.main;

import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.mobile.ezuc.db.UCDBHelper;
import com.torbeto.mobile.ezuc.db.UserDatabase;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class DatabaseFrame extends javax.swing.JFrame {
    /**
     * Set on the connect thread, used by each query thread, and closed by closeDB on a database
     * switch or window close.
     */
    Connection conn;
    Statement statement;

    private JPanel contentPanel;
    private JLabel lblTables;
    private JComboBox cmbTables;
    private JLabel lblSQL;
    private JRadioButton rbUser;
    private JRadioButton rbUC;
    private JPanel jPanel1;
    private JLabel lblStatus;
    private JLabel lblDatabase;
    private JTextField txtSQL;
    private JScrollPane spResult;
    private JTable tableResult;
    private JButton btnQuery;

    /**
     * Starts as the UC database. switchDB replaces it before reconnecting, and the connect thread
     * reads it when it runs.
     */
    String databaseURL = UCDBHelper.DATABASE_URL;
    /**
     * Filled with table names by the connect thread through invokeLater and cleared on each
     * reconnect.
     */
    DefaultComboBoxModel cmbTablesModel = new DefaultComboBoxModel();
    /**
     * This is the backing model of tableResult; each query hands it a new result set.
     */
    QueryTableModel qtm = new QueryTableModel();
    ButtonGroup buttonGroup1 = new ButtonGroup();
    static {
        // Loads the HSQLDB JDBC driver class so DriverManager can find it for jdbc:hsqldb URLs. If
        // the class is missing, the error is only printed, and connecting later fails with a
        // message in the status label.
        try {
            Class.forName("org.hsqldb.jdbcDriver");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public DatabaseFrame() {
        super();
        // initGUI runs before initDB because initDB disables btnQuery. The radio buttons only
        // exist after initGUI, so they are grouped last.
        initGUI();
        initDB();
        buttonGroup1.add(rbUC);
        buttonGroup1.add(rbUser);
    }

    private void initGUI() {
        try {
            this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            {
                contentPanel = new JPanel();
                GridBagLayout contentPanelLayout = new GridBagLayout();
                getContentPane().add(contentPanel, BorderLayout.CENTER);
                contentPanel.setLayout(contentPanelLayout);
                contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
                {
                    lblDatabase = new JLabel();
                    contentPanel.add(lblDatabase, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                    lblDatabase.setText("資料庫 : ");
                }
                {
                    jPanel1 = new JPanel();
                    FlowLayout jPanel1Layout = new FlowLayout();
                    jPanel1Layout.setAlignment(FlowLayout.LEFT);
                    jPanel1Layout.setVgap(0);
                    jPanel1.setLayout(jPanel1Layout);
                    contentPanel.add(jPanel1, new GridBagConstraints(1, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                    {
                        rbUC = new JRadioButton();
                        jPanel1.add(rbUC);
                        rbUC.setText("UC");
                        rbUC.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
                        // Selected before its listener is added, so starting up does not trigger a
                        // switch; this matches the UC URL that databaseURL starts with.
                        rbUC.setSelected(true);
                        // Item events fire on both selection and deselection. Each handler acts
                        // only when its own button ends up selected, so one switch runs per
                        // change.
                        rbUC.addItemListener(new ItemListener() {
                            @Override
                            public void itemStateChanged(ItemEvent evt) {
                                rbUCItemStateChanged(evt);
                            }
                        });
                    }
                    {
                        rbUser = new JRadioButton();
                        jPanel1.add(rbUser);
                        rbUser.setText("User");
                        rbUser.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
                        rbUser.addItemListener(new ItemListener() {
                            @Override
                            public void itemStateChanged(ItemEvent evt) {
                                rbUserItemStateChanged(evt);
                            }
                        });
                    }
                }
                {
                    lblTables = new JLabel();
                    contentPanel.add(lblTables, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
                    lblTables.setText("表格 : ");
                }
                {
                    cmbTables = new JComboBox();
                    contentPanel.add(cmbTables, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
                    cmbTables.setModel(cmbTablesModel);
                    cmbTables.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent evt) {
                            cmbTablesActionPerformed(evt);
                        }
                    });
                }
                {
                    lblSQL = new JLabel();
                    contentPanel.add(lblSQL, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
                    lblSQL.setText("SQL : ");
                }
                {
                    txtSQL = new JTextField();
                    contentPanel.add(txtSQL, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
                    // Pressing Enter in the field runs the query, the same as the button.
                    txtSQL.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent evt) {
                            txtSQLActionPerformed(evt);
                        }
                    });
                }
                {
                    btnQuery = new JButton();
                    contentPanel.add(btnQuery, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(5, 0, 0, 0), 0, 0));
                    btnQuery.setText("執行查詢");
                    btnQuery.setPreferredSize(new java.awt.Dimension(100, 36));
                    btnQuery.setMinimumSize(new java.awt.Dimension(100, 36));
                    btnQuery.setFont(new java.awt.Font("微軟正黑體", 1, 14));
                    btnQuery.setForeground(java.awt.Color.RED);
                    btnQuery.setFocusPainted(false);
                    btnQuery.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent evt) {
                            btnQueryActionPerformed(evt);
                        }
                    });
                }
                {
                    spResult = new JScrollPane();
                    // Spans both columns with full weights, so the result table takes the extra
                    // space when the window grows.
                    contentPanel.add(spResult, new GridBagConstraints(0, 4, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));
                    {
                        tableResult = new JTable();
                        spResult.setViewportView(tableResult);
                        tableResult.setModel(qtm);
                    }
                }
                {
                    lblStatus = new JLabel();
                    contentPanel.add(lblStatus, new GridBagConstraints(0, 5, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
                    // A single space keeps the status label at text height before the first
                    // message arrives.
                    lblStatus.setText(" ");
                }
            }
            // The title shows the URL at construction time; later switches change only the status
            // label.
            this.setTitle(I18NUtil.getAppName() + " Check Database - " + databaseURL);
            this.setIconImages(Arrays.asList(UIConstants.ICON_LOGO16.getImage(), UIConstants.ICON_LOGO32.getImage(), UIConstants.ICON_LOGO64.getImage()));

            //window events
            {
                this.addWindowListener(new WindowAdapter() {
                    // Closing the window closes the statement and connection; listeners run before
                    // the frame's dispose-on-close handling.
                    public void windowClosing(WindowEvent evt) {
                        thisWindowClosing(evt);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void rbUCItemStateChanged(ItemEvent evt) {
        if (rbUC.isSelected()) {
            switchDB(UCDBHelper.DATABASE_URL);
        }
    }

    private void rbUserItemStateChanged(ItemEvent evt) {
        if (rbUser.isSelected()) {
            switchDB(UserDatabase.DATABASE_URL);
        }
    }

    /**
     * Only prepares the statement: picking table X puts "select * from X" in the field and focuses
     * it, and nothing runs until Enter or the button.
     */
    private void cmbTablesActionPerformed(ActionEvent evt) {
        if (cmbTables.getSelectedItem() != null) {
            String tableName = cmbTables.getSelectedItem().toString();
            txtSQL.setText("select * from " + tableName);
            txtSQL.requestFocus();
        }
    }

    private void txtSQLActionPerformed(ActionEvent evt) {
        executeSQL();
    }

    private void btnQueryActionPerformed(ActionEvent evt) {
        executeSQL();
    }

    private void thisWindowClosing(WindowEvent evt) {
        closeDB();
    }

    private void switchDB(String databaseURL) {
        // The URL must be set before initDB, because its thread builds the connection string from
        // this field.
        this.databaseURL = databaseURL;

        closeDB();
        initDB();
    }

    /**
     * The query runs on its own thread so the window stays responsive, and every component update
     * goes back through invokeLater. The loading icon is cleared both on success and on
     * failure.
     */
    private void executeSQL() {
        btnQuery.setIcon(UIConstants.ICON_LOADING24);

        // The text is read on the event thread before the worker starts, so the thread works with
        // a fixed copy.
        final String sql = txtSQL.getText();

        Thread queryTask = new Thread("DatabaseFrameExecuteSQL") {
            @Override
            public void run() {
                try {
                    // Runs on the shared statement. JDBC closes a statement's previous result set
                    // when it executes again, so only the latest result set stays open.
                    final ResultSet rs = statement.executeQuery(sql);
                    qtm.setQuery(rs);

                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            // A null event makes JTable treat the change as a structure change,
                            // rebuilding its columns as well as its rows for the new query.
                            qtm.fireTableChanged(null);
                            btnQuery.setIcon(null);
                            // For example, a query returning 12 rows shows a count of 12 here.
                            lblStatus.setText("查詢結果 : 共 " + qtm.getRowCount() + " 筆資料");
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // The message is copied to a final local so the event-thread runnable can show
                    // it in the error dialog.
                    final String errorMsg = e.getLocalizedMessage();

                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            btnQuery.setIcon(null);
                            JOptionPane.showMessageDialog(DatabaseFrame.this, "原因:\n" + errorMsg, "查詢失敗!", JOptionPane.ERROR_MESSAGE);
                        }
                    });
                }
            }
        };

        queryTask.start();
    }

    /** Connect to the database and create the statement. */
    private void initDB() {
        // The query button stays disabled until the connection is made. It is re-enabled only on
        // success, so after a failed connect it remains off.
        btnQuery.setEnabled(false);
        Thread connectTask = new Thread("DatabaseFrameInitDB") {
            @Override
            public void run() {
                try {
                    Properties prop = new Properties();
                    // HSQLDB's readonly property opens the database files without allowing changes
                    // to them.
                    prop.setProperty("readonly", "true");
                    // databaseURL is a file path, so the final URL has the form jdbc:hsqldb:file:
                    // followed by that path.
                    conn = DriverManager.getConnection("jdbc:hsqldb:file:" + databaseURL, prop);

                    statement = conn.createStatement();

                    //get tables
                    final String TABLE_NAME = "TABLE_NAME";
                    // Only plain tables are listed, because views and system tables have other
                    // type names.
                    final String[] TABLE_TYPES = new String[] { "TABLE" };
                    DatabaseMetaData dbmd = conn.getMetaData();
                    final List<String> tableNames = new ArrayList<String>();
                    // Null catalog, schema and name patterns match every table of the listed type.
                    ResultSet tables = dbmd.getTables(null, null, null, TABLE_TYPES);
                    while (tables.next()) {
                        final String tableName = tables.getString(TABLE_NAME);
                        tableNames.add(tableName);
                    }

                    // Component updates are handed to the event thread, since this code runs on
                    // the connect thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            lblStatus.setText("已連線資料庫 " + databaseURL);
                            btnQuery.setEnabled(true);
                            // Names from the previously connected database are removed before the
                            // new ones are added.
                            cmbTablesModel.removeAllElements();
                            for (String tableName : tableNames) {
                                cmbTablesModel.addElement(tableName);
                            }

                            //設定預設值
                            txtSQL.setText("select * from " + cmbTablesModel.getElementAt(0));
                        }
                    });
                } catch (Exception e) {
                    // On failure, the status label shows the message and the query button remains
                    // disabled.
                    System.out.println("Could not initialize the database.");
                    e.printStackTrace();
                    final String errorMsg = e.getLocalizedMessage();

                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            lblStatus.setText("無法連線資料庫! 訊息:" + errorMsg);
                        }
                    });
                }
            }
        };

        connectTask.start();
    }

    /** Close the current connection. */
    private void closeDB() {
        try {
            // The statement is closed before its connection. An error in either is printed, and
            // the window stays open.
            if (statement != null)
                statement.close();
            if (conn != null)
                conn.close();
        } catch (Exception e) {
            System.out.println("Could not close the current connection.");
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    //Windows 外觀僅在 Windows 下才有效果
                    UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
                    // With this set to false, the click that closes an open popup menu is also
                    // delivered to the component that was clicked.
                    UIManager.put("PopupMenu.consumeEventOnClose", Boolean.FALSE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // If setting the look and feel fails, the error is printed and the frame is still
                // built with the current look and feel.
                DatabaseFrame inst = new DatabaseFrame();
                Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
                // On a 1920 by 1080 screen the window becomes 1344 by 864, and the next line
                // centers it.
                inst.setSize((int) (screen.width * 0.7), (int) (screen.height * 0.8)); //70%w 80%h
                inst.setLocationRelativeTo(null);
                inst.setVisible(true);
            }
        });
    }

}
