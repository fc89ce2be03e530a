/*
 * The first test builds a View straight from an inline element: a 400 by 300 view with a
 * background picture from confs/background.png, scaled to 50 % and centred. It then paints into an
 * image to check the pixels. The second test uses the shipped views file through StandIn. It calls
 * the mouse listener methods directly and checks the board frames and the tooltip popup.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.swing.JTabbedPane;
import javax.swing.JToolTip;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

public class ViewTest
{
	@Test
	public void sizesScalesAndCentresTheBackgroundAndDrawsTheButtonsOverIt() throws Exception
	{
		String xml = "<View name='v' sizeX='400' sizeY='300'>"
			+ "<Background x='5' y='7' picture='confs/background.png' scale='50' center='true'/>"
			+ "<Button x='10' y='20' tip='t'><Motor id='1' speed='5'/></Button></View>";
		View v = new View(DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new ByteArrayInputStream(xml.getBytes())).getDocumentElement());
		
		// the 600 x 400 picture at 50 % is 300 x 200, centred in 400 x 300
		assertEquals(new Dimension(400, 300), v.getPreferredSize());
		assertEquals(300, v.bkgnd.getWidth(null));
		// Centring adds (400 - 300) / 2 = 50 to x 5 and (300 - 200) / 2 = 50 to y 7.
		assertEquals(5 + 50, v.bkX);
		assertEquals(7 + 50, v.bkY);
		
		v.setSize(400, 300);
		BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		v.paint(img.getGraphics());
		assertEquals(Color.WHITE.getRGB(), img.getRGB(300, 200));
		// (30, 40) lies inside the button square, 10 to 49 by 20 to 59, drawn over the background.
		assertEquals(Color.LIGHT_GRAY.getRGB(), img.getRGB(30, 40));
	}
	
	@Test
	public void aDriveButtonDrivesWhilePressedAndShowsItsTipWhileTheMouseRestsOnIt() throws Exception
	{
		StandIn.start();
		JTabbedPane tabs = (JTabbedPane)Main.m.getContentPane().getComponent(0);
		View v = (View)tabs.getComponentAt(0);
		tabs.setSelectedIndex(0);
		StandIn.clear();
		
		// the shipped button at 150, 160 drives motor 1 backward
		v.mousePressed(new MouseEvent(v, MouseEvent.MOUSE_PRESSED, 0, 0, 160, 170, 1, false));
		assertEquals(1, StandIn.count("board 1: drive end flag 1"));
		// The time is DRIVE_TIME; the speed of -50 comes from the shipped view.
		assertEquals(1, StandIn.count("board 1: drive time speed -50 time 655350 ms"));
		assertEquals(0, StandIn.count("stop"));
		v.mouseReleased(new MouseEvent(v, MouseEvent.MOUSE_RELEASED, 0, 0, 160, 170, 1, false));
		assertEquals(1, StandIn.count("board 1: stop"));
		
		v.mouseMoved(new MouseEvent(v, MouseEvent.MOUSE_MOVED, 0, 0, 160, 170, 0, false));
		assertEquals("Mootor 1 tagasi", StandIn.find(JToolTip.class, 50).getTipText());
		v.mouseMoved(new MouseEvent(v, MouseEvent.MOUSE_MOVED, 0, 0, 10, 10, 0, false));
		// One try means a single look with no waiting; moving off the button has already hidden
		// the popup.
		assertNull(StandIn.find(JToolTip.class, 1));
		v.mouseMoved(new MouseEvent(v, MouseEvent.MOUSE_MOVED, 0, 0, 160, 170, 0, false));
		assertNotNull(StandIn.find(JToolTip.class, 50));
		tabs.setSelectedIndex(1);
		// Switching tabs hides the tip, since Main registered each View as a listener for tab
		// changes.
		assertNull(StandIn.find(JToolTip.class, 1));
	}
}
