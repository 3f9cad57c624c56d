package legacy.bd.framework;

/**
 * An exception used for the sole purpose of being swallowed.
 *
 */
public class SwallowException extends RuntimeException {
  /**
   * C'tor.
   */
  public SwallowException() {
  }

  /**
   * C'tor.
   *
   * @param msg
   *          the message of this exception.
   */
  public SwallowException(String msg) {
    // The message is kept for debugging when the exception is not swallowed after all.
    super(msg);
  }
}
