/*
 * Paints the recording column of the check dialog's history table. Each call builds a fresh panel
 * tinted by selection state and, for a non-null cell value, centers a rounded label with the
 * localized play text in it; a null value gives an empty panel. The panel is only painted, so
 * clicks reach the table's own listeners instead.
 */
package com.torbeto.ezuc.client.outboundfilter;

import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.RoundedCornerLabel;
import com.torbeto.ezuc.client.resource.I18NUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

class RecordingCellRenderer implements TableCellRenderer {
	
	public RecordingCellRenderer() {
		
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		JPanel panel = new JPanel();
		if (isSelected) {
			panel.setBackground(table.getSelectionBackground());
		} else {
			panel.setBackground(table.getSelectionForeground());			
		}
		
		// Any non-null value gets the label; the dialog stores only RecordingItem objects or null
		// in this column.
		if (value != null) {
			RoundedCornerLabel btnPlay = new RoundedCornerLabel(I18NUtil.getString("call_btn_play"), null, UIConstants.BACKGROUND_UNJOINED_NORMAL, UIConstants.BACKGROUND_UNJOINED_OVER, UIConstants.BACKGROUND_UNJOINED_PRESSED, 28, 2);
			btnPlay.setForeground(Color.white);
			btnPlay.setToolTipText(I18NUtil.getString("call_btn_play"));
			btnPlay.setCursor(UIConstants.CURSOR_HAND);
	        btnPlay.addMouseListener(new MouseAdapter() {
	        	
	        	public void mousePressed(MouseEvent evt) {
	        	}
	        });
			panel.setLayout(new GridBagLayout());
			panel.add(btnPlay, new GridBagConstraints());
		}


		return panel;
	}
}
