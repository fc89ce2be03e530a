/*
 * Builds, from the Motor children of one Button element, the list of motors that button moves, and
 * sends their drive and stop frames through MotorDriver.defaultDriver. Each motor id seen for the
 * first time is also added to the shared allMotors list and registered with BoardStatus, so later
 * status rounds ask its board. drive() and stop() only send frames and keep no state, so a stop
 * without an earlier drive still sends one stop per motor.
 */
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The motors that one drive button drives, read from the Motor children of its Button element.
 */
public class Actuator
{
	/**
	 * every motor of every actuator, each motor id once
	 */
	public static List allMotors = new LinkedList();
	
	/**
	 * A press drives for the longest time a drive-time frame can carry (ms), until the release
	 * stops it.
	 */
	static final int DRIVE_TIME = 655350;
	
	List<Motor> motors = new LinkedList<Motor>();
	
	public Actuator(Node button)
	{
		NodeList nl = button.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
		{
			Node c = nl.item(i);
			// Text nodes and other elements among the children are skipped. A Motor missing its id
			// or speed attribute makes getNamedItem return null and the chain throw, and a value
			// that is not a number throws NumberFormatException.
			if (!c.getNodeName().equals("Motor"))
				continue;
			
			NamedNodeMap map = c.getAttributes();
			Motor m = new Motor(Integer.parseInt(map.getNamedItem("id").getNodeValue()),
								Integer.parseInt(map.getNamedItem("speed").getNodeValue()));
			motors.add(m);
			register(m);
		}
	}
	
	/**
	 * A linear search by id. On a duplicate id the Motor stored in allMotors keeps the first speed
	 * seen, while this actuator still drives with its own.
	 */
	private static void register(Motor m)
	{
		for (Motor other : (List<Motor>)allMotors)
			if (other.motorId == m.motorId)
				return;
		
		allMotors.add(m);
		// The result is not needed here: the call only registers the board so that
		// requestAllStatuses asks it.
		BoardStatus.getBoard(m.motorId);
	}
	
	public void drive()
	{
		for (Motor m : motors)
		{
			// 1: this is the last segment
			MotorDriver.defaultDriver.sendMotorMoveEnd(m.motorId, 1);
			// For each motor the end-flag frame goes out before the timed move.
			MotorDriver.defaultDriver.sendMotorMoveTime(m.motorId, m.speed, DRIVE_TIME);
		}
	}
	
	public void stop()
	{
		for (Motor m : motors)
			MotorDriver.defaultDriver.sendStop(m.motorId);
	}
	
	/**
	 * one motor and the speed it is driven at; a negative speed drives it backward
	 */
	public static class Motor
	{
		int motorId, speed;
		
		Motor(int motorId, int speed)
		{
			this.motorId = motorId;
			this.speed = speed;
		}
	}
}
