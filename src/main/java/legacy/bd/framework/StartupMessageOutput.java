package legacy.bd.framework;

// NOPMD - legacy quarantine
/**
 * Interface for user notification during start-up sequence.
 * It can be used to open dialogs for messages and request responses on those dialogs.
 * <p/>
 *
 */
public interface StartupMessageOutput {
  /**
   * Show message in a progress window.
   *
   * @param msg
   *          the message to show.
   * @param title
   *          the title of the message.
   */
  void showMessage(String msg, String title);

  /**
   * Show a warning message.
   *
   * @param msg
   *          the message to show.
   * @param title
   *          the title of the message.
   */
  void showWarning(String msg, String title);

  /**
   * Show an error message.
   *
   * @param msg
   *          the message to show.
   * @param title
   *          the title of the message.
   */
  void showError(String msg, String title);
}
