/*
 * Shows a modal list of candidate phone nodes and returns the one the user picks, or null if the
 * user backs out. showDialog refills the shared list model, clears mOK and then blocks inside
 * setVisible until the dialog is disposed. A click on an entry starts a 500 ms one-shot timer that
 * sets mOK and disposes the dialog. Cancel and ESC dispose it with mOK false. After setVisible
 * returns, showDialog reads mOK and the list's selection. mShowSite only controls how the cell
 * renderer draws each node.
 */
package com.torbeto.ezuc.client.phone;

import com.torbeto.ezuc.client.bean.Node;
import com.torbeto.ezuc.client.component.GenericDialog;
import com.torbeto.ezuc.client.component.PhoneNodeCellRenderer;
import com.torbeto.ezuc.client.resource.I18NUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PhonePickerDialog extends GenericDialog implements ListSelectionListener {

	/**
	 * Opens the dialog on the Swing event thread with a bare frame and no candidates, so the list
	 * is empty and only Cancel or ESC close it.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JFrame frame = new JFrame();
				PhonePickerDialog inst = new PhonePickerDialog(frame, false);
				inst.setVisible(true);
			}
		});
	}

	private JPanel panelContent;
	private JScrollPane jScrollPane1;
	private JList<Node> listContact;
	private JPanel jPanel1;
	private JLabel lblTitle;
	private JButton btnCancel;
	/**
	 * Set to true only by the selection timer; showDialog reads it after the modal setVisible
	 * returns to decide between the selection and null.
	 */
	private boolean mOK = false;
	/**
	 * Used as the JList model; showDialog clears and refills it on every call, so one dialog
	 * instance can be reused.
	 */
	private DefaultComboBoxModel<Node> listModelContact = new DefaultComboBoxModel<Node>();
	private List<Node> mCandidateNodes;
	private boolean mShowSite = false;

	public PhonePickerDialog(JFrame frame, boolean showSite) {
		super(frame);
		// Must be assigned before initGUI, because the cell renderer built there reads it.
		mShowSite = showSite;
		initGUI();
	}

	private void initGUI() {
		try {
			this.setTitle(I18NUtil.getAppName());
			// Being modal makes setVisible(true) in showDialog block until dispose is called,
			// which is what lets showDialog return the result directly.
			setModal(true);
			this.setLocationRelativeTo(null);
			{
				panelContent = new JPanel();
				GridBagLayout panelContentLayout = new GridBagLayout();
				getContentPane().add(panelContent, BorderLayout.CENTER);
				panelContent.setLayout(panelContentLayout);
				panelContent.setBackground(Color.WHITE);
				{
					lblTitle = new JLabel();
					panelContent.add(
							lblTitle,
							new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
									GridBagConstraints.WEST,
									GridBagConstraints.NONE, new Insets(10, 10,
											0, 10), 0, 0));
					lblTitle.setText(I18NUtil.getString("call_title_select_number_to_call"));
				}
				{
					jScrollPane1 = new JScrollPane();
					// Each scroll-arrow step moves 60 pixels.
					jScrollPane1.getVerticalScrollBar().setUnitIncrement(60);
					panelContent.add(
							jScrollPane1,
							new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.BOTH, new Insets(3, 10,
											0, 10), 0, 0));
					{
						listContact = new JList<Node>();
						jScrollPane1.setViewportView(listContact);
						listContact.setCellRenderer(new PhoneNodeCellRenderer(mShowSite));
						listContact.setModel(listModelContact);
						// Single selection guarantees getSelectedValue yields the one node the
						// user clicked.
						listContact.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
						listContact.getSelectionModel().addListSelectionListener(this);
					}
				}
				{
					jPanel1 = new JPanel();
					FlowLayout jPanel1Layout = new FlowLayout();
					jPanel1Layout.setAlignment(FlowLayout.RIGHT);
					jPanel1Layout.setHgap(10);
					jPanel1.setLayout(jPanel1Layout);
					panelContent.add(
							jPanel1,
							new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL, new Insets(
											5, 0, 0, 0), 0, 0));
					jPanel1.setOpaque(false);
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
			setSize(280, 200);
		} catch (Exception e) {
			// A failure while building is only printed, so the dialog can still open with some
			// components missing.
			e.printStackTrace();
		}
	}

	/**
	 * Clearing mOK makes showDialog return null even if an entry is already selected.
	 */
	private void btnCancelActionPerformed(ActionEvent evt) {
		mOK = false;
		dispose();
	}

	@Override
	protected void onESCPressed() {
		mOK = false;
		dispose();
	}

	/**
	 * A null list throws NullPointerException in the loop; an empty list shows an empty dialog
	 * that returns null on Cancel or ESC.
	 */
	public Node showDialog(List<Node> candidateNodes) {
		mCandidateNodes = candidateNodes;
		listModelContact.removeAllElements();
		for (Node node : mCandidateNodes) {
			listModelContact.addElement(node);
		}

		// Reset so an accepted pick from an earlier call on the same instance can't make this call
		// return a node.
		mOK = false;
		setVisible(true);

		if (mOK) {
			// The selection survives dispose, so it is still readable here.
			return listContact.getSelectedValue();
		} else {
			return null;
		}
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		Node node = listContact.getSelectedValue();
		if (node != null) {
			// close the dialog shortly after a number is selected
			Timer timer = new Timer(500, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					mOK = true;
					dispose();
				}
			});
			// One-shot, so the dialog is disposed once per selection rather than every 500 ms.
			timer.setRepeats(false);
			timer.start();
		}
	}
}
