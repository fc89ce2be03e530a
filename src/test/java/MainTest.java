/*
 * Checks the start-up in two ways. After StandIn.start, the window shows the view tab and the
 * positions tab, and the list of positions holds algus.csv. Then Main is run in a fresh process
 * whose port file names a device that does not exist, and it must exit with status 0 after
 * printing MotorDriver's port error.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JTabbedPane;

import org.junit.Test;

public class MainTest
{
	@Test
	public void startsWithTheViewTabAndThePositionsTab() throws Exception
	{
		StandIn.start();
		
		JTabbedPane tabs = (JTabbedPane)Main.m.getContentPane().getComponent(0);
		assertTrue(Main.m.isShowing());
		assertEquals(2, tabs.getTabCount());
		assertEquals("Mannekeen", tabs.getTitleAt(0));
		assertTrue(tabs.getComponentAt(0) instanceof View);
		assertTrue(tabs.getComponentAt(1) instanceof PositionsPanel);
		assertTrue(Position.allPositions.toString().contains("algus.csv"));
	}
	
	@Test
	public void endsWithMotorDriversMessageWhenThePortIsMissing() throws Exception
	{
		File dir = Files.createTempDirectory("noport").toFile();
		new File(dir, "confs").mkdir();
		Files.write(new File(dir, "confs/comConf.conf").toPath(), "/dev/ttyNOSUCHPORT\n".getBytes());
		String java = System.getProperty("java.home") + "/bin/java";
		// A new JVM with the same class path, run in the temporary folder so that its relative
		// confs/comConf.conf is the one written above.
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "Main")
			.directory(dir).redirectErrorStream(true).start();
		// The merged output is read to its end before waitFor, so a full pipe cannot block the
		// child.
		String out = new String(p.getInputStream().readAllBytes());
		
		assertEquals(0, p.waitFor());
		assertTrue(out, out.contains("ERROR: COM port named \"/dev/ttyNOSUCHPORT\" could not be foud"));
	}
}
