/*
 * Tests MotorDriver's frame reader on a driver built without running its constructor. It then runs
 * three round trips against the MotorBoards process that StandIn starts, and finally the
 * self-check in MotorDriver.main. The round trips share the boards' state with other tests, so
 * each one sends its own moves before asking for statuses. Board 3 is named by the views but is
 * not served, so it never answers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import sun.reflect.ReflectionFactory;

public class MotorDriverTest
{
	@Test
	public void cutsFramesOutOfTheByteStreamAndDecodesStatusFrames() throws Exception
	{
		// a driver with no port and no reading thread, so that only this test feeds it
		MotorDriver d = (MotorDriver)ReflectionFactory.getReflectionFactory()
			.newConstructorForSerialization(MotorDriver.class, Object.class.getDeclaredConstructor()).newInstance();
		d.rawRecvData = new Vector<Byte>();
		d.packs = new Vector<ReceivePackage>();
		
		// junk, a stray end, a start that a later start overrides, then board 9's status in two
		// parts: pos -100, speed 5, 1000 ms left, stuck, followed by the start of another frame
		byte[] head = { 7, (byte)0xfd, (byte)0xfe, 1, (byte)0xfe, 0x14, 9, 28, 127, 1, 5 };
		byte[] tail = { 0, 0, 104, 7, 0, 0, 0, 2, (byte)0xfd, (byte)0xfe, 0x14 };
		int boards = BoardStatus.allBoards.size();
		d.accountBytes(head, head.length);
		// After the first part alone the status frame is incomplete, so no board has been
		// registered yet.
		assertEquals(boards, BoardStatus.allBoards.size());
		d.accountBytes(tail, tail.length);
		
		BoardStatus b = BoardStatus.getBoard(9);
		// Removed so that board 9 is not asked in the status rounds of later tests in the same
		// JVM.
		BoardStatus.allBoards.remove(b);
		assertEquals(-100, b.pos);
		assertEquals(5, b.speed);
		assertEquals(1000, b.timeLeft);
		assertTrue(b.stuck);
		assertFalse(b.actionsComplete);
		// The bytes after the last complete frame stay buffered for the next call.
		assertEquals(Arrays.asList((byte)0xfe, (byte)0x14), d.rawRecvData);
	}
	
	@Test
	public void aStatusRequestAnsweredByTheBoardsUpdatesItsStatus() throws Exception
	{
		StandIn.start();
		// past 1000 the board stops there and is stuck
		MotorDriver.defaultDriver.sendMotorMoveTo(1, 11, 1200);
		BoardStatus.requestAllStatuses();
		assertEquals(1000, BoardStatus.getBoard(1).pos);
		assertTrue(BoardStatus.getBoard(1).stuck);
		
		BoardStatus.resetAllStuck();
		BoardStatus.requestAllStatuses();
		assertEquals(0, BoardStatus.getBoard(1).pos);
		assertFalse(BoardStatus.getBoard(1).stuck);
	}
	
	@Test
	public void theCurrentPositionHoldsTheBoardsThatAnsweredAndTheSummaryTheOthers() throws Exception
	{
		StandIn.start();
		MotorDriver.defaultDriver.sendMotorMoveTo(1, 11, 40);
		MotorDriver.defaultDriver.sendMotorMoveTo(2, 11, -250);
		BoardStatus.requestAllStatuses();
		
		assertEquals(Arrays.asList("board 3: did not answer"), BoardStatus.displayMotorErrorSummary());
		Position p = BoardStatus.getPosition("praegu.csv");
		assertEquals("praegu.csv", p.toString());
		// csv flattens each motor state into its id and position: [1, 40, 2, -250].
		assertEquals("[1, 40, 2, -250]", PositionTest.csv(p));
	}
	
	@Test
	public void theSelfCheckEncodesAndDecodesMinus120() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// System.out is swapped so that main's printed line can be compared, and it is restored in
		// finally even if main throws.
		System.setOut(new PrintStream(captured));
		try
		{
			MotorDriver.main(new String[0]);
		}
		finally
		{
			System.setOut(out);
		}
		assertEquals("-120 encoded as [8, 0], decoded as -120", captured.toString().trim());
	}
}
