package legacy.bd.framework;

/**
 * Simple interface to capture the progress monitor functions.
 *
 */
public interface Progress {
  /**
   * Assign this number as the progress for that monitor.
   *
   * @param progress
   *          a number between 0 and 1.
   */
  void setProgress(double progress);

  /**
   * Set a text associated with the progress.
   *
   * @param text
   *          text to be set.
   */
  void setText(String text);

  /**
   * Is the progress monitor cancelled by user?
   *
   * @return boolean
   */
  boolean isCancelled();

  /**
   * Get the associated text.
   *
   * @return the message in the progress window.
   */
  String getText();

  /**
   * Set indeterminate-length mode for this progress indicator.
   *
   * @param indeterminate
   *          whether the progress indicator should be indeterminate on length.
   */
  void setIndeterminate(boolean indeterminate);
}
