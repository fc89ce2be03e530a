/*
 * STAND-IN for the mannequin's motor boards, which no machine here has. It plays the boards' side
 * of MotorDriver's serial protocol over a pseudo-terminal pair made by socat, so that the program
 * can be run and its commands seen without the mannequin. It calls none of the program's code.
 *
 * Start it from the project root before the program:  java stubs/MotorBoards.java 1 2 3
 * (the arguments are the board ids it serves). The program's end of the pair is linked at the
 * port named on the first line of confs/comConf.conf.
 *
 * Each served board has a position, a speed, a time left and a stuck flag. A drive-time move goes
 * at speed*10 position units a second; a drive-to move gets there at once. A board that would pass
 * +-1000 stops there and reports stuck until it is reset. Frames for other ids get no answer.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MotorBoards
{
	static final int START = 0xfe, END = 0xfd, STATUS_ANS = 0x14, LIMIT = 1000;
	static final int ACTIONS_COMPLETE_BIT = 0x01, STUCK_BIT = 0x02;

	static class Board
	{
		int id;
		double pos;
		int speed;
		long moveEnd, lastUpdate = System.currentTimeMillis();
		boolean stuck;

		Board(int id)
		{
			this.id = id;
		}

		/** brings the position up to now */
		void update()
		{
			long now = System.currentTimeMillis();
			long until = Math.min(now, moveEnd);
			if (speed != 0 && until > lastUpdate)
				pos += speed * 10.0 * (until - lastUpdate) / 1000;
			lastUpdate = now;
			if (now >= moveEnd)
				speed = 0;
			checkLimit();
		}

		void checkLimit()
		{
			if (Math.abs(pos) > LIMIT)
			{
				pos = Math.signum(pos) * LIMIT;
				stuck = true;
				halt();
			}
		}

		void halt()
		{
			speed = 0;
			moveEnd = 0;
		}
	}

	static Map<Integer, Board> boards = new HashMap<Integer, Board>();
	static RandomAccessFile line;

	public static void main(String[] args) throws Exception
	{
		for (String a : args)
			boards.put(Integer.parseInt(a), new Board(Integer.parseInt(a)));

		BufferedReader conf = new BufferedReader(new FileReader("confs/comConf.conf"));
		String port = conf.readLine().trim();
		conf.close();

		File ours = new File(Files.createTempDirectory("motorboards").toFile(), "boards");
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port,
			"pty,raw,echo=0,link=" + ours).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
		for (int i = 0; i < 100 && !(new File(port).exists() && ours.exists()); i++)
			Thread.sleep(50);
		line = new RandomAccessFile(ours, "rw");
		System.out.println("motor boards " + boards.keySet() + " ready at " + port);

		List<Integer> frame = null;
		while (true)
		{
			int b = line.read();
			if (b < 0)
				break;
			if (b == START)
				frame = new ArrayList<Integer>();
			else if (b == END && frame != null)
			{
				handle(frame);
				frame = null;
			}
			else if (frame != null)
				frame.add(b);
		}
	}

	static int int8(List<Integer> f, int i)
	{
		return (f.get(i) & 0x7f) + ((f.get(i + 1) & 1) << 7) - 128;
	}

	static int uint16(List<Integer> f, int i)
	{
		return (f.get(i) & 0x7f) + ((f.get(i + 1) & 0x7f) << 7) + ((f.get(i + 2) & 3) << 14);
	}

	/** a frame without its start and end bytes: motor id, pack id, payload */
	static void handle(List<Integer> f) throws IOException
	{
		if (f.size() < 2)
			return;
		int id = f.get(0);
		Board b = boards.get(id);
		String served = b == null ? " (not served)" : "";
		switch (f.get(1))
		{
			case 1:
				int speed = int8(f, 2), time = uint16(f, 4) * 10;
				System.out.println("board " + id + ": drive time speed " + speed + " time " + time + " ms" + served);
				if (b != null && !b.stuck)
				{
					b.update();
					b.speed = speed;
					b.moveEnd = System.currentTimeMillis() + time;
				}
				break;
			case 2:
				System.out.println("board " + id + ": drive end flag " + int8(f, 2) + served);
				break;
			case 3:
				int pos = uint16(f, 4) - 32768;
				System.out.println("board " + id + ": drive to " + pos + " speed " + int8(f, 2) + served);
				if (b != null && !b.stuck)
				{
					b.update();
					b.halt();
					b.pos = pos;
					b.checkLimit();
				}
				break;
			case 4:
				System.out.println("board " + id + ": status request" + served);
				if (b != null)
				{
					b.update();
					sendStatus(b);
				}
				break;
			case 5:
				System.out.println("board " + id + ": reset" + served);
				if (b != null)
				{
					b.halt();
					b.pos = 0;
					b.stuck = false;
				}
				break;
			case 6:
				System.out.println("board " + id + ": stop" + served);
				if (b != null)
				{
					b.update();
					b.halt();
				}
				break;
			default:
				System.out.println("board " + id + ": unknown pack " + f.get(1));
		}
	}

	/** pack id, motor id, pos int16, speed uint16, timeLeft uint32, flags: 7 bits a byte */
	static void sendStatus(Board b) throws IOException
	{
		long left = b.speed == 0 ? 0 : b.moveEnd - System.currentTimeMillis();
		int pos = (int)Math.round(b.pos) + 32768, speed = Math.abs(b.speed);
		int flags = (b.speed == 0 ? ACTIONS_COMPLETE_BIT : 0) | (b.stuck ? STUCK_BIT : 0);
		byte[] out = { (byte)START, STATUS_ANS, (byte)b.id,
			(byte)(pos & 0x7f), (byte)(pos >> 7 & 0x7f), (byte)(pos >> 14 & 3),
			(byte)(speed & 0x7f), (byte)(speed >> 7 & 0x7f), (byte)(speed >> 14 & 3),
			(byte)(left & 0x7f), (byte)(left >> 7 & 0x7f), (byte)(left >> 14 & 0x7f),
			(byte)(left >> 21 & 0x7f), (byte)(left >> 28 & 0x7f), (byte)flags, (byte)END };
		line.write(out);
		System.out.println("board " + b.id + ": status pos " + Math.round(b.pos) + " speed " + speed
			+ " time left " + left + " ms" + (b.stuck ? " STUCK" : ""));
	}
}
