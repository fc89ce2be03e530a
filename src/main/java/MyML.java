import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * class for MyML format reading and writing
 *
 * MyML is similiar to HTML, XML etc in format
 */
public class MyML {

    /**
     * reads data from file <filename> and strips comments from it
     * throws MyMLParseException if the file can't be found or read
     * no file extension check is made
     */
    public static StringBuffer readFileIn(String filename) throws MyMLParseException
    {
        File file = new File(filename);
        FileReader in;
        StringBuffer ret = null;
        try
        {
            in = new FileReader(file);
            // The buffer is sized from the file length, and the file is read with a single read
            // call.
            char[] buf = new char[(int)file.length()];
            in.read(buf);
            // this may be not the safest way to read file in
            // a good idea is to read it in bytes and construct
            // a StringBuffer from them but I guess chars are
            // good enough
            in.close();
            ret = new StringBuffer(new String(buf));
        }
        catch (FileNotFoundException e)
        {
            throw new MyMLParseException("ERROR: File not found \"" + filename + "\"");
        }
        catch (IOException e)
        {
            throw new MyMLParseException("ERROR: Can not read from file \""  + filename + "\"");
        }
        stripOfComments(ret);
        return ret;
    }
    /**
     * get tags list from given contents
     */
    public static List getTagList(StringBuffer contents)
    {
        List ret = new LinkedList();
        String nextTag;
        // The search works on a copy, so contents is left unchanged.
        StringBuffer workOn = new StringBuffer(contents.toString());
        nextTag = getNextTagName(workOn);
        while (nextTag != null)
        {
            // Names are stored lowercased, but the removal call below uses the original case.
            ret.add(nextTag.toLowerCase());
            readMyMLTag(workOn, nextTag); // only called to remove the tag
            nextTag = getNextTagName(workOn);
        }
        return ret;
    }

    /**
     * remove comments from given string
     * comment is anything that is between [[ and ]]
     * any comment can not contain any other comment inside
     * so this case is considered an invalid myml file
     */
    public static void stripOfComments(StringBuffer content)
    {
        int start, end;
        start = content.indexOf("[[");
        end = content.indexOf("]]", start);
        // A nested comment such as "[[a [[b]] c]]" removes only up to the first "]]" and leaves "
        // c]]".
        while (start >= 0 && end >= start)
        {
            content.replace(start, end+2, "");
            // Text after the removed comment has shifted to start, so the search resumes there.
            start = content.indexOf("[[", start);
            end = content.indexOf("]]", start);
        }
        System.out.println(content);
    }

    public static StringBuffer getMyMLTag(String name, Object content)
    {
        // Example: getMyMLTag("x", 5) gives "[x]5[\x]" plus a newline.
        return new StringBuffer("[" + name + "]" + content + "[\\" + name + "]\n");
    }
    /**
     * assuming MyML syntax, read tag from stream
     * if tag couldnt be read, null is returned and the given
     * StringBuffer is cleared
     * args: puts all found data into StringBuffer and removes
     * it from given StringBuffer, so next time,
     * when you pass it here, it won't be found
     * warning: does not search for any newline character inside the tag
     */
    public static StringBuffer readMyMLTag(StringBuffer str, String name)
    {
        if (str == null)
            return null;
        StringBuffer read;
        int start, end;
        start = str.indexOf("[" + name + "]");
        end = str.indexOf("[\\" + name + "]", start);
        if (start == -1 || end == -1)
        {
            str.setLength(0);
            return null;
        }
        
        // Adding 2 skips the "[" and "]" around the name. For tag "ab" at 0, content starts at 4.
        read = new StringBuffer(str.substring(start+name.length()+2, end));
        // Everything up to and including the end tag is deleted, including any text before the
        // start tag. The end tag is name length plus 3 characters.
        str.delete(0, end+name.length()+3); // lenght of end tag)
        return read;
    }
    /**
     * returns the name of the first tag found, or null if there is none
     * (in that case the given StringBuffer is cleared)
     */
    public static String getNextTagName(StringBuffer str)
    {
        if (str == null) return null;
        int begin, end;
        begin = str.indexOf("[");
        // This returns the text between the first "[" and the following "]". A closing tag met
        // first comes back as its name with the leading backslash.
        end = str.indexOf("]", begin);
        if (begin == -1 || end == -1)
        {
            str.setLength(0);
            return null;
        }
        return str.substring(begin+1, end);
    }
    /**
     * gets contents of first tag found
     * If no tags are found, return null
     * You should use getNextTagName() to get the tag name
     * and then query tag contents yourself
     */
    public static StringBuffer getFirstTagContents(StringBuffer str)
    {
        // If no tag is found, str is already cleared, so readMyMLTag finds nothing and returns
        // null.
        return readMyMLTag(str, getNextTagName(str));
    }

    /**
     * reads from stream an integer tag
     * throws an exception if can't read
     */
    public static int parseIntTag(StringBuffer stream) throws MyMLParseException
    {
        String currTagName = getNextTagName(stream);
        StringBuffer infoStr = readMyMLTag(stream, currTagName);
        if (infoStr == null)
            throw new MyMLParseException("ERROR PARSING MyML FILE: tag \"" + currTagName + "\" has no end tag.");
        int ret = 0;
        try
        {
            // Whitespace around the number is allowed.
            ret = Integer.parseInt(infoStr.toString().trim());
        }
        catch (NumberFormatException e)
        {
            throw new MyMLParseException("ERROR PARSING MyML FILE: invalid int tag \"" + currTagName + "\".");
        }
        return ret;
    }

    /**
     * reads from stream an boolean tag
     * yes, true, 1 give true. no, false, 0 give false
     * if something is wrong, an exception is thrown
     */
    public static boolean parseBoolTag(StringBuffer stream) throws MyMLParseException
    {
        String currTagName = getNextTagName(stream);
        StringBuffer infoStr = readMyMLTag(stream, currTagName);
        if (infoStr == null)
            throw new MyMLParseException("ERROR PARSING MyML FILE: tag \"" + currTagName + "\" has no end tag.");
        String useStr = infoStr.toString().trim();
        if (useStr.equalsIgnoreCase("YES") ||
            useStr.equalsIgnoreCase("TRUE") ||
            useStr.equalsIgnoreCase("1"))
            return true;
        else if (useStr.equalsIgnoreCase("NO") ||
                 useStr.equalsIgnoreCase("FALSE") ||
                 useStr.equalsIgnoreCase("0"))
            return false;
        else
            throw new MyMLParseException("ERROR PARSING MyML FILE: invalid boolean tag \"" + currTagName + "\".");
    }
}
