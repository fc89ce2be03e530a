/*
 * Drives the positions tab of the window that StandIn started against the running MotorBoards
 * process. It checks both the frames the boards log and the files and list entries the panel
 * leaves behind. The program and the boards start once per JVM, so board positions and stuck flags
 * carry over from test to test, and each test sends its own moves first. Buttons that open a modal
 * dialog are clicked on a separate thread. The dialog is then found among the showing windows and
 * answered on the event thread, and the clicking thread is joined.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Function;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

public class PositionsPanelTest
{
	PositionsPanel panel;
	
	@Before
	public void start() throws Exception
	{
		StandIn.start();
		// The positions tab is index 1 of the tab pane that Main makes the frame's only content.
		panel = (PositionsPanel)((JTabbedPane)Main.m.getContentPane().getComponent(0)).getComponentAt(1);
	}
	
	static void moveTo(int board, int pos)
	{
		// A drive-to with speed 11, which the boards carry out at once, so the next status round
		// reports pos.
		MotorDriver.defaultDriver.sendMotorMoveTo(board, 11, pos);
	}
	
	/**
	 * presses the save button, names the file in the chooser and answers the errors dialog
	 */
	void save(String name, Function<MotorErrorsMsgBox, JButton> answer) throws Exception
	{
		// doClick blocks until the file chooser and the errors box have closed, hence its own
		// thread.
		Thread t = new Thread(panel.getCurrentForm::doClick);
		t.start();
		// Waits up to 5 s (50 tries of 100 ms) for the chooser, then selects and approves on the
		// event thread.
		JFileChooser fc = StandIn.find(JFileChooser.class, 50);
		SwingUtilities.invokeAndWait(() -> {
			fc.setSelectedFile(new File(Position.POS_DIR_NAME + name));
			fc.approveSelection();
		});
		MotorErrorsMsgBox box = StandIn.find(MotorErrorsMsgBox.class, 50);
		SwingUtilities.invokeAndWait(answer.apply(box)::doClick);
		// Gives the save up to 5 s to finish after the answer.
		t.join(5000);
	}
	
	/**
	 * a position file with one motor, loaded as at the start
	 */
	static Position position(String name) throws Exception
	{
		// "1, 5" is the CSV form for motor 1 at position 5.
		Files.write(new File(Position.POS_DIR_NAME + name).toPath(), "1, 5\n".getBytes());
		return new Position(name);
	}
	
	@Test
	public void savingForcedPastABoardThatDidNotAnswerWritesTheOthers() throws Exception
	{
		moveTo(1, 300);
		moveTo(2, -200);
		// Board 3 never answers, so the errors box appears, and forcing saves boards 1 and 2.
		save("proov", box -> box.forceBtn);
		
		// The saved position is the list's last item. It is taken off the list and removed so that
		// later tests see the list they started with.
		Position p = (Position)panel.formList.getItemAt(panel.formList.getItemCount() - 1);
		panel.formList.removeItem(p);
		p.remove();
		assertEquals("proov.csv", p.toString());
		assertEquals("[1, 300, 2, -200]", PositionTest.csv(p));
	}
	
	@Test
	public void okSavesNothingAndResetAllStuckResetsTheStuckBoardAndSavesNothing() throws Exception
	{
		int items = panel.formList.getItemCount();
		// 1500 is past the boards' limit, so board 1 stops at 1000 and is stuck, and the errors
		// box lists it.
		moveTo(1, 1500);
		save("ei", box -> box.okBtn);
		assertFalse(new File(Position.POS_DIR_NAME + "ei.csv").exists());
		
		// Cleared so that only the frames of the reset answer are counted.
		StandIn.clear();
		save("ei", box -> box.resetAllStuckBtn);
		assertFalse(new File(Position.POS_DIR_NAME + "ei.csv").exists());
		assertEquals(items, panel.formList.getItemCount());
		// Only board 1 was stuck, so board 2 gets no reset.
		assertEquals(1, StandIn.count("board 1: reset"));
		assertEquals(0, StandIn.count("board 2: reset"));
	}
	
	@Test
	public void takingTheSelectedPositionByButtonOrKeyPSendsEachMotorToIt() throws Exception
	{
		moveTo(1, 300);
		Position algus = new Position();
		algus.name = "algus.csv";
		// JComboBox matches this new object against its list with equals. The assertions expect
		// the loaded algus.csv to be taken, sending boards 1 and 3 to 0.
		panel.formList.setSelectedItem(algus);
		StandIn.clear();
		panel.takeForm.doClick();
		assertEquals(1, StandIn.count("board 1: drive to 0 speed 11"));
		assertEquals(1, StandIn.count("board 3: drive to 0 speed 11"));
		BoardStatus.requestAllStatuses();
		assertEquals(0, BoardStatus.getBoard(1).pos);
		
		StandIn.clear();
		panel.keyTyped(new KeyEvent(panel, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'p'));
		// Typing p takes the selected position just as the button does: three drive-to frames in
		// all.
		assertEquals(3, StandIn.count(": drive to 0 speed 11"));
	}
	
	@Test
	public void removingAfterYesDeletesTheFileAndTakesItOffTheList() throws Exception
	{
		Position p = position("eemaldatav.csv");
		// A new panel built after p was loaded, so that its list holds p.
		PositionsPanel panel = new PositionsPanel();
		panel.formList.setSelectedItem(p);
		Thread t = new Thread(panel.removeForm::doClick);
		t.start();
		JOptionPane pane = StandIn.find(JOptionPane.class, 50);
		// Setting the value closes the confirm dialog as a yes.
		SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.YES_OPTION));
		t.join(5000);
		
		assertFalse(new File(Position.POS_DIR_NAME + "eemaldatav.csv").exists());
		assertFalse(Position.allPositions.contains(p));
		assertEquals(-1, ((DefaultComboBoxModel)panel.formList.getModel()).getIndexOf(p));
	}
	
	@Test
	public void upAndDownStepThroughThePositionsAndWrap() throws Exception
	{
		Position p = position("teine.csv");
		PositionsPanel panel = new PositionsPanel();
		// Called only after the panel is built, so this panel still has at least two entries for
		// the wrap checks.
		p.remove();
		int last = panel.formList.getItemCount() - 1;
		assertTrue(last > 0);
		
		panel.formList.setSelectedIndex(0);
		// Up from the first item wraps to the last, down from the last wraps to the first, and two
		// ups from the first reach last - 1.
		panel.keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED));
		assertEquals(last, panel.formList.getSelectedIndex());
		panel.keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED));
		assertEquals(0, panel.formList.getSelectedIndex());
		panel.keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED));
		panel.keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED));
		assertEquals(last - 1, panel.formList.getSelectedIndex());
	}
	
	@Test
	public void allMotorsToStartSendsDriveEndTenToEachMotorOnce() throws Exception
	{
		StandIn.clear();
		panel.clearManneken.doClick();
		// Each of the three motors gets the frame once, board 3 included although it never
		// answers.
		assertEquals(3, StandIn.count("drive end flag 10"));
		assertEquals(1, StandIn.count("board 3: drive end flag 10"));
	}
	
	@Test
	public void resetSendsAResetToEveryBoard() throws Exception
	{
		moveTo(2, 400);
		StandIn.clear();
		panel.resetManneken.doClick();
		// The reset reaches all three boards, and board 2 reports position 0 afterwards.
		assertEquals(3, StandIn.count(": reset"));
		BoardStatus.requestAllStatuses();
		assertEquals(0, BoardStatus.getBoard(2).pos);
	}
	
	@Test
	public void extremeStopHaltsEveryBoard() throws Exception
	{
		// A 10 s timed move at speed 20. After the stop, actionsComplete is set, and a position
		// that has not changed 300 ms later shows the board has halted.
		MotorDriver.defaultDriver.sendMotorMoveTime(2, 20, 10000);
		StandIn.clear();
		panel.extremeStop.doClick();
		assertEquals(3, StandIn.count(": stop"));
		BoardStatus.requestAllStatuses();
		int pos = BoardStatus.getBoard(2).pos;
		assertTrue(BoardStatus.getBoard(2).actionsComplete);
		Thread.sleep(300);
		BoardStatus.requestAllStatuses();
		assertEquals(pos, BoardStatus.getBoard(2).pos);
	}
}
