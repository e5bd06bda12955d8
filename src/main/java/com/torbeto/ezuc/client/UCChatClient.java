/*
 * Runs the desktop client's single main frame and its startup sequence. main checks the Java
 * version, allows one running instance unless preferences permit more, logs release details,
 * creates or upgrades the UC and user databases, and on Windows may first apply settings from an
 * ini file. readyToRunStep1 then chooses between reconnecting with stored credentials and showing
 * the login window. The lazily created frame swaps between the login window, a loading panel and
 * the main panel, stores its bounds in preferences and restores them within the current screens.
 * It also gives the rest of the client glass-pane overlays, an import progress ring, toast
 * messages, and a tray icon whose actions, like the close policy, decide whether the app hides,
 * logs out or exits.
 */
package com.torbeto.ezuc.client;

import com.torbeto.ezuc.client.component.GlassPanel;
import com.torbeto.ezuc.client.component.GlassPanelCallback;
import com.torbeto.ezuc.client.component.LoadingDataPanel;
import com.torbeto.ezuc.client.component.ProgressCircleUI;
import com.torbeto.ezuc.client.component.ToastPanel;
import com.torbeto.ezuc.client.http.DesktopHttpServer;
import com.torbeto.ezuc.client.login.LoginPanel;
import com.torbeto.ezuc.client.login.LoginWindow;
import com.torbeto.ezuc.client.main.MainPanel;
import com.torbeto.ezuc.client.main.MixVolume;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.SystemUtils;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.simulate.Activity;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.ezuc.client.util.simulate.sqlite.SQLiteDatabase;
import com.torbeto.mobile.ezuc.agent.ChatMsgQueueController;
import com.torbeto.mobile.ezuc.agent.ConnectionAgent;
import com.torbeto.mobile.ezuc.agent.NetworkService;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.db.UCDBHelper;
import com.torbeto.mobile.ezuc.db.UserDatabase;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.task.VerifyEnterpriseNoTask;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.ICheckCompleteListener;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Properties;

import javafx.application.Platform;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import org.apache.commons.lang3.StringUtils;
import org.ini4j.Ini;

public class UCChatClient extends JFrame {

  /**
   * Share of the screen area used when no saved bounds fit, and the factor a saved maximized
   * window is shrunk by on restore.
   */
  private final static double FRAME_RATIO = 0.9;
  public final static boolean TESTING_ENABLED = true;
  /**
   * Volatile so the double-checked locking in getInstance never lets another thread see a partly
   * built frame.
   */
  private volatile static UCChatClient instance = null;
  /**
   * Shared context passed to every preference and database call, and also the monitor getInstance
   * locks on.
   */
  public static Activity context = new Activity();

  /**
   * Creates the frame at most once with double-checked locking; only the thread that builds it
   * starts the background HTTP server, so later calls never start another.
   */
  public static UCChatClient getInstance() {
    if (instance == null) {
      synchronized (context) {
        if (instance == null) {
          instance = new UCChatClient();
          instance.startHttpServerAsync();
        }
      }
    }
    return instance;
  }

  /**
   * Login window shown in place of this frame while isLoginMode is true; setContentPane disposes
   * it and showLoginPanel disposes this frame instead.
   */
  private LoginWindow loginWindow = new LoginWindow();

  private UIController uic;
  private MainPanel mainPanel;
  private LoadingDataPanel loadingDataPanel;
  private GlassPanel glassPanel;
  private ToastPanel toastPanel;
  /**
   * Saves the frame's bounds as "x,y,width,height" doubles, e.g. "100.0,50.0,1728.0,972.0", which
   * showMainPanel and showLoadingDataPanel parse back with Double.parseDouble.
   */
  private ComponentAdapter posAdapter;
  /**
   * Tells handleMoveToFront whether to raise the login window or this frame.
   */
  private boolean isLoginMode = false;

  private DesktopHttpServer mDesktopHttpServer;
  /**
   * Tray menu items are created once and added again to a fresh popup menu on each right click.
   */
  private JMenuItem exitItem = null;
  private JMenuItem logoutItem = null;

  private TrayIcon trayIcon;


  /**
   * Any Throwable here is logged and swallowed, so the steps after a failing one are skipped and
   * the fields they assign stay null.
   */
  private UCChatClient() {
    super();
    try {
      uic = new UIController();
      mainPanel = new MainPanel();
      loadingDataPanel = new  LoadingDataPanel();
      glassPanel = new GlassPanel();
      toastPanel = new ToastPanel();
      toastPanel.setVisible(false);

      // Resize and move write the same string, so the stored bounds always match the frame's
      // latest position and size.
      posAdapter = new ComponentAdapter() {
        @Override
        public void componentResized(ComponentEvent e) {
          Component c = e.getComponent();
          Rectangle rect = c.getBounds();
          PreferencesUtil.setWindowBounds(context, rect.getX() + "," + rect.getY() + "," + rect.getWidth() + "," + rect.getHeight());

        }

        @Override
        public void componentMoved(ComponentEvent e) {
          Component c = e.getComponent();
          Rectangle rect = c.getBounds();
          PreferencesUtil.setWindowBounds(context, rect.getX() + "," + rect.getY() + "," + rect.getWidth() + "," + rect.getHeight());
        }
      };

      // Platform.startup runs the Runnable on the JavaFX application thread.
      Platform.startup(new Runnable() {
        @Override
        public void run() {
          Log.i(UCChatClient.class.getSimpleName(), "JAVAFX Platform start up ...");
          // The scene-graph classes are initialised here, before any JFXPanel is shown: a JFXPanel
          // added on the Swing thread while this thread builds its first node deadlocks in their
          // class initialisers.
          new javafx.scene.Group();
        }});

      initGUI();
      initSystemTray();

      // Volume is applied only on Windows, defaulting to 1 (full) when no setting is stored.
      if (SystemUtils.isWindows()) {
        MixVolume.setVolume(PreferencesUtil.getFloat(context, "APP_SETTING_VOLUME", 1F));
      }
    } catch (Throwable t) {
      Log.i(UCChatClient.class.getSimpleName(), "ERROR:" + t.getLocalizedMessage(), t);
    }
  }

  private void initGUI() {
    try {
      // init main frame
      setTitle(I18NUtil.getAppName());
      setIconImages(UIConstants.APP_ICONS);
      // Closing does nothing by default so the window listener below can apply the stored close
      // policy instead.
      setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      setGlassPane(glassPanel);
      // Toasts go on the popup layer so they float above whatever content pane is current.
      getLayeredPane().add(toastPanel, JLayeredPane.POPUP_LAYER);
      getLayeredPane().setOpaque(false);

      addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent evt) {
          // ask for a close policy if none is stored yet
          PreferencesUtil.ClosePolicy closePolicy = PreferencesUtil.getClosePolicy();
          // With no stored policy the frame stays open and the user picks one in a
          // ClosePolicyPanel on the glass pane.
          if (closePolicy == null) {
            SwingUtilities.invokeLater(new Runnable() {
              @Override
              public void run() {
                ClosePolicyPanel cpp = new ClosePolicyPanel();
                getInstance().showGlassPanel(cpp, true);
              }});
          } else {
            switch (closePolicy) {
            case minimize:
              // Minimize only hides the frame; the tray icon's handleMoveToFront brings it back.
              setVisible(false);
              break;
            case close:
              WebAgent.getInstance().logout(2002, false);
              break;
            }
          }
        }
      });

      addWindowFocusListener(new WindowAdapter() {
        public void windowGainedFocus(WindowEvent e) {
          // Focus changes are forwarded with the other window, so the main panel can tell where
          // focus went or came from.
          if (mainPanel != null) {
            mainPanel.setGainFocus(true, e.getOppositeWindow());
          }
        }

        public void windowLostFocus(WindowEvent e) {
          if (mainPanel != null) {
            mainPanel.setGainFocus(false, e.getOppositeWindow());
          }
        }
      });

      addWindowStateListener(new WindowAdapter() {
        public void windowStateChanged(WindowEvent evt)
        {
          int oldState = evt.getOldState();
          int newState = evt.getNewState();
          // Each check masks one state bit and logs only a real transition, so a change that keeps
          // a frame iconified logs nothing.
          if ((oldState & Frame.ICONIFIED) == 0 && (newState & Frame.ICONIFIED) != 0)
          {
            // Frame was iconized
            Log.d(UCChatClient.class.getSimpleName(), "Frame was iconized");
          }
          else if ((oldState & Frame.ICONIFIED) != 0 && (newState & Frame.ICONIFIED) == 0)
          {
            // Frame was deiconized
            Log.d(UCChatClient.class.getSimpleName(), "Frame was deiconized");
          }

          // The maximized flag is stored only on transitions; showMainPanel and
          // showLoadingDataPanel read it and clear it.
          if ((oldState & Frame.MAXIMIZED_BOTH) == 0 && (newState & Frame.MAXIMIZED_BOTH) != 0)
          {
            // Frame was maximized
            Log.d(UCChatClient.class.getSimpleName(), "Frame was maximized");
            PreferencesUtil.setMaxWindows(context, true);
          }
          else if ((oldState & Frame.MAXIMIZED_BOTH) != 0 && (newState & Frame.MAXIMIZED_BOTH) == 0)
          {
            // Frame was not maximized
            Log.d(UCChatClient.class.getSimpleName(), "Frame was not maximized");
            PreferencesUtil.setMaxWindows(context, false);
          }
        }
      });


    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * Without tray support the method returns early, leaving trayIcon, exitItem and logoutItem null.
   */
  private void initSystemTray() {
    if (!SystemTray.isSupported()) {
      Log.w(UCChatClient.class.getSimpleName(), "SystemTray is not supported");
      return;
    }

    // TrayIcon is not a Component, so this 1x1 undecorated dialog acts as the invoker a JPopupMenu
    // needs to show.
    final JDialog jDialog = new JDialog();
    jDialog.setUndecorated(true);
    jDialog.setSize(1, 1);

    // init menuItem
    exitItem = new JMenuItem(I18NUtil.getString("common_btn_close"));
    exitItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        exit();
      }
    });

    logoutItem = new JMenuItem(I18NUtil.getString("login_btn_logout_exit"));
    logoutItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Logging out from the tray is refused while a call is active, and a long toast explains
        // why.
        if (!PhoneAgent.getInstance().isCallIdle()) {
          ToastUtil.showLong(I18NUtil.getString("call_incall_exit_not_allowed"));
        } else {
          WebAgent.getInstance().logout(2002, true);
        }
      }
    });

    final SystemTray tray = SystemTray.getSystemTray();

    String appName = I18NUtil.getAppName();

    trayIcon = new TrayIcon(UIConstants.ICON_LOGO32.getImage(), appName);
    trayIcon.setImageAutoSize(true);

    // The action event is the platform's default tray activation, such as a double click on
    // Windows.
    trayIcon.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        handleMoveToFront();
      }
    });

    trayIcon.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseReleased(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON1) {
          handleMoveToFront();
        } else if (e.getButton() == MouseEvent.BUTTON3) {
          // The right button's release opens the menu (X11 reports the popup trigger on the press,
          // not the release), and the menu is rebuilt each time so that Logout appears only while
          // logged in.
          JPopupMenu jPopupMenu = new JPopupMenu(){
            // Hides the helper dialog whenever the menu closes, so no 1x1 window is left on
            // screen.
            public void firePopupMenuWillBecomeInvisible() {
              jDialog.setVisible(false);
            }
          };

          // The fixed 30-pixel height is what getHeight returns below, so the dialog sits 5 pixels
          // right and 35 pixels above the click point.
          jPopupMenu.setSize(100, 30);
          jPopupMenu.removeAll();
          if(WebAgent.isLogin) {
            jPopupMenu.add(logoutItem);
            jPopupMenu.addSeparator();
          }
          jPopupMenu.add(exitItem);

          jDialog.setLocation(e.getX() + 5 , e.getY() - 5 - jPopupMenu.getHeight());
          jDialog.setVisible(true);

          jPopupMenu.show(jDialog, 0, 0);
        }
      }
    });

    try {
      tray.add(trayIcon);
    } catch (AWTException e) {
      Log.e(UCChatClient.class.getSimpleName(), "TrayIcon could not be added.");
    }
  }

  /**
   * The always-on-top flag is switched on and straight off so toFront works even when the window
   * manager would not otherwise raise the window; a minimized or maximized window is first reset
   * to normal.
   */
  public void handleMoveToFront() {
    if (isLoginMode) {
      int currentState = loginWindow.getExtendedState();

      if (currentState != Frame.NORMAL) {
        loginWindow.setExtendedState(Frame.NORMAL);
      }

      loginWindow.setVisible(true);
      loginWindow.setAlwaysOnTop(true);
      loginWindow.toFront();
      loginWindow.repaint();
      loginWindow.requestFocus();
      loginWindow.setAlwaysOnTop(false);
    } else {
      final UCChatClient inst = getInstance();
      inst.setVisible(true);

      int currentState = inst.getExtendedState();
      if (currentState != Frame.NORMAL) {
        inst.setExtendedState(Frame.NORMAL);
      }

      inst.setAlwaysOnTop(true);
      inst.toFront();
      inst.repaint();
      inst.requestFocus();
      inst.setAlwaysOnTop(false);
    }
  }

  /**
   * Construction happens on a background thread, so isHttpServerReady stays false until the
   * constructor returns and stays false for good if it throws IOException.
   */
  public void startHttpServerAsync() {
    Thread t = new Thread("DesktopHttpServerInitial") {
      public void run() {
        try {
          mDesktopHttpServer = new DesktopHttpServer();
        } catch (IOException e) {
          Log.e(UCChatClient.class.getSimpleName(), e.getLocalizedMessage(), e);
        }
      }
    };
    t.start();
  }

  /**
   * Same as startHttpServerAsync but blocks the caller and reports success, returning false after
   * logging an IOException.
   */
  public boolean startHttpServerSync() {
    try {
      mDesktopHttpServer = new DesktopHttpServer();
    } catch (IOException e) {
      Log.e(UCChatClient.class.getSimpleName(), e.getLocalizedMessage(), e);
      return false;
    }
    return true;
  }


  public void stopHttpServer() {
    if (mDesktopHttpServer != null) {
      mDesktopHttpServer.stopServer();
    }
  }

  public boolean isHttpServerReady() {
    return mDesktopHttpServer != null;
  }

  /**
   * Overrides JFrame so every content swap leaves login mode, closes the login window and shows
   * this frame. The outgoing pane gets onStop before the new one gets onResume when each is a
   * UCBaseActivity.
   */
  public void setContentPane(Container contentPane) {
    isLoginMode = false;
    loginWindow.dispose();
    loginWindow.onStop();
    if (!isVisible()) {
      setVisible(true);
    }

    Container oldContentPane = super.getContentPane();

    // The instanceof test is false for null, so a missing or plain pane is skipped.
    if (oldContentPane != null && oldContentPane instanceof UCBaseActivity)
    {
      ((UCBaseActivity)oldContentPane).onStop();
    }

    super.setContentPane(contentPane);

    if (contentPane != null && contentPane instanceof UCBaseActivity)
    {
      ((UCBaseActivity)contentPane).onResume();
    }
  }

  /**
   * Hides this frame and shows the login window centred on it; if the login window is already
   * visible the mode is not reapplied.
   */
  public void showLoginPanel(LoginPanel.Mode mode) {
    isLoginMode = true;
    dispose();

    if (!loginWindow.isVisible()) {
      loginWindow.setLocationRelativeTo(this);
      loginWindow.setVisible(true);
      loginWindow.showLoginPanel(mode);
      loginWindow.onResume();
    }
  }

  /**
   * Picks the screen area, then places the frame from saved bounds when they still fit, otherwise
   * at FRAME_RATIO of that area, centred. For example one 1920x1080 screen with no saved bounds
   * gives a 1728x972 frame inset about 96 and 54 pixels (the int cast truncates).
   */
  public void showMainPanel(int mode) {
    Rectangle virtualBounds = null;
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice[] gs = ge.getScreenDevices();
    // In mode 0, only the screens that fully contain the login window are used, so the main window
    // opens on the same monitor. Any other mode, or no screen fully containing the login window,
    // uses the union of every screen.
    if (mode == 0) {
      Rectangle loginBounds = loginWindow.getBounds();

      for (int j = 0; j < gs.length; j++) {
        GraphicsDevice gd = gs[j];
        GraphicsConfiguration[] gc = gd.getConfigurations();
        for (int i = 0; i < gc.length; i++) {
          if (gc[i].getBounds().contains(loginBounds)) {
            if (virtualBounds == null) {
              virtualBounds = new Rectangle(gc[i].getBounds());
            } else {
              virtualBounds = virtualBounds.union(gc[i].getBounds());
            }
          }
        }
      }
    }
    if (virtualBounds == null) {
      for (int j = 0; j < gs.length; j++) {
        GraphicsDevice gd = gs[j];
        GraphicsConfiguration[] gc = gd.getConfigurations();
        for (int i = 0; i < gc.length; i++) {
          if (virtualBounds == null) {
            virtualBounds = new Rectangle(gc[i].getBounds());
          } else {
            virtualBounds = virtualBounds.union(gc[i].getBounds());
          }
        }
      }
    }
    // The area is widened by 8 pixels on each side, e.g. 0,0,1920,1080 becomes -8,-8,1936,1096, so
    // saved bounds whose edges lie slightly off screen, as maximized windows on some systems
    // report, are still accepted.
    Rectangle acceptedArea = new Rectangle();
    acceptedArea.setFrame(virtualBounds.getX() - 8, virtualBounds.getY() - 8, virtualBounds.getWidth() + 16, virtualBounds.getHeight() + 16);
    String boundStr = PreferencesUtil.getWindowBounds(context);
    boolean isMaxWindows = PreferencesUtil.isMaxWindows(context);

    Rectangle bounds = null;
    if(boundStr != null) {
      // The string must hold four comma-separated numbers as written by posAdapter.
      String bAry[] = boundStr.split(",");
      Rectangle rect = new Rectangle();
      rect.setFrame(Double.parseDouble(bAry[0]), Double.parseDouble(bAry[1]), Double.parseDouble(bAry[2]), Double.parseDouble(bAry[3]));
      if(acceptedArea.contains(rect)) {
        bounds = rect;
      }
    }
    // The flag is cleared before placing the frame; the window state listener sets it again only
    // if the user maximizes.
    PreferencesUtil.setMaxWindows(context, false);

    if (bounds == null) {
      Rectangle smallBounds = new Rectangle();
      smallBounds.setSize((int) (virtualBounds.width * FRAME_RATIO), (int) (virtualBounds.height * FRAME_RATIO));
      smallBounds.setLocation((int)(virtualBounds.getX() + virtualBounds.width * (1.0F - FRAME_RATIO) / 2.0),
          (int)(virtualBounds.getY() + virtualBounds.height * (1.0F - FRAME_RATIO) / 2.0));
      setResizable(true);
      this.setMinimumSize(new Dimension(1120, 650));
      setBounds(smallBounds);
    } else {
      setResizable(true);
      this.setMinimumSize(new Dimension(1120, 650));
      // A window saved as maximized reopens unmaximized at FRAME_RATIO of its saved bounds,
      // centred, and those smaller bounds are stored at once so the next launch reuses them.
      if(isMaxWindows){
        Rectangle smallBounds = new Rectangle();
        smallBounds.setSize((int) (bounds.width * FRAME_RATIO), (int) (bounds.height * FRAME_RATIO));
        smallBounds.setLocation((int)(bounds.getX() + bounds.width * (1.0F - FRAME_RATIO) / 2.0),
            (int)(bounds.getY() + bounds.height * (1.0F - FRAME_RATIO) / 2.0));
        setBounds(smallBounds);
        PreferencesUtil.setWindowBounds(context, smallBounds.getX() + "," + smallBounds.getY()+ "," + smallBounds.getWidth()+ "," + smallBounds.getHeight());
      }else{
        setBounds(bounds);
      }
    }


    // setContentPane also closes the login window and makes this frame visible.
    setContentPane(mainPanel);
    mainPanel.calculateCount();
    revalidate();
    repaint();

    // From here on, moves and resizes are written to preferences through posAdapter.
    addComponentListener(posAdapter);
  }

  /**
   * Uses the same screen and saved-bounds logic as showMainPanel but sets the loading panel first,
   * fixes the size with a smaller minimum, and does not attach posAdapter, so loading-time bounds
   * are not saved.
   */
  public void showLoadingDataPanel(int mode) {

    setContentPane(loadingDataPanel);

    Rectangle virtualBounds = null;
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice[] gs = ge.getScreenDevices();
    if (mode == 0) {
      Rectangle loginBounds = loginWindow.getBounds();

      for (int j = 0; j < gs.length; j++) {
        GraphicsDevice gd = gs[j];
        GraphicsConfiguration[] gc = gd.getConfigurations();
        for (int i = 0; i < gc.length; i++) {
          Rectangle deviceBounds = gc[i].getBounds();
          boolean isContained = deviceBounds.contains(loginBounds);
          if (isContained) {
            if (virtualBounds == null) {
              virtualBounds = new Rectangle(gc[i].getBounds());
            } else {
              virtualBounds = virtualBounds.union(gc[i].getBounds());
            }
          }
        }
      }
    }
    if (virtualBounds == null) {
      for (int j = 0; j < gs.length; j++) {
        GraphicsDevice gd = gs[j];
        GraphicsConfiguration[] gc = gd.getConfigurations();
        for (int i = 0; i < gc.length; i++) {
          if (virtualBounds == null) {
            virtualBounds = new Rectangle(gc[i].getBounds());
          } else {
            virtualBounds = virtualBounds.union(gc[i].getBounds());
          }
        }
      }
    }
    Rectangle acceptedArea = new Rectangle();
    acceptedArea.setFrame(virtualBounds.getX() - 8, virtualBounds.getY() - 8, virtualBounds.getWidth() + 16, virtualBounds.getHeight() + 16);
    String boundStr = PreferencesUtil.getWindowBounds(context);
    boolean isMaxWindows = PreferencesUtil.isMaxWindows(context);

    Rectangle bounds = null;
    if(boundStr != null) {
      String bAry[] = boundStr.split(",");
      Rectangle rect = new Rectangle();
      rect.setFrame(Double.parseDouble(bAry[0]), Double.parseDouble(bAry[1]), Double.parseDouble(bAry[2]), Double.parseDouble(bAry[3]));
      if(acceptedArea.contains(rect)) {
        bounds = rect;
      }
    }
    PreferencesUtil.setMaxWindows(context, false);

    if (bounds == null) {
      Rectangle smallBounds = new Rectangle();
      smallBounds.setSize((int) (virtualBounds.width * FRAME_RATIO), (int) (virtualBounds.height * FRAME_RATIO));
      smallBounds.setLocation((int)(virtualBounds.getX() + virtualBounds.width * (1.0F - FRAME_RATIO) / 2.0),
          (int)(virtualBounds.getY() + virtualBounds.height * (1.0F - FRAME_RATIO) / 2.0));

      setResizable(false);
      this.setMinimumSize(new Dimension(800, 550));
      setBounds(smallBounds);
    } else {
      setResizable(false);
      this.setMinimumSize(new Dimension(800, 550));
      if(isMaxWindows){
        Rectangle smallBounds = new Rectangle();
        smallBounds.setSize((int) (bounds.width * FRAME_RATIO), (int) (bounds.height * FRAME_RATIO));
        smallBounds.setLocation((int)(bounds.getX() + bounds.width * (1.0F - FRAME_RATIO) / 2.0),
            (int)(bounds.getY() + bounds.height * (1.0F - FRAME_RATIO) / 2.0));
        setBounds(smallBounds);
        PreferencesUtil.setWindowBounds(context, smallBounds.getX() + "," + smallBounds.getY()+ "," + smallBounds.getWidth()+ "," + smallBounds.getHeight());
      }else{
        setBounds(bounds);
      }
    }

    revalidate();
    repaint();
  }

  public boolean isLoginMode()
  {
    return isLoginMode;
  }

  public void setLoadingDataText(String text)
  {
    loadingDataPanel.setLoadingText(text);
  }

  /**
   * The three overloads hand the component to glassPanel; cancellable and the callback behave as
   * GlassPanel.showComponent defines.
   */
  public void showGlassPanel(JComponent comp, boolean cancellable) {
    glassPanel.showComponent(comp, cancellable);
  }

  public void showGlassPanel(JComponent comp, boolean cancellable, GlassPanelCallback callback) {
    glassPanel.showComponent(comp, cancellable, callback);
  }

  public void showGlassPanel(JComponent comp, boolean cancellable, boolean blockMouse, Color background, GlassPanelCallback callback) {
    glassPanel.showComponent(comp, cancellable, blockMouse, background, callback);
  }

  public void hideGlassPanel() {
    glassPanel.setVisible(false);
  }

  private JProgressBar progressBar = null;
  private JPanel progressPanel = null;
  private JLabel importLable=null;
  private int mProgress=0;

  /**
   * Covers the frame with an empty transparent panel that cannot be cancelled, with no mouse
   * blocking, no background and a no-op onHide.
   */
  public void showDataImportForOption() {
    JPanel x = new JPanel();
    x.setOpaque(false);

    showGlassPanel(x, false, false, null, new GlassPanelCallback(){
      public void onHide() {
      }
    });
  }

  /**
   * The progress ring and label are built once and reused; each call resets mProgress to 0 and
   * recomputes it before showing the overlay.
   */
  public void showDataImportProgress() {
    hideGlassPanel();

    if (progressPanel == null) {
      progressPanel = new JPanel();
      progressPanel.setOpaque(false);
      progressPanel.setLayout(new BoxLayout(progressPanel, BoxLayout.Y_AXIS));

      progressBar = new JProgressBar() {
        // Reapplying ProgressCircleUI inside updateUI keeps the circular look after a
        // look-and-feel change, which replaces the UI through updateUI.
        public void updateUI() {
          super.updateUI();
          setUI(new ProgressCircleUI());
          setBorder(BorderFactory.createEmptyBorder(25, 25, 25, 25));
        }
      };
      progressBar.setOpaque(false);

      progressBar.setStringPainted(true);
      progressBar.setFont(UIConstants.FONT_24_BOLD);
      progressPanel.add(progressBar);

      importLable = new JLabel();
      importLable.setText(I18NUtil.getString("init_data_notice"));
      importLable.setFont(UIConstants.FONT_24_BOLD);
      importLable.setForeground(Color.WHITE);
      importLable.setAlignmentX(0.5F);
      progressPanel.add(importLable);
    }

    mProgress = 0;
    updateImportProgress();
    showGlassPanel(progressPanel, false, false, null, new GlassPanelCallback(){
      public void onHide() {
      }
    });

  }

  /**
   * Derives progress from how far the sync has moved through its day window and never lets the
   * shown value go down.
   */
  public void updateImportProgress() {
    if (progressBar != null) {
      int progressTemp = 0;

      long currentEventTime = PreferencesUtil.getSyncDataCurrentTime(context);
      long daysCount = PreferencesUtil.getSyncDaysCount(context);

      if (daysCount != 0) {
        // Elapsed days since the window start divided by the window length; e.g. daysCount 10 with
        // currentEventTime 4 days before now gives (10 - 4) / 10 = 0.6, which shows as 60.
        double percent = ((currentEventTime - (System.currentTimeMillis()-(daysCount * 86400000))) * 1.0/86400000)/daysCount;
        String pStr = String.format("%.0f", percent * 100);
        progressTemp = Integer.parseInt(pStr);
        // Values are kept in 0 to 99 so this estimate alone never shows completion.
        if (progressTemp >= 100) {
          progressTemp = 99;
        } else if (progressTemp < 0) {
          progressTemp = 0;
        }
      } else {
        progressTemp = 0;
      }

      // mProgress only rises here, so an older event time never moves the ring backwards;
      // updateImportProgress(int) is the only way to lower it.
      if (progressTemp > mProgress) {
        mProgress = progressTemp;
      }

      progressBar.setValue(mProgress);
      Log.i(UCChatClient.class.getSimpleName(), "updateImportProgress:" + mProgress);
    }
  }

  /**
   * Sets the value outright, lower or up to 100, and is kept even when the progress ring has not
   * been built yet.
   */
  public void	updateImportProgress(int progress)
  {
    mProgress = progress;
    if (progressBar != null) {
      progressBar.setValue(mProgress);
      Log.i(UCChatClient.class.getSimpleName(), "updateImportProgress:" + mProgress);
    }
  }

  public void hideDataImportProgress() {
    hideGlassPanel();
  }

  /**
   * Toasts appear only while the main panel is the content pane; at other times the request is
   * dropped.
   */
  public void showToastPanel(String message, int duration) {
    if (getContentPane() == mainPanel) {
      toastPanel.showMessage(message, duration);
      JLayeredPane p = getLayeredPane();
      p.invalidate();
      p.repaint();
    }
  }

  public void hideToastPanel() {
    if (getContentPane() == mainPanel) {
      toastPanel.setVisible(false);
      JLayeredPane p = getLayeredPane();
      p.invalidate();
      p.repaint();
    }
  }

  public void	showErrorToastPanel(String message, int duration)
  {
    if (getContentPane() == mainPanel) {
      toastPanel.showErrorMessage(message, duration);
      JLayeredPane p = getLayeredPane();
      p.invalidate();
      p.repaint();
    }
  }

  public MainPanel getMainPanel()
  {
    return mainPanel;
  }

  /**
   * Both databases are closed before the JVM exits with status 0.
   */
  public void exit() {
    UCDBHelper.closeDatabase(context);
    UserDatabase.closeDatabase(context);
    System.exit(0);
  }

  /**
   * Chat is ready only when the main panel is showing and has finished initialising.
   */
  public boolean isReadyForChat() {
    return (getContentPane() == mainPanel && !mainPanel.isInitialing());
  }

  public static void main(final String args[]) {
    String javaVersion = System.getProperty("java.version");
    String javaLibPath = System.getProperty("java.library.path");

    // USE OUR OWN krb5.ini
    if (SystemUtils.isWindows()) {
      File file = new File("C:\\Windows\\krb5.ini");
      if (file.exists()) {
        // The property is set before any Kerberos use, and only when the file exists; otherwise
        // the default configuration lookup applies.
        System.setProperty("java.security.krb5.conf", file.getAbsolutePath());
      } else {
        System.err.println("krb5.ini not found!");
      }
    }

    Log.i(UCChatClient.class.getSimpleName(), "You are using JAVA " + javaVersion);
    Log.i(UCChatClient.class.getSimpleName(), "java.library.path: " + javaLibPath);
    long max = Runtime.getRuntime().maxMemory();
    Log.i(UCChatClient.class.getSimpleName(), "Max Memory is " + max);

    // A plain string comparison, so "1.6.0_45" sorts below "1.7" and is refused, while "1.8.0" and
    // "11" pass.
    if (javaVersion.compareTo("1.7") < 0) {
      Log.i(UCChatClient.class.getSimpleName(), "UC Chat Client Cancelled, unsupported JAVA version!");
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          try {
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
          } catch (Exception e) {
            e.printStackTrace();
          }

          int result = JOptionPane.showConfirmDialog(null,
              I18NUtil.getString("setting_notice_java_version_check"),
              I18NUtil.getString("common_title_error"),
              JOptionPane.OK_CANCEL_OPTION,
              JOptionPane.ERROR_MESSAGE);
          // OK_OPTION and YES_OPTION are both 0, so pressing OK opens the Java site in the
          // browser; the app exits whichever button is pressed.
          if (result == JOptionPane.YES_OPTION) {
            Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
            if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
              try {
                desktop.browse(new URI("http://www.java.com/"));
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          }

          System.exit(0);

        }
      });
      return;
    }

    // Preferences must be loaded before the multiple-instance setting and the database versions
    // below are read.
    PreferencesUtil.load();

    if (!PreferencesUtil.isMultipleApplicationInstance()) {
      // A second copy exits at once; the first copy's listener then raises its own window on the
      // event thread.
      if(!ApplicationInstanceManager.registerInstance()) {
        Log.w(UCChatClient.class.getSimpleName(), "Another instance of this application is already running.  Exiting.");
        System.exit(0);
      }
      ApplicationInstanceManager.setApplicationInstanceListener(new ApplicationInstanceListener() {
        @Override
        public void newInstanceCreated() {
          Log.w(UCChatClient.class.getSimpleName(), "New instance detected...just bring the first desktop instance to front");
          EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
              UCChatClient.getInstance().handleMoveToFront();
            }
          });
        }
      });
    }

    String releaseTime = "";
    String releaseVersion = "";
    int releaseVersionCode = -1;
    // If the resource or a key is missing the values keep their defaults, with an unparsable
    // version code leaving -1 after the earlier two are set.
    Properties versionProp = new Properties();
    try {
      versionProp.load(UCChatClient.class.getResourceAsStream("/version.info"));
      releaseTime = versionProp.getProperty("release.time");
      releaseVersion = versionProp.getProperty("release.version");
      releaseVersionCode = Integer.parseInt(versionProp.getProperty("release.version.code"));
    } catch (Exception e) {
      Log.e(UCChatClient.class.getSimpleName(), e.getLocalizedMessage(), e);
    }

    Log.i(UCChatClient.class.getSimpleName(), "EZDesktop Started");
    Log.i(UCChatClient.class.getSimpleName(), "    Release Time: " + releaseTime);
    Log.i(UCChatClient.class.getSimpleName(), "    Release Version: " + releaseVersion);
    Log.i(UCChatClient.class.getSimpleName(), "    Release Version Code: " + releaseVersionCode);
    Log.i(UCChatClient.class.getSimpleName(), "    App Directory: " + FileUtil.getAppRootDir().getAbsolutePath());

    Log.i(UCChatClient.class.getSimpleName(), "JVM file.encoding: " + System.getProperty("file.encoding"));
    Log.i(UCChatClient.class.getSimpleName(), "    os.arch: " + System.getProperty("os.arch"));
    Log.i(UCChatClient.class.getSimpleName(), "    os.name: " + System.getProperty("os.name"));

    int ucDBVersion = PreferencesUtil.getUCDatabaseVersion();
    Log.i(UCChatClient.class.getSimpleName(), "current UC database version:" + ucDBVersion + ", application UC database version:" + 167);
    // -1 means no UC database has been recorded, so the schema is created and stamped at version
    // 167; any lower version is upgraded and stamped, and 167 or higher is left alone.
    if (ucDBVersion == -1) {
      UCDBHelper dbHelper = UCDBHelper.getDB(context);
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      dbHelper.onCreate(db);
      db.endTransaction();
      PreferencesUtil.setUCDatabaseVersion(167);
    } else if (ucDBVersion < 167) {
      UCDBHelper dbHelper = UCDBHelper.getDB(context);
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      dbHelper.onUpgrade(db, ucDBVersion, 167);
      db.endTransaction();
      PreferencesUtil.setUCDatabaseVersion(167);
    }

    int userDBVersion = PreferencesUtil.getUserDatabaseVersion();
    Log.i(UCChatClient.class.getSimpleName(), "current User database version:" + userDBVersion + ", application User database version:" + 2);
    // The user database is upgraded to version 2 whenever the stored version is lower.
    if (userDBVersion < 2) {
      UserDatabase.getDB(context).onUpgrade(null, userDBVersion, 2);
      PreferencesUtil.setUserDatabaseVersion(2);
    }

    if (SystemUtils.isMac()) {
      readyToRunStep1();
    } else if (SystemUtils.isWindows()) {

      File iniFile = new File("C:\\Windows\\ezuc.ini");
      if (!iniFile.exists()) {
        readyToRunStep1();
      } else {
        // readyToRunStep1 runs here only when checkIni did not start a verification, since that
        // task calls it from its callback; either way it runs once.
        if(!checkIni(iniFile))
          readyToRunStep1();
      }
    } else {
      // Any other OS (Linux) continues as macOS does.
      readyToRunStep1();
    }
  }

  // Returns true when an enterprise number verification was started; it continues startup itself.
  private static boolean checkIni(File iniFile) {
    // Copies Kerberos settings from the ini, fills the login ID from the OS user name when none is
    // stored, and verifies the ini's enterprise number only when none is stored yet. Any Throwable
    // returns false so startup continues directly.
    try {
      Ini ini = new Ini(iniFile);
      String iniSpn = ini.get("kerberos", "spn");
      String iniOid = ini.get("kerberos", "oid");
      if (StringUtils.isNotBlank(iniSpn))
        PreferencesUtil.setGSSSPN(context, iniSpn);
      if (StringUtils.isNotBlank(iniOid))
        PreferencesUtil.setGSSOID(context, iniOid);

      String currentLoginId = PreferencesUtil.getLoginID(context);
      if (StringUtils.isBlank(currentLoginId)) {
        String username = System.getProperty("user.name"); //domain\\username
        if (StringUtils.isNotBlank(username)) {
          PreferencesUtil.setLoginInfo(context, username);
        }
      }

      String iniEnterpriseNo = ini.get("server", "enterpriseNo");
      String currentNo = PreferencesUtil.getEnterpriseNo(context);
      if (StringUtils.isBlank(currentNo) && StringUtils.isNotBlank(iniEnterpriseNo)) {
        VerifyEnterpriseNoTask mQueryTask = new VerifyEnterpriseNoTask(context, iniEnterpriseNo,
            new ICheckCompleteListener() {
              @Override
              public void onCheckCompleted(Object data, int result) {
                // Only a result of 0 stores the number; every result still continues startup.
                if (0 == result) {
                  PreferencesUtil.setEnterpriseNoNotReady(context, iniEnterpriseNo);
                }
                readyToRunStep1();
              }
            });
        mQueryTask.execute();
        return true;
      }
    } catch (Throwable e) {
      e.printStackTrace();
      return false;
    }
    return false;
  }

  /**
   * Runs on the event thread: sets the system look and feel with 12-point plain fonts, then
   * decides from stored credentials whether to reconnect or show the login window.
   */
  private static void readyToRunStep1() {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        try {
          UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
          UIManager.put("Button.font", UIConstants.FONT_12_PLAIN);
          UIManager.put("CheckBox.font", UIConstants.FONT_12_PLAIN);
          UIManager.put("ComboBox.font", UIConstants.FONT_12_PLAIN);
          UIManager.put("Label.font", UIConstants.FONT_12_PLAIN);
          UIManager.put("List.font",UIConstants.FONT_12_PLAIN);
          UIManager.put("Menu.font", UIConstants.FONT_12_PLAIN);
          UIManager.put("MenuBar.font", UIConstants.FONT_12_PLAIN);
          UIManager.put("MenuItem.font", UIConstants.FONT_12_PLAIN);
          UIManager.put("OptionPane.font", UIConstants.FONT_12_PLAIN);
          UIManager.put("RadioButton.font",UIConstants.FONT_12_PLAIN);
          UIManager.put("TextArea.font", UIConstants.FONT_12_PLAIN);
          UIManager.put("TextField.font", UIConstants.FONT_12_PLAIN);
          UIManager.put("TitledBorder.font", UIConstants.FONT_12_PLAIN);
          UIManager.put("ToggleButton.font", UIConstants.FONT_12_PLAIN);
          UIManager.put("ToolBar.font", UIConstants.FONT_12_PLAIN);
          UIManager.put("Tree.font", UIConstants.FONT_12_PLAIN);
          // With false, the click that closes a popup menu also reaches the component under it.
          UIManager.put("PopupMenu.consumeEventOnClose", false);
        } catch (Exception e) {
          e.printStackTrace();
        }

        ToolTipManager.sharedInstance().setInitialDelay(200);
        // Keeps the JavaFX runtime alive after its last window closes, so later JavaFX panels can
        // still be shown.
        Platform.setImplicitExit(false);


        PreferencesUtil.saveDeviceInformation(context,  3);


        String loginId = PreferencesUtil.getLoginID(context);
        boolean hasLoginId = TextUtils.isNotBlank(loginId);
        boolean hasPassword = TextUtils.isNotBlank(PreferencesUtil.getLoginPWD(context));
        boolean hasSysToken = TextUtils.isNotBlank(PreferencesUtil.getLoginToken(context));
        boolean remainLogin = PreferencesUtil.isRemainLoggedIn(context);
        boolean hasEnterpriseNo = TextUtils.isNotBlank(PreferencesUtil.getEnterpriseNo(context));
        boolean hasEnterpriseIp = TextUtils.isNotBlank(PreferencesUtil.getEnterpriseIp(context));
        boolean hasEnterpriseSet = hasEnterpriseNo || hasEnterpriseIp;

        // First rule: enterprise set, remember-login on, a login ID and a password or token
        // reconnects. With remember-login off, an ID with a password shows the login window, while
        // an ID with only a token turns remember-login on and reconnects without checking the
        // enterprise. Anything else, e.g. remember-login on but no enterprise, shows the login
        // window.
        if (hasEnterpriseSet && remainLogin && hasLoginId && (hasPassword || hasSysToken)) {
          readyToRun(true);
        } else if (!remainLogin && hasLoginId && hasPassword) {
          readyToRun(false);
        } else if (!remainLogin && hasLoginId && hasSysToken) {
          PreferencesUtil.setRemainLoggedIn(context);
          remainLogin = true;
          readyToRun(true);
        } else {
          readyToRun(false);
        }
      }

    });
  }

  /**
   * getInstance builds the frame and starts the HTTP server, then the agent singletons are created
   * in this order before messages still marked as sending are set to error.
   */
  private static void readyToRun(boolean reconnect) {
    UCChatClient inst = UCChatClient.getInstance();
    PhoneAgent.getInstance();
    WebAgent.getInstance();
    ConnectionAgent.getInstance();
    NetworkService.getInstance();
    ChatMsgQueueController.getInstance(context);
    ChatRoomManager.markSendinMsgAsError(context);

    if (reconnect)
    {
      Log.i(UCChatClient.class.getSimpleName(), "***** 顯示LoadingDataPanel");
      // Mode 1 skips the login-window screen match, so the loading panel is placed within the
      // union of all screens.
      inst.showLoadingDataPanel(1);
      if (PreferencesUtil.isSyncOldChatEventDone(context))
      {
        inst.setLoadingDataText(I18NUtil.getString("login_notice_data_loading"));
      }

      // The frame shows after initDataProcess has started, so the loading panel is ready before
      // the user sees it.
      inst.mainPanel.initDataProcess(1);
      inst.setVisible(true);
    } else {
      inst.showLoginPanel(LoginPanel.Mode.WAIT);
    }
  }

  /**
   * Returns null when the system tray is not supported.
   */
  public TrayIcon getTrayIcon() {
    return trayIcon;
  }
}
