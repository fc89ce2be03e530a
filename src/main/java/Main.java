/*
 * Starts the program. It opens the motor port through MotorDriver.init and loads the position
 * files, then builds one tab for each View element of VIEWS_FILE, followed by the positions tab,
 * in the main window. Every View is also added as a change listener of the tab pane, so each view
 * hears every tab switch. Any failure while reading or building the views prints one line and
 * exits with status 0.
 */
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The start: opens the motor port, loads the positions and shows the views of VIEWS_FILE and the
 * positions panel in tabs of the main window.
 */
public class Main
{
	static final String VIEWS_FILE = "confs/views.xml";
	
	/**
	 * the main window
	 */
	public static JFrame m;
	
	public static void main(String[] args)
	{
		MotorDriver.init();
		Position.parsePositions();
		
		JTabbedPane tabs = new JTabbedPane();
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			Document doc = factory.newDocumentBuilder().parse(new File(VIEWS_FILE));
			NodeList nl = doc.getDocumentElement().getChildNodes();
			for (int i = 0; i < nl.getLength(); i++)
			{
				Node n = nl.item(i);
				// Only direct children of the root named View count; whitespace text nodes are
				// skipped.
				if (n.getNodeName().equals("View"))
				{
					View v = new View(n);
					tabs.addTab(v.name, v);
					tabs.addChangeListener(v);
				}
			}
		}
		catch (Exception e)
		{
			System.out.println("ERROR: could not read " + VIEWS_FILE + ": " + e);
			// Exits with status 0 even on this error.
			System.exit(0);
		}
		// built after parsePositions, since it copies the list
		tabs.addTab("Positsioonid", new PositionsPanel());
		
		// The frame holds only the tab pane, which is why the tests reach the tabs as content-pane
		// component 0.
		m = new JFrame("Manneken");
		m.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		m.add(tabs);
		m.pack();
		m.setVisible(true);
	}
}
