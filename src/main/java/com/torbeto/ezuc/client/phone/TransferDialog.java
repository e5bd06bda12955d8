/*
 * Builds a modal dialog listing the places a call on one line can be sent, and performs the chosen
 * transfer when the user confirms. Rows are added top to bottom: other transferable call lines,
 * satisfaction surveys, recent extensions, a typed extension, park (when ApiVersion.isApi28Later()
 * is true), favorite contacts, then the user's other devices. A row is skipped when its source
 * data is empty, except the typed-extension row, which is always built. Every radio button joins
 * one ButtonGroup, and the confirm handler checks which is selected before calling
 * PhoneAgent.transfer, WebAgent.makeTwoStepTransfer or WebAgent.parkCall and hiding the dialog.
 */
package com.torbeto.ezuc.client.phone;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.web.LiteSite;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.GenericDialog;
import com.torbeto.ezuc.client.main.TransferItemBean;
import com.torbeto.ezuc.client.main.TransferItemRenderer;
import com.torbeto.ezuc.client.main.TransferMyOtherDeviceRenderer;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.mobile.ezuc.agent.CallLine;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.Device;
import com.torbeto.mobile.ezuc.db.UCDBGroup;
import com.torbeto.mobile.ezuc.db.UCDBSite;
import com.torbeto.mobile.ezuc.manager.DeviceManager;
import com.torbeto.mobile.ezuc.manager.SiteManager;
import com.torbeto.mobile.ezuc.util.ApiVersion;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The constructor builds the whole UI in one pass, so the rows reflect preferences, favorites and
 * device data as they were at construction and do not refresh while the dialog stays open.
 */
public class TransferDialog extends GenericDialog {

    private static final long serialVersionUID = 2005755156175398787L;
    
    private JScrollPane jScrollPane;
    private JPanel mainPanel;
    private JButton btnConfirm;

    /**
     * Shared by every transfer radio button so at most one is selected at a time; the confirm
     * handler relies on this to act on a single target.
     */
    private ButtonGroup transferButtonGroup = new ButtonGroup();
    
    /**
     * These radio-button fields stay null when their row is not built, except the typed-extension
     * button, which is always created; the confirm handler null-checks each one before calling
     * isSelected.
     */
    private JRadioButton transferToLastExtenRadioBtn;
    private JRadioButton transferToSatisfactionRadioBtn;
    private JRadioButton transferToExtenRadioBtn;
    private JRadioButton parkCallRadioBtn;
    private JRadioButton transferToMyFavoriateRadioBtn;
    private JRadioButton transferToMyDeviceRadioBtn;
    /**
     * Text input for the typed-extension row; its trimmed content is the transfer target and is
     * also saved as a recent extension.
     */
    private JTextField extFiled;
    
    /**
     * Index of the call line being transferred; it is passed to getOtherLineAbleToTransfer,
     * getCallLine and transfer.
     */
    private int mLine;
    
    /**
     * Filled once during construction with one TransferItemBean per favorite-contact extension,
     * holding the display name and the number to dial.
     */
    private JComboBox<TransferItemBean> myFavoriateBox;
    private DefaultComboBoxModel<TransferItemBean> myFavoriateModel = new DefaultComboBoxModel<TransferItemBean>();
    
    /**
     * Holds the strings from PreferencesUtil.getLastExtenList in the order that list returns them.
     */
    private JComboBox<String> myLastExtenBox;
    private DefaultComboBoxModel<String> myLastExtenModel = new DefaultComboBoxModel<String>();


    /**
     * Holds only survey entries whose siteId matches the current PBX site, in JSON order.
     */
    private JComboBox<TransferItemBean> satisfactionBox;
    private DefaultComboBoxModel<TransferItemBean> satisfactionModel = new DefaultComboBoxModel<TransferItemBean>();
    
    /**
     * Parallel to lineRadioBtnList: the button at index i is created in the same loop iteration as
     * lineList.get(i), so the confirm handler maps a selected button back to its call line by
     * index.
     */
    private List<CallLine> lineList;
    private List<JRadioButton> lineRadioBtnList = new ArrayList<JRadioButton>();
    
    /**
     * Holds the user's devices that pass the filter in initGUI, in the map's iteration order.
     */
    private JComboBox<Device> myOtherDeviceBox;
    private DefaultComboBoxModel<Device> myOtherDeviceModel = new DefaultComboBoxModel<Device>();
    
    
    /**
     * mLine is assigned before initGUI runs because building the rows reads it.
     */
    public TransferDialog(JFrame frame, int line) {
    	super(frame);
    	mLine = line;
        initGUI();
    }
    
    /**
     * Builds each row as a FlowLayout panel holding a radio button and, optionally, a combo box or
     * text field. The row panels are placed in one GridBagLayout column inside a scroll pane, and
     * OK and Cancel sit below it.
     */
    private void initGUI() {
        try {
        	setTitle(I18NUtil.getString("transfer_dialog_label"));
        	setModal(true);
        	setLocationRelativeTo(null);
            
        	BorderLayout thisLayout = new BorderLayout();
            setLayout(thisLayout);
            
            setBackground(UIConstants.COLOR_DIALOG_BACKGROUND);
            
            jScrollPane = new JScrollPane();
            jScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
            jScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            add(jScrollPane, BorderLayout.CENTER);
            jScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            jScrollPane.getVerticalScrollBar().setUnitIncrement(20);
            
            mainPanel = new JPanel();
            mainPanel.setOpaque(false);
            mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            jScrollPane.setViewportView(mainPanel);
            
            GridBagLayout mainLayout = new GridBagLayout();
            mainPanel.setLayout(mainLayout);
           
            
            // Next free GridBagLayout row. Each added row post-increments it, so rows stack in
            // build order and the trailing filler gets the last index.
            int y = 0;
            JPanel radioPanel;
            
            // Only the line, satisfaction, last-extension, typed-extension and park rows consult
            // this flag. The favorites and device rows never become the default selection.
            boolean selected = false;//make sure only one default
            
            
            // A null or empty result adds no line rows, and the first row built after that becomes
            // the default.
            lineList = PhoneAgent.getInstance().getOtherLineAbleToTransfer(mLine);
            if(lineList != null && lineList.size() > 0) {
                for(final CallLine callLine : lineList) {
                    radioPanel = new JPanel();
                    radioPanel.setOpaque(false);  
                    FlowLayout layout = new FlowLayout();
                    layout.setAlignment(FlowLayout.LEADING);
                    radioPanel.setLayout(layout);
                    
                    final JRadioButton transferToLineRadioBtn = new JRadioButton();
                    lineRadioBtnList.add(transferToLineRadioBtn);                
                    radioPanel.add(transferToLineRadioBtn);
                    mainPanel.add(radioPanel, new GridBagConstraints(0, y++, 1, 1, 1.0, 0.0, 
                            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
                            new Insets(5, 10, 5, 10), 0, 0));
                    
                    // The displayed line number is the zero-based id plus one, so lineId 0 appears
                    // as "1" next to the line's main display name.
                    String transLineText = String.format(I18NUtil.getString("transfer_dialog_line_label"), String.valueOf(callLine.getLineId() + 1), callLine.getLineInfo().getMainDispName());
                    
                    transferToLineRadioBtn.setText(transLineText);
                    transferToLineRadioBtn.setOpaque(false);
                    transferToLineRadioBtn.setFont(UIConstants.FONT_14_PLAIN);
                    
                    if(!selected) {
                        transferToLineRadioBtn.setSelected(true);
                        selected = true;
                    }
                    
                    transferButtonGroup.add(transferToLineRadioBtn);
                }
            }
            
            // A blank setting skips the survey row entirely. Malformed JSON throws, which ends the
            // build in the catch at the bottom, so the rows after this point are not added.
            String satis = PreferencesUtil.getSatisfactionSetting(UCChatClient.context);
            if(StringUtils.isNotBlank(satis)) {
                JSONObject obj = new JSONObject(satis);
                if(obj.has("satisfactionSurveyList")) {
                    radioPanel = new JPanel();
                    radioPanel.setOpaque(false);  
                    FlowLayout layout = new FlowLayout();
                    layout.setAlignment(FlowLayout.LEADING);
                    radioPanel.setLayout(layout);
                    mainPanel.add(radioPanel, new GridBagConstraints(0, y++, 1, 1, 1.0, 0.0, 
                            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
                            new Insets(5, 10, 5, 10), 0, 0));
                    
                    transferToSatisfactionRadioBtn = new JRadioButton();
                    radioPanel.add(transferToSatisfactionRadioBtn);
                    transferToSatisfactionRadioBtn.setText(I18NUtil.getString("transfer_dialog_satisfaction_label"));
                    transferToSatisfactionRadioBtn.setOpaque(false);
                    transferToSatisfactionRadioBtn.setFont(UIConstants.FONT_14_PLAIN);
                    
                    if(!selected) {
                        transferToSatisfactionRadioBtn.setSelected(true);
                        selected = true;
                    }
                    transferButtonGroup.add(transferToSatisfactionRadioBtn);
                    
                    satisfactionBox = new JComboBox<TransferItemBean>();
                    satisfactionBox.setFont(UIConstants.FONT_14_PLAIN);
                    satisfactionBox.setRenderer(new TransferItemRenderer());
                    // Picking a survey in the combo box also selects its radio button, so the user
                    // need not click both.
                    satisfactionBox.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            transferToSatisfactionRadioBtn.setSelected(true);
                        }
                    });
                    // Surveys are filtered to the PBX site the SIP account uses.
                    long mySiteId = PreferencesUtil.getSipUsePbxSite(UCChatClient.context);
                    JSONArray ary = obj.getJSONArray("satisfactionSurveyList");
                    TransferItemBean targetItem = null;
                    for(int i = 0; i < ary.length(); i ++) {
                        JSONObject item = ary.getJSONObject(i);
                        String name = "";
                        String ext = "";
                        
                        // Entries lacking siteId are skipped. An entry with siteId 3 is dropped
                        // when mySiteId is 5, and kept when mySiteId is also 3.
                        if(!item.has("siteId")) {
                            continue;
                        }
                        int siteId = item.getInt("siteId");
                        if(mySiteId != siteId) {
                            continue;
                        }
                        
                        // A missing name or ext leaves that field as an empty string rather than
                        // skipping the entry.
                        if(item.has("name")) {
                            name = item.getString("name");
                        }
                        if(item.has("ext")) {
                            ext = item.getString("ext");
                        }
                        TransferItemBean bean = new TransferItemBean(name, ext);
                        satisfactionModel.addElement(bean);
                        
                        // If several entries set defaultSurvey true, the last one in the array
                        // wins.
                        if(item.has("defaultSurvey") && item.getBoolean("defaultSurvey")) {
                            targetItem = bean;
                        }
                    }
                    
                    // When no entry is marked default, the model keeps its own selection, which
                    // for DefaultComboBoxModel is the first element added.
                    if(targetItem != null) {
                        satisfactionModel.setSelectedItem(targetItem);
                    }
                    satisfactionBox.setModel(satisfactionModel);
                    radioPanel.add(satisfactionBox);
                }
            }
            
            // The returned list is dereferenced with size() directly, so a null result throws and
            // lands in the catch below.
            List<String> extenList = PreferencesUtil.getLastExtenList(UCChatClient.context);
            if(extenList.size() > 0) {    
                radioPanel = new JPanel();
                radioPanel.setOpaque(false);  
                FlowLayout layout = new FlowLayout();
                layout.setAlignment(FlowLayout.LEADING);
                radioPanel.setLayout(layout);
                mainPanel.add(radioPanel, new GridBagConstraints(0, y++, 1, 1, 1.0, 0.0, 
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
                        new Insets(5, 10, 5, 10), 0, 0));
                
                transferToLastExtenRadioBtn = new JRadioButton();
                radioPanel.add(transferToLastExtenRadioBtn);
                transferToLastExtenRadioBtn.setText(I18NUtil.getString("transfer_dialog_last_ext_label"));
                transferToLastExtenRadioBtn.setOpaque(false);
                transferToLastExtenRadioBtn.setFont(UIConstants.FONT_14_PLAIN);
                
                if(!selected) {
                    transferToLastExtenRadioBtn.setSelected(true);
                    selected = true;
                }
                transferButtonGroup.add(transferToLastExtenRadioBtn);
                
                myLastExtenBox = new JComboBox<String>();
                myLastExtenBox.setFont(UIConstants.FONT_14_PLAIN);
                // Choosing a recent extension selects the last-extension radio button.
                myLastExtenBox.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        transferToLastExtenRadioBtn.setSelected(true);
                    }
                });
                for(String exten : extenList) {
                    myLastExtenModel.addElement(exten);
                }
                myLastExtenBox.setModel(myLastExtenModel);
                radioPanel.add(myLastExtenBox);
            }
            
            // The typed-extension row has no data condition; it is always added.
            radioPanel = new JPanel();
            radioPanel.setOpaque(false);  
            FlowLayout layout = new FlowLayout();
            layout.setAlignment(FlowLayout.LEADING);
            radioPanel.setLayout(layout);
            mainPanel.add(radioPanel, new GridBagConstraints(0, y++, 1, 1, 1.0, 0.0, 
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
                    new Insets(5, 10, 5, 10), 0, 0));
            
            transferToExtenRadioBtn = new JRadioButton();
            radioPanel.add(transferToExtenRadioBtn);
            transferToExtenRadioBtn.setText(I18NUtil.getString("transfer_dialog_ext_label"));
            transferToExtenRadioBtn.setOpaque(false);
            transferToExtenRadioBtn.setFont(UIConstants.FONT_14_PLAIN);

            if(!selected) {
                transferToExtenRadioBtn.setSelected(true);
                selected = true;
            }
            
            transferButtonGroup.add(transferToExtenRadioBtn);

            extFiled = new JTextField();
            // Input methods are disabled on this field, so typed characters go straight into the
            // field.
            extFiled.enableInputMethods(false);
            extFiled.setPreferredSize(new Dimension(100, 28));
            radioPanel.add(extFiled);
            extFiled.setFont(UIConstants.FONT_14_PLAIN);
            // Typing any character in the field selects the typed-extension radio button. Pasting
            // or other edits that fire no key events do not.
            extFiled.addKeyListener(new KeyListener() {
                @Override
                public void keyTyped(KeyEvent e) {
                    transferToExtenRadioBtn.setSelected(true);
                }
                @Override
                public void keyPressed(KeyEvent e) { }
                @Override
                public void keyReleased(KeyEvent e) { }
            });
            
            // The park row appears only when this version check passes. Without it,
            // parkCallRadioBtn stays null and its confirm branch is skipped.
            if(ApiVersion.isApi28Later()) {
            	 // 停泊 (Park call)
                radioPanel = new JPanel();
                radioPanel.setOpaque(false);  
                FlowLayout layout1 = new FlowLayout();
                layout1.setAlignment(FlowLayout.LEADING);
                radioPanel.setLayout(layout1);
                mainPanel.add(radioPanel, new GridBagConstraints(0, y++, 1, 1, 1.0, 0.0, 
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
                        new Insets(5, 10, 5, 10), 0, 0));
                
                parkCallRadioBtn = new JRadioButton();
                radioPanel.add(parkCallRadioBtn);
                parkCallRadioBtn.setText(I18NUtil.getString("transfer_dialog_park_call"));
                parkCallRadioBtn.setOpaque(false);
                parkCallRadioBtn.setFont(UIConstants.FONT_14_PLAIN);
                
                if(!selected) {
                    parkCallRadioBtn.setSelected(true);
                    selected = true;
                }
                
                transferButtonGroup.add(parkCallRadioBtn);
            }
           
            
            
            // 我的最愛
            ArrayList<LiteContact> empList = new ArrayList<LiteContact>();
			// The favorites query can return mixed object types; only LiteContact entries are
			// kept.
			List<Object> resultList = UCDBGroup.findMyFavoriteGroup(UCChatClient.context, null, false, false);
			
			if(resultList != null) {
				for(Object item : resultList) {
					if(item instanceof LiteContact) {
						empList.add((LiteContact)item);
					}
				}
			}
			
			if(empList.size() > 0) {    
                radioPanel = new JPanel();
                radioPanel.setOpaque(false);  
                FlowLayout layout1 = new FlowLayout();
                layout1.setAlignment(FlowLayout.LEADING);
                radioPanel.setLayout(layout1);
                mainPanel.add(radioPanel, new GridBagConstraints(0, y++, 1, 1, 1.0, 0.0, 
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
                        new Insets(5, 10, 5, 10), 0, 0));
                
                transferToMyFavoriateRadioBtn = new JRadioButton();
                radioPanel.add(transferToMyFavoriateRadioBtn);
                transferToMyFavoriateRadioBtn.setText(I18NUtil.getString("transfer_dialog_my_favoriate_label"));
                // Favorites are never the default choice, even when no earlier row exists.
                transferToMyFavoriateRadioBtn.setSelected(false);
                transferToMyFavoriateRadioBtn.setOpaque(false);
                transferToMyFavoriateRadioBtn.setFont(UIConstants.FONT_14_PLAIN);
                
                transferButtonGroup.add(transferToMyFavoriateRadioBtn);
                
                myFavoriateBox = new JComboBox<TransferItemBean>();
                myFavoriateBox.setFont(UIConstants.FONT_14_PLAIN);
                myFavoriateBox.setRenderer(new TransferItemRenderer());
                // Choosing a favorite entry selects the favorites radio button.
                myFavoriateBox.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        transferToMyFavoriateRadioBtn.setSelected(true);
                    }
                });
                
                // Contacts with a null or empty extension list add nothing. Each valid extension
                // becomes its own combo entry, so one contact can appear several times.
                for(LiteContact contact : empList) {
                	List<String> extList = contact.getExtList();
                	if(extList == null || extList.size() == 0) {
                		continue;
                	}
                	for(String s : extList) {
                		// Each entry is expected as "<sitePrefix>_<ext>". For example, "12_305"
                		// yields prefix "12" and extension "305", while entries that do not split
                		// into exactly two parts are ignored.
                		String[] siext = s.split("_");
						if(siext.length == 2) {
							String destSitePrefix = siext[0];
							String destSiteExt = siext[1];
							// The site is looked up by prefix and converted to a dial prefix. For
							// the caller's own site, or an unknown prefix, the prefix is "", so
							// "12_305" dials "305". For another site with prefix "9", it dials
							// "9305".
							LiteSite targetSite = UCDBSite.getSiteByPrefix(UCChatClient.context, destSitePrefix);
        					String[] sitePrefix = getCrossSitePrefix(UCChatClient.context, targetSite);
        					String numberToDial = sitePrefix[0] + destSiteExt;
        					
        					myFavoriateModel.addElement(new TransferItemBean(contact.getDispName(), numberToDial));
						}
                	}
                	
                }
                myFavoriateBox.setModel(myFavoriateModel);
                radioPanel.add(myFavoriateBox);
            }
           
           
            
            
            // Identifies this client's own device so it can be left out of the other-devices list;
            // "" is the default when the preference is unset.
            String localMachineId = PreferencesUtil.getString(UCChatClient.context, "SIP_USER_NAME", "");
			long mySiteId = PreferencesUtil.getSipUsePbxSite(UCChatClient.context);
			Map<Long, List<Device>> deviceMapt = DeviceManager.getDeviceInfos(UCChatClient.context);
			List<Device> deviceList = new ArrayList<Device>();
			// Devices from every map entry are merged into one list before filtering.
			for(List<Device> list : deviceMapt.values()) {
				for(Device d : list) {
					// A device is dropped when its id equals localMachineId ignoring case. It is
					// also dropped when it is unregistered, its type is not 1, and it belongs to
					// the current site. Every other device is kept, including unregistered devices
					// on other sites.
					if(d.getDeviceId().equalsIgnoreCase(localMachineId)) {
						
					}else if(!d.isRegistered() && (d.getDeviceType() != 1) && d.getSiteId() == mySiteId) {

					}else {
						deviceList.add(d);
					}
				}
			}
		   
			// 我的其他裝置
			if(deviceList.size() > 0) {    
	            radioPanel = new JPanel();
	            radioPanel.setOpaque(false);  
	            FlowLayout layout1 = new FlowLayout();
	            layout1.setAlignment(FlowLayout.LEADING);
	            radioPanel.setLayout(layout1);
	            mainPanel.add(radioPanel, new GridBagConstraints(0, y++, 1, 1, 1.0, 0.0, 
	                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
	                    new Insets(5, 10, 5, 10), 0, 0));
	            
	            transferToMyDeviceRadioBtn = new JRadioButton();
	            radioPanel.add(transferToMyDeviceRadioBtn);
	            transferToMyDeviceRadioBtn.setText(I18NUtil.getString("transfer_dialog_my_device_label"));
	            transferToMyDeviceRadioBtn.setSelected(false);
	            transferToMyDeviceRadioBtn.setOpaque(false);
	            transferToMyDeviceRadioBtn.setFont(UIConstants.FONT_14_PLAIN);
	            transferButtonGroup.add(transferToMyDeviceRadioBtn);
	            
	            myOtherDeviceBox = new JComboBox<Device>();
	            myOtherDeviceBox.setFont(UIConstants.FONT_14_PLAIN);
	            myOtherDeviceBox.setRenderer(new TransferMyOtherDeviceRenderer());
	            // Choosing a device selects the device radio button.
	            myOtherDeviceBox.addActionListener(new ActionListener() {
	                @Override
	                public void actionPerformed(ActionEvent e) {
	                	transferToMyDeviceRadioBtn.setSelected(true);
	                }
	            });
	            
	            for(Device device : deviceList) {
	            	myOtherDeviceModel.addElement(device);
	            }
	            myOtherDeviceBox.setModel(myOtherDeviceModel);
	            radioPanel.add(myOtherDeviceBox);
	        }
			
           
            
            // The empty filler takes weighty 1.0, so it absorbs extra vertical space and the
            // option rows stay packed at the top.
            JPanel x = new JPanel();
            x.setOpaque(false);
            mainPanel.add(x, new GridBagConstraints(0, y++, 1, 1, 0.0, 1.0, 
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
                    new Insets(0, 0, 0, 0), 0, 0));
            
            
            
            // The buttons sit in the dialog's SOUTH region, outside the scroll pane, so they stay
            // visible however many rows are added.
            JPanel btnPanel = new JPanel();
            btnPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            btnPanel.setOpaque(false);
            
            FlowLayout btnPanelLayout = new FlowLayout();
            btnPanelLayout.setAlignment(FlowLayout.CENTER);
            btnPanel.setLayout(btnPanelLayout);
            add(btnPanel, BorderLayout.SOUTH); 
            
            btnConfirm = new JButton();
            btnPanel.add(btnConfirm);
            btnConfirm.setText(I18NUtil.getString("common_btn_ok"));
            btnConfirm.addActionListener(new ActionListener() {
            	@Override
				public void actionPerformed(ActionEvent evt) {
                    btnConfirmActionPerformed(evt);
                }
            });
            
            JButton btnCancel = new JButton();
            btnPanel.add(btnCancel);
            btnCancel.setText(I18NUtil.getString("common_btn_cancel"));
            // Cancel only hides the dialog; no transfer happens.
            btnCancel.addActionListener(new ActionListener() {
            	@Override
				public void actionPerformed(ActionEvent evt) {
                	setVisible(false);
                }
            });
            
            // Fixed starting size; the minimum keeps at least 500 by 300 when the user resizes.
            setSize(500, 400);
            setMinimumSize(new Dimension(500, 300));
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a two-element array of [dial prefix, site name]. Both elements are "" when
     * targetSite is null or is the caller's own PBX site, so same-site numbers are dialed without
     * a prefix.
     */
    private static String[] getCrossSitePrefix(Context ctx, LiteSite targetSite) {
        long mySiteId = PreferencesUtil.getSipUsePbxSite(ctx);
        String[] sitePrefix = new String[2];
        sitePrefix[0] = "";
        sitePrefix[1] = "";
        // The comparison uses longValue, so a site with id 5 on an account whose PBX site is 5
        // gets no prefix.
        if(targetSite != null &&  mySiteId != targetSite.getId().longValue()) {
            sitePrefix[0] = targetSite.getPrefix();
            sitePrefix[1] = targetSite.getName();
        }
        return sitePrefix;
    }
    
    /**
     * Finds the caller's extension on the current PBX site by scanning the user's "<prefix>_<ext>"
     * entries for the first one whose prefix matches the site's. Returns null when no entry
     * matches.
     */
    private String getMyExt() {
    	String result = null;
    	
    	LiteContact myInfo = PreferencesUtil.getUserInfo(UCChatClient.context);
    	
    	ArrayList<String> extList = myInfo.getExtList();
    	
    	String myPrefix = SiteManager.getSitePrefixById(UCChatClient.context, PreferencesUtil.getSipUsePbxSite(UCChatClient.context));
    	
    	for(String ext : extList) {
			// indexOf(...) == 0 acts as a starts-with check, with the underscore included so a
			// prefix of "1" does not match "12_305". With myPrefix "12" and the list ["7_200",
			// "12_305"], the result is "305".
			if(ext.indexOf(myPrefix + "_") == 0) {
				result = ext.substring(myPrefix.length() + 1);
				break;
			}
		}
    	
        return result;
    }
    
    
    
    /**
     * Checks the line buttons first. If none is selected, it tries the other options in a fixed
     * order: satisfaction, device, typed extension, last extension, favorites, park. Each
     * successful branch hides the dialog and returns. Branches that find no usable target return
     * early and leave the dialog open.
     */
    private void btnConfirmActionPerformed(ActionEvent evt) {
    	// Index i ties each button to lineList.get(i), since both lists were filled in the same
    	// loop.
    	if(lineRadioBtnList.size() != 0) {
    		for(int i = 0; i < lineRadioBtnList.size(); i++) {
    			JRadioButton btn = lineRadioBtnList.get(i);
    			
    			if(btn.isSelected()) {
    				CallLine callLine1 = PhoneAgent.getInstance().getCallLine(mLine);
    				CallLine callLine2 = lineList.get(i);
    				
    				// Connects the current line's SIP call with the selected other line's SIP call
    				// through WebAgent instead of PhoneAgent.transfer.
    				WebAgent.getInstance().makeTwoStepTransfer(callLine1.getSipCallId(), callLine2.getSipCallId());
    				setVisible(false);
    				return;
    			}
    		}
    	}
    	
    	// A null survey selection returns without closing, so the user can pick again.
    	if(transferToSatisfactionRadioBtn != null && transferToSatisfactionRadioBtn.isSelected()) {
            // 滿意度
            TransferItemBean itemObj = (TransferItemBean) satisfactionBox.getSelectedItem();
            
            if (itemObj == null) {
                return;
            }
            
            // Transfers to the survey's ext string as stored in the settings JSON, without
            // trimming.
            PhoneAgent.getInstance().transfer(mLine, itemObj.getExt());
            setVisible(false);
            
            return;
        }else if(transferToMyDeviceRadioBtn != null && transferToMyDeviceRadioBtn.isSelected()) {
        	// 我的裝置
        	Device item = (Device) myOtherDeviceBox.getSelectedItem();
            
            if (item == null) {
                return;
            }
           
            // BCDEVICEID__<deviceId>__<ext>
            String s = "BCDEVICEID" + "__" + item.getDeviceId() + "__" + getMyExt();
            // The target string joins the fixed tag, the device id and the caller's own extension
            // with double underscores. The extension comes from getMyExt for the current PBX site.
            PhoneAgent.getInstance().transfer(mLine, s);
            setVisible(false);
            
            return;
        }else if(transferToExtenRadioBtn != null && transferToExtenRadioBtn.isSelected()) {
    	    // A blank field shows an error, moves focus back to the field and keeps the dialog
    	    // open.
    	    if(StringUtils.isBlank(extFiled.getText())) {
    	        extFiled.requestFocus();
    	        
    	        JOptionPane.showMessageDialog(this, I18NUtil.getString("transfer_dialog_validation_ext_not_found"), 
    	                I18NUtil.getString("common_title_error"), JOptionPane.ERROR_MESSAGE);
    	   
    	        return;
    	    }
    	   
    	    // Trimming happens after the blank check, so "  305 " is saved and dialed as "305".
    	    String ext = extFiled.getText().trim();
    	    
    	    // Saving before the transfer means the extension appears in the recent list the next
    	    // time this dialog is built.
    	    PreferencesUtil.saveLastExten(UCChatClient.context, ext);
    	    
    	    PhoneAgent.getInstance().transfer(mLine, ext);
            setVisible(false);
            
            return;
    	}else if(transferToLastExtenRadioBtn != null && transferToLastExtenRadioBtn.isSelected()) {
    	    String exten = (String) myLastExtenBox.getSelectedItem();
    
    	    // A blank or null selection returns without closing the dialog.
    	    if(StringUtils.isBlank(exten)) {
    	        return;
    	    }
    	    
    	    // The chosen extension is saved again, as the typed-extension branch does.
    	    PreferencesUtil.saveLastExten(UCChatClient.context, exten);
    	        
    	    PhoneAgent.getInstance().transfer(mLine, exten);
            setVisible(false);
            
            return;
    	}else if(transferToMyFavoriateRadioBtn != null && transferToMyFavoriateRadioBtn.isSelected()) {
    		// 我的最愛
    		TransferItemBean item = (TransferItemBean) myFavoriateBox.getSelectedItem();
            
            if (item == null) {
                return;
            }
            
            // The favorite's number already includes any cross-site prefix from construction; it
            // is trimmed before dialing.
            PhoneAgent.getInstance().transfer(mLine, item.getExt().trim());
            setVisible(false);
            
            return;
    	}else if(parkCallRadioBtn != null && parkCallRadioBtn.isSelected()) {
            // 停泊
    		CallLine callLine1 = PhoneAgent.getInstance().getCallLine(mLine);
    		// Parking goes through WebAgent using the SIP call id of the line being transferred.
    		WebAgent.getInstance().parkCall(callLine1.getSipCallId());
            setVisible(false);
            
            return;
        }
    	
    	// Reached only when no radio button is selected, for example when no row was built; the
    	// dialog simply closes.
    	setVisible(false);
    }
    
    /**
     * Returns false if either set is null. Otherwise it returns true only when both sets have the
     * same size and set1 contains every element of set2.
     */
    public static boolean checkSetEquals(Set<?> set1, Set<?> set2) {  
        if (set1 == null || set2 == null) {  
            return false;  
        }  
          
        if (set1.size() != set2.size()) {  
            return false;  
        }  
          
        // With equal sizes, containsAll in one direction is enough. For example, {a,b} vs {b,a} is
        // true, while {a,b} vs {a,c} fails containsAll.
        return set1.containsAll(set2);  
    }

	public JRadioButton getTransferToSatisfactionRadioBtn() {
		return transferToSatisfactionRadioBtn;
	}

	/**
	 * Replacing this button changes what the satisfaction branch of the confirm handler checks.
	 * The new button is not added to the ButtonGroup or the layout.
	 */
	public void setTransferToSatisfactionRadioBtn(JRadioButton transferToSatisfactionRadioBtn) {
		this.transferToSatisfactionRadioBtn = transferToSatisfactionRadioBtn;
	}

}
