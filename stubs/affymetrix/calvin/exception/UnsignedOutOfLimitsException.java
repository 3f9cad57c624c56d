/*
 * A small stand-in for the outside array-file reader library, written from the project's callers.
 */
package affymetrix.calvin.exception;

/** Thrown when an unsigned 32-bit count of a file does not fit a Java int. */
public class UnsignedOutOfLimitsException extends Exception
{
	public UnsignedOutOfLimitsException(String message)
	{
		super(message);
	}
}
