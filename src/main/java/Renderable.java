/*
 * Four callbacks an object supplies to be entered, updated, painted and released.
 */
import javax.microedition.lcdui.Graphics;

public interface Renderable
{
	public void enter();

	public void release();

	public void update();

	public void paint(Graphics g);
}
