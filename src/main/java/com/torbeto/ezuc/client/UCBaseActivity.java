/*
 * Abstract Swing panel with empty onCreate, onResume and onStop hooks; subclasses override only
 * the ones they need.
 */
package com.torbeto.ezuc.client;

import com.torbeto.ezuc.client.util.simulate.Bundle;

import javax.swing.JPanel;

public abstract class UCBaseActivity extends JPanel {
    
    public UCBaseActivity() {
        // default: nothing
    }

    public void onCreate(Bundle savedInstanceState) {
        // default: nothing
    }

    public void onResume() {
        // default: nothing
    }

    public void onStop() {
        // default: nothing
    }

}
