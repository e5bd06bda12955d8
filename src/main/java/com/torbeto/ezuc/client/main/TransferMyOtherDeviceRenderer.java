/*
 * Renders Device entries in a list as a type label followed by either the device ID or the
 * description. It reuses DefaultListCellRenderer for selection colors and focus.
 */
package com.torbeto.ezuc.client.main;

import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.mobile.ezuc.bean.Device;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class TransferMyOtherDeviceRenderer implements ListCellRenderer<Device> {
	protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();
	
	@Override
	public Component getListCellRendererComponent(JList<? extends Device> list, Device device, int index,
			boolean isSelected, boolean cellHasFocus) {
		// The default renderer supplies the standard colors. Its text is replaced below only when
		// the device is not null, so a null entry keeps the default text.
		JLabel renderer = (JLabel) defaultRenderer.getListCellRendererComponent(list, device, index, isSelected, cellHasFocus);
		if(device != null) {
			// Only the hard phone branch appends this note, for example producing "<hardphone
			// label> <id> (<not registered label>)".
			String regInfo = "";
			if (!device.isRegistered())
				regInfo = " (" + I18NUtil.getString("logindevice_not_registered") + ")";
			
			// Device type 0 is a hard phone, 1 is a mobile, anything else a desktop client
			if(device.getDeviceType() == 0) {
				renderer.setText(I18NUtil.getString("logindevice_type_hardphone") + " " +device.getDeviceId() + regInfo);
			} else if(device.getDeviceType() == 1) {
				renderer.setText(I18NUtil.getString("logindevice_type_mobile") + " " +device.getDescr());
			} else {
				renderer.setText(I18NUtil.getString("logindevice_type_desktop") + " " +device.getDescr());
			}
		}
		return renderer;
	}

}
