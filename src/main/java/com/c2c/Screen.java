/*
 * Holds the screens reached by next, back and cancel, as passed to the constructor.
 */
package com.c2c;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class Screen extends JPanel
{
	JComponent nextScreen;
	JComponent backScreen;
	JComponent cancelScreen;
	
	Screen(Screen next, Screen back, Screen cancel)
	{
		nextScreen = next;
		backScreen = back;
		cancelScreen = cancel;
	}
}
