/*
 * Stand-in for the SMS billing SDK's PayCanvas, which can't be had. It is no
 * billing service: it charges nothing and answers every purchase unpaid.
 * Once shown it puts the game's canvas back and calls updateSmsPay(0).
 */
package com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class PayCanvas extends Canvas
{
	private final MIDlet	midlet;
	private final SmsPay	listener;

	public PayCanvas(MIDlet midlet, SmsPay listener, String gameId, String configName, String channel, String storeName, int width, int height, boolean debug, boolean fullScreen)
	{
		this.midlet = midlet;
		this.listener = listener;
	}

	public void paySms(boolean confirm, int itemId, String name, String desc, int level, int textColor, int backColor, char separator, String priceCode, String price, boolean resend, String number)
	{
	}

	protected void showNotify()
	{
		Display.getDisplay(this.midlet).callSerially(new Runnable()
		{
			public void run()
			{
				answer(0);
			}
		});
	}

	// Puts the game's canvas back and hands it the result
	protected void answer(int result)
	{
		Display.getDisplay(this.midlet).setCurrent((Displayable) this.listener);
		this.listener.updateSmsPay(result);
	}

	protected void paint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
	}
}
