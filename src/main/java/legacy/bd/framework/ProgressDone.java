package legacy.bd.framework;

/**
 * A simple interface to capture the progress monitor functionality. This interface
 * differs from <code>Progress</code> by providing <code>setDone()</code> and
 * <code>setMeasureMode()</code> methods.
 * <p/>
 *
 */
public interface ProgressDone extends Progress {
  /**
   * Streamlined measure progress, must be called when progress is formed.
   *
   * @param done
   *          is progress done?
   */
  void setDone(boolean done);

  /**
   * In this mode disable UI and enable the progress count.
   *
   * @param measureMode
   *          use measure mode with progress bar.
   */
  void setMeasureMode(boolean measureMode);
}
