/*
 * Unchecked exception that carries only a message.
 */
package legacy.bd.nexus.process;

public class NormalProcessFailureException extends RuntimeException {
  public NormalProcessFailureException(String message) {
    super(message);
  }
}
