/*
 * Declares three methods an implementing class must supply, one of which draws through a MIDP
 * LCDUI Graphics context.
 */
package com;

import javax.microedition.lcdui.Graphics;

public interface SmsPay {
	public void updateSmsPay(int num);
	public void drawOther(Graphics g);
	public void keyPointerOther();
}
