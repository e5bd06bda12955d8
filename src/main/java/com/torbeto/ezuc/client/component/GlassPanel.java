/*
 * Overlay shown over a window that centers one component on either a 70% black dimming layer or a
 * chosen solid color. showComponent installs the component and its options and makes the panel
 * visible; hiding the panel by any route goes through setVisible(false), which detaches listeners,
 * calls the callback and removes the component. The panel hides when the shown component itself is
 * hidden, and, only when cancellable, also on Escape or a click outside the component.
 */
package com.torbeto.ezuc.client.component;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.OverlayLayout;

public class GlassPanel extends JPanel
{
	private JComponent mComp;
	private boolean mCancellable;
	private boolean mBlockMouse;
	private Color mBackgroundColor;
	private GlassPanelCallback mCallback;
	
	private MyComponentListener myComponentListener = new MyComponentListener();
	private ShieldMouseListener shieldMouseListener = new ShieldMouseListener();
	
	public GlassPanel() {
		OverlayLayout thisLayout = new OverlayLayout(this);
		setLayout(thisLayout);
		// The 40-pixel empty border keeps the centered component at least that far from the window
		// edges.
		setBorder(BorderFactory.createEmptyBorder(40, 40, 40, 40));
		setOpaque(false);
		
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				hideGlassPanel();
			}
		});
		
		// Bound in the default input map, which is active only while the panel has focus, hence
		// the requestFocus at the end of showComponent.
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "myEsc");
		getActionMap().put("myEsc", new EscAction());
	}

	public void showComponent(JComponent comp, boolean cancellable) {
		showComponent(comp, cancellable, true, null, null);
	}
	
	public void showComponent(JComponent comp, boolean cancellable, GlassPanelCallback callback) {
		showComponent(comp, cancellable, true, null, callback);
	}
	
	public void showComponent(JComponent comp, boolean cancellable, boolean blockMouse, Color background, GlassPanelCallback callback) {		
		mComp = comp;
		// Lets the panel hide itself when the shown component is hidden.
		mComp.addComponentListener(myComponentListener);
		
		mCancellable = cancellable;
		mBlockMouse = blockMouse;
		
		mBackgroundColor = background;
		mCallback = callback;
		
		comp.setAlignmentX(Component.CENTER_ALIGNMENT);
		comp.setAlignmentY(Component.CENTER_ALIGNMENT);
		
		// keep the shown component at its preferred size
		comp.setMaximumSize(comp.getPreferredSize());
		// Pinning both maximum and minimum to the preferred size stops OverlayLayout from
		// stretching or shrinking the component.
		comp.setMinimumSize(comp.getPreferredSize());
		
		if(background == null) {
			setOpaque(false);
		} else {
			setOpaque(true);
			setBackground(mBackgroundColor);
		}
		
		if(blockMouse) {
			// Any mouse listener on the component makes Swing deliver clicks inside it to the
			// component rather than the panel, so they do not reach the panel's click-to-hide
			// handler.
			comp.addMouseListener(shieldMouseListener);
		}
		
		add(comp);
		setVisible(true);
		
		// Needed for the Escape binding, which only fires while this panel has focus.
		requestFocus();
	}
	
	@Override
	public void setVisible(boolean aFlag) {
		super.setVisible(aFlag);
		
		if(! aFlag) {		
			if (mBlockMouse) {
				mComp.removeMouseListener(shieldMouseListener);
			}

			// The callback runs before the component is removed, so it can still inspect the shown
			// component.
			if(mCallback != null) {
				mCallback.onHide();
			}
			
			if(mComp != null) {
				mComp.removeComponentListener(myComponentListener);
			}
			
			// clean up
			mComp = null;
			mCancellable = false;
			mBlockMouse = false;
			mBackgroundColor = null;
			mCallback = null;
			// Resets every option so the next showComponent starts from defaults and the old
			// component is no longer held.
			removeAll();
		}
	}
	
	public void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        // A null background means dim mode: the panel is not opaque, so this overlay is the only
        // darkening drawn.
        if (mBackgroundColor == null) {
            Graphics2D g2d = (Graphics2D) g;

            // Dim the area with a translucent black overlay.
            Composite oldComposite = g2d.getComposite();
            // Alpha 0.7 lets 30% of the window underneath show through the black fill.
            Composite c = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f);
            g2d.setComposite(c);
            
            g2d.setPaint(Color.BLACK);
            g2d.fillRect(0, 0, getWidth(), getHeight());

            // Restores the composite so child components paint fully opaque.
            g2d.setComposite(oldComposite);
        }
    }
	
	private void hideGlassPanel() {
		// Non-cancellable panels ignore Escape and outside clicks; they close only via
		// setVisible(false) or by hiding the shown component.
		if (mCancellable) {
			setVisible(false);
		}
	}
	
	class EscAction extends AbstractAction
    {
        public void actionPerformed(ActionEvent e)
        {
        	hideGlassPanel();
        }
	}
	
    class MyComponentListener extends ComponentAdapter
    {
    	public void componentHidden(ComponentEvent e)
    	{
    		setVisible(false);
    	}
    }
    
	/**
	 * Empty handlers whose only effect is to take mouse events for the shown component so the
	 * panel beneath never receives them.
	 */
	class ShieldMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			;
		}
		
		public void mousePressed(MouseEvent e) {
			;
		}
		
		public void mouseReleased(MouseEvent e) {
			;
		}
		
		public void mouseEntered(MouseEvent e) {
			;
		}
		
		public void mouseExited(MouseEvent e) {
			;
		}
	}
}
