/*
 * Modal Swing dialog for editing the phone numbers of one type as rows of a two-column table, with
 * an editable number and a delete button on each row. showDialog loads the numbers into the table
 * model, opens the dialog and blocks until closeDialog hides it. On OK every row is checked
 * against a digit pattern, then the rows are copied into mPhoneList, because hiding the dialog
 * empties the model. The add button is visible only while there are fewer than three rows. A
 * confirmed dialog returns the non-blank, trimmed numbers in an EditPhoneResult, and cancel or ESC
 * returns null.
 */
package com.torbeto.ezuc.client.contact;

import com.torbeto.ezuc.bean.web.LiteTeleNumber;
import com.torbeto.ezuc.bean.web.LiteTeleNumberType;
import com.torbeto.ezuc.client.component.GenericDialog;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.TextUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class EditPhoneDialog extends GenericDialog {
    private JPanel  panelContent;
    private JScrollPane spPhone;
    private JPanel  panelToolbar;
    private JButton btnAdd;
    private JTable  tablePhone;
    private JPanel  jPanel1;
    private JPanel  jPanel20;
    private JButton btnConfirm;
    private JButton btnCancel;

    /**
     * Backing model shared by the table, the add and delete buttons and closeDialog; it is emptied
     * whenever the dialog is hidden.
     */
    PhoneTableModel tableModelPhone = new PhoneTableModel();
    /**
     * Result flag: showDialog resets it to false and only closeDialog sets it, so it stays false
     * when the dialog closes through cancel or ESC.
     */
    boolean         mOK;
    LiteTeleNumberType   mType;
    /**
     * Copy of the rows taken in closeDialog just before hiding; showDialog builds its result from
     * this list because the model is already cleared by then.
     */
    List<Phone>     mPhoneList = new ArrayList<>();

    public EditPhoneDialog(JDialog dialog) {
        super(dialog);
        initGUI();
        // Added after initGUI because it needs btnAdd. Every model change checks the row count
        // again: at 3 rows the add button hides, and deleting one shows it again, so the add
        // button cannot take the table past three rows.
        tableModelPhone.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                btnAdd.setVisible(tableModelPhone.getRowCount() < 3);
            }
        });
    }

    public EditPhoneDialog(JFrame frame) {
        super(frame);
        initGUI();
        tableModelPhone.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                btnAdd.setVisible(tableModelPhone.getRowCount() < 3);
            }
        });
    }

    private void initGUI() {
        // Exceptions while building the components are only printed, so construction still
        // returns.
        try {
            // Modal, so setVisible(true) in showDialog blocks until the dialog is hidden.
            setModal(true);
            setLocationRelativeTo(getParent());
            
            panelContent = new JPanel();
            BorderLayout panelContentLayout = new BorderLayout();
            panelContent.setLayout(panelContentLayout);
            getContentPane().add(panelContent, BorderLayout.CENTER);
            panelContent.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
            {
                panelToolbar = new JPanel();
                FlowLayout panelToolbarLayout = new FlowLayout();
                panelToolbarLayout.setAlignment(FlowLayout.LEFT);
                panelToolbar.setLayout(panelToolbarLayout);
                panelContent.add(panelToolbar, BorderLayout.NORTH);
                {
                    btnAdd = new JButton();
                    panelToolbar.add(btnAdd);
                    btnAdd.setText(I18NUtil.getString("common_btn_add"));
                    btnAdd.setFocusable(false);
                    btnAdd.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent evt) {
                            btnAddActionPerformed(evt);
                        }
                    });
                }
            }
            {
                spPhone = new JScrollPane();
                panelContent.add(spPhone, BorderLayout.CENTER);
                {
                    // Column 1 gets its delete renderer and editor later, in showDialog, not here.
                    tablePhone = new JTable();
                    spPhone.setViewportView(tablePhone);
                    tablePhone.setRowHeight(28);
                    tablePhone.setModel(tableModelPhone);
                    tablePhone.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                }
            }
            {
                jPanel20 = new JPanel();
                jPanel20.setLayout(new BorderLayout());
                jPanel20.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                panelContent.add(jPanel20, BorderLayout.SOUTH);
                {
                    jPanel1 = new JPanel();
                    jPanel20.add(jPanel1, BorderLayout.CENTER);
                    {
                        btnConfirm = new JButton();
                        jPanel1.add(btnConfirm);
                        btnConfirm.setText(I18NUtil.getString("common_btn_ok"));
                        btnConfirm.addActionListener(new ActionListener() {
                        	@Override
                            public void actionPerformed(ActionEvent evt) {
                                btnConfirmActionPerformed(evt);
                            }
                        });
                    }
                    {
                        btnCancel = new JButton();
                        jPanel1.add(btnCancel);
                        btnCancel.setText(I18NUtil.getString("common_btn_cancel"));
                        btnCancel.addActionListener(new ActionListener() {
                        	@Override
                            public void actionPerformed(ActionEvent evt) {
                                btnCancelActionPerformed(evt);
                            }
                        });
                    }
                }
            }
            this.setSize(new Dimension(400, 300));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void btnConfirmActionPerformed(ActionEvent evt) {
           // A number still being typed is committed to the model first, so it is validated and
           // kept.
           if (tablePhone.isEditing()) {
            tablePhone.getCellEditor().stopCellEditing();
        }
        closeDialog(true);
    }

    private void btnCancelActionPerformed(ActionEvent evt) {
        // Discards the edit in progress, so a typed but uncommitted value never reaches the model.
        if (tablePhone.isEditing()) {
            tablePhone.getCellEditor().cancelCellEditing();
        }
        closeDialog(false);
    }

    @Override
    protected void onESCPressed() {
        // ESC does exactly what the cancel button does.
        if (tablePhone.isEditing()) {
            tablePhone.getCellEditor().cancelCellEditing();
        }
        closeDialog(false);
    }

    private void btnAddActionPerformed(ActionEvent evt) {
        // Appends an empty row; the change event it fires also updates the add button's
        // visibility.
        Phone newPhone = new Phone();
        tableModelPhone.addPhone(newPhone);
    }

    private void closeDialog(boolean isOK) {
        // Only OK validates. The first row that fails shows an error and returns early, leaving
        // the dialog open with its rows intact.
        if (isOK) {
            List<Phone> phone = tableModelPhone.getPhones();
            for (int i=0; phone != null && i<phone.size(); i++) {
                Phone p = phone.get(i);
                if (!validateValue(p.getNumber())) {
                    return;
                }
            }
        }
        // The rows must be copied before setVisible(false), because the overridden setVisible
        // clears the model; getPhones is a read-only view of that same list, so addAll copies the
        // elements while they still exist.
        mPhoneList.clear();
        mPhoneList.addAll(tableModelPhone.getPhones());
        mOK = isOK;
        setVisible(false);
        dispose();
    }

    @Override
	public void setVisible(boolean b) {
		if (!b) {
			tableModelPhone.clear();
		}
		super.setVisible(b);
	}

	/**
	 * Resets the result state, sets the title for the type, sets up the delete column, loads the
	 * numbers and blocks while the dialog is shown. Returns null unless closed with OK. Example:
	 * rows "123 " and "" confirmed with OK give one LiteTeleNumber with number "123" and the given
	 * type.
	 */
	public EditPhoneResult showDialog(LiteTeleNumberType type, List<LiteTeleNumber> numberList) {
        mOK = false;
        mType = type;
        mPhoneList.clear();
        // Types other than HOME, MOBILE and OFFICE leave the current title unchanged.
        if (type == LiteTeleNumberType.HOME) {
            setTitle(I18NUtil.getString("abook_label_edit_home_phone"));
        } else if (type == LiteTeleNumberType.MOBILE) {
            setTitle(I18NUtil.getString("abook_label_edit_mobile_phone"));
        } else if (type == LiteTeleNumberType.OFFICE) {
            setTitle(I18NUtil.getString("abook_label_edit_office_phone"));
        }

        // Column 1 is the delete column: fixed at 30 pixels wide, with a fresh button renderer and
        // editor installed on each call.
        TableColumn colDelete = tablePhone.getColumnModel().getColumn(1);
        colDelete.setPreferredWidth(30);
        colDelete.setMaxWidth(30);
        colDelete.setMinWidth(30);
        colDelete.setResizable(false);
        colDelete.setCellRenderer(new DeleteCellRenderer());
        colDelete.setCellEditor(new DeleteCellEditor());

        // A null list just empties the table. Otherwise each number's text becomes a new row, so
        // edits never change the caller's LiteTeleNumber objects.
        if (numberList == null) {
            tableModelPhone.clear();
        } else {
            List<Phone> phoneList = new ArrayList<>();
            for (LiteTeleNumber number : numberList) {
                String teleNumber = number.getNumber();
                phoneList.add(new Phone(teleNumber));
            }
            tableModelPhone.setPhones(phoneList);
        }

        // Blocks here until closeDialog hides the modal dialog.
        setVisible(true);

        if (mOK) {
            List<LiteTeleNumber> telNumbers = new ArrayList<>();
            for (Phone phone : mPhoneList) {
                // Blank rows are dropped rather than rejected, and the kept numbers are trimmed;
                // every result gets the type passed in.
                if (TextUtils.isNotBlank(phone.getNumber())) {
                	LiteTeleNumber telNumber = new LiteTeleNumber();
                	telNumber.setType(type);
                	telNumber.setNumber(phone.getNumber().trim());
                    telNumbers.add(telNumber);
                }
            }

            EditPhoneResult res = new EditPhoneResult();
            res.setNumbers(telNumbers);
            
            return res;
        } else {
            return null;
        }
    }

    /**
     * Blank values pass, so empty rows do not block OK. A non-blank value, after trimming, must be
     * either a plus, a digit and 1 to 28 more digits or commas, or a digit followed by 2 to 29
     * digits or commas, which is 3 to 30 characters in both forms. For example "+12" and "1,2"
     * match, while "12" and "+,1" do not. On a mismatch an error box is shown and false is
     * returned.
     */
    private boolean validateValue(String phoneNum) {
        if (!TextUtils.isBlank(phoneNum)) {
            Pattern pattern = Pattern.compile("^[+][0-9][0-9,]{1,28}$|^[0-9][0-9,]{2,29}$");
            Matcher matcher = pattern.matcher(phoneNum.trim());
            if (matcher.matches() == false) {
                String msg = "<html><p style=\"text-align:left;padding:10px 20px;\">" + I18NUtil.getString("abook_validation_phone_format_incorrect") + "</p></html>";
                JOptionPane.showMessageDialog(this, msg, I18NUtil.getString("common_title_error"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        return true;
    }

    /**
     * Paints the same icon-only button panel in every delete cell; one panel instance serves all
     * rows because a renderer only paints.
     */
    class DeleteCellRenderer implements TableCellRenderer {

        JPanel  panel     = new JPanel();
        JButton btnDelete = new JButton();

        public DeleteCellRenderer() {
            btnDelete.setPreferredSize(new Dimension(22, 22));
            // Icon loaded from images/cancel16.png on the class path.
            btnDelete.setIcon(new ImageIcon(DeleteCellEditor.class.getClassLoader().getResource("images/cancel16.png")));
            panel.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));
            panel.add(btnDelete);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column) {
            return panel;
        }

    }

    /**
     * Editor for the delete column: the click that starts editing reaches a real button, whose
     * action removes the row under it.
     */
    class DeleteCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {

        JPanel  panel       = new JPanel();
        JButton btnDelete   = new JButton();

        public DeleteCellEditor() {
            btnDelete.setPreferredSize(new Dimension(22, 22));
            btnDelete.setIcon(new ImageIcon(DeleteCellEditor.class.getClassLoader().getResource("images/cancel16.png")));
            btnDelete.addActionListener(this);
            panel.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));
            panel.add(btnDelete);
        }

        @Override
        public Object getCellEditorValue() {
            // There is no value to commit; the model's setValueAt ignores column 1, so returning
            // null changes nothing.
            return null;
        }

        @Override
        public Component getTableCellEditorComponent(JTable table,
                Object value,
                boolean isSelected,
                int row,
                int column) {
            return panel;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The editor panel sits over the cell being edited, so the button's point (1,1)
            // converted to table coordinates falls inside that row, and rowAtPoint gives its
            // index.
            Point locationOfTable = SwingUtilities.convertPoint(btnDelete, new Point(1, 1), tablePhone);
            int row = tablePhone.rowAtPoint(locationOfTable);
            tableModelPhone.removePhone(row);
        }

    }
}
