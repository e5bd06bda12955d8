/*
 * Provides a rich-text message box for a chat room, with a context menu, keyboard shortcuts,
 * clipboard and drag-and-drop routing, @-mention insertion and emoticon icons. Clipboard content
 * is routed by its data flavor: file lists and images go to SelectFileHandler with the file
 * callback, and text is inserted at the selection. Typing '@' asks the callback for contacts and
 * inserts their names. Outgoing text is rebuilt by swapping each embedded icon back to its key,
 * and pending text is turned into icons the same way in reverse. Enter-key bindings depend on the
 * stored return policy, and onClose strips listeners and key bindings.
 */
package com.torbeto.ezuc.client.chat;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.chat.roomimpl.Chatroom;
import com.torbeto.ezuc.client.chat.roomimpl.ListenerCleaner;
import com.torbeto.ezuc.client.component.HintTextPane;
import com.torbeto.ezuc.client.component.UCUploadFileChooser;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.util.FileSelectionCallback;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.StyleConstants;

/**
 * A hint pane whose constructor must assign the callbacks before initGUI, because initGUI passes
 * them into the drop target and the actions it builds.
 */
@SuppressWarnings("serial")
public class MessageInput extends HintTextPane {

	/**
	 * Popup menu items are built in initMenu; checkPopup re-enables them against the current
	 * selection and clipboard each time the menu is shown.
	 */
	private JPopupMenu popupMenuMessage;
	private JMenuItem miCut;
	private JMenuItem miCopy;
	private JMenuItem miPaste;
	private JMenuItem miDelete;
	private JMenuItem miSelectAll;
	/**
	 * Used for the send action, for focus loss (after a null check) and, with no null check, for
	 * contact picking after '@'.
	 */
	private MessageInputCallback callback;
	private FileSelectionCallback fileCallback;
	/**
	 * Created in initGUI, bound to keystrokes by updateActionMap, and detached from their
	 * listeners in onClose.
	 */
	private ClearMessageAction clearMsgAction = null;
	private SendMessageAction sendMsgAction = null;
	private AppendLineAction appendLineAction = null;
	private MessageDropperField dropperField = null;
	/**
	 * Registered on this pane so drops reach MessageDropper with the same dropper field and file
	 * callback.
	 */
	private DropTarget mDropTarget;

	public interface MessageInputCallback {
		public void onSendMessage(String text);

		/**
		 * A null return means nothing is inserted after the typed '@'.
		 */
		public List<LiteContact> pickContact();

		public void focusLost();
	}

	public MessageInput(MessageInputCallback callback, FileSelectionCallback fileCallback, MessageDropperField dropperField) {
		// The hint font passed here is separate from the body font, which initGUI then sets to the
		// 16-point plain font.
		super(I18NUtil.getString("chat_fun_send_msg"), UIConstants.FONT_14_PLAIN);
		this.callback = callback;
		this.fileCallback = fileCallback;
		this.dropperField = dropperField;
		initGUI();
		initMenu();
	}

	private void initGUI() {
		setFont(UIConstants.FONT_16_PLAIN);
		setBorder(Chatroom.BORDER_TXT_MESSAGE);

		// Both press and release are checked because platforms differ in which of the two reports
		// isPopupTrigger.
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				if (MessageInput.this.isEnabled()) {
					checkPopup(evt);
				}
			}

			@Override
			public void mouseReleased(MouseEvent evt) {
				if (MessageInput.this.isEnabled()) {
					checkPopup(evt);
				}
			}

			private void checkPopup(MouseEvent evt) {

				// Example: with "hello" selected, Cut, Copy and Delete are enabled; Paste is
				// enabled only when hasClipboardContents returns true.
				if (evt.isPopupTrigger()) {
					String selection = getSelectedText();
					boolean hasSelection = TextUtils.isNotBlank(selection);
					miCut.setEnabled(hasSelection);
					miCopy.setEnabled(hasSelection);
					miDelete.setEnabled(hasSelection);
					boolean hasContent = hasClipboardContents();
					miPaste.setEnabled(hasContent);

					popupMenuMessage.show(MessageInput.this, evt.getX(), evt.getY());
				}
			}
		});

		addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
			}

			@Override
			public void focusLost(FocusEvent e) {
				if (callback != null) {
					callback.focusLost();
				}
			}
		});
		mDropTarget = new DropTarget(this, new MessageDropper(dropperField, fileCallback));
		clearMsgAction = new ClearMessageAction(this);
		sendMsgAction = new SendMessageAction(this, callback);
		appendLineAction = new AppendLineAction(this);
		// Must run after the three actions exist; otherwise the keystrokes would be bound to null
		// actions.
		updateActionMap();
	}

	private void initMenu() {
		miCut = new JMenuItem();
		miCut.setText(I18NUtil.getString("common_btn_cut"));
		miCut.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				String selection = getSelectedText();
				// Puts the selection on the system clipboard with no owner, then removes it from
				// the pane.
				StringSelection stringSelection = new StringSelection(selection);
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				clipboard.setContents(stringSelection, null);

				replaceSelection("");
			}
		});

		miCopy = new JMenuItem();
		miCopy.setText(I18NUtil.getString("common_btn_copy"));
		miCopy.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				String selection = getSelectedText();
				StringSelection stringSelection = new StringSelection(selection);
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				clipboard.setContents(stringSelection, null);
			}
		});

		miPaste = new JMenuItem();
		miPaste.setText(I18NUtil.getString("common_btn_paste"));
		miPaste.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				try {
					Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
					// Flavors are tried in order: file list, then text, then image. A clipboard
					// offering both files and text therefore goes to the file handler. File and
					// image handling is deferred to the event queue, and any failure is printed
					// and ignored.
					Transferable trans = clipboard.getContents(clipboard);
					if (trans.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
						final List<File> files = (List<File>) trans.getTransferData(DataFlavor.javaFileListFlavor);
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								SelectFileHandler.handleSelectedFileList(files, fileCallback);
							}
						});
					} else if (trans.isDataFlavorSupported(DataFlavor.stringFlavor)) {
						String text = (String) trans.getTransferData(DataFlavor.stringFlavor);
						replaceSelection(text);
					} else if (trans.isDataFlavorSupported(DataFlavor.imageFlavor)) {
						final Image image = (Image) trans.getTransferData(DataFlavor.imageFlavor);
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								SelectFileHandler.handleSelectedFileList(image, fileCallback);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		miDelete = new JMenuItem();
		miDelete.setText(I18NUtil.getString("common_btn_delete"));
		miDelete.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				replaceSelection("");
			}
		});

		miSelectAll = new JMenuItem();
		miSelectAll.setText(I18NUtil.getString("chat_btn_content_select_all"));
		miSelectAll.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				selectAll();
			}
		});

		popupMenuMessage = new JPopupMenu();
		popupMenuMessage.add(miCut);
		popupMenuMessage.add(miCopy);
		popupMenuMessage.add(miPaste);
		popupMenuMessage.add(miDelete);
		popupMenuMessage.addSeparator();
		popupMenuMessage.add(miSelectAll);

		// Keyboard handling for paste and @-mentions; each handler ignores events while the pane
		// is disabled.
		addKeyListener(new KeyListener() {

			@Override
			public void keyTyped(KeyEvent e) {
				// Logs every keystroke event, including when the pane is disabled.
				Log.d(MessageInput.class.getSimpleName(), "keyTyped==>" + e);
				if (!isEnabled()) {
					return;
				}
				handleKeyEvent(e);
			}

			@Override
			public void keyPressed(KeyEvent e) {
				Log.d(MessageInput.class.getSimpleName(), "keyPressed==>" + e);
				if (!isEnabled()) {
					return;
				}
				// Ctrl or Meta with either key code runs the same flavor routing as the Paste menu
				// item. Here, though, an image is handed over immediately rather than through
				// invokeLater.
				if ((e.getKeyCode() == KeyEvent.VK_V || e.getKeyCode() == 16789778) && (e.isControlDown() || e.isMetaDown())) {
					try {
						Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
						Transferable trans = clipboard.getContents(clipboard);
						if (trans.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
							final List<File> files = (List<File>) trans.getTransferData(DataFlavor.javaFileListFlavor);
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									SelectFileHandler.handleSelectedFileList(files, fileCallback);
								}
							});
						} else if (trans.isDataFlavorSupported(DataFlavor.stringFlavor)) {
							String text = (String) trans.getTransferData(DataFlavor.stringFlavor);
							replaceSelection(text);
						} else if (trans.isDataFlavorSupported(DataFlavor.imageFlavor)) {
							Image image = (Image) trans.getTransferData(DataFlavor.imageFlavor);
							SelectFileHandler.handleSelectedFileList(image, fileCallback);
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}

			@Override
			public void keyReleased(KeyEvent e) {
				Log.d(MessageInput.class.getSimpleName(), "keyReleased==>" + e);
				if (!isEnabled()) {
					return;
				}
			}

			private void handleKeyEvent(KeyEvent e) {
				// Both the ASCII '@' and the full-width '＠' start a mention.
				if (e.getKeyChar() == '@' || e.getKeyChar() == '＠') {
					boolean skipPop = false;
					final char eventChar = e.getKeyChar();
					int index = getCaretPosition();
					// Skips the picker when the character before the caret is a letter or digit.
					// Example: after "abc12", typing '@' finds '2' and opens nothing. At caret 0
					// there is no previous character, so the picker opens.
					if (index >= 1) {
						try {
							String x = getDocument().getText(index - 1, 1);
							Pattern pattern = Pattern.compile("^[0-9a-zA-Z]+$");
							Matcher matcher = pattern.matcher(x);
							if (matcher.matches()) {
								skipPop = true;
							}
						} catch (BadLocationException e1) {
							e1.printStackTrace();
						}
					}
					if (!skipPop) {
						// Deferred so that the typed '@' is already in the document when the names
						// are inserted at the caret; the same character is reused as separator.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								String keyChar = "@";
								if (eventChar == '＠') {
									keyChar = "＠";
								}

								List<LiteContact> contactList = callback.pickContact();
								if (contactList != null) {
									// Builds "A @B @C " for three picked contacts. The first name
									// follows the '@' the user typed, and each later name gets its
									// own '@' prefix.
									StringBuffer b = new StringBuffer();
									for (int i = 0; i < contactList.size(); i++) {
										LiteContact contact = contactList.get(i);
										// The contact with this id is written as the literal "All"
										// instead of a looked-up short name.
										if (contact.getId().longValue() == -10000L) {
											String name = "All";
											if (name != null) {
												if (i != 0) {
													b.append(keyChar);
												}
												b.append(name + " ");
											}
										} else {
											String name = ContactManager.getContactShortName(UCChatClient.context, contact);
											if (name != null) {
												if (i != 0) {
													b.append(keyChar);
												}
												b.append(name + " ");
											}
										}
									}
									try {
										// Inserted at the caret as it stands when the deferred
										// task runs.
										getDocument().insertString(getCaretPosition(), b.toString(), null);
									} catch (BadLocationException e1) {
										e1.printStackTrace();
									}
								}
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Does nothing, so a call to paste() inserts nothing. Clipboard content enters only through
	 * the Ctrl/Meta+V handler, the Paste menu item and the drop target.
	 */
	@Override
	public void paste() {
	}

	/**
	 * Returns true for any text or image flavor. For a file list, it returns true only if some
	 * file's extension is in the image, document, audio or video type sets, so an empty list or
	 * all-unknown extensions gives false. Any exception also gives false.
	 */
	public boolean hasClipboardContents() {
		try {
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			Transferable trans = clipboard.getContents(clipboard);
			if (trans.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				List<File> files = (List<File>) trans.getTransferData(DataFlavor.javaFileListFlavor);
				for (File file : files) {
					String fileExt = UCUploadFileChooser.getFileExtension(file);
					if (UCUploadFileChooser.IMAGE_TYPES.contains(fileExt)) {
						return true;
					} else if (UCUploadFileChooser.DOCUMENT_TYPES.contains(fileExt)) {
						return true;
					} else if (UCUploadFileChooser.AUDIO_TYPES.contains(fileExt)) {
						return true;
					} else if (UCUploadFileChooser.VIDEO_TYPES.contains(fileExt)) {
						return true;
					}
				}
			} else if (trans.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				return true;
			} else if (trans.isDataFlavorSupported(DataFlavor.imageFlavor)) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;

	}

	/**
	 * Returns the plain document text with each embedded icon, which occupies one character
	 * position, replaced by its icon description. Example: "ab", an icon, then "c" becomes "ab" +
	 * key + "c".
	 */
	public String getMessageTextWithIconKey() {
		final String ELEM = "$ename";
		final String ICON = "icon";
		final String COMP = "component";

		Document doc = getDocument();
		String docText = null;
		try {
			docText = doc.getText(0, doc.getLength());
		} catch (BadLocationException e) {
			e.printStackTrace();
		}

		List<IconLocation> iconLocations = new ArrayList<IconLocation>();
		Element element;
		ElementIterator iterator = new ElementIterator(doc);

		while ((element = iterator.next()) != null) {
			AttributeSet as = element.getAttributes();

			// insertIcon marks icon elements with the element-name attribute "$ename" set to
			// "icon", which is what this test matches.
			if (as.containsAttribute(ELEM, ICON)) {
				ImageIcon icon = (ImageIcon) StyleConstants.getIcon(as);
				// The description holds the emoticon key set in handleText.
				iconLocations.add(new IconLocation(element.getStartOffset(), icon.getDescription()));
			}
			if (as.containsAttribute(ELEM, COMP)) {
			}
		}

		int iconCount = iconLocations.size();
		// Replacing from the last icon backwards keeps earlier offsets valid while each
		// replacement changes the text length.
		for (int i = iconCount - 1; i >= 0; i--) {
			IconLocation iconLoc = iconLocations.get(i);
			docText = docText.substring(0, iconLoc.index) + iconLoc.iconKey + docText.substring(iconLoc.index + 1);
		}
		return docText;

	}

	/**
	 * Public so it can be called again after the return policy changes; each put overwrites the
	 * earlier binding for the same keystroke.
	 */
	public void updateActionMap() {

		// Hook up my action to the Escape key
		this.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "myEsc");
		this.getActionMap().put("myEsc", clearMsgAction);

		// Hook up my action to the Alt + S key
		this.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.ALT_DOWN_MASK), "Alt+S");
		this.getActionMap().put("Alt+S", sendMsgAction);

		// Hook up my action to the Shift + Enter key
		this.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_DOWN_MASK), "Shift+Enter");
		this.getActionMap().put("Shift+Enter", appendLineAction);

		// Hook up sending to either the Enter key or the Ctrl + Enter key
		PreferencesUtil.ReturnPolicy returnPolicy = PreferencesUtil.getReturnPolicy();
		// returnOnly makes Enter send and Ctrl+Enter add a line; ctrlReturn swaps the two. Any
		// other value adds no Enter binding, leaving whatever was mapped before.
		switch (returnPolicy) {
		case returnOnly:
			this.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "myEnter");
			this.getActionMap().put("myEnter", sendMsgAction);
			// Hook up my action to the Ctrl + Enter key
			this.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.CTRL_DOWN_MASK), "Ctrl+Enter");
			this.getActionMap().put("Ctrl+Enter", appendLineAction);
			break;
		case ctrlReturn:
			this.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "myEnter");
			this.getActionMap().put("myEnter", appendLineAction);
			// Hook up my action to the Ctrl + Enter key
			this.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.CTRL_DOWN_MASK), "Ctrl+Enter");
			this.getActionMap().put("Ctrl+Enter", sendMsgAction);
			break;
		default:
			break;
		}
	}

	/**
	 * Blank input clears the pane. Other text is inserted at the caret without clearing what is
	 * already there, and failures are printed and ignored.
	 */
	public void setPendingText(String pendingMsg) {
		if (TextUtils.isBlank(pendingMsg)) {
			setText("");
			return;
		}
		try {
			handleText(pendingMsg);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Splits the text on emoticon matches and inserts each piece at the current caret. The pieces
     * land in order only while the caret advances past each insertion. Example: "a", a match, then
     * "b" inserts "a", the icon, then "b".
     */
    private void handleText(String text) throws Exception {
		int lastIndex = 0;
		Matcher m = Chatroom.PATTERN_EMOTICON.matcher(text);
		while (m.find()) {
			final int s = m.start();
			final int e = m.end();
			String prefix = text.substring(lastIndex, s);
            String emoticonKey = text.substring(s, e);
            getDocument().insertString(getCaretPosition(), prefix, null);
            
            boolean isHandle = false;

            // Only keys with these prefixes and a non-blank small-icon path become icons; any
            // other match is inserted as literal text.
            if (emoticonKey.startsWith("[emoticon_") || emoticonKey.startsWith("[emo")) {
    		    // Check Image
    			String iconPath = ChatRoomManager.getEmoticonSmallPath(emoticonKey);
    			if (TextUtils.isNotBlank(iconPath)) {
                    ImageIcon eIcon = GraphicUtil.getScaledIcon(iconPath, 16, 16);
                    // The description carries the key, so getMessageTextWithIconKey can turn the
                    // icon back into text.
                    eIcon.setDescription(emoticonKey);
                    insertIcon(eIcon);
                    isHandle = true;
                }
            } 

            if (!isHandle) {
                getDocument().insertString(getCaretPosition(), emoticonKey, null);
            }

			// Marks where the next plain-text piece begins.
			lastIndex = e;
		}

		// The text after the last match, or the whole text when nothing matched.
		String finalStr = text.substring(lastIndex);
        getDocument().insertString(getCaretPosition(), finalStr, null);
    }
    
    /**
     * Detaches the menu-item and action listeners and empties the input and action maps, so every
     * shortcut bound by updateActionMap stops working. Call this only once the input is being
     * discarded.
     */
    public void onClose() {

        ListenerCleaner.cleanActionListner(miCut);
        ListenerCleaner.cleanActionListner(miCopy);
        ListenerCleaner.cleanActionListner(miPaste);
        ListenerCleaner.cleanActionListner(miDelete);
        ListenerCleaner.cleanActionListner(miSelectAll);
    
		ListenerCleaner.cleanPropertyChangeListener(clearMsgAction);
		ListenerCleaner.cleanPropertyChangeListener(sendMsgAction);
		ListenerCleaner.cleanPropertyChangeListener(appendLineAction);

		getInputMap().clear();
        getActionMap().clear();
    }

}
