/*
 * Shows an always-on-top, non-focusable, undecorated window with up to two call line panels over a
 * translucent rounded background whose alpha pulses while the window is visible. Phone and chat
 * events reach a broadcast receiver, which calls agentStateChanged; that method shows or hides the
 * line panels, resizes the window and starts or stops a 500 ms loop that refreshes call durations.
 * Dragging the background moves the window and stores its position in preferences, and a click
 * disposes the window and brings the main client to the front. dispose unregisters the receiver,
 * and setVisible(true) registers it again, so the window can be shown again after disposal.
 */
package com.torbeto.ezuc.client.main;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.RoundedCornerPanel;
import com.torbeto.ezuc.client.component.ToastPanel;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.simulate.BroadcastReceiver;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Handler;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.IntentFilter;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.CallLine;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.phone.CallState;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * Unfocused popup window showing the active call lines
 */
public class UnfocusPopupWindow extends JFrame implements ToastInterface {

    private static final long serialVersionUID = -8560238854557377286L;

    /**
     * The background alpha runs between 0x96 (150) and 0xff (255) in steps of 4 every 80 ms, so
     * one sweep from 150 up to the 255 clamp takes 27 ticks, about 2.2 seconds.
     */
    private static final int ALPHA_MAX = 0xff; // 0~255
    private static final int ALPHA_MIN = 0x96; // 0~255
    private static final int ALPHA_DIFF = 0x04; // alpha diff
    private static final int ALPHA_DURATION = 80; // alpha change duration

    private RoundedCornerPanel contentPane;
    private JLabel lblLogo;
    private JSeparator jSeparator1;
    private JLabel lblClose;
    private Point pressedPoint;
    private Point pressedLocation;

    // the div of line0
    private ActivePhoneWithControlPanel phoneLine0Panel;
    // the div of line1 separator
    private JSeparator phoneLine1Separator;
    // the div of line1
    private ActivePhoneWithControlPanel phoneLine1Panel;

    // For listening to agent's events
    private BroadcastReceiver receiver = null;
    private IntentFilter filter = null;

    /**
     * Starts at ALPHA_MIN to match the gradient colours the content pane is built with in initGUI.
     */
    private int alpha = ALPHA_MIN;
    private int increment = ALPHA_DIFF;

    // timer for alpha changing
    private Timer timer1;
    // is the call time updater posted
    private boolean timerOn;

    // handler for call's time updated
    private Handler callTimeHandler = new Handler("CallTimeHandler2");

    /**
     * Runs on callTimeHandler; while any call is active it refreshes the timer of the panel whose
     * line id (0 or 1) matches each line that has line info, then posts itself again, so it
     * repeats every 500 ms until the agent is idle or the callback is removed.
     */
    private Runnable callTimeTimer = new Runnable() {
        @Override
        public void run() {
            if (!PhoneAgent.getInstance().isCallIdle()) {
                for (CallLine line : PhoneAgent.getInstance().getCallLineAry()) {
                    if (line.getLineInfo() != null) {
                        if (line.getLineId() == 0) {
                            phoneLine0Panel.updateTimer();
                        } else if (line.getLineId() == 1) {
                            phoneLine1Panel.updateTimer();
                        }
                    }
                }
                callTimeHandler.postDelayed(this, 500);
            } else {
                // On idle the runnable does not post itself again, which ends the loop after both
                // panel timers are cancelled.
                phoneLine0Panel.cancelTimer();
                phoneLine1Panel.cancelTimer();
            }
        }
    };

    private ToastPanel toastPanel;

    /**
     * Constructor
     */
    public UnfocusPopupWindow() {
        // initGUI must run before initReceiver, because a received event calls agentStateChanged,
        // which uses the panels built in initGUI.
        super();
        this.setTitle(I18NUtil.getAppName());
        this.setIconImages(UIConstants.APP_ICONS);
        // Keeps the window from taking keyboard focus when it is shown.
        this.setFocusableWindowState(false);

        initGUI();
        initReceiver();
        // The pulse timer is only created here; setVisible(true) starts it and setVisible(false)
        // or dispose stops it.
        timer1 = new Timer(ALPHA_DURATION, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // pulse the alpha back and forth between ALPHA_MIN and ALPHA_MAX
                alpha += increment;
                // Clamps and reverses direction, e.g. 254 + 4 = 258 becomes 255 with increment -4,
                // so the next ticks give 251, 247 and so on down to 150.
                if (alpha > ALPHA_MAX) {
                    alpha = ALPHA_MAX;
                    increment = -ALPHA_DIFF;
                } else if (alpha < ALPHA_MIN) {
                    alpha = ALPHA_MIN;
                    increment = ALPHA_DIFF;
                }
                // Both ends of the gradient share the same alpha, so the whole background fades
                // together.
                contentPane.setFromColor(new Color(128, 128, 128, alpha));
                contentPane.setToColor(new Color(32, 32, 32, alpha));
                contentPane.repaint();
            }
        });
    }

    /**
     * Init the GUI
     */
    private void initGUI() {
        try {

        	// The toast sits in the layered pane's POPUP_LAYER so it draws above the content pane,
        	// and it stays hidden until showToastPanel is called.
        	toastPanel = new ToastPanel();
        	toastPanel.setVisible(false);
        	this.getLayeredPane().add(toastPanel, JLayeredPane.POPUP_LAYER);
        	
            this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            // A frame can only take the translucent background set further down when it is
            // undecorated, and this must be set before the frame is displayable.
            this.setUndecorated(true);

            contentPane = new RoundedCornerPanel(8, 1f, new Color(0x606060), 1, new Color(128, 128, 128, ALPHA_MIN),
                    new Color(32, 32, 32, ALPHA_MIN));
            GridBagLayout contentPaneLayout = new GridBagLayout();
            getContentPane().add(contentPane, BorderLayout.CENTER);
            contentPane.setLayout(contentPaneLayout);
            contentPane.setPreferredSize(new Dimension(473, 143));
            // The drag and press handlers are attached to the whole content pane, not to lblLogo,
            // so the window can be dragged from anywhere on its background.
            contentPane.addMouseMotionListener(new MouseMotionAdapter() {
                public void mouseDragged(MouseEvent evt) {
                    lblLogoMouseDragged(evt);
                }
            });
            contentPane.addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent evt) {
                    lblLogoMousePressed(evt);
                }

                // A click on the background disposes the popup and hands the user back to the main
                // client window.
                public void mouseClicked(MouseEvent evt) {
                    dispose();
                    UCChatClient.getInstance().handleMoveToFront();
                }
            });

            lblLogo = new JLabel();
            // The logo spans columns 0 to 2 with weightx 1, so it takes the spare width and pushes
            // the close icon in column 3 to the right edge.
            contentPane.add(lblLogo, new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(4, 8, 4, 0), 0, 0));

            lblLogo.setIcon(UIConstants.ICON_LOGO20);
            lblLogo.setText(I18NUtil.getAppName());
            lblLogo.setFont(UIConstants.FONT_12_PLAIN);
            lblLogo.setForeground(Color.LIGHT_GRAY);
            lblLogo.setPreferredSize(new Dimension(20, 20));

            lblClose = new JLabel();
            contentPane.add(lblClose, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                    GridBagConstraints.HORIZONTAL, new Insets(4, 0, 4, 8), 0, 0));
            lblClose.setIcon(UIConstants.ICON_CLOSE);
            lblClose.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent evt) {
                    UnfocusPopupWindow.this.dispose();
                    // Closing stores "-1,-1" as the popup position, whereas dragging stores the
                    // real "x,y".
                    PreferencesUtil.setPopupUnfocus(UCChatClient.context, "-1,-1");
                    UCChatClient.getInstance().handleMoveToFront();
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    lblClose.setIcon(UIConstants.ICON_CLOSE_OVER);
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    lblClose.setIcon(UIConstants.ICON_CLOSE);
                }
            });

            jSeparator1 = new JSeparator();
            contentPane.add(jSeparator1, new GridBagConstraints(0, 1, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

            jSeparator1.setForeground(new Color(0x808080));
            jSeparator1.setBackground(new Color(0x707070));

            JPanel phoneGroupPanel = new JPanel();
            GridBagLayout panelGroupLayoutMgr = new GridBagLayout();
            phoneGroupPanel.setLayout(panelGroupLayoutMgr);
            phoneGroupPanel.setOpaque(false);

            // The call group spans all four columns and is the only row with weighty 1, so it
            // takes all remaining height.
            contentPane.add(phoneGroupPanel, new GridBagConstraints(0, 2, 4, 2, 1.0, 1.0, GridBagConstraints.WEST,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            // Both line panels start hidden; agentStateChanged shows each one whose call line is
            // not idle.
            phoneLine0Panel = new ActivePhoneWithControlPanel(0, this);
            phoneLine0Panel.setVisible(false);

            phoneLine1Panel = new ActivePhoneWithControlPanel(1, this);
            phoneLine1Panel.setVisible(false);

            // The separator is shown only when both lines are active, so it sits between the two
            // panels.
            phoneLine1Separator = new JSeparator(SwingConstants.HORIZONTAL);
            phoneLine1Separator.setVisible(false);
            phoneLine1Separator.setBackground(new Color(0xf5, 0xf5, 0xf5));

            phoneGroupPanel.add(phoneLine0Panel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            phoneGroupPanel.add(phoneLine1Separator, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            phoneGroupPanel.add(phoneLine1Panel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            // The fully transparent frame background lets the rounded corners of the content pane
            // show through.
            setBackground(new Color(0, 0, 0, 0));
            setAlwaysOnTop(true);
            setResizable(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * MousePressed
     * 
     * @param evt
     */
    private void lblLogoMousePressed(MouseEvent evt) {
        // Screen coordinates are used, so the offset stays correct while the window moves under
        // the cursor during a drag.
        pressedPoint = evt.getLocationOnScreen();
        pressedLocation = getLocation();
    }

    /**
     * MouseDragged
     * 
     * @param evt
     */
    private void lblLogoMouseDragged(MouseEvent evt) {
        Point currentPoint = evt.getLocationOnScreen();
        // Example: a press at screen (500,300) with the window at (400,250), then a drag to
        // (520,290), gives a difference of (20,-10); the window moves to (420,240) and "420,240"
        // is saved.
        int diffX = currentPoint.x - pressedPoint.x;
        int diffY = currentPoint.y - pressedPoint.y;

        int x = pressedLocation.x + diffX;
        int y = pressedLocation.y + diffY;

        this.setLocation(x, y);
        // The position is written on every drag event, so the last saved value is where the drag
        // stopped.
        PreferencesUtil.setPopupUnfocus(UCChatClient.context, x + "," + y);
    }

    /**
     * Init the Receiver
     */
    private void initReceiver() {
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, Intent intent) {

                // A Throwable thrown while handling an event is logged here, so a failing refresh
                // does not propagate out of onReceive.
                try {
                    String action = intent.getAction();

                    if ("ezuc.intent.action.event.PHONE_STATE_CHANGED".equals(action)
                            || "ezuc.intent.action.event.PHONE_MUTE_CHANGED".equals(action)
                            || "ezuc.intent.action.event.PHONE_RECORDING_CHANGED".equals(action)
                            || "ezuc.intent.action.event.PHONE_CALL_BRIDGED".equals(action)
                            || "ezuc.intent.action.event.PHONE_TWO_STEP_TRANSFER".equals(action)
                            || "ezuc.intent.action.event.PHONE_INVITE_JOIN_MEETME".equals(action)
                            || "ezuc.intent.action.event.PHONE_INFO_CHANGED".equals(action)
                            || "ezuc.intent.action.event.CHAT_PARTICIPANT_CHANGED".equals(action)) {

                        agentStateChanged();
                    }
                } catch (Throwable t) {
                    Log.e(UnfocusPopupWindow.class.getSimpleName(), "ERROR:" + t.getMessage(), t);
                }
            }
        };

        // The filter lists the same eight actions that onReceive checks.
        filter = new IntentFilter();
        filter.addAction("ezuc.intent.action.event.PHONE_STATE_CHANGED");
        filter.addAction("ezuc.intent.action.event.PHONE_MUTE_CHANGED");
        filter.addAction("ezuc.intent.action.event.PHONE_RECORDING_CHANGED");
        filter.addAction("ezuc.intent.action.event.PHONE_CALL_BRIDGED");
        filter.addAction("ezuc.intent.action.event.PHONE_TWO_STEP_TRANSFER");
        filter.addAction("ezuc.intent.action.event.PHONE_INVITE_JOIN_MEETME");
        filter.addAction("ezuc.intent.action.event.PHONE_INFO_CHANGED");
        filter.addAction("ezuc.intent.action.event.CHAT_PARTICIPANT_CHANGED");

        // The registration is undone in dispose, which also clears receiver so that
        // setVisible(true) registers again.
        UCChatClient.context.registerReceiver(receiver, filter);
    }

    /**
     * Refreshes the call line panels and the window size after an agent event
     */
    protected void agentStateChanged() {
        // timerOn keeps repeated events from posting a second copy of callTimeTimer while one loop
        // is already running.
        if (PhoneAgent.getInstance().isCallIdle()) {
            callTimeHandler.removeCallbacks(callTimeTimer);
            timerOn = false;
        } else {
            if (!timerOn) {
                timerOn = true;
                // A zero delay makes the first duration refresh happen right away instead of after
                // 500 ms.
                callTimeHandler.postDelayed(callTimeTimer, 0);
            }
        }

        // The panels refresh their info first, so the call lines read below reflect the new agent
        // state.
        this.phoneLine0Panel.updateCurrentPhoneInfo();
        this.phoneLine1Panel.updateCurrentPhoneInfo();

        CallLine callLine0 = phoneLine0Panel.getCallLine();
        CallLine callLine1 = phoneLine1Panel.getCallLine();
        // i counts the non-idle lines and decides both the separator and the window height.
        int i = 0;
        phoneLine1Separator.setVisible(false);
        if (callLine0.getState() == CallState.IDLE) {
            phoneLine0Panel.setVisible(false);
        } else {
            phoneLine0Panel.setVisible(true);
            i++;
        }
        if (callLine1.getState() == CallState.IDLE) {
            phoneLine1Panel.setVisible(false);
        } else {
            if (i != 0)
                phoneLine1Separator.setVisible(true);
            phoneLine1Panel.setVisible(true);
            i++;
        }

        // One active line gives 400x95 and two give 400x160; with none active the window keeps its
        // previous size.
        if (i == 1) {
            this.setSize(400, 95);
        } else if (i == 2) {
            this.setSize(400, 160);
        }
    }

    @Override
    public void showToastPanel(String message, int duration) {
        toastPanel.showMessage(message, duration);
        // The layered pane is invalidated and repainted so the newly shown toast in the popup
        // layer is laid out and drawn.
        JLayeredPane p = getLayeredPane();
        p.invalidate();
        p.repaint();
    }
    
    @Override
    public void setVisible(boolean b) {
    	// Showing restarts the alpha pulse and re-registers the receiver if dispose had removed
    	// it; hiding only stops the pulse.
    	super.setVisible(b);
    	if (b) {
    		// dispose() unregisters the receiver; the window is shown again later, so it is
    		// registered anew here.
    		if (receiver == null) {
    			initReceiver();
    		}
    		timer1.start();
    	} else {
    		timer1.stop();
    	}
    }
    @Override
    public void dispose() {
    	// Releases the line panels, stops the pulse, unregisters the receiver only if it is still
    	// set, and ends the call-time loop; timerOn is reset so the next non-idle event starts the
    	// loop again.
    	super.dispose();
    	phoneLine0Panel.dispose();
    	phoneLine1Panel.dispose();
    	timer1.stop();
    	if (receiver != null) {
    		UCChatClient.context.unregisterReceiver(receiver);
    		receiver = null;
    	}
    	callTimeHandler.removeCallbacks(callTimeTimer);
    	timerOn = false;
    }
}
