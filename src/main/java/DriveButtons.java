/*
 * Reads one Button element's corner, tip and motors, paints a 40 by 40 raised or sunken square,
 * and turns mouse events passed on by its View into Actuator drive and stop calls. A press inside
 * the square sets pressed and drives. The next release anywhere stops the motors, so dragging off
 * the button before letting go still stops them. Mouse moves show one tooltip popup on entering
 * the square and hide it on leaving.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A button drawn over the background of a view. While it is held down its actuator drives, and
 * its tip shows while the mouse rests on it.
 */
public class DriveButtons
{
	static final int WIDTH = 40, HEIGHT = 40;
	
	int x, y;
	String tip;
	Actuator actuator;
	View view;
	boolean pressed = false;
	
	/**
	 * the shown tip, null while hidden
	 */
	Popup tipPopup = null;
	
	public DriveButtons(Node n, View view)
	{
		this.view = view;
		NamedNodeMap map = n.getAttributes();
		x = Integer.parseInt(map.getNamedItem("x").getNodeValue());
		y = Integer.parseInt(map.getNamedItem("y").getNodeValue());
		tip = map.getNamedItem("tip").getNodeValue();
		actuator = new Actuator(n);
	}
	
	private boolean contains(int mx, int my)
	{
		// The right and bottom edges are exclusive: with x = 10 the button covers 10 to 49.
		return mx >= x && mx < x + WIDTH && my >= y && my < y + HEIGHT;
	}
	
	public void paint(Graphics g)
	{
		g.setColor(Color.LIGHT_GRAY);
		// Drawn raised while released and sunken while held.
		g.fill3DRect(x, y, WIDTH, HEIGHT, !pressed);
	}
	
	public boolean handleMouseDown(int mx, int my)
	{
		if (!contains(mx, my))
			return false;
		
		pressed = true;
		actuator.drive();
		return true;
	}
	
	public boolean handleMouseUp(int mx, int my)
	{
		// The release is not tested against the square, only against pressed.
		if (!pressed)
			return false;
		
		pressed = false;
		actuator.stop();
		return true;
	}
	
	public void handleMouseMove(int mx, int my)
	{
		if (!contains(mx, my))
		{
			hideTip();
			return;
		}
		// A non-null tipPopup means the tip is already shown, so moves within the square do not
		// stack popups.
		if (tipPopup != null)
			return;
		
		JToolTip t = view.createToolTip();
		t.setTipText(tip);
		Point p = view.getLocationOnScreen();
		// The view's screen origin plus the mouse offset plus 15 pixels puts the tip below and to
		// the right of the pointer. getLocationOnScreen throws if the view is not showing.
		tipPopup = PopupFactory.getSharedInstance().getPopup(view, t, p.x + mx + 15, p.y + my + 15);
		tipPopup.show();
	}
	
	public void hideTip()
	{
		if (tipPopup == null)
			return;
		
		tipPopup.hide();
		// Cleared so that the next move into the square builds a new popup.
		tipPopup = null;
	}
}
