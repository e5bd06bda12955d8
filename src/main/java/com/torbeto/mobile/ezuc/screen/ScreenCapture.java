/*
 * Shows an undecorated, always-on-top window with a transparent background that spans the union of
 * all screen configurations, holding one capture panel the user can move, resize, or double-click
 * to fill the monitor the main frame is on. Mouse press records the starting bounds, the press
 * point and which handle was hit, and each drag recomputes the panel from those values. Confirming
 * reads the panel's on-screen rectangle, disposes the window, and after a 500 ms timer delay grabs
 * that region with the macOS screencapture command or a Robot elsewhere, then passes the image and
 * callback to SelectFileHandler. Cancel, Escape, or the finished capture task stop the shared
 * timer.
 */
package com.torbeto.mobile.ezuc.screen;

import com.torbeto.ezuc.client.chat.SelectFileHandler;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.util.FileSelectionCallback;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.UCTimerTask;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Timer;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

public class ScreenCapture extends javax.swing.JFrame {
    private JPanel commandPanel;
    private JButton btnStartShareRect;
    private JButton btnCancelRect;
    private CaptureRectangle panelCaptureRectangle;
    private FileSelectionCallback mFileCallback;
    private JFrame mainFrame;
    /**
     * Bounds to restore on the next full-screen toggle; each toggle swaps it with the panel's
     * current bounds.
     */
    private Rectangle prevBounds = null;
    /**
     * True while the panel fills the main frame's monitor; flipped by every successful
     * switchFullScreen call.
     */
    private boolean isFull = false;
    /**
     * Runs the delayed capture task; once cancelled by cancel() or by the task itself,
     * java.util.Timer refuses new tasks, so each instance can capture at most once.
     */
    private Timer checkLocalTimer = new Timer("ScreenCaptureTimer");

    /**
     * Standalone launch with no main frame and no callback; if the Windows look-and-feel cannot be
     * set, the exception is ignored and the default stays.
     */
    public static void main(String[] args) {
        try {
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            UIManager.put("PopupMenu.consumeEventOnClose", Boolean.FALSE);
        } catch (Exception e) {
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ScreenCapture inst = new ScreenCapture(null, null);
                inst.setVisible(true);
            }
        });
    }

    public ScreenCapture(JFrame mainFrame, FileSelectionCallback fileCallback) {
        this.mFileCallback = fileCallback;
        this.mainFrame = mainFrame;

        // Must run first: it creates panelCaptureRectangle, which the code below positions.
        initGUI();

        // A 0x0 rectangle at 0,0 is not treated as empty by Rectangle.union, so the resulting
        // bounds also contain the origin.
        Rectangle virtualBounds = new Rectangle();
        Rectangle mainBounds = null;
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();

        Log.i(ScreenCapture.class.getSimpleName(), "this.mainFrame.getBounds()=>" + (this.mainFrame != null ? this.mainFrame.getBounds() : null));

        for (int j = 0; j < gs.length; j++) {
            GraphicsDevice gd = gs[j];
            GraphicsConfiguration[] gc = gd.getConfigurations();
            for (int i = 0; i < gc.length; i++) {
                Log.i(ScreenCapture.class.getSimpleName(), "=>" + gc[i].getBounds());

                if (this.mainFrame != null) {
                    // If the main frame overlaps several monitors, the last matching configuration
                    // in iteration order wins.
                    if (gc[i].getBounds().intersects(this.mainFrame.getBounds())) {
                        mainBounds = gc[i].getBounds();
                    }
                }

                virtualBounds = virtualBounds.union(gc[i].getBounds());
            }
        }
        Log.i(ScreenCapture.class.getSimpleName(), "mainBounds=>" + mainBounds);
        Log.i(ScreenCapture.class.getSimpleName(), "virtualBounds>" + virtualBounds);

        // The window covers every monitor, so panel coordinates are relative to virtualBounds'
        // origin, not the screen's.
        setBounds(virtualBounds);

        if (mainBounds != null) {
            // Centers the panel on the main monitor; only x is shifted into window coordinates.
            // Example: monitors at x 0 and x 1920, each 1920 wide, main on the second, panel 640
            // wide gives x = 1920 + (1920 - 640) / 2 - 0 = 2560.
            panelCaptureRectangle.setLocation((mainBounds.getLocation().x) + (mainBounds.width - panelCaptureRectangle.getWidth()) / 2 - virtualBounds.getLocation().x, (mainBounds.getLocation().y) + (mainBounds.height - panelCaptureRectangle.getHeight()) / 2);
        } else {
            // Used when there is no main frame or no monitor intersects it.
            panelCaptureRectangle.setLocation(100, 100);
        }

        Log.i(ScreenCapture.class.getSimpleName(), "panelCaptureRectangle=>" + panelCaptureRectangle.getBounds());
        // A saved rectangle replaces both the centered position and the 640x480 size.
        if (PreferencesUtil.isLastScreenShotLocUsed()) {
            Rectangle rect = PreferencesUtil.getLastScreenShotLoc();
            if (rect != null) {
                panelCaptureRectangle.setBounds(rect);
            }
        }

        panelCaptureRectangle.setVisible(true);

        // set all transparency
        setBackground(new Color(0, 0, 0, 0));

        // register listener for cancel screen shot
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel");
        // WHEN_IN_FOCUSED_WINDOW on the root pane lets Escape cancel no matter which child has
        // focus.
        getRootPane().getActionMap().put("Cancel", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });
    }

    private void initGUI() {
        try {
            setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            this.setUndecorated(true);
            this.setAlwaysOnTop(true);

            {
                // Null layout: the panel is placed only by the explicit bounds set in the
                // constructor, drag handling and full-screen toggling.
                getContentPane().setLayout(null);
                {
                    panelCaptureRectangle = new CaptureRectangle();
                    GridBagLayout panelCaptureLayout = new GridBagLayout();
                    getContentPane().add(panelCaptureRectangle);

                    panelCaptureRectangle.setDoubleBuffered(true);
                    panelCaptureRectangle.setOpaque(false);
                    // Starting size; drag resizing never lets either dimension go below 320x240.
                    panelCaptureRectangle.setSize(640, 480);
                    // Order matters on drag: bounds change first, then resize handles and cursor
                    // are refreshed from the new bounds, then the new bounds are saved.
                    panelCaptureRectangle.addMouseMotionListener(new MouseMotionAdapter() {
                        public void mouseDragged(MouseEvent e) {
                            captureAreaMouseDragged(e);
                            panelCaptureRectangle.createResizeHandle();
                            panelCaptureRectangle.showCursor(e);

                            // Remember the last screen shot location
                            PreferencesUtil.setLastScreenShotLoc(panelCaptureRectangle.getBounds());
                        }

                        public void mouseMoved(MouseEvent e) {
                            panelCaptureRectangle.showCursor(e);
                        }
                    });
                    panelCaptureRectangle.addMouseListener(new MouseAdapter() {
                        public void mousePressed(MouseEvent e) {
                            captureAreaMousePressed(e);
                        }

                        public void mouseClicked(MouseEvent e) {
                            // toggle full screen on double click
                            if (e.getClickCount() > 1) {
                                switchFullScreen();
                            }
                        }
                    });
                    // A GridBagLayout with one default-constrained child keeps the command panel
                    // centered at its preferred size as the panel is resized.
                    panelCaptureRectangle.setLayout(panelCaptureLayout);
                    {
                        commandPanel = new JPanel();
                        commandPanel.setOpaque(false);
                        panelCaptureRectangle.add(commandPanel);
                        commandPanel.setAlignmentX(0.5f);
                        commandPanel.setAlignmentY(0.5f);
                        // 140x70 fits two 60x60 buttons with FlowLayout's default 5 px gaps:
                        // 5+60+5+60+5 = 135 wide, 5+60+5 = 70 high.
                        commandPanel.setPreferredSize(new Dimension(140, 70));
                        commandPanel.setMaximumSize(new Dimension(140, 70));
                        commandPanel.setLayout(new FlowLayout());
                    }
                    {
                        btnCancelRect = new JButton();
                        commandPanel.add(btnCancelRect);
                        btnCancelRect.setContentAreaFilled(false);
                        btnCancelRect.setPreferredSize(new Dimension(60, 60));
                        btnCancelRect.setMaximumSize(new Dimension(60, 60));
                        // If the image resource is missing, getResource returns null and ImageIcon
                        // throws, which skips the rest of this setup and lands in the catch below.
                        btnCancelRect.setIcon(new ImageIcon(getClass().getClassLoader().getResource("images/cancel.png")));
                        btnCancelRect.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent evt) {
                                cancel();
                            }
                        });
                    }
                    {
                        btnStartShareRect = new JButton();
                        commandPanel.add(btnStartShareRect);
                        btnStartShareRect.setContentAreaFilled(false);
                        btnStartShareRect.setPreferredSize(new Dimension(60, 60));
                        btnStartShareRect.setMaximumSize(new Dimension(60, 60));
                        btnStartShareRect.setIcon(new ImageIcon(getClass().getClassLoader().getResource("images/ok.png")));
                        btnStartShareRect.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent evt) {
                                btnScreenCaptureRectActionPerformed(evt);
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            // The constructor still continues after this, with whatever parts were built.
            e.printStackTrace();
        }
    }

    /**
     * Hides and disposes the overlay, brings a minimized main frame back to normal, and cancels
     * the timer so no scheduled capture runs.
     */
    private void cancel() {
        this.setVisible(false);
        this.dispose();

        if (this.mainFrame != null) {
            this.mainFrame.setState(Frame.NORMAL);
        }

        if (checkLocalTimer != null) {
            checkLocalTimer.cancel();
        }
    }

    /**
     * Rescans the screens on each call, so a changed monitor layout is picked up; here
     * virtualBounds starts from the first configuration rather than from an empty rectangle.
     */
    protected void switchFullScreen() {
        Rectangle mainBounds = null;
        Rectangle virtualBounds = null;
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();

        for (int j = 0; j < gs.length; j++) {
            GraphicsDevice gd = gs[j];
            GraphicsConfiguration[] gc = gd.getConfigurations();
            for (int i = 0; i < gc.length; i++) {
                if (this.mainFrame != null) {
                    if (gc[i].getBounds().intersects(this.mainFrame.getBounds())) {
                        mainBounds = gc[i].getBounds();
                    }
                }

                if (virtualBounds == null) {
                    virtualBounds = new Rectangle(gc[i].getBounds());
                } else {
                    virtualBounds = virtualBounds.union(gc[i].getBounds());
                }
            }
        }

        // With no main frame, or none on any monitor, double-clicking does nothing and isFull is
        // unchanged.
        if (mainBounds == null) {
            return;
        }

        if (isFull == false) {
            isFull = true;

            Rectangle temp = panelCaptureRectangle.getBounds();
            JPanel c = panelCaptureRectangle;
            // Converts monitor bounds into window coordinates. Example: monitors (0,0,1920,1080)
            // and (1920,0,1920,1080), main on the second, gives panel bounds (1920,0,1920,1080).
            c.setBounds(mainBounds.x - virtualBounds.x, mainBounds.y - virtualBounds.y, mainBounds.width, mainBounds.height);
            c.revalidate();
            c.repaint();
            panelCaptureRectangle.setLocation(mainBounds.x - virtualBounds.x, mainBounds.y - virtualBounds.y);

            this.prevBounds = temp;
        } else {
            isFull = false;

            Rectangle temp = panelCaptureRectangle.getBounds();
            JPanel c = panelCaptureRectangle;
            // Restores the pre-full-screen rectangle; prevBounds then holds the full-screen
            // rectangle until the next entry overwrites it.
            c.setBounds(this.prevBounds);
            c.revalidate();
            c.repaint();

            this.prevBounds = temp;
        }
    }

    public boolean isMac() {
        // Matches on an os.name prefix of "mac" after lowercasing.
        String osName = System.getProperty("os.name").toLowerCase();
        return osName.startsWith("mac");
    }

    protected void btnScreenCaptureRectActionPerformed(ActionEvent evt) {
        // Read before dispose, because getLocationOnScreen throws once the component is no longer
        // showing; the result is in screen coordinates.
        Rectangle rect = new Rectangle(panelCaptureRectangle.getLocationOnScreen(), panelCaptureRectangle.getSize());
        final int x = rect.x;
        final int y = rect.y;
        final int width = rect.width;
        final int height = rect.height;
        // The overlay is hidden before capture so it does not appear in the image; the 500 ms
        // delay below gives it time to disappear.
        this.setVisible(false);
        this.dispose();
        checkLocalTimer.schedule(new UCTimerTask() {
            // Runs on the timer's thread, not the Swing event thread, so the callback is also
            // invoked there.
            public void doRun() {
                try {
                    if (isMac()) {
                        // The native tool writes the region to a file, so a temporary PNG is used
                        // as the hand-off.
                        File tempFile = File.createTempFile("screenshot-region", ".png");

                        // capture the region with the native screencapture tool
                        String[] cmd = {
                                "screencapture",
                                "-x",
                                "-R", String.format("%d,%d,%d,%d", x, y, width, height),
                                tempFile.getAbsolutePath()};

                        Process p = Runtime.getRuntime().exec(cmd);
                        // Waits for the tool to finish so the file is fully written before it is
                        // read.
                        p.waitFor();

                        BufferedImage image = ImageIO.read(tempFile);
                        // The image is already in memory, so the file is no longer needed.
                        tempFile.delete();

                        if (mainFrame != null) {
                            mainFrame.setState(Frame.NORMAL);
                        }

                        SelectFileHandler.handleSelectedFileList(image, mFileCallback);
                    } else {
                        Robot robot = new Robot();

                        // Robot takes screen coordinates, matching the rectangle from
                        // getLocationOnScreen.
                        BufferedImage image = robot.createScreenCapture(new Rectangle(x, y, width, height));
                        if (mainFrame != null) {
                            mainFrame.setState(Frame.NORMAL);
                        }
                        SelectFileHandler.handleSelectedFileList(image, mFileCallback);
                    }
                } catch (Throwable t) {
                    // Any failure is only logged; the timer is still cancelled below.
                    Log.e(ScreenCapture.class.getSimpleName(), t.getMessage(), t);
                }

                // Ends the timer thread after the single capture.
                checkLocalTimer.cancel();
            }
        }, 500);
    }

    // mouse event
    enum ClickType {
        NORMAL(0),
        NW(1),
        NE(2),
        SW(3),
        SE(4),
        N(5),
        S(6),
        E(7),
        W(8);

        private int id;

        private ClickType(int id) {
            this.id = id;
        }
    }

    /**
     * Set on mouse press and read by every later drag event until the next press.
     */
    private ClickType clickType = ClickType.NORMAL;
    private Point compPressLoc;
    private Rectangle panelCaptureRectangleBounds;

    /**
     * Tests run in a fixed order, corners before edges, so a point inside several handle regions
     * takes the first match.
     */
    private void captureAreaMousePressed(MouseEvent e) {
        // get old bounds
        panelCaptureRectangleBounds = panelCaptureRectangle.getBounds();

        // Screen coordinates keep the drag delta correct even though the panel moves under the
        // cursor.
        compPressLoc = e.getLocationOnScreen();
        if (panelCaptureRectangle.resizeCornerSE.contains(e.getX(), e.getY())) {
            clickType = ClickType.SE;
        } else if (panelCaptureRectangle.resizeCornerSW.contains(e.getX(), e.getY())) {
            clickType = ClickType.SW;
        } else if (panelCaptureRectangle.resizeCornerNE.contains(e.getX(), e.getY())) {
            clickType = ClickType.NE;
        } else if (panelCaptureRectangle.resizeCornerNW.contains(e.getX(), e.getY())) {
            clickType = ClickType.NW;
        } else if (panelCaptureRectangle.resizeCornerN.contains(e.getX(), e.getY())) {
            clickType = ClickType.N;
        } else if (panelCaptureRectangle.resizeCornerS.contains(e.getX(), e.getY())) {
            clickType = ClickType.S;
        } else if (panelCaptureRectangle.resizeCornerE.contains(e.getX(), e.getY())) {
            clickType = ClickType.E;
        } else if (panelCaptureRectangle.resizeCornerW.contains(e.getX(), e.getY())) {
            clickType = ClickType.W;
        } else {
            clickType = ClickType.NORMAL;
        }
    }

    /**
     * Every event computes from the press-time bounds, not the previous drag, so errors do not
     * accumulate; each branch clamps width to at least 320 and height to at least 240.
     */
    private void captureAreaMouseDragged(MouseEvent e) {
        Point compDragLoc = e.getLocationOnScreen();
        int diffWidth = compDragLoc.x - compPressLoc.x;
        int diffHeight = compDragLoc.y - compPressLoc.y;

        if (clickType == ClickType.SE) {
            // SouthEast
            if ((panelCaptureRectangleBounds.width + diffWidth) <= 320) {
                // Example: starting width 640, dragged -400: 640 - 400 = 240 <= 320, so diffWidth
                // becomes -320 and the width is 320.
                diffWidth = (320 - panelCaptureRectangleBounds.width);
            }
            if ((panelCaptureRectangleBounds.height + diffHeight) <= 240) {
                diffHeight = (240 - panelCaptureRectangleBounds.height);
            }

            panelCaptureRectangle.setSize((panelCaptureRectangleBounds.width + diffWidth), (panelCaptureRectangleBounds.height + diffHeight));
        } else if (clickType == ClickType.SW) {
            // SouthWest
            if ((panelCaptureRectangleBounds.width - diffWidth) <= 320) {
                diffWidth = (panelCaptureRectangleBounds.width - 320);
            }
            if ((panelCaptureRectangleBounds.height + diffHeight) <= 240) {
                diffHeight = (240 - panelCaptureRectangleBounds.height);
            }

            // x moves by diffWidth while the width shrinks by the same amount, so the right edge
            // stays fixed.
            panelCaptureRectangle.setBounds((panelCaptureRectangleBounds.x + diffWidth), panelCaptureRectangleBounds.y, (panelCaptureRectangleBounds.width - diffWidth), (panelCaptureRectangleBounds.height + diffHeight));
        } else if (clickType == ClickType.NE) {
            // NorthEast
            if ((panelCaptureRectangleBounds.width + diffWidth) <= 320) {
                diffWidth = (320 - panelCaptureRectangleBounds.width);
            }
            if ((panelCaptureRectangleBounds.height - diffHeight) <= 240) {
                diffHeight = (panelCaptureRectangleBounds.height - 240);
            }

            panelCaptureRectangle.setBounds(panelCaptureRectangleBounds.x, (panelCaptureRectangleBounds.y + diffHeight), (panelCaptureRectangleBounds.width + diffWidth), (panelCaptureRectangleBounds.height - diffHeight));
        } else if (clickType == ClickType.NW) {
            // NorthWest
            if ((panelCaptureRectangleBounds.width - diffWidth) <= 320) {
                diffWidth = (panelCaptureRectangleBounds.width - 320);
            }
            if ((panelCaptureRectangleBounds.height - diffHeight) <= 240) {
                diffHeight = (panelCaptureRectangleBounds.height - 240);
            }

            panelCaptureRectangle.setBounds((panelCaptureRectangleBounds.x + diffWidth), (panelCaptureRectangleBounds.y + diffHeight), (panelCaptureRectangleBounds.width - diffWidth), (panelCaptureRectangleBounds.height - diffHeight));
        } else if (clickType == ClickType.N) {
            // North
            if ((panelCaptureRectangleBounds.height - diffHeight) <= 240) {
                diffHeight = (panelCaptureRectangleBounds.height - 240);
            }

            panelCaptureRectangle.setBounds(panelCaptureRectangleBounds.x, (panelCaptureRectangleBounds.y + diffHeight), panelCaptureRectangleBounds.width, (panelCaptureRectangleBounds.height - diffHeight));
        } else if (clickType == ClickType.S) {
            // South
            if ((panelCaptureRectangleBounds.height + diffHeight) <= 240) {
                diffHeight = (240 - panelCaptureRectangleBounds.height);
            }

            panelCaptureRectangle.setBounds(panelCaptureRectangleBounds.x, (panelCaptureRectangleBounds.y), (panelCaptureRectangleBounds.width), (panelCaptureRectangleBounds.height + diffHeight));
        } else if (clickType == ClickType.E) {
            // East
            if ((panelCaptureRectangleBounds.width + diffWidth) <= 320) {
                diffWidth = (320 - panelCaptureRectangleBounds.width);
            }

            panelCaptureRectangle.setBounds((panelCaptureRectangleBounds.x), (panelCaptureRectangleBounds.y), (panelCaptureRectangleBounds.width + diffWidth), panelCaptureRectangleBounds.height);
        } else if (clickType == ClickType.W) {
            // West
            if ((panelCaptureRectangleBounds.width - diffWidth) <= 320) {
                // Example: x 100, width 640, dragged +400: 240 <= 320, so diffWidth becomes 320,
                // giving x 420 and width 320; the right edge stays at 740.
                diffWidth = (panelCaptureRectangleBounds.width - 320);
            }

            panelCaptureRectangle.setBounds((panelCaptureRectangleBounds.x + diffWidth), (panelCaptureRectangleBounds.y), (panelCaptureRectangleBounds.width - diffWidth), panelCaptureRectangleBounds.height);
        } else {
            // normal
            panelCaptureRectangle.setLocation(
                    (panelCaptureRectangleBounds.x + diffWidth),
                    (panelCaptureRectangleBounds.y + diffHeight));
        }

        // Revalidate re-lays out the centered command panel for the new size.
        panelCaptureRectangle.revalidate();
        panelCaptureRectangle.repaint();
    }
}
