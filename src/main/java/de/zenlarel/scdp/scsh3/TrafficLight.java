package de.zenlarel.scdp.scsh3;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * Two lamps stacked vertically, each as wide as the component, but small enough for both to fit
 * its height. State 0 is off, 1 lights the upper red lamp, 2 the lower green lamp.
 */
public class TrafficLight extends Component
{
	private static final long serialVersionUID = -1770559218025293063L;
		
	private int state = 0;
	
	public TrafficLight()
	{
		this.setBackground(Color.BLACK);
	}
	
	public boolean isOpaque()
	{
		return true;
	}
	
	public void paint(Graphics g)
	{
		Dimension size = this.getSize();
		int d = Math.min(size.width, (size.height - 30) / 2);
		
		if(state == 1)
			g.setColor(Color.RED);
		else
			g.setColor(Color.BLACK);
		
		g.fillOval(0, 10, d, d);
		
		if(state == 2)
			g.setColor(Color.GREEN);
		else
			g.setColor(Color.BLACK);

		// The green lamp starts 10 pixels below the red one: with a lamp size of 40, red spans y 10
		// to 50 and green starts at 60.
		g.fillOval(0, 20 + d, d, d);
	}
	
	public void off()
	{
		state = 0;
		this.repaint();
	}

	public void red()
	{
		state = 1;
		this.repaint();
	}
	
	public void green()
	{
		state = 2;
		this.repaint();
	}
}
