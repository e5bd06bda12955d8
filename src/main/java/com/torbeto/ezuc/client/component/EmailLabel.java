/*
 * Shows an email address as a clickable label that turns blue while hovered and opens the desktop
 * mail client on a mouse press. The overridden setText keeps the stored address and the shown text
 * identical, so whatever text is displayed is also what gets mailed.
 */
package com.torbeto.ezuc.client.component;

import com.torbeto.ezuc.client.util.TextUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JLabel;

public class EmailLabel extends JLabel {
	
	public static Cursor CURSOR_HAND = new Cursor(Cursor.HAND_CURSOR);
	public static final Color COLOR_NORMAL = Color.DARK_GRAY;
	public static final Color COLOR_OVER = new Color(0, 128, 255);
	
	String email;
	
	public EmailLabel() {
		this("");
	}
	
	public EmailLabel(String email) {
		super(email);
		this.email = email;
		
		setForeground(COLOR_NORMAL);
		setCursor(CURSOR_HAND);
		addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent evt) {
				setForeground(COLOR_OVER);
			}
			
			public void mouseExited(MouseEvent evt) {
				setForeground(COLOR_NORMAL);
			}

			public void mousePressed(MouseEvent evt) {
				sendMail();
			}
		});
	
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
		// A blank address becomes empty text, and because setText also overwrites email, sendMail
		// then does nothing.
		setText(TextUtils.isBlank(email) ? "" : email);
	}
	
	@Override
	public void setText(String text) {
		// Any text change also replaces the address, so text set through the plain JLabel API is
		// still what gets mailed.
		email = text;
		super.setText(text);
	}
	
	private void sendMail() {
		if (TextUtils.isNotBlank(email)) {
			try {
				// Hands a mailto URI to the default mail application; a malformed address or a
				// missing mail handler only prints a stack trace.
				Desktop.getDesktop().mail(new URI("mailto:" + email));
			} catch (IOException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
	}
}
