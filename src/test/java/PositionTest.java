/*
 * Tests how Position loads and saves its three file formats in Position.POS_DIR_NAME, the
 * MyMLtoCSV conversion and the parse errors. Files are written straight into the real positions
 * folder, and loading one adds it to the shared allPositions list. The @After method therefore
 * deletes every file name used here and drops those entries by name. csv renders a position's
 * motor states as a flat list of id and position pairs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class PositionTest
{
	static File file(String name)
	{
		return new File(Position.POS_DIR_NAME + name);
	}
	
	static String csv(Position p)
	{
		return p.motorStates.stream().map(m -> m.toCSV()).toList().toString();
	}
	
	@After
	public void leaveThePositionsAsTheyWere()
	{
		for (String name : new String[] { "vorm.myml", "vorm.xml", "vorm.csv", "vigane.csv", "vigane.myml", "vigane.xml", "tuhi.myml" })
			file(name).delete();
		// Matched by name, because the positions built in the tests are separate objects.
		Position.allPositions.removeIf(p -> p.toString().startsWith("vorm.") || p.toString().startsWith("vigane.") || p.toString().equals("tuhi.myml"));
	}
	
	@Test
	public void loadsAndSavesEachFormatAndTurnsMyMLIntoCSV() throws Exception
	{
		Files.write(file("vorm.myml").toPath(), ("[[ vasak käsi ]]\n[position]\n\t[motor][pos] 24 [\\pos][nr]1[\\nr][\\motor]\n"
			+ "\t[motor][nr]2[\\nr][pos]-7[\\pos][\\motor]\n[\\position]\n").getBytes());
		Position myml = new Position("vorm.myml");
		assertEquals("[1, 24, 2, -7]", csv(myml));
		// a .myml whose .csv copy can't be written stays
		Files.write(file("vigane.myml").toPath(), "[position][\\position]".getBytes());
		new Position("vigane.myml");
		// A folder takes the name vigane.csv, so the CSV copy of vigane.myml cannot be written.
		file("vigane.csv").mkdir();
		
		// The copy is saved as vorm.xml, as the load below shows, with its motor states intact.
		new Position(myml, ".xml").save();
		assertEquals("[1, 24, 2, -7]", csv(new Position("vorm.xml")));
		new Position(myml, ".myml").save();
		assertEquals("[1, 24, 2, -7]", csv(new Position("vorm.myml")));
		
		// Each .myml that converts is deleted along with its list entry, and vorm.csv holds the
		// converted states. vigane.myml stays because its copy failed.
		Position.MyMLtoCSV();
		assertFalse(file("vorm.myml").exists());
		assertFalse(Position.allPositions.toString().contains("vorm.myml"));
		assertTrue(file("vigane.myml").exists());
		assertTrue(Position.allPositions.toString().contains("vigane.myml"));
		assertEquals("[1, 24, 2, -7]", csv(new Position("vorm.csv")));
	}
	
	@Test
	public void aBadCSVLineIsSkippedAndAnEmptyMyMLLoadsEmptyButABadMyMLTagXMLRootOrExtensionRejectsThePosition() throws Exception
	{
		// Only the line "3, 120" gives a motor state, as the assertion below shows; the header and
		// "4,5" do not.
		Files.write(file("vigane.csv").toPath(), "mootor, asend\n3, 120\n4,5\n".getBytes());
		Files.write(file("vigane.myml").toPath(), "[position][motor][nr]1[\\nr][kiirus]3[\\kiirus][\\motor][\\position]".getBytes());
		Files.write(file("vigane.xml").toPath(), "<positions><m id='1' pos='5'/></positions>".getBytes());
		Files.write(file("tuhi.myml").toPath(), new byte[0]);
		assertEquals("[3, 120]", csv(new Position("vigane.csv")));
		// An empty MyML file gives a position with no motors, not an error.
		assertEquals("[]", csv(new Position("tuhi.myml")));
		
		int before = Position.allPositions.size();
		assertThrows(Position.PositionParseException.class, () -> new Position("vigane.myml"));
		assertThrows(Position.PositionParseException.class, () -> new Position("vigane.xml"));
		assertThrows(Position.PositionParseException.class, () -> new Position("vigane.txt"));
		// None of the rejected files was added: an unknown tag inside a motor, an XML file in a
		// form that is not accepted, and an unknown extension.
		assertEquals(before, Position.allPositions.size());
	}
}
