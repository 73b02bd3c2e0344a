/*
 * Draws a tachometer panel made of the skin's tach image, a numeric RPM readout with gain controls
 * beneath it, and a needle painted from the controller's current tach value. It listens to the
 * controller, and each tachChange updates the readout and repaints on the Swing event thread.
 * paintComponent rebuilds the children through applySkin whenever the dash returns a different
 * Skin object, so lastSkin matches the skin the children were built from.
 */
package com.c2c;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class TachControl extends JPanel implements ControllerListener
{
	MrlDash dash = MrlDash.instance;
	int value;
	int shift;
	int red;
	JLabel field=new JLabel();
	/**
	 * Compared by reference in paintComponent to detect a skin change.
	 */
	Skin lastSkin;
	
	TachControl()
	{
		applySkin();
	}
	/**
	 * Small button drawn as an up and a down triangle. A press in the top half raises the
	 * controller's tach gain by 0.02 and one in the bottom half lowers it; the new gain is then
	 * saved as defaultTachGain in config/user.properties.
	 */
	class GainAdjust
		extends JComponent
	{
		public void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			Color c = lastSkin.getColor("button-border-color", Color.red);
			g.setColor(c);
			int height = getHeight();
			int width = getWidth();
			
			// Fixed coordinates sized for the 30x30 preferred size: the first triangle points up
			// to y=4 and the second down to y=25.
			Polygon firstTri = new Polygon(new int[] { 5, 25, 15, 5}, new int[] {12, 12, 4, 12}, 4);
			g.fillPolygon(firstTri);
			Polygon secondTri = new Polygon(new int[] { 5, 25, 15, 5}, new int[] {18, 18, 25, 18}, 4);
			g.fillPolygon(secondTri);
		}
		
		double gainDelta = .02;
		
		GainAdjust()
		{
			setToolTipText("Adjust Tachometer Gain");
			setOpaque(false);
			setBorder(BorderFactory.createLineBorder(lastSkin.getColor("button-border-color", Color.red)));
			setPreferredSize(new Dimension(30, 30));
			addMouseListener(new MouseAdapter()
			{
				public void mousePressed(MouseEvent e)
				{
				    Controller controller = dash.getController();
				    double curGain = controller.getTachGain();
				    if(e.getY() < getHeight() / 2)
				    	controller.setTachGain(curGain + gainDelta);
				    else
				    	controller.setTachGain(curGain - gainDelta);
				    try
					{
					    // The whole user preferences table is written back, so its other settings
					    // are stored again with the gain. A write failure only prints the trace,
					    // and the gain change itself stays.
					    Properties p = dash.getUserPrefs();
					    p.setProperty("defaultTachGain", 
					    		"" + controller.getTachGain());
					   	try (FileOutputStream out = new FileOutputStream("config/user.properties"))
					   	{
					   		p.store(out, "Sample Vendor Ltd");
					   	}
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}   
				}
			});
		}
	}
	
	/**
	 * Called again from paintComponent whenever the skin changes. Each call replaces the children;
	 * the controller keeps its listeners in a set, so this control is registered once.
	 */
	void applySkin()
	{
	    // Clears the old children first. field is the one label kept across reskins, so tachChange
	    // keeps updating the visible readout.
	    removeAll();
	    lastSkin = dash.getSkin();
	    setOpaque(false);
	    setLayout(new BorderLayout());
	    JLabel picture = new JLabel(lastSkin.getImageIcon("tach-image"));
	    add(picture);
	    Font font = new Font("Arial", Font.BOLD, 25);
	    JPanel textPnl = new JPanel();
	    textPnl.setOpaque(false);
	   	field.setPreferredSize(new Dimension(75, 25));
	   	field.setText("0");
	   	field.setForeground(lastSkin.getColor("button-text-color", Color.red));
	   	field.setFont(font);
	   	field.setOpaque(false);
	   	textPnl.add(field);
	   	JLabel rpm = new JLabel("RPM");
	   	rpm.setForeground(lastSkin.getColor("button-text-color", Color.red));
	   	rpm.setFont(font);
	   	rpm.setOpaque(false);
	   	textPnl.add(rpm);
     	textPnl.add(new GainAdjust());
     	JLabel adjust = new JLabel("Adjust");
	   	adjust.setForeground(lastSkin.getColor("button-text-color", Color.red));
	   	adjust.setFont(new Font("Arial", Font.PLAIN, 20));
	   	adjust.setOpaque(false);
	   	textPnl.add(adjust);
	   	add(textPnl, BorderLayout.SOUTH);
	    
		dash.getController().addListener(this);
		revalidate();
	}
	public void setValue(int value)
	{
		this.value = value;
	}
	public void setShiftValue(int shift)
	{
		this.shift = shift;
	}
	public void setRedValue(int red)
	{
		this.red = red;
	}
	
	public void outputChange(Controller c)
	{
	}
	
	/**
	 * Swing components should be changed only on the event dispatch thread, so the readout update
	 * and repaint are queued there.
	 */
	public void tachChange(final Controller c)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
			    field.setText("" + c.getTachValue());
				repaint();
			}
		});
	}
	
	public void portChange(Controller c)
	{
	}
	
	public void paintComponent(Graphics g)
	{
		// Reference comparison: a new Skin object triggers a rebuild even if it has the same id.
		if(dash.getSkin() != lastSkin)
			applySkin();
		super.paintComponent(g);
		// The center is shifted 5 px up and left of the panel's middle.
		Point center = new Point(getWidth() / 2 - 5, getHeight() / 2 - 5);
		Controller c = dash.getController();
		int value = c.getTachValue();
		double arc = 9250;
	    // angle = m * (arc - value)
	    double m = -3.3 / arc; // theta per tick
	    // The angle is in radians from 3 o'clock and turns clockwise on screen because y grows
	    // downward. 0 rpm gives -3.3 (pointing left, just below horizontal), 4625 gives -1.65
	    // (nearly straight up) and 9250 gives 0 (pointing right).
	    double angle = m * (arc - value);
	    double cosVal = Math.cos(angle);
	    double sinVal = Math.sin(angle);
	    int circleRadius = 20;
	    int circle2Radius = 35;
	    int needleLength = 75;

    	int arcRadius = circle2Radius + 30;
    	g.setColor(lastSkin.getColor("redline-color", Color.red));
    	// fillArc measures degrees counterclockwise from 3 o'clock, so the red band spans -45 to
    	// +15. The smaller shift band drawn over it spans -45 to +45, leaving red as an outer
    	// ring. On the needle's scale these bands begin near 8500 and 7050 rpm.
    	g.fillArc(center.x - arcRadius, center.y - arcRadius, arcRadius * 2, arcRadius * 2, -45, 60);
    	int arc2Radius = circle2Radius + 15;
    	g.setColor(lastSkin.getColor("shift-color", Color.lightGray));
    	g.fillArc(center.x - arc2Radius, center.y - arc2Radius, arc2Radius * 2, arc2Radius * 2, -45, 90);
    	    	

	    // The dark circle and then the hub are painted over the bands, so only the bands' outer
	    // rings show.
	    g.setColor(lastSkin.getColor("circle-color", Color.darkGray));
	    g.fillOval(center.x - circle2Radius, center.y - circle2Radius, circle2Radius * 2, circle2Radius *  2);
	    g.setColor(lastSkin.getColor("needle-color", Color.white));
	    g.fillOval(center.x - circleRadius, center.y - circleRadius, circleRadius * 2, circleRadius *  2);
	    drawNeedle(g, center, circleRadius, needleLength, angle);
	}
	
	/**
	 * Fills a triangle whose tip lies rCircle + rNeedle from the center along thetarad (95 px with
	 * the values passed in) and whose base corners sit on the hub edge at thetarad plus and minus
	 * thetaGap. The fourth point repeats the tip to close the polygon.
	 */
	private void drawNeedle(Graphics g, Point center,
	        double rCircle, double rNeedle, double thetarad)
	    {
	        double thetaGap = 0.349066; // about 20 degrees
	        int[] xPoints = new int[4];
	        int[] yPoints = new int[4];
	        
	        xPoints[0] = center.x + 
	            (int)((rCircle + rNeedle) * Math.cos(thetarad));
	        xPoints[1] = center.x + 
	            (int)(rCircle * Math.cos(thetarad + thetaGap));
	        xPoints[2] = center.x + 
	            (int)(rCircle * Math.cos(thetarad - thetaGap));
	        xPoints[3] = xPoints[0];
	        yPoints[0] = center.y + 
	            (int)((rCircle + rNeedle) * Math.sin(thetarad));
	        yPoints[1] = center.y + 
	            (int)(rCircle * Math.sin(thetarad + thetaGap));
	        yPoints[2] = center.y + 
	            (int)(rCircle * Math.sin(thetarad - thetaGap));
	        yPoints[3] = yPoints[0];
	        g.fillPolygon(xPoints, yPoints, 4);
	        
	    }

}
