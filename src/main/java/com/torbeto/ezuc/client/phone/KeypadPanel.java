/*
 * Dial pad that collects a number, sends each key press to PhoneAgent as a DTMF tone, and passes
 * the trimmed number to DialoutManager to place a call. initGUI builds the field, the clear icon,
 * the twelve key labels and the call label. initReceiver subscribes to phone broadcasts on
 * UCChatClient.context. Each broadcast handler posts its work to the event thread with
 * invokeLater, where setVoiceEnabled and handleCallBtn update the shared voiceEnabled flag and the
 * call label. The document listener also re-runs handleCallBtn on every text change, so the call
 * label reflects registration, free lines and field content together.
 */
package com.torbeto.ezuc.client.phone;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.HintTextField;
import com.torbeto.ezuc.client.component.RoundedCornerLabel;
import com.torbeto.ezuc.client.component.RoundedCornerPanel;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.BroadcastReceiver;
import com.torbeto.ezuc.client.util.simulate.Bundle;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.IntentFilter;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.CallLine;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.manager.DialoutManager;
import com.torbeto.mobile.ezuc.phone.CallState;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.lang3.StringUtils;

/**
 * Dial pad for the phone client: a number field, twelve key labels and a call button. Keys and the
 * field start in the phone's present registration state; a SIP register success broadcast enables
 * them, register failure or unregister disables them again.
 */
public class KeypadPanel extends JPanel {
	private static final long serialVersionUID = 3340159722590742907L;

	private JPanel jPanel3;
	private JLabel lblCall;
	private JPanel panelDial;
	private JLabel lblPadding;
	/**
	 * Clear icon at the field's right edge; it is shown only while the field holds non-blank text.
	 */
	private JLabel jLabel3;
	private JPanel jPanel2;
	private JLabel lblSharp;
	private JLabel lblStar;
	private JLabel lbl0;
	private JLabel lbl9;
	private JLabel lbl8;
	private JLabel lbl7;
	private JLabel lbl6;
	private JLabel lbl5;
	private JLabel lbl4;
	private JLabel lbl3;
	private JLabel lbl2;
	private JLabel lbl1;
	private JPanel panelKeypad;
	private JTextField txtCallee;

	/**
	 * Built in initReceiver and handed, together with filter, to
	 * UCChatClient.context.registerReceiver; both stay null until the constructor runs
	 * initReceiver.
	 */
	BroadcastReceiver receiver = null;
	IntentFilter filter = null;

	/**
	 * Gate read by every key and call-label mouse handler, and written only by setVoiceEnabled.
	 * When false, hover icons, digit appends and DTMF are suppressed. The long-press branches of
	 * the star and zero keys still append ',' or '+', because those branches do not check this
	 * flag.
	 */
	boolean voiceEnabled;

	/**
	 * Standalone launcher that shows the panel in its own frame. The constructor still reaches
	 * UCChatClient.context and PhoneAgent, so it depends on them being set up.
	 */
	public static void main(String[] args) {
		JFrame frame = new JFrame();
		frame.getContentPane().add(new KeypadPanel());
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * The order matters: setVoiceEnabled and handleCallBtn read the labels and lblCall, so initGUI
	 * must create them first. The receiver is registered before the initial state is set; an
	 * event arriving meanwhile is posted with invokeLater and lands after it.
	 */
	public KeypadPanel() {
		super();

		initGUI();

		initReceiver();

		setVoiceEnabled(PhoneAgent.isRegistered == PhoneAgent.STAT_REGISTERED);
	}

	/**
	 * Returns the clipboard's text. It returns an empty string when the clipboard is empty, holds
	 * no plain-text flavor, or throws while being read, and the paste popup treats a blank result
	 * as nothing to paste.
	 */
	public String getClipboardContents() {
		String result = "";
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		// odd: the Object param of getContents is not currently used
		Transferable contents = clipboard.getContents(clipboard);
		// Checking the flavor first keeps getTransferData from being asked for text when the
		// clipboard holds some other kind of data.
		boolean hasTransferableText = (contents != null)
				&& contents.isDataFlavorSupported(DataFlavor.stringFlavor);
		if (hasTransferableText) {
			try {
				// Data in the string flavor is delivered as a java.lang.String, hence the cast.
				result = (String) contents.getTransferData(DataFlavor.stringFlavor);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Builds the component tree. panelKeypad sits in row 0 of this panel and holds the input row
	 * (its row 0, three columns wide), the 3x4 key grid in rows 1 to 4, and the call row in row 5.
	 * Any exception is only printed, so components created after a failure stay null.
	 */
	private void initGUI() {
		try {
			GridBagLayout thisLayout = new GridBagLayout();
			this.setLayout(thisLayout);
			this.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
			{
				panelKeypad = new JPanel();
				GridBagLayout panelKeypadLayout = new GridBagLayout();
				// NORTH anchor with zero weights keeps the keypad at its preferred size, pinned to
				// the top of this panel.
				this.add(panelKeypad, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				panelKeypad.setLayout(panelKeypadLayout);
				panelKeypad.setOpaque(false);
				{
					jPanel3 = new JPanel();
					BorderLayout jPanel3Layout = new BorderLayout();
					jPanel3Layout.setHgap(5);
					jPanel3.setLayout(jPanel3Layout);
					panelKeypad.add(jPanel3, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0));
					jPanel3.setOpaque(false);
					{
						jPanel2 = new RoundedCornerPanel(20, 2f);
						jPanel3.add(jPanel2, BorderLayout.CENTER);
						BorderLayout jPanel2Layout = new BorderLayout();
						jPanel2Layout.setHgap(3);
						jPanel2.setLayout(jPanel2Layout);
						jPanel2.setBackground(Color.WHITE);
						jPanel2.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
						{
							txtCallee = new HintTextField(I18NUtil.getString("call_label_input_phone_num"));
							// With input methods off, composed text cannot bypass the keyTyped
							// filter below; every typed character goes through it.
							txtCallee.enableInputMethods(false);
							jPanel2.add(txtCallee, BorderLayout.CENTER);
							txtCallee.setFont(UIConstants.FONT_16_PLAIN);
							txtCallee.setBorder(BorderFactory.createEmptyBorder());
							txtCallee.setOpaque(false);
							// Some platforms report the popup trigger on press and others on
							// release, so both handlers delegate to checkPopup.
							txtCallee.addMouseListener(new MouseAdapter() {
								public void mousePressed(MouseEvent evt) {
									checkPopup(evt);
								}

								public void mouseReleased(MouseEvent evt) {
									checkPopup(evt);
								}

								private void checkPopup(MouseEvent evt) {
									if (evt.isPopupTrigger()) {
										final String pasteContent = getClipboardContents();
										// No menu is shown at all when the clipboard has no
										// non-blank text.
										if (TextUtils.isBlank(pasteContent)) {
											return;
										}
										final JPopupMenu popupMenuMessage = new JPopupMenu();
										JMenuItem miPaste = new JMenuItem();
										miPaste.setText(I18NUtil.getString("common_btn_paste"));
										miPaste.setHorizontalTextPosition(JMenuItem.CENTER);
										miPaste.addActionListener(new java.awt.event.ActionListener() {
											public void actionPerformed(java.awt.event.ActionEvent evt) {
												// replaceSelection inserts at the caret or over the
												// selected text. It produces no key events, so
												// pasted text is not passed through the keyTyped
												// filter.
												txtCallee.replaceSelection(pasteContent);
											}
										});
										popupMenuMessage.add(miPaste);
										popupMenuMessage.show(KeypadPanel.this, evt.getX(), evt.getY());
									}
								}
							});
							// Enter in the field dials through call(), which ignores blank input.
							// The field is disabled while voiceEnabled is false, so this path
							// needs no check of its own.
							txtCallee.addActionListener(new java.awt.event.ActionListener() {
								public void actionPerformed(java.awt.event.ActionEvent evt) {
									call();
								}
							});
							// Any text change reaches this listener, whether typed, pasted,
							// appended by a key label, cleared, or reset by release(). It
							// refreshes the call label and shows the clear icon only for non-blank
							// text. A replacing setText on a non-empty field fires removeUpdate
							// and then insertUpdate, so handleCallBtn runs twice.
							txtCallee.getDocument().addDocumentListener(new DocumentListener() {
								public void insertUpdate(DocumentEvent e) {
									String key = txtCallee.getText();
									handleCallBtn();
									jLabel3.setVisible(StringUtils.isNotBlank(key));
								}

								public void removeUpdate(DocumentEvent e) {
									String key = txtCallee.getText();
									handleCallBtn();
									jLabel3.setVisible(StringUtils.isNotBlank(key));
								}

								// Fires for attribute changes rather than text edits; it is
								// handled the same way so every notification keeps the icon and
								// call label consistent.
								public void changedUpdate(DocumentEvent e) {
									String key = txtCallee.getText();
									handleCallBtn();

									jLabel3.setVisible(StringUtils.isNotBlank(key));
								}
							});
							txtCallee.addKeyListener(new KeyListener() {
								public void keyTyped(KeyEvent e) {
									char c = e.getKeyChar();
									// Only digits, backspace, '*', '#', '+' and ',' reach the
									// field; any other typed character is consumed. For example,
									// 'a' is dropped and '5' is inserted.
									if ((c >= '0' && c <= '9') || c == KeyEvent.VK_BACK_SPACE || c == '*' || c == '#'
											|| c == '+' || c == ',') {
									} else {
										e.consume();
									}
								}

								// Shows the clicked-state icon on the matching on-screen key while
								// a keyboard key is down. '+' and ',' have no label, so they fall
								// through.
								public void keyPressed(KeyEvent e) {
									if (e.getKeyChar() == '1') {
										lbl1.setIcon(UIConstants.icon_1click);
									} else if (e.getKeyChar() == '2') {
										lbl2.setIcon(UIConstants.icon_2click);
									} else if (e.getKeyChar() == '3') {
										lbl3.setIcon(UIConstants.icon_3click);
									} else if (e.getKeyChar() == '4') {
										lbl4.setIcon(UIConstants.icon_4click);
									} else if (e.getKeyChar() == '5') {
										lbl5.setIcon(UIConstants.icon_5click);
									} else if (e.getKeyChar() == '6') {
										lbl6.setIcon(UIConstants.icon_6click);
									} else if (e.getKeyChar() == '7') {
										lbl7.setIcon(UIConstants.icon_7click);
									} else if (e.getKeyChar() == '8') {
										lbl8.setIcon(UIConstants.icon_8click);
									} else if (e.getKeyChar() == '9') {
										lbl9.setIcon(UIConstants.icon_9click);
									} else if (e.getKeyChar() == '0') {
										lbl0.setIcon(UIConstants.icon_0click);
									} else if (e.getKeyChar() == '*') {
										lblStar.setIcon(UIConstants.icon_starclick);
									} else if (e.getKeyChar() == '#') {
										lblSharp.setIcon(UIConstants.icon_poundclick);
									}
								}

								// On release the normal icon is restored and the same character is
								// sent as DTMF. Only the twelve pad characters send a tone; '+'
								// and ',' send none.
								public void keyReleased(KeyEvent e) {
									if (e.getKeyChar() == '1') {
										lbl1.setIcon(UIConstants.icon_1);
										sendDTMF('1');
									} else if (e.getKeyChar() == '2') {
										lbl2.setIcon(UIConstants.icon_2);
										sendDTMF('2');
									} else if (e.getKeyChar() == '3') {
										lbl3.setIcon(UIConstants.icon_3);
										sendDTMF('3');
									} else if (e.getKeyChar() == '4') {
										lbl4.setIcon(UIConstants.icon_4);
										sendDTMF('4');
									} else if (e.getKeyChar() == '5') {
										lbl5.setIcon(UIConstants.icon_5);
										sendDTMF('5');
									} else if (e.getKeyChar() == '6') {
										lbl6.setIcon(UIConstants.icon_6);
										sendDTMF('6');
									} else if (e.getKeyChar() == '7') {
										lbl7.setIcon(UIConstants.icon_7);
										sendDTMF('7');
									} else if (e.getKeyChar() == '8') {
										lbl8.setIcon(UIConstants.icon_8);
										sendDTMF('8');
									} else if (e.getKeyChar() == '9') {
										lbl9.setIcon(UIConstants.icon_9);
										sendDTMF('9');
									} else if (e.getKeyChar() == '0') {
										lbl0.setIcon(UIConstants.icon_0);
										sendDTMF('0');
									} else if (e.getKeyChar() == '*') {
										lblStar.setIcon(UIConstants.icon_star);
										sendDTMF('*');
									} else if (e.getKeyChar() == '#') {
										lblSharp.setIcon(UIConstants.icon_pound);
										sendDTMF('#');
									}
								}
							});
						}
						{
							jLabel3 = new JLabel();
							// Hidden initially because the field starts empty; the document
							// listener toggles it from then on.
							jLabel3.setVisible(false);
							jPanel2.add(jLabel3, BorderLayout.EAST);
							jLabel3.setIcon(UIConstants.icon_clear);
							jLabel3.setCursor(UIConstants.CURSOR_HAND);
							jLabel3.addMouseListener(new MouseAdapter() {
								public void mouseEntered(MouseEvent evt) {
									jLabel3.setIcon(UIConstants.icon_clearclick);
								}

								public void mouseExited(MouseEvent evt) {
									jLabel3.setIcon(UIConstants.icon_clear);
								}

								public void mousePressed(MouseEvent evt) {
									// Clearing goes through setText, so the document listener
									// hides this icon again and re-evaluates the call label.
									txtCallee.setText("");
								}
							});
						}
					}
				}
				{
					// Columns are anchored EAST, CENTER and WEST so the three key columns pack
					// toward the middle rather than spreading apart.
					lbl1 = new JLabel();
					panelKeypad.add(lbl1, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					lbl1.setIcon(UIConstants.icon_1);
					lbl1.addMouseListener(new MouseAdapter() {
						public void mouseExited(MouseEvent evt) {
							// Hover icons change only while voice is enabled, so disabled keys
							// keep their disabled look.
							if (voiceEnabled) {
								lbl1.setIcon(UIConstants.icon_1);
							}
						}

						public void mouseEntered(MouseEvent evt) {
							if (voiceEnabled) {
								lbl1.setIcon(UIConstants.icon_1over);
							}
						}

						public void mousePressed(MouseEvent evt) {
							if (voiceEnabled) {
								// The digit is always appended at the end, wherever the caret is.
								// The append fires the document listener, and the tone is sent at
								// once on press.
								txtCallee.setText(txtCallee.getText() + "1");
								sendDTMF('1');
							}
						}
					});
				}
				{
					lbl2 = new JLabel();
					panelKeypad.add(lbl2, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					lbl2.setIcon(UIConstants.icon_2);
					lbl2.addMouseListener(new MouseAdapter() {
						public void mouseExited(MouseEvent evt) {
							if (voiceEnabled) {
								lbl2.setIcon(UIConstants.icon_2);
							}
						}

						public void mouseEntered(MouseEvent evt) {
							if (voiceEnabled) {
								lbl2.setIcon(UIConstants.icon_2over);
							}
						}

						public void mousePressed(MouseEvent evt) {
							if (voiceEnabled) {
								txtCallee.setText(txtCallee.getText() + "2");
								sendDTMF('2');
							}
						}
					});
				}
				{
					lbl3 = new JLabel();
					panelKeypad.add(lbl3, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					lbl3.setIcon(UIConstants.icon_3);
					lbl3.addMouseListener(new MouseAdapter() {
						public void mouseExited(MouseEvent evt) {
							if (voiceEnabled) {
								lbl3.setIcon(UIConstants.icon_3);
							}
						}

						public void mouseEntered(MouseEvent evt) {
							if (voiceEnabled) {
								lbl3.setIcon(UIConstants.icon_3over);
							}
						}

						public void mousePressed(MouseEvent evt) {
							if (voiceEnabled) {
								txtCallee.setText(txtCallee.getText() + "3");
								sendDTMF('3');
							}
						}
					});
				}
				{
					lbl4 = new JLabel();
					panelKeypad.add(lbl4, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					lbl4.setIcon(UIConstants.icon_4);
					lbl4.addMouseListener(new MouseAdapter() {
						public void mouseExited(MouseEvent evt) {
							if (voiceEnabled) {
								lbl4.setIcon(UIConstants.icon_4);
							}
						}

						public void mouseEntered(MouseEvent evt) {
							if (voiceEnabled) {
								lbl4.setIcon(UIConstants.icon_4over);
							}
						}

						public void mousePressed(MouseEvent evt) {
							if (voiceEnabled) {
								txtCallee.setText(txtCallee.getText() + "4");
								sendDTMF('4');
							}
						}
					});
				}
				{
					lbl5 = new JLabel();
					panelKeypad.add(lbl5, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					lbl5.setIcon(UIConstants.icon_5);
					lbl5.addMouseListener(new MouseAdapter() {
						public void mouseExited(MouseEvent evt) {
							if (voiceEnabled) {
								lbl5.setIcon(UIConstants.icon_5);
							}
						}

						public void mouseEntered(MouseEvent evt) {
							if (voiceEnabled) {
								lbl5.setIcon(UIConstants.icon_5over);
							}
						}

						public void mousePressed(MouseEvent evt) {
							if (voiceEnabled) {
								txtCallee.setText(txtCallee.getText() + "5");
								sendDTMF('5');
							}
						}
					});
				}
				{
					lbl6 = new JLabel();
					panelKeypad.add(lbl6, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					lbl6.setIcon(UIConstants.icon_6);
					lbl6.addMouseListener(new MouseAdapter() {
						public void mouseExited(MouseEvent evt) {
							if (voiceEnabled) {
								lbl6.setIcon(UIConstants.icon_6);
							}
						}

						public void mouseEntered(MouseEvent evt) {
							if (voiceEnabled) {
								lbl6.setIcon(UIConstants.icon_6over);
							}
						}

						public void mousePressed(MouseEvent evt) {
							if (voiceEnabled) {
								txtCallee.setText(txtCallee.getText() + "6");
								sendDTMF('6');
							}
						}
					});
				}
				{
					lbl7 = new JLabel();
					panelKeypad.add(lbl7, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					lbl7.setIcon(UIConstants.icon_7);
					lbl7.addMouseListener(new MouseAdapter() {
						public void mouseExited(MouseEvent evt) {
							if (voiceEnabled) {
								lbl7.setIcon(UIConstants.icon_7);
							}
						}

						public void mouseEntered(MouseEvent evt) {
							if (voiceEnabled) {
								lbl7.setIcon(UIConstants.icon_7over);
							}
						}

						public void mousePressed(MouseEvent evt) {
							if (voiceEnabled) {
								txtCallee.setText(txtCallee.getText() + "7");
								sendDTMF('7');
							}
						}
					});
				}
				{
					lbl8 = new JLabel();
					panelKeypad.add(lbl8, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					lbl8.setIcon(UIConstants.icon_8);
					lbl8.addMouseListener(new MouseAdapter() {
						public void mouseExited(MouseEvent evt) {
							if (voiceEnabled) {
								lbl8.setIcon(UIConstants.icon_8);
							}
						}

						public void mouseEntered(MouseEvent evt) {
							if (voiceEnabled) {
								lbl8.setIcon(UIConstants.icon_8over);
							}
						}

						public void mousePressed(MouseEvent evt) {
							if (voiceEnabled) {
								txtCallee.setText(txtCallee.getText() + "8");
								sendDTMF('8');
							}
						}
					});
				}
				{
					lbl9 = new JLabel();
					panelKeypad.add(lbl9, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					lbl9.setIcon(UIConstants.icon_9);
					lbl9.addMouseListener(new MouseAdapter() {
						public void mouseExited(MouseEvent evt) {
							if (voiceEnabled) {
								lbl9.setIcon(UIConstants.icon_9);
							}
						}

						public void mouseEntered(MouseEvent evt) {
							if (voiceEnabled) {
								lbl9.setIcon(UIConstants.icon_9over);
							}
						}

						public void mousePressed(MouseEvent evt) {
							if (voiceEnabled) {
								txtCallee.setText(txtCallee.getText() + "9");
								sendDTMF('9');
							}
						}
					});
				}
				{
					lblStar = new JLabel();
					panelKeypad.add(lblStar, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					lblStar.setIcon(UIConstants.icon_star);
					lblStar.addMouseListener(new MouseAdapter() {
						// Press time in milliseconds, used to tell a tap from a long press.
						long t = 0;

						public void mouseExited(MouseEvent evt) {
							if (voiceEnabled) {
								lblStar.setIcon(UIConstants.icon_star);
							}
						}

						public void mouseEntered(MouseEvent evt) {
							if (voiceEnabled) {
								lblStar.setIcon(UIConstants.icon_starover);
							}
						}

						public void mousePressed(MouseEvent evt) {
							t = System.currentTimeMillis();
						}

						public void mouseReleased(MouseEvent e) {
							// Held longer than 300 ms appends ',' with no tone; a shorter tap
							// appends '*' and sends it as DTMF. For example, press at 1000 and
							// release at 1450 gives 450 > 300, so ',' is appended. Release at 1200
							// gives 200, so '*' is appended.
							if (System.currentTimeMillis() - t > 300L) {
								txtCallee.setText(txtCallee.getText() + ",");
							} else {
								if (voiceEnabled) {
									txtCallee.setText(txtCallee.getText() + "*");
									sendDTMF('*');
								}
							}
							// Reset so the next measurement starts from that press's own
							// timestamp.
							t = 0;
						}
					});
				}
				{
					lbl0 = new JLabel();
					panelKeypad.add(lbl0, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					lbl0.setIcon(UIConstants.icon_0);
					lbl0.addMouseListener(new MouseAdapter() {
						long t = 0;

						public void mouseExited(MouseEvent evt) {
							if (voiceEnabled) {
								lbl0.setIcon(UIConstants.icon_0);
							}
						}

						public void mouseEntered(MouseEvent evt) {
							if (voiceEnabled) {
								lbl0.setIcon(UIConstants.icon_0over);
							}
						}

						public void mousePressed(MouseEvent evt) {
							t = System.currentTimeMillis();
						}

						public void mouseReleased(MouseEvent e) {
							// Same timing rule as the star key: longer than 300 ms appends '+'
							// with no tone, a tap appends '0' and sends it.
							if (System.currentTimeMillis() - t > 300L) {
								txtCallee.setText(txtCallee.getText() + "+");
							} else {
								if (voiceEnabled) {
									txtCallee.setText(txtCallee.getText() + "0");
									sendDTMF('0');
								}
							}
							t = 0;
						}
					});
				}
				{
					lblSharp = new JLabel();
					panelKeypad.add(lblSharp, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					lblSharp.setIcon(UIConstants.icon_pound);
					lblSharp.addMouseListener(new MouseAdapter() {
						public void mouseExited(MouseEvent evt) {
							if (voiceEnabled) {
								lblSharp.setIcon(UIConstants.icon_pound);
							}
						}

						public void mouseEntered(MouseEvent evt) {
							if (voiceEnabled) {
								lblSharp.setIcon(UIConstants.icon_poundover);
							}
						}

						public void mousePressed(MouseEvent evt) {
							if (voiceEnabled) {
								txtCallee.setText(txtCallee.getText() + "#");
								sendDTMF('#');
							}
						}
					});
				}
				{
					panelDial = new JPanel();
					// The call row spans all three key columns and fills horizontally with weightx
					// 1, so the call label can stretch to the keypad's width.
					panelKeypad.add(panelDial, new GridBagConstraints(0, 5, 3, 1, 1.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));
					GridBagLayout panelDialLayout = new GridBagLayout();
					panelDial.setLayout(panelDialLayout);
					{
						lblCall = new RoundedCornerLabel(I18NUtil.getString("call_btn_callout"),
								UIConstants.ICON_DIAL, UIConstants.BACKGROUND_CALL_NORMAL,
								UIConstants.BACKGROUND_CALL_OVER, UIConstants.BACKGROUND_CALL_PRESSED);
						panelDial.add(lblCall, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
								GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
						lblCall.setForeground(Color.WHITE);
						lblCall.setFont(UIConstants.FONT_14_BOLD);
						lblCall.setCursor(UIConstants.CURSOR_HAND);
						lblCall.setHorizontalAlignment(SwingConstants.CENTER);
						// Sets only the height and a minimum-looking width; the HORIZONTAL fill
						// stretches the label across the row.
						lblCall.setPreferredSize(new Dimension(100, 36));
						lblCall.addMouseListener(new MouseAdapter() {
							// On press, dials only when voice is enabled and the field holds
							// non-blank text; call() trims the number before dialing.
							public void mousePressed(MouseEvent evt) {
								if (voiceEnabled) {
									if (!TextUtils.isNotBlank(txtCallee.getText())) {
										return;
									}
									if (TextUtils.isBlank(txtCallee.getText())) {
										txtCallee.requestFocus();
										return;
									}
									call();
								}
							}
						});
					}
				}
				{
					lblPadding = new JLabel();
					// Takes all spare space (weights 1.0, fill BOTH) below the keypad, so the
					// keypad stays at the top as the panel grows.
					this.add(lblPadding, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
							GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dispatches on the intent's action string. The four strings compared below must match the
	 * ones added to the filter exactly. Any Throwable, including one from a null action or missing
	 * extras, is logged and goes no further than this method.
	 */
	private void initReceiver() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					String action = intent.getAction();
					Bundle bundle = intent.getExtras();
					if (action.equals("ezuc.intent.action.event.PHONE_STATE_SIP_REGISTER_SUCCESS")) {
						phone_registerSuccess();
					} else if (action.equals("ezuc.intent.action.event.PHONE_STATE_SIP_REGISTER_FAIL")) {
						String result = intent.getStringExtra("result");
						phone_registerFail(result);
					} else if (action.equals("ezuc.intent.action.event.PHONE_STATE_SIP_UNREGISTER_DONE")) {
						String result = intent.getStringExtra("result");
						phone_unregisterDone(result);
					} else if (action.equals("ezuc.intent.action.event.PHONE_STATE_CHANGED")) {
						// The line index from the extras selects which CallLine phone_stateChanged
						// inspects.
						int line = bundle.getInt("line");
						phone_stateChanged(line);
					}
				} catch (Throwable t) {
					Log.e(KeypadPanel.class.getSimpleName(), "ERROR:" + t.getMessage(), t);
				}
			}
		};
		filter = new IntentFilter();
		filter.addAction("ezuc.intent.action.event.PHONE_STATE_SIP_REGISTER_SUCCESS");
		filter.addAction("ezuc.intent.action.event.PHONE_STATE_SIP_REGISTER_FAIL");
		filter.addAction("ezuc.intent.action.event.PHONE_STATE_SIP_UNREGISTER_DONE");
		filter.addAction("ezuc.intent.action.event.PHONE_STATE_CHANGED");
		// After registration, onReceive may run on whatever thread the broadcaster uses. That is
		// why every phone_* handler reposts its UI work with invokeLater.
		UCChatClient.context.registerReceiver(receiver, filter);
	}

	/**
	 * Dials the trimmed field text, so "  1234 " is dialed as "1234"; blank input does nothing.
	 */
	private void call() {
		String input = txtCallee.getText();
		if (TextUtils.isNotBlank(input)) {
			DialoutManager.directDialNumberForPad(UCChatClient.context, input.trim(), null);
		}
	}

	/**
	 * Clears the number. The document listener then hides the clear icon and refreshes the call
	 * label.
	 */
	public void release() {
		txtCallee.setText("");
	}

	/**
	 * Enables the keypad on the event thread.
	 */
	private void phone_registerSuccess() {
		Log.d(KeypadPanel.class.getSimpleName(), "phone_registerSuccess");
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				setVoiceEnabled(true);
			}
		});
	}

	/**
	 * A failed registration disables the keypad; the result text is only logged.
	 */
	private void phone_registerFail(final String result) {
		Log.d(KeypadPanel.class.getSimpleName(), "phone_registerFail result:" + result);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				setVoiceEnabled(false);
			}
		});
	}

	/**
	 * Unregistering disables the keypad in the same way; the result text is only logged.
	 */
	private void phone_unregisterDone(final String result) {
		Log.d(KeypadPanel.class.getSimpleName(), "phone_unregisterDone result:" + result);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				setVoiceEnabled(false);
			}
		});
	}

	/**
	 * Looks up the changed line on the event thread. When that line is INCALL, the typed number is
	 * cleared. In every case the call label is refreshed, since the set of free lines may have
	 * changed.
	 */
	private void phone_stateChanged(final int line) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				CallLine callLine = PhoneAgent.getInstance().getCallLine(line);

				if (callLine.getState() == CallState.INCALL) {
					txtCallee.setText("");
				}
				handleCallBtn();
			}
		});
	}

	/**
	 * Every key, whether from mouse or keyboard, passes the same second argument, 250, to
	 * PhoneAgent.sendDTMF.
	 */
	private void sendDTMF(char c) {
		PhoneAgent.getInstance().sendDTMF(c, 250);
	}

	/**
	 * The flag must be set before handleCallBtn runs, because handleCallBtn reads it first.
	 * Disabling the labels makes Swing draw their disabled icons, and disabling the field blocks
	 * typing and Enter.
	 */
	private void setVoiceEnabled(boolean b) {
		voiceEnabled = b;
		txtCallee.setEnabled(b);

		lbl1.setEnabled(b);
		lbl2.setEnabled(b);
		lbl3.setEnabled(b);
		lbl4.setEnabled(b);
		lbl5.setEnabled(b);
		lbl6.setEnabled(b);
		lbl7.setEnabled(b);
		lbl8.setEnabled(b);
		lbl9.setEnabled(b);
		lbl0.setEnabled(b);
		lblStar.setEnabled(b);
		lblSharp.setEnabled(b);

		handleCallBtn();
	}

	/**
	 * Checks in order and stops at the first match. Not registered disables the label with the
	 * not-connected tip; no free line disables it with the lines-busy tip; a blank field disables
	 * it with the empty-number tip. Otherwise the tip is cleared and the label is enabled. For
	 * example, registered, LINE_TWO free and "100" typed gives an enabled label with the line-two
	 * caption.
	 */
	private void handleCallBtn() {
		if (!voiceEnabled) {
			lblCall.setEnabled(false);
			lblCall.setToolTipText(I18NUtil.getString("phone_notice_not_connected"));
			return;
		} else {
			PhoneAgent.LineAvailableType ableToCall = PhoneAgent.getInstance().isAvailableToCall();
			if (ableToCall == PhoneAgent.LineAvailableType.NONE) {
				lblCall.setEnabled(false);
				lblCall.setToolTipText(I18NUtil.getString("call_notice_all_lines_busy"));
				return;
			} else {

				if (TextUtils.isBlank(txtCallee.getText())) {
					lblCall.setEnabled(false);
					lblCall.setToolTipText(I18NUtil.getString("call_validation_phone_num_empty"));
					return;
				}

				lblCall.setToolTipText(null);
				handleCallBtnText(true, ableToCall);
			}
		}
	}

	/**
	 * Enables or disables lblCall and sets its caption. Disabled always shows the plain callout
	 * text. Enabled maps LINE_ONE and LINE_TWO to their own captions, and any other value to the
	 * plain text. Within this panel, the only caller passes true.
	 */
	private void handleCallBtnText(boolean btnEnable, PhoneAgent.LineAvailableType ableToCall) {
		lblCall.setEnabled(btnEnable);
		if (!btnEnable) {
			lblCall.setText(I18NUtil.getString("call_btn_callout"));
		} else {
			if (ableToCall == PhoneAgent.LineAvailableType.LINE_ONE) {
				lblCall.setText(I18NUtil.getString("call_btn_callout_line1_full"));
			} else if (ableToCall == PhoneAgent.LineAvailableType.LINE_TWO) {
				lblCall.setText(I18NUtil.getString("call_btn_callout_line2_full"));
			} else {
				lblCall.setText(I18NUtil.getString("call_btn_callout"));
			}
		}
	}

}
