/*
 * Exercises MyML on text written to a temporary file. readFileIn drops the double-bracket
 * comments, and getTagList lists the tag names lower-cased in order. getNextTagName and the parse
 * calls then work from the front of the same StringBuffer, so their order matters. The second test
 * expects MyMLParseException for a missing file, for contents that are not a number or not a
 * boolean, and for a tag that never closes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class MyMLTest
{
	@Test
	public void readsAFileWithoutCommentsAndItsTags() throws Exception
	{
		File f = File.createTempFile("test", ".myml");
		f.deleteOnExit();
		Files.write(f.toPath(), "[[a comment]][Speed] 12 [\\Speed][[another]]\n[on]yes[\\on][off] 0 [\\off][name]left arm[\\name]".getBytes());
		StringBuffer s = MyML.readFileIn(f.getPath());
		
		assertEquals("[Speed] 12 [\\Speed]\n[on]yes[\\on][off] 0 [\\off][name]left arm[\\name]", s.toString());
		assertEquals(Arrays.asList("speed", "on", "off", "name"), MyML.getTagList(s));
		assertEquals("Speed", MyML.getNextTagName(s));
		// getNextTagName left the Speed tag in place, since parseIntTag still reads it; the spaces
		// around 12 are accepted.
		assertEquals(12, MyML.parseIntTag(s));
		assertTrue(MyML.parseBoolTag(s));
		assertFalse(MyML.parseBoolTag(s));
		assertEquals("name", MyML.getNextTagName(s));
		assertEquals("left arm", MyML.getFirstTagContents(s).toString());
		// Null once no tag is left in the buffer.
		assertEquals(null, MyML.getNextTagName(s));
		// The built tag ends with a newline.
		assertEquals("[x]5[\\x]\n", MyML.getMyMLTag("x", 5).toString());
	}
	
	@Test
	public void aMissingFileABadOrUnendedIntAndABadOrUnendedBoolAreParseErrors()
	{
		assertThrows(MyMLParseException.class, () -> MyML.readFileIn("no/such/file.myml"));
		assertThrows(MyMLParseException.class, () -> MyML.parseIntTag(new StringBuffer("[n]12a[\\n]")));
		assertThrows(MyMLParseException.class, () -> MyML.parseBoolTag(new StringBuffer("[b]maybe[\\b]")));
		assertThrows(MyMLParseException.class, () -> MyML.parseIntTag(new StringBuffer("[n]12")));
		assertThrows(MyMLParseException.class, () -> MyML.parseBoolTag(new StringBuffer("[b]yes")));
	}
}
