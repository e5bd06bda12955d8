/*
 * A transparent, borderless window used as a popup: it positions itself relative to an invoker
 * component, kept inside the combined screen bounds, and hides itself on outside input. A single
 * MouseGrabber listens to global AWT mouse events through the default toolkit and to the owner
 * window's move, resize, iconify, deactivate and close events, and each of those paths calls
 * hidePopupWindow. init registers these listeners in every constructor, so they are active before
 * the first show. The invoker field is stored so that another UCPopupWindow can check whether a
 * nested popup was opened from inside this one.
 */
package com.torbeto.ezuc.client.component;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class UCPopupWindow extends JWindow {
	MouseGrabber mg = new MouseGrabber();
	Component invoker;

	public UCPopupWindow() {
		init();
	}

	public UCPopupWindow(Frame frame) {
		super(frame);
		init();
	}

	private void init() {
		setBackground(new Color(0, 0, 0, 0));
		Toolkit tk = Toolkit.getDefaultToolkit();
		// Only press, drag and wheel events matter to eventDispatched, so these masks cover every
		// event it acts on.
		tk.addAWTEventListener(mg, AWTEvent.MOUSE_EVENT_MASK
				+ AWTEvent.MOUSE_MOTION_EVENT_MASK
				+ AWTEvent.MOUSE_WHEEL_EVENT_MASK);
		getOwner().addComponentListener(mg);
		getOwner().addWindowListener(mg);
	}

	/**
	 * The x and y arguments are offsets from the invoker's screen position, not absolute screen
	 * coordinates.
	 */
	public void show(Component invoker, int x, int y) {
		this.invoker=invoker;
		Point clickP = invoker.getLocationOnScreen();
		Dimension windowSize = this.getPreferredSize();
		// virtualBounds starts as a zero-size rectangle at the origin, so the union always covers
		// (0,0) as well as the bounds of each configuration on each screen device.
		Rectangle virtualBounds = new Rectangle();
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] arrGrDevice = ge.getScreenDevices();
		for (int deviceIndex = 0; deviceIndex < arrGrDevice.length; deviceIndex++) {
			GraphicsDevice device = arrGrDevice[deviceIndex];
			GraphicsConfiguration[] gc = device.getConfigurations();
			for (int configIndex = 0; configIndex < gc.length; configIndex++)
				virtualBounds = virtualBounds.union(gc[configIndex].getBounds());
		}
		int displayX = clickP.x + x;
		if (displayX < virtualBounds.x)
			displayX = virtualBounds.x;
		// The right and bottom checks run after the left and top ones, so they win when the window
		// is larger than the bounds. For example, an invoker at y=1000 with y offset 30, a window
		// height of 200 and a 1080-pixel-high screen gives 1230 > 1080, so displayY becomes 880.
		if (displayX + windowSize.width > virtualBounds.x + virtualBounds.width)
			displayX = (virtualBounds.x + virtualBounds.width) - windowSize.width;
		int displayY = clickP.y + y;
		if (displayY < virtualBounds.y)
			displayY = virtualBounds.y;
		if (displayY + windowSize.height > virtualBounds.y + virtualBounds.height)
			displayY = (virtualBounds.y + virtualBounds.height) - windowSize.height;

		// The size is reset to the preferred size, which replaces any size set earlier with
		// setSize.
		this.setSize(windowSize);
		this.setLocation(displayX, displayY);
		this.setVisible(true);
	}

	public Component getInvoker() {
		return invoker;
	}

	class MouseGrabber implements ChangeListener, AWTEventListener,
			ComponentListener, WindowListener {
		@Override
		public void windowOpened(WindowEvent e) {
		}

		@Override
		public void windowClosing(WindowEvent e) {
		}

		@Override
		public void windowClosed(WindowEvent e) {
			hidePopupWindow();
		}

		@Override
		public void windowIconified(WindowEvent e) {
			hidePopupWindow();
		}

		@Override
		public void windowDeiconified(WindowEvent e) {
		}

		@Override
		public void windowActivated(WindowEvent e) {
		}

		@Override
		public void windowDeactivated(WindowEvent e) {
			hidePopupWindow();
		}

		@Override
		public void componentResized(ComponentEvent e) {
			hidePopupWindow();
		}

		@Override
		public void componentMoved(ComponentEvent e) {
			hidePopupWindow();
		}

		@Override
		public void componentShown(ComponentEvent e) {
		}

		@Override
		public void componentHidden(ComponentEvent e) {
		}

		@Override
		public void eventDispatched(AWTEvent ev) {
			if (!(ev instanceof MouseEvent)) {
				return;
			}
			MouseEvent me = (MouseEvent) ev;
			Component src = me.getComponent();
			// Releases, clicks and plain moves fall through and are ignored, so only a press, drag
			// or wheel outside the popup hides it.
			switch (me.getID()) {
			case MouseEvent.MOUSE_DRAGGED:
			case MouseEvent.MOUSE_PRESSED:
			case MouseEvent.MOUSE_WHEEL:
				if (isInPopupWindow(src)) {
					return;
				}
				hidePopupWindow();
				break;
			}
		}

		@Override
		public void stateChanged(ChangeEvent event) {
		}

		/**
		 * Walks up the parent chain from the event source. Events inside this window or inside any
		 * JPopupMenu, such as a combo box list, count as inside. Events inside another
		 * UCPopupWindow count as inside only when that popup's invoker lies within this window, so
		 * nested popups keep their parent open.
		 */
		boolean isInPopupWindow(Component src) {
			for (Component c = src; c != null; c = c.getParent()) {
				if (c == UCPopupWindow.this) {
					return true;
				}
				if (c instanceof JPopupMenu) {
					return true;
				}
				if (c instanceof UCPopupWindow && c != UCPopupWindow.this) {
					Component invoker=((UCPopupWindow) c).getInvoker();
					if(SwingUtilities.isDescendingFrom(invoker, UCPopupWindow.this)){
						return true;
					}
					break;
				}
				// The walk stops at the first other window, so a press in any other window counts
				// as outside.
				if (c instanceof Window) {
					break;
				}
			}
			return false;
		}

		void hidePopupWindow() {
			UCPopupWindow.this.setVisible(false);
		}
	}

	/**
	 * Demo: it shows the window through setVisible and places it below the button, which skips
	 * show's invoker tracking and screen clamping.
	 */
	public static void main(String[] args) {

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				JPanel p = new JPanel();
				p.setLayout(new BorderLayout());

				p.add(new JLabel("this is popup window"), BorderLayout.NORTH);
				p.add(new JTable(), BorderLayout.CENTER);
				p.add(
						new JComboBox<String>(new String[] { "Item One",
								"Item Two" }), BorderLayout.SOUTH);

				final JFrame frame = new JFrame();
				final UCPopupWindow win = new UCPopupWindow(frame);
				win.setContentPane(p);
				win.setSize(400, 300);

				final JButton btn = new JButton("click");
				btn.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						win.setVisible(true);
						win.setLocation(btn.getLocationOnScreen().x,
								btn.getLocationOnScreen().y + btn.getHeight());
					}
				});
				frame.getContentPane().add(btn);
				frame.pack();
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
			}
		});

	}
}
