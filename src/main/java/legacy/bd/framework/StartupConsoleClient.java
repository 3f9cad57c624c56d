package legacy.bd.framework;

// NOPMD - legacy quarantine
/**
 * Console based version of the startup progress monitor.
 *
 */
public class StartupConsoleClient extends ConsoleProgress implements StartupUIClient {
  /**
   * Constructs startup console client.
   *
   * @param name
   *          the name of the client.
   * @param step
   *          step in wich the progress should change.
   */
  public StartupConsoleClient(String name, int step) {
    super(name, step);
  }

  //################################################################
  //## Implementation of the StartupMessageOutput Interface

  /**
   * Show a message in the progress window.
   *
   * @param msg
   *          the message to show.
   * @param title
   *          the title of the message.
   */
  public void showMessage(String msg, String title) {
    out((title + ": " + msg));
  }

  /**
   * Show a warning message.
   *
   * @param msg
   *          the message to show.
   * @param title
   *          the title of the message.
   */
  public void showWarning(String msg, String title) {
    // Warnings and errors differ only in their prefix; all three methods go to the same output.
    out("WARNING! " + title + ": " + msg);
  }

  /**
   * Show an error message.
   *
   * @param msg
   *          the message to show.
   * @param title
   *          the title of the message.
   */
  public void showError(String msg, String title) {
    out("ERROR! " + title + ": " + msg);
  }
}
