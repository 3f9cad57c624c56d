package legacy.bd.net;

/**
 * Unit of work run by MultithreadService.
 */
public abstract class Task {

  public Task () {}


  /**
   * @return true if operation can continue, false if it has to be aborted
   */
  public abstract boolean go ();
}
