import java.util.Vector;

class ReceivePackage {
	public ReceivePackage(Vector<Byte> vals, int fIndex, int lIndex){
		//drop delimiters, index from beginning of  delimiter to end of the delimiter
		data=new byte[lIndex-fIndex-1];//one stop byte
		
		//copy
		for(int loop = fIndex + 1; loop < lIndex; loop++) data[loop-fIndex-1]=vals.elementAt(loop);
		
		System.out.println("PACK RECEIVED");
	}
	
	int length;
	byte[] data;

}
