/*
 * A Swing panel configured from an XML DOM node: it reads a preferred size, a background image
 * with offset, scale and centering, and a list of DriveButtons, then draws the background and the
 * buttons through an off-screen buffer. Mouse press, release and move events go to every button,
 * and press and release repaint only when some button reports a change. Each instance joins a
 * shared static list, so a change event on any view hides the tips of all views' buttons.
 */
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class View extends JPanel implements MouseListener, MouseMotionListener, ChangeListener
{
	private static final long serialVersionUID = 1L;
	List<DriveButtons> buttons;
	Image bkgnd = null;
	/**
	 * Fraction of the image's original size, derived from the percentage in the scale attribute.
	 */
	float bkgndScale = 1;
	boolean center = false;
	int bkX,bkY;
	Dimension prefered;
	int prevW;
	int prevH;
	BufferedImage dblBuf;
	Graphics dblGraph;
	String name;
	/**
	 * Instances are added on construction and never removed.
	 */
	static LinkedList<View> allViews = new LinkedList<View>();
	
	@Override
	public void stateChanged(ChangeEvent e)
	{
		for (View v : allViews)
			v.hideTips();		
	}
	
	public void hideTips()
	{
		for (DriveButtons d : buttons)
			d.hideTip();
	}
		
	@Override
	public Dimension getPreferredSize()
	{		
		return prefered;
	}
	
	private void read(Node n)
	{
		System.out.println("reading view");
		NamedNodeMap map = n.getAttributes();
		name = map.getNamedItem("name").getNodeValue();
		try
		{
			int x = Integer.parseInt(map.getNamedItem("sizeX").getNodeValue());
			int y = Integer.parseInt(map.getNamedItem("sizeY").getNodeValue());		
			// The size is set before the children are parsed, so centering in readBackground uses
			// this size and not the 800x500 default.
			prefered.setSize(x, y);
			
			NodeList nl = n.getChildNodes();
			System.out.println("parsing View's children");
			// Children named neither Background nor Button are skipped; a second Background
			// overwrites the first one's image and position.
			for (int ii=0; ii<nl.getLength(); ii++)
			{
				Node c = nl.item(ii);
				System.out.println("reading view's child "+ii+" "+c.getNodeName()+" "+c.getNodeValue());
				if (c.getNodeName().equals("Background"))
				{
					readBackground(c);
				}
				else if (c.getNodeName().equals("Button"))
				{
					buttons.add(new DriveButtons(c, this));
				}		
			}
		}
		catch (java.lang.NumberFormatException e)
		{
			// A non-numeric sizeX or sizeY is printed and ends the program with exit status 0.
			System.out.println(e);
			System.exit(0);
		}
	}
	
	private void readBackground(Node n)
	{
		System.out.println("reading background");
		NamedNodeMap map = n.getAttributes();
		try
		{
			bkX = Integer.parseInt(map.getNamedItem("x").getNodeValue());
			bkY = Integer.parseInt(map.getNamedItem("y").getNodeValue());
			String path = map.getNamedItem("picture").getNodeValue();
			// ImageIO.read returns null when no installed reader can decode the file, which the
			// next line turns into an exit.
			bkgnd = ImageIO.read(new File(path));
			if (bkgnd == null)
				System.exit(0);
			
			// scale
			bkgndScale = Integer.parseInt(map.getNamedItem("scale").getNodeValue());
			// Float division turns the percentage into a factor, e.g. scale 50 gives 0.5.
			bkgndScale = bkgndScale/100;
			
			//centered
			center = Boolean.parseBoolean(map.getNamedItem("center").getNodeValue());
			
			// A 400x200 image at factor 0.5 becomes 200x100; at factor 1 the original image is
			// kept unscaled.
			if (bkgndScale != 1)
				bkgnd = bkgnd.getScaledInstance((int)(bkgnd.getWidth(null)*bkgndScale), (int)(bkgnd.getHeight(null)*bkgndScale), Image.SCALE_SMOOTH);
			
			if (center)
			{
				// Centering adds to the given offsets, e.g. width 800, image width 200 and x 10
				// give bkX 10 + 300 = 310.
				bkX += (prefered.width - bkgnd.getWidth(null))/2;
				bkY += (prefered.height - bkgnd.getHeight(null))/2;
			}
		}
		catch (NumberFormatException e)
		{
			System.out.println(e);
			System.exit(0);
		}
		catch (IOException e)
		{
			System.out.println(e);
			System.exit(0);
		}
	}
	
	private View()
	{
		buttons = new LinkedList<DriveButtons>();		
		prefered = new Dimension(800, 500);
		addMouseListener(this);
		addMouseMotionListener(this);
		// The private constructor prepares the button list and default size that read fills in.
		allViews.add(this);
	}
	public View(Node n)
	{
		this();
		read(n);
	}	
	
    @Override
    public void update(Graphics g)
    {
        // The buffer is rebuilt only on the first call or after the panel's size changes, and is
        // reused otherwise.
        if ((prevH != this.getHeight() || prevW != this.getWidth()) || dblBuf == null)
        {
            dblBuf = null;
            while (dblBuf == null)
            	dblBuf = new BufferedImage(this.getWidth(), this.getHeight(), BufferedImage.TYPE_INT_ARGB);
            
            System.out.println("prev "+prevW+","+prevH+"  now "+getWidth()+","+getHeight());
        	dblGraph = dblBuf.getGraphics();
        	prevH = this.getHeight();
        	prevW = this.getWidth();
        }
        // Clearing first keeps the previous frame from showing through areas the new paint leaves
        // untouched.
        dblGraph.clearRect(0, 0, this.getWidth(), this.getHeight());
        paint(dblGraph);       
        g.drawImage(dblBuf,0,0,null);
    }
    
	@Override
	public void paint(Graphics g)
	{
		super.paint(g);		
		// draw background
		g.drawImage(bkgnd, bkX, bkY, null);
		
		// draw buttons
		for (DriveButtons b : buttons)
			b.paint(g);		
	}
	
	public static void main(String[] args)
	{
		Main.main(args);
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
		// handled in mouse down and up
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
		// unused
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
		// unused
	}

	@Override
	public void mousePressed(MouseEvent e)
	{		
		boolean refresh = false;
		// The |= operator still calls every button after one returns true, so each button sees the
		// event.
		for (DriveButtons b : buttons)
			refresh |= b.handleMouseDown(e.getX(), e.getY());
		
		if (refresh)
			repaint();
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		boolean refresh = false;
		for (DriveButtons b : buttons)
			refresh |= b.handleMouseUp(e.getX(), e.getY());
		
		if (refresh)
			repaint();
	}

	@Override
	public void mouseDragged(MouseEvent e)
	{
		
	}

	@Override
	public void mouseMoved(MouseEvent e)
	{
		// Moves are forwarded without a repaint.
		for (DriveButtons b : buttons)
			b.handleMouseMove(e.getX(), e.getY());		
	}
}
