/*
 * Starts the MotorBoards process for boards 1 and 2 with the running JVM's java. It copies and
 * echoes the process's output lines into lines, waits for its ready line, then runs Main.main in
 * this JVM. started guards this, so all test classes share one program and one boards process.
 * count, saw and clear let tests check the frames the boards logged, and find searches the showing
 * windows for a component, which is how tests reach modal dialogs.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tests' shared fixture: starts the motor-board stand-in for boards 1 and 2 (the shipped view
 * also names motor 3, which gets no answer) and then the program, once for all tests.
 */
public class StandIn
{
	/**
	 * A synchronized list, since the reader thread adds lines while tests read them. Streaming
	 * over it still needs the explicit locks below.
	 */
	static final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
	static boolean started = false;
	
	static synchronized void start() throws Exception
	{
		if (started)
			return;
		
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Given a .java file, java runs that source directly. The relative path and the boards'
		// own confs/comConf.conf both resolve against the current folder, so the tests must run
		// from the project root.
		Process boards = new ProcessBuilder(java, "stubs/MotorBoards.java", "1", "2").redirectErrorStream(true).start();
		// Destroyed when the JVM exits, so the boards process does not outlive the tests.
		Runtime.getRuntime().addShutdownHook(new Thread(boards::destroy));
		BufferedReader out = new BufferedReader(new InputStreamReader(boards.getInputStream()));
		new Thread(() -> {
			try
			{
				// Ends when the process closes its output; read errors are swallowed.
				for (String l; (l = out.readLine()) != null; lines.add(l))
					System.out.println("stand-in: " + l);
			}
			catch (Exception e) {}
		}).start();
		if (!saw("ready"))
			throw new IllegalStateException("the motor-board stand-in did not start");
		
		Main.main(new String[0]);
		started = true;
	}
	
	/**
	 * how many lines the stand-in printed since the last clear() that contain text, after 300 ms
	 */
	static int count(String text) throws InterruptedException
	{
		// A fixed pause so that frames sent just before can reach the boards and their lines can
		// come back; later lines are not waited for.
		Thread.sleep(300);
		synchronized (lines)
		{
			return (int)lines.stream().filter(l -> l.contains(text)).count();
		}
	}
	
	/**
	 * waits up to 20 s for a line of the stand-in that contains text
	 */
	static boolean saw(String text) throws InterruptedException
	{
		// 200 tries of 100 ms, about 20 s.
		for (int i = 0; i < 200; i++)
		{
			synchronized (lines)
			{
				if (lines.stream().anyMatch(l -> l.contains(text)))
					return true;
			}
			Thread.sleep(100);
		}
		return false;
	}
	
	static void clear()
	{
		lines.clear();
	}
	
	/**
	 * a showing component of the type in any window, looked for up to tries times 100 ms, or null
	 */
	static <T> T find(Class<T> type, int tries) throws InterruptedException
	{
		for (int i = 0; i < tries; i++)
		{
			for (Window w : Window.getWindows())
			{
				Component c = find(type, w);
				if (c != null)
					return type.cast(c);
			}
			Thread.sleep(100);
		}
		return null;
	}
	
	private static Component find(Class<?> type, Component c)
	{
		// Depth-first, returning the first showing match; a Window is itself a Container.
		if (type.isInstance(c) && c.isShowing())
			return c;
		if (c instanceof Container)
			for (Component child : ((Container)c).getComponents())
			{
				Component found = find(type, child);
				if (found != null)
					return found;
			}
		return null;
	}
}
