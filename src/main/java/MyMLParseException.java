/**
 * exception for MyML parsing class
 */
public class MyMLParseException extends Exception
{
	/**
	 * Exceptions are serializable, so a fixed id is declared.
	 */
	private static final long serialVersionUID = 1L;

	public MyMLParseException(String msg)
	{
		super(msg);
	}
}
