import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class provides methods to communicate with motors.
 * It implements a Runnable to be able to concurrently read and analyze
 * feedback messages from the motors.
 */
public class MotorDriver implements Runnable
{
	/**
	 * Start and end bytes have the high bit set, while every payload byte is masked to 7 bits, so
	 * a payload byte never looks like a frame boundary.
	 */
	public final static byte 
		PACK_START = (byte)0xfe, // package start
		PACK_END = (byte)0xfd,   // package end
		PACK_ID_DRIVE_TIME = 1,  // pack containing driving time
		PACK_ID_DRIVE_END = 2,   // pack containing the end flag of a drive sequence
		PACK_ID_DRIVE_COORD = 3,
		PACK_ID_GET_STATUS = 4,  // sent by computer
		PACK_ID_RESET = 5,       // sent by computer
		PACK_ID_STOP = 6,        // sent by computer
		PACK_ID_STATUS_ANS = 0x14; // sent by motor
/*
Offsets in the data of a received status package
(every value is encoded with 7 bits per byte):
[0]      pack id
[1]      motorId
[2..4]   pos: int16_t
[5..7]   speed: uint16_t
[8..12]  timeLeft: uint32_t
[13]     flags (see PROTOCOL_*_BIT)
*/
	public final static byte 
		PROTOCOL_ACTIONS_COMPLETE_BIT = 0x01,
		PROTOCOL_STUCK_BIT = 0x02;
	
	/**
	 * Signed values are shifted into the unsigned range before encoding. pos -100 is sent as
	 * 32668, and speed -120 as 8.
	 */
	public static int INT16_SHIFT = 32768;
	public static int INT8_SHIFT = 128;
	
	/**
	 * a communication port
	 */
	SerialPort com;
	
	/**
	 * input stream from COM port
	 */
	InputStream comInStream;
	
	/**
	 * current state of each motor (table indexed by motor id)
	 */
	BoardStatus states[];
	
	/**
	 * a default driver
	 */
	public static MotorDriver defaultDriver;
	
	/**
	 * A thread that checks incoming
	 * COM port messages and notificates
	 * about Motor status
	 */
	Thread thr;
	
	/**
	 * Analyzes one received package
	 * and performs actions according to it
	 */
	private void analyzePack(ReceivePackage pack)
	{
		if (pack.data[0] == PACK_ID_STATUS_ANS)
		{
			System.out.println("status received");
			byte motorId = getSubByte(pack.data, 1);
			int pos = getInt16_t(pack.data, 2);
			int speed = getUint16_t(pack.data, 5);
			int timeLeft = getUint32_t(pack.data, 8);
			byte flags = getSubByte(pack.data, 13);
			boolean actionsComplete = (flags & PROTOCOL_ACTIONS_COMPLETE_BIT) != 0;
			boolean stuck = (flags & PROTOCOL_STUCK_BIT) != 0;
			
			// update BoardStatus class
			BoardStatus.refresh(motorId, pos, speed, timeLeft, stuck, actionsComplete);
		}
	}
	
	/**
	 * Vector of incoming bytes.
	 * After an incoming packet is received, it's removed
	 * from this Vector
	 */
	Vector<Byte> rawRecvData = new Vector<Byte>();
	
	/**
	 * Contains parsed and unanalyzed incoming packages.
	 */
	Vector<ReceivePackage> packs = new Vector<ReceivePackage>();
	
	/**
	 * looks for start/end bytes in rawRecvData array and if an entire
	 * package is detected, it moves the package to the packs Vector.
	 * @return false if no package were detected, true if a package was parsed
	 */
	boolean checkWholePackage()
	{
		// The last PACK_START before the first PACK_END wins. A start byte without an end is
		// dropped when a later start arrives, and an end byte seen before any start is skipped.
		int i;
		int startByteNo = -1;
		int endByteNo = -1;
		// check if a whole package is received
		for (i = 0; i < rawRecvData.size(); i++)
		{
			if (rawRecvData.elementAt(i) == PACK_START)
				startByteNo = i;
			if (startByteNo != -1 && rawRecvData.elementAt(i) == PACK_END)
			{
				endByteNo = i;
				break;
			}
		}
		
		if (endByteNo != -1)
		{
			// one package is present, so it is parsed
			
			// prepare data in usual array format
			ReceivePackage pack = new ReceivePackage(rawRecvData, startByteNo, endByteNo);
			
			packs.add(pack);
			
			// purge data items that were parsed
			// and return true
			for (i = 0; i <= endByteNo; i++)
				rawRecvData.removeElementAt(0);
			
			return true;
		}
		
		// The caller loops until false, so every complete frame is taken out. A trailing partial
		// frame stays buffered for the next read.
		return false;
	}

	void accountBytes(byte[] rawBytes, int numOfBytes)
	{
		// push raw data into vector
		for (int i = 0; i < numOfBytes; i++)
			rawRecvData.add(rawBytes[i]);

		// check if it contains complete packages
		while (checkWholePackage())
			;

		// analyze the packages
		while (packs.size() != 0)
		{
			analyzePack(packs.elementAt(0));
			packs.removeElementAt(0);
		}
	}
	
	public static void init()
	{
		defaultDriver = new MotorDriver();
	}
	
	/**
	 * The constructor ends the process if the port or its stream cannot be obtained. Reading
	 * starts as soon as it returns.
	 */
	public MotorDriver()
	{
		getCom();
		
		// get com input stream
		try {
			comInStream = com.getInputStream();
		} catch (IOException e) {
			System.out.println("Error while trying to read COM port");
			System.exit(0);
		}
		
		// create and run a Thread
		thr = new Thread(this);
		thr.start();
	}

	/**
	 * the method that constantly reads com port data
	 * and eventually analyzes the input message, if it finds a complete one
	 */
	public void run()
	{
		byte[] rawBytes = new byte[1000]; // raw data from serial port
		
		while (true)
		{
			try
			{
				// available() bounds the read so it does not wait for data. The cap keeps it
				// within rawBytes.
				int numOfBytes = comInStream.available();
				if (numOfBytes > rawBytes.length)
					numOfBytes = rawBytes.length;
				numOfBytes = comInStream.read(rawBytes, 0, numOfBytes);
				// If read returns -1, the loop in accountBytes adds nothing.
				accountBytes(rawBytes, numOfBytes);
			}
			catch (IOException e)
			{
				System.out.println("ERROR READING");
			}
			
			try {
				// The 10 ms pause between polls keeps the loop from spinning.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				System.out.println(e);
			}			
		}
	}
	
	private static byte getSubByte(byte[] data, int index)
	{
		return data[index];
	}
	
	private static void encodeSubByte(byte[] data, int index, byte data1)
	{
		// Only the low 7 bits survive, so motor id 130 is sent as 2.
		data[index] = (byte)(data1 & 0x7f);
	}
	
	private static byte getInt8_t(byte[] data, int index)
	{
		return (byte)(getUint8_t(data, index) - INT8_SHIFT);
	}
	
	// 8 bits spread over two bytes: low 7 bits, then the highest bit
	private static int getUint8_t(byte[] data, int index)
	{
		// Example: speed 100 + 128 = 228, stored as [100, 1]. This reads back 100 + (1 << 7) =
		// 228.
		return (data[index] & 0x7f) + ((data[index+1] & 1) << 7);
	}
	
	private static void encodeInt8_t(byte[] data, int index, byte val8)
	{
		encodeUint8_t(data, index, val8 + INT8_SHIFT);
	}
	
	private static void encodeUint8_t(byte[] data, int index, int value)
	{
		data[index] = (byte)(value & 0x7f);
		data[index+1] = (byte)((value >> 7) & 1);
	}
	
	// 16 bits spread over three bytes: 7 + 7 + 2 bits
	private static int getUint16_t(byte[] data, int index)
	{
		// Example: pos 0 becomes 32768, encoded as [0, 0, 2]. pos -100 becomes 32668, encoded as
		// [28, 127, 1].
		return (data[index] & 0x7f) + ((data[index+1] & 0x7f) << 7) + ((data[index+2] & 3) << 14);
	}
	
	private static int getInt16_t(byte[] data, int index)
	{
		return getUint16_t(data, index) - INT16_SHIFT;
	}
	
	private static void encodeUint16_t(byte[] data, int index, int value)
	{
		data[index] = (byte)(value & 0x7f);
		data[index+1] = (byte)((value >> 7) & 0x7f);
		data[index+2] = (byte)((value >> 14) & 3);
	}
	
	private static void encodeInt16_t(byte[] data, int index, int value)
	{
		encodeUint16_t(data, index, value + INT16_SHIFT);
	}
	
	// 32 bits spread over five bytes of 7 bits each
	private static int getUint32_t(byte[] data, int index)
	{
		// Five bytes of 7 bits each, low digit first. The fifth byte supplies bit 28 and up, and
		// any bits past 32 fall off the int.
		return data[index] + (data[index+1] << 7) + (data[index+2] << 14)
			+ (data[index+3] << 21) + (data[index+4] << 28);
	}
	
	private static void encodeUint32_t(byte[] data, int index, int value)
	{
		data[index] = (byte)(value & 0x7f);
		// Base-128 digits, lowest first. 1000 is stored as [104, 7, 0, 0, 0].
		data[index+1] = (byte)(value / 128 & 0x7f);
		data[index+2] = (byte)(value / 128 / 128 & 0x7f);
		data[index+3] = (byte)(value / 128 / 128 / 128 & 0x7f);
		data[index+4] = (byte)(value / 128 / 128 / 128 / 128 & 0x7f);
	}
	
	/**
	 * send the contents of 'data' to motors
	 */
	public void sendBuffer(byte[] data)
	{
		// send the contents of 'data' array
		// to COM port
		try
		{
			// The flush pushes each package out at once.
			com.getOutputStream().write(data);
			com.getOutputStream().flush();
		}
		catch (IOException e)
		{
			System.out.println("ERROR: could not write to COM port");
			// A write error is only printed, and the caller is not told.
			return;
		}
	}

	public void sendMotorMoveTime(int motorId, int speed, int timeInMillis)
	{
		// Frame layout: start, motor id, pack id, speed (2 bytes), payload (3 bytes), end.
		byte[] data = new byte[9];
		
		data[0] = PACK_START;
		encodeSubByte(data, 1, (byte)motorId);
		// Pack ids are written raw, not 7-bit encoded. All of them are below 0x80.
		data[2] = PACK_ID_DRIVE_TIME;
		encodeInt8_t(data, 3, (byte)speed);
		// Time is sent in 10 ms units, so 2500 ms goes out as 250. The 16-bit field caps it at
		// 655350 ms.
		encodeUint16_t(data, 5, timeInMillis / 10);
		data[8] = PACK_END;

		sendBuffer(data);
	}

	public void sendMotorMoveTo(int motorId, int speed, int pos)
	{
		byte[] data = new byte[9];
		
		// contruct a package
		data[0] = PACK_START;
		encodeSubByte(data, 1, (byte)motorId);
		data[2] = PACK_ID_DRIVE_COORD;
		encodeInt8_t(data, 3, (byte)speed);
		encodeInt16_t(data, 5, pos);
		data[8] = PACK_END;
		
		for (int i = 0; i < data.length; i++)
			System.out.print(" " + data[i]);

		sendBuffer(data);
	}

	/**
	 * tells the driver that either a segment following the current one is a
	 * continuation of current one (when endFlag == false) or the current segment is
	 * the last one in the sequence of segments. This function must be used prior to
	 * calling sendMotorMoveTime or sendMotorMoveTo
	 * @param motorId
	 * @param endFlag
	 */
	public void sendMotorMoveEnd(int motorId, int endFlag)
	{
		byte[] data = new byte[6];
		
		// contruct a package
		data[0] = PACK_START;
		encodeSubByte(data, 1, (byte)motorId);
		data[2] = PACK_ID_DRIVE_END;
		// endFlag goes through the signed 8-bit encoding: 0 is sent as [0, 1] and 1 as [1, 1].
		encodeInt8_t(data, 3, (byte)endFlag);
		data[5] = PACK_END;
		
		sendBuffer(data);
	}
	
	/**
	 * Notice that this methid does NOT wait for an answer
	 * from the botton driver.
	 * A request of sending another status
	 * package will be sent to the motor.
	 */
	public void sendStatusRequest(int motorId)
	{
		// allocate data buffer
		byte[] data = new byte[4];

		// contruct a package
		data[0] = PACK_START;
		encodeSubByte(data, 1,(byte)motorId);
		data[2] = PACK_ID_GET_STATUS; // send a request
		data[3] = PACK_END;
		
		sendBuffer(data);
	}
	
	public void sendReset(int motorId)
	{
		// allocate data buffer
		byte[] data = new byte[4];

		// contruct a package
		data[0] = PACK_START;
		encodeSubByte(data, 1, (byte)motorId);
		data[2] = PACK_ID_RESET;
		data[3] = PACK_END;
		
		sendBuffer(data);
	}

	public void sendStop(int motorId)
	{
		// allocate data buffer
		byte[] data = new byte[4];

		// contruct a package
		data[0] = PACK_START;
		encodeSubByte(data, 1, (byte)motorId);
		data[2] = PACK_ID_STOP;
		data[3] = PACK_END;
		
		sendBuffer(data);
	}

	/**
	 * exits program if cant find the com port
	 */
	private void getCom()
	{
		String defCom = "";
		
		// get COM from file "confs/comConf.conf"
		try
		{
			FileReader fr = new FileReader("confs/comConf.conf");
			BufferedReader bufFile = new BufferedReader(fr);
			// Only the first line of the file is used, trimmed, as the port name.
			defCom = bufFile.readLine().trim();
			bufFile.close();
		}
		catch (IOException | NullPointerException e)
		{
			System.out.println("ERROR: invalid COM port configuration file");
			System.exit(0);
		}
		
		// get the correct CommPortIdentifier
		Enumeration identifiers = CommPortIdentifier.getPortIdentifiers();	
		CommPortIdentifier currentPort;
		
		while (identifiers.hasMoreElements())
		{
			currentPort = (CommPortIdentifier)identifiers.nextElement();
			
			if (currentPort.getPortType() != CommPortIdentifier.PORT_SERIAL)
				continue;
			System.out.println(currentPort.getName());
			// Only serial ports are considered, and names are compared ignoring case.
			if (currentPort.getName().equalsIgnoreCase(defCom))
			{
				try
				{
					// The string names the owner of the port. The port is awaited for up to 1000
					// ms.
					com = (SerialPort)currentPort.open("Manneken V1", 1000);
				}
				catch (PortInUseException e)
				{
					System.out.println("ERROR: cant open COM port");
					System.exit(0);
					System.out.println();
				}
				
				// wait a little
				try { Thread.sleep(10); } catch (Exception e) {}
				
				// set com port parameters
				try
				{
					// These settings must match the motor side: 38400 baud, 8 data bits, 1 stop
					// bit, no parity.
					com.setSerialPortParams(38400, SerialPort.DATABITS_8,
											SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
				}
				catch (UnsupportedCommOperationException e)
				{
					System.out.println("ERROR: cant set COM port settings");
					System.out.println(e.toString());
					System.exit(0);
				}

				return;
			}
		}
		
		// at this point, the port could not be found
		System.out.println("ERROR: COM port named \"" + defCom + "\" could not be foud");
		System.exit(0);
	}
	
	public static void main(String[] arg)
	{
		int b = -120;
		byte[] data = new byte[10];

		// -120 is encoded as 8, stored as [8, 0], and decodes back to -120.
		encodeInt8_t(data, 0, (byte)b);
		System.out.println(b + " encoded as [" + data[0] + ", " + data[1] + "], decoded as " + getInt8_t(data, 0));
	}
	
}
