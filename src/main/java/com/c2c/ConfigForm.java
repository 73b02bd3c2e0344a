/*
 * Provides a Swing panel that keeps the ConfigScreen passed to initialize and rejects null.
 */
package com.c2c;

import javax.swing.JPanel;

public class ConfigForm extends JPanel {
    protected ConfigScreen screen;

    public void initialize(ConfigScreen cs) {
        if(cs == null)
            throw new IllegalArgumentException();
        this.screen = cs;
    }
}
