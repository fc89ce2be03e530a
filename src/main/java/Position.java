/*
 * Loads, holds and saves sets of motor positions kept as files under confs/positions/, in a
 * bracket-tag format (.myml), XML (.xml) or comma-separated lines (.csv). parsePositions lists
 * that directory and builds a Position for each matching file; the file constructor picks a parser
 * by extension, fills motorStates and, only if parsing succeeds, appends itself to the shared
 * static allPositions list. save and remove use the stored name, extension included, to pick the
 * writer or the file to delete. takeThisPosition sends each stored motor position to
 * MotorDriver.defaultDriver. The inner MotorState holds one motor id and position pair and
 * converts it to and from all three formats.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Position {
	
	
	/**
	 * File name with extension; it picks both the parser and the writer, and it is the only thing
	 * equals compares.
	 */
	String name;
	  
	LinkedList<MotorState> motorStates;
	
	public static void main(String[] args) {
		Main.main(args);
	}
	public String toString() {return name;}
	
	
	static final String POS_DIR_NAME = "confs/positions/";
	/**
	 * Raw list shared by the whole program; only the file constructor adds to it, so positions
	 * from the copy or no-argument constructors are not listed until someone adds them.
	 */
	public static LinkedList allPositions = new LinkedList(); //formilist. igasuguse fail formaadis.
	
	public  static void parsePositions() {
		File f = new File(POS_DIR_NAME);
		String[] files = f.list( );
		// Files with other extensions are skipped; a file that fails to parse is printed and left
		// out, because the constructor throws before it registers itself.
		for(int i = 0; i < files.length; i++) if(files[i].endsWith(".myml") || files[i].endsWith(".xml") || files[i].endsWith(".csv")) 
			try {
				// The constructor registers the position in allPositions.
				new Position(files[i]);
			}catch(PositionParseException e){
				System.out.println("" + e);
			}
	}
	
	/**
	 * Saves a .csv copy of each .myml position, then deletes the .myml files whose copy was
	 * written. The copies are not added to allPositions.
	 */
	public static void MyMLtoCSV() {
		// Holds the .myml positions whose .csv copy could not be written, so their originals are
		// kept.
		LinkedList<Position> notSaved = new LinkedList<Position>();
		for(Position tmp: (LinkedList<Position>)allPositions) if(tmp.name.endsWith(".myml")) {
			Position csv = new Position(tmp,".csv");
			System.out.println(csv.name);
			if(!csv.saveCSV()) notSaved.add(tmp);
		}
		 
		// remove() changes allPositions while it is being walked, so a fresh iterator is taken
		// after each removal; the scan restarts from the head, and entries already removed are no
		// longer there to match.
		for(Iterator<Position> i = allPositions.iterator(); i.hasNext();) {
			Position tmp = i.next();
			if(tmp.name.endsWith(".myml") && !notSaved.contains(tmp)) {
				tmp.remove();
				i = allPositions.iterator();
			}
				
		}
	}
	/**
	 * Deletes the file and drops the entry from the list; because equals compares names, list
	 * removal drops the first entry with the same name.
	 */
	public void remove() {
		new File(POS_DIR_NAME + name).delete();
		allPositions.remove(this);
	}
	/**
	 * Deletes and recreates the file so the output fully replaces old contents; an I/O error is
	 * only printed.
	 */
	private void saveMyML() {
		File pfile = new File(POS_DIR_NAME + name);
		pfile.delete();
		
		OutputStreamWriter out;
		try {
			pfile.createNewFile(); 
			out = new OutputStreamWriter( new FileOutputStream(POS_DIR_NAME + name) );
			out.write(toMyML().toString());
			out.flush();
			out.close();
		} catch (IOException e) {e.printStackTrace();}
	}
	
	
	//ploki eraldusmarkideta
	private void parseAddMotorMyml(StringBuffer motorByteCode) throws PositionParseException {
		MotorState ms;
		String nxt;
		// Both fields start at 0, so a motor block without an nr or pos tag keeps 0 for it, and a
		// repeated tag overwrites the earlier value.
		ms= new MotorState(0,0);
		try {
			while((nxt=MyML.getNextTagName(motorByteCode))!=null)
			{
				if(nxt.equalsIgnoreCase("nr")) ms.motorId=MyML.parseIntTag(motorByteCode);
				else if(nxt.equalsIgnoreCase("pos")) ms.position=MyML.parseIntTag(motorByteCode);
				else throw new MyMLParseException("ERROR: unexpected tag while parsing position->motor \"" + nxt + "\"");
			}
			motorStates.add(ms);
		} catch (MyMLParseException e) {throw new PositionParseException(e);}
	}
	
	
	
	
	//FORMAT
	/*	[position]
	 * 		[motor]
	 * 		  [nr] 0 [\nr]
	 * 		  [pos] 24 [\pos]
	 * 		[\motor]
	 * 		[motor] ...
	 * 			...	
	 * 	 [\position]
	 */
	private void parseMyml(String filename) throws PositionParseException{
		
		// If there is no tag or the first is not position, this returns with no motors, and the
		// position still loads empty.
		StringBuffer fileCont;
		StringBuffer positionBlock;
		
		String nxt;

		try {
			fileCont=MyML.readFileIn(POS_DIR_NAME + filename);
			name=filename;
			
			System.out.println("reading position " + name);
			
			if(!"position".equals(MyML.getNextTagName(fileCont))) return;
			
			positionBlock=MyML.getFirstTagContents(fileCont);
			
			while((nxt=MyML.getNextTagName(positionBlock))!=null)
				if(nxt.equalsIgnoreCase("motor")) 
				{	//siin siis on mootor, vaja pointida mootorile
					// Inside the position block only motor tags are allowed; each motor's contents
					// are handed to parseAddMotorMyml, which appends one MotorState.
					parseAddMotorMyml(MyML.getFirstTagContents(positionBlock));
					
				} else throw new MyMLParseException("ERROR: unexpected tag while parsing position \"" + nxt + "\"");
		} catch (MyMLParseException e) {throw new PositionParseException(e);}
		
	}
	
	
	/**
	 * Produces the layout parseMyml reads back; motor 0 at 24 becomes a tab-indented motor block
	 * holding [nr]0[\nr] and [pos]24[\pos].
	 */
	public StringBuffer toMyML() {
		StringBuffer tmp = new StringBuffer();
		tmp.append("[position]\n");
		
		for(MotorState ms: motorStates)
			tmp.append(ms.toMyML("\t"));
		
		tmp.append("[\\position]\n");
		return tmp;
	}
	
	
	/**
	 * Expects a root element named motors whose m children carry id and pos attributes, for
	 * example a motors element holding an m with id="2" pos="15"; children with other names are
	 * skipped.
	 */
	private void parseXML(String filename) throws PositionParseException{
		
		Document doc;
		try {
		    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    // external entities are not resolved
		    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    factory.setExpandEntityReferences(false);
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    File xmlFile = new File(POS_DIR_NAME + filename);
		    InputStream in = new FileInputStream(xmlFile);
		    doc = builder.parse( in );
		    in.close();
		    NodeList children = doc.getChildNodes();
		    Node motors = null;
		    for(int i = 0; i < children.getLength(); i++) {
		    	if(children.item(i).getNodeName().equals("motors")) {
		    		motors = children.item(i);
		    	}
		    }
		    // Without a top-level motors element the whole file fails to parse.
		    if(motors == null) throw new PositionParseException(new SAXException("no motors element in " + filename));
		    NodeList mList = motors.getChildNodes();
		    
		    for(int i = 0; i < mList.getLength(); i++) {
		    	Node m = mList.item(i);
		    	if(m.getNodeName().equals("m")) {
		    		motorStates.add(new MotorState(m));
		    	}
		    }
		}catch(ParserConfigurationException e) {throw new PositionParseException(e);}
		 catch(FileNotFoundException e) {throw new PositionParseException(e);}
		 catch(SAXException e){throw new PositionParseException(e);}
		 catch(IOException e) {throw new PositionParseException(e);}
	}
	
	
	
	/**
	 * Writes the same motors and m structure that parseXML reads, with no XML declaration and
	 * indented output; any failure prints the error and ends the program with System.exit(0).
	 */
	private void saveXML() {
		try {
		
		    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		    Document doc = builder.newDocument();
		    
		    Element root = doc.createElement("motors");
		    doc.appendChild(root);
		    for(MotorState tmp: motorStates) 
		    	root.appendChild(tmp.toXML(doc));
		   
		
		   
		    
		    //  save
		    Transformer t = TransformerFactory.newInstance().newTransformer();
		    t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		    t.setOutputProperty(OutputKeys.INDENT, "yes");
		
		    FileWriter out = new FileWriter(new File(POS_DIR_NAME + name));
		    StreamResult result = new StreamResult(out);
		   
		    t.transform(new DOMSource(doc), result);
		    out.close();
		}catch(ParserConfigurationException e) {
			System.out.println(e);
			System.exit(0);
		}catch(IOException e) {
			System.out.println(e);
			System.exit(0);
		}catch(TransformerConfigurationException e) {
			System.out.println(e);
			System.exit(0);
		}
		catch(TransformerException e) {
			System.out.println(e);
			System.exit(0);
		}
	}
	
	
	/**
	 * Platform line separator used by saveCSV; parseCSV reads lines with readLine, which accepts
	 * any of the common separators.
	 */
	static public String newline = System.getProperty("line.separator");
	
	
	
	/**
	 * Writes one "id, pos" line per motor. An I/O error is printed and gives false.
	 */
	private  boolean saveCSV() {
		try {
			FileWriter out = new FileWriter(new File(POS_DIR_NAME + name));
			
			StringBuffer tmp = new StringBuffer();
			for(MotorState ms: motorStates) {
				tmp.append(ms.toCSV());
				tmp.append(newline);
			}	 
			
			out.write(tmp.toString());
			out.flush();
			out.close();
			
		} catch (IOException e) {
			System.out.println(e);
			return false;
		}
		return true;
	}
	
	
	/**
	 * Each line is turned into one MotorState in file order; a line that fails to parse, such as a
	 * text header, is skipped without notice, and only an I/O error fails the file.
	 */
	private void parseCSV(String filename) throws PositionParseException {
		try {
		    BufferedReader in = new BufferedReader(new FileReader(POS_DIR_NAME + filename));
		    String line;
		    while ((line = in.readLine()) != null) {
		    	try{
		    		motorStates.add(new MotorState(line));
		    	}catch(PositionParseException e) {
		    		//faili esimene rida paneb error, aga praegu mulle pole oluline
		    	}
		    }
		    in.close();
		} catch (IOException e) {throw new PositionParseException(e);}
		  
	}
	
	public Position(String filename) throws PositionParseException {
		
		// Must exist before parsing, because every parser appends to it.
		motorStates = new LinkedList();
		
		if(filename.endsWith(".myml")) {
			parseMyml(filename);
		} 
		else if(filename.endsWith(".xml")) {
			parseXML(filename);
		}
		else if(filename.endsWith(".csv")) {
			parseCSV(filename);
		}
		else throw new PositionParseException(null);
		
		// Set after parsing so that only a successfully parsed file is registered below.
		name = filename;
		
		allPositions.add(this);
	}
	
	public boolean equals(Object p) {
		if(p instanceof Position) return ((Position)p).name.equals(this.name);
		else return false;
	}


	
	
	/**
	 * Names with any other extension are not saved, and the boolean from saveCSV is dropped here.
	 */
	public void save() {
		if(name.endsWith(".xml")) 
			saveXML();
		else if(name.endsWith(".myml")) 
			saveMyML();
		else if(name.endsWith(".csv")) 
			saveCSV();
		
	}

	
	/**
	 * Swaps everything after the last dot, e.g. "wave.myml" with ".csv" becomes "wave.csv", so the
	 * source name must contain a dot; motor states are copied one by one so edits to the copy do
	 * not reach the source, and the copy is not registered in allPositions.
	 */
	public Position(Position p, String ext) {
		name = p.name.substring(0, p.name.lastIndexOf('.')) + ext;
		
		motorStates = new LinkedList();
		for(MotorState loop: p.motorStates)
			motorStates.add(new MotorState(loop));
		
		
	}
	
	/**
	 * Leaves name unset, so save, equals and toString need a name assigned first.
	 */
	public Position() {
		motorStates = new LinkedList();
		
		
	}
	/**
	 * The second argument is stored as the motor's position value.
	 */
	public void addMotorState(int motorId, int santimeter) {
		motorStates.add(new MotorState(motorId, santimeter));
	}
	 
	/**
	 * Issues one move command per motor in list order, passing the same fixed 11 for every motor.
	 */
	public void takeThisPosition() {
		for(MotorState tmp:motorStates) {
			MotorDriver.defaultDriver.sendMotorMoveTo(tmp.motorId, 11, tmp.position);
		}
	}
	

	
	/**
	 * Non-static inner class, so each instance belongs to an enclosing Position.
	 */
	class MotorState {
		int motorId, position;
		
		
		public MotorState(MotorState tmp) {
			this.motorId=tmp.motorId;
			this.position=tmp.position;
		}
		public MotorState(int motorId, int position) {
			this.motorId=motorId;
			this.position=position;
		}
		/**
		 * Attributes other than id and pos are ignored, and a missing one keeps 0; a non-numeric
		 * value fails the whole position.
		 */
		public MotorState(Node mNode) throws PositionParseException {
			NamedNodeMap attributes = mNode.getAttributes(); 
			for(int loop = 0; loop < attributes.getLength(); loop++) {
				Node attribute = attributes.item(loop);
				
				try {
					if(attribute.getNodeName().equals("id")) motorId = Integer.parseInt(attribute.getNodeValue());
					else if(attribute.getNodeName().equals("pos")) position = Integer.parseInt(attribute.getNodeValue());
				} catch (NumberFormatException e) {throw new PositionParseException(e);}
			}
			
		}
		
	
		/**
		 * Splits on exactly comma plus space and takes the first two non-empty pieces as id and
		 * position, ignoring the rest: "3, 120" gives motor 3 at 120, while "3,120" is one piece
		 * that fails Integer.parseInt and throws; a line with fewer than two numbers keeps 0 for
		 * the missing fields.
		 */
		public MotorState(String line) throws PositionParseException {
			String[] parts = line.split(", ");
			//formaat positionid, nr
			try {
				int state=0;
				for(int loop = 0; loop < parts.length; loop++)
					if(parts[loop].length()!=0) {
						if(state==0) motorId=Integer.parseInt(parts[loop]);
						
						if(state==1) {
							position=Integer.parseInt(parts[loop]);
							return;
						}
						state++;
					}
			} catch(NumberFormatException e) {throw new PositionParseException(e);}
			
			
			
		}
		
		public Node toXML(Document doc) {
			Element rval = doc.createElement("m");
			
			rval.setAttribute("id", "" + motorId);
			rval.setAttribute("pos", "" + position);
			return rval;
		}
		
		
		/**
		 * Uses the same comma plus space separator that the String constructor splits on.
		 */
		public String toCSV() {
			return "" + motorId + ", " + position ;
		}
		
		public String toMyML(String indent) {
			String rval;
			rval=indent + "[motor]" + '\n';
			rval=rval + indent + "\t[nr]" + motorId + "[\\nr]" + '\n';
			rval=rval + indent + "\t[pos]" + position + "[\\pos]" + '\n';
			rval=rval + indent + "[\\motor]" + '\n';
			
			return rval;
		}
		
		}
	/**
	 * Inner class, so it is created from within a Position instance; it wraps format, number and
	 * I/O errors so callers catch one type.
	 */
	public class PositionParseException extends Exception {
		 
		Exception nested;
		public PositionParseException(Exception nested) {
			super(nested);
			this.nested=nested;
		}
		public String toString() {
			return "PositionParseException: " + nested;  
		}
        
    	}


}
