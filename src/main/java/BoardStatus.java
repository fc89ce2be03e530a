/*
 * Keeps one status record per board id in allBoards. refresh fills a record from a received status
 * frame, and the position, error-summary and reset helpers read them. requestAllStatuses clears
 * every answered flag and sends one request per board. It then polls allAnswered until the reading
 * thread has marked them all or the timeout passes, so afterwards answered tells which boards
 * replied to that round. Every access to allBoards locks the class, and the polling sleeps outside
 * that lock so refresh can run meanwhile.
 */
import java.util.LinkedList;
import java.util.Vector;

/**
 * The last reported status of one motor board. The protocol's motor id is the board's id.
 */
public class BoardStatus
{
	/**
	 * every board met so far, each id once
	 */
	public static LinkedList allBoards = new LinkedList();
	
	/**
	 * how long requestAllStatuses waits for the answers at most, in ms
	 */
	static final int ANSWER_TIMEOUT = 1000;
	
	/**
	 * These hold the values of the last status frame received and are not cleared when a new round
	 * starts, so only answered tells whether they are from the current round.
	 */
	int boardID;
	int pos, speed, timeLeft;
	boolean stuck, actionsComplete;
	
	/**
	 * set when a status frame of this board arrives
	 */
	boolean answered = false;
	
	private BoardStatus(int boardID)
	{
		this.boardID = boardID;
	}
	
	/**
	 * the board with this id, registered now if it is new
	 */
	public static synchronized BoardStatus getBoard(int boardID)
	{
		for (BoardStatus b : (LinkedList<BoardStatus>)allBoards)
			if (b.boardID == boardID)
				return b;
		
		BoardStatus b = new BoardStatus(boardID);
		allBoards.add(b);
		return b;
	}
	
	/**
	 * stores the values of a status frame (called by the reading thread of MotorDriver)
	 */
	public static synchronized void refresh(byte motorId, int pos, int speed, int timeLeft, boolean stuck, boolean actionsComplete)
	{
		// A frame from an id not seen before registers a new board, which the next round then asks
		// as well.
		BoardStatus b = getBoard(motorId);
		b.pos = pos;
		b.speed = speed;
		b.timeLeft = timeLeft;
		b.stuck = stuck;
		b.actionsComplete = actionsComplete;
		b.answered = true;
	}
	
	/**
	 * Asks every board for its status and waits until all have answered, at most ANSWER_TIMEOUT ms.
	 */
	public static void requestAllStatuses()
	{
		synchronized (BoardStatus.class)
		{
			for (BoardStatus b : (LinkedList<BoardStatus>)allBoards)
			{
				b.answered = false;
				MotorDriver.defaultDriver.sendStatusRequest(b.boardID);
			}
		}
		
		// The loop counts sleep steps, at most 100 of 10 ms, not elapsed time, so the real wait
		// can run longer than ANSWER_TIMEOUT. With no boards, allAnswered is true at once. An
		// interrupt is swallowed and the wait goes on.
		for (int waited = 0; waited < ANSWER_TIMEOUT && !allAnswered(); waited += 10)
		{
			try { Thread.sleep(10); } catch (InterruptedException e) {}
		}
	}
	
	private static synchronized boolean allAnswered()
	{
		for (BoardStatus b : (LinkedList<BoardStatus>)allBoards)
			if (!b.answered)
				return false;
		return true;
	}
	
	/**
	 * a position holding the reported place of each board that answered, or null if none did
	 */
	public static synchronized Position getPosition(String name)
	{
		Position p = new Position();
		p.name = name;
		for (BoardStatus b : (LinkedList<BoardStatus>)allBoards)
			if (b.answered)
				p.addMotorState(b.boardID, b.pos);
		
		// Null, for example, when every board timed out in the last round.
		if (p.motorStates.isEmpty())
			return null;
		return p;
	}
	
	/**
	 * one line for each board that did not answer or is stuck, empty when all is well
	 */
	public static synchronized Vector<String> displayMotorErrorSummary()
	{
		Vector<String> errors = new Vector<String>();
		for (BoardStatus b : (LinkedList<BoardStatus>)allBoards)
		{
			// For an unanswered board the stuck flag is left from an older round, so it is not
			// checked.
			if (!b.answered)
				errors.add("board " + b.boardID + ": did not answer");
			else if (b.stuck)
				errors.add("board " + b.boardID + ": STUCK");
		}
		
		for (String er : errors)
			System.out.println(er);
		return errors;
	}
	
	/**
	 * Acts on the stuck flags stored by the last answers, so a requestAllStatuses beforehand keeps
	 * them current.
	 */
	public static synchronized void resetAllStuck()
	{
		for (BoardStatus b : (LinkedList<BoardStatus>)allBoards)
			if (b.stuck)
				MotorDriver.defaultDriver.sendReset(b.boardID);
	}
}
