/**
 * A settable int, so that a dialog can hand its answer back to its caller.
 */
public class RetVal
{
	int value;
	
	public RetVal(int value)
	{
		this.value = value;
	}
	
	/**
	 * Copies only the number, so the two objects stay separate and later changes to other do not
	 * reach this one.
	 */
	public void set(RetVal other)
	{
		value = other.value;
	}
	
	/**
	 * Two RetVals are equal when their values are.
	 */
	public boolean equals(Object o)
	{
		return (o instanceof RetVal) && ((RetVal)o).value == value;
	}
}
