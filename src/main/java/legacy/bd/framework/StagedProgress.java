package legacy.bd.framework;

import java.util.Arrays;

import legacy.bd.util.Array;

// NOPMD - legacy quarantine
/**
 * Breaks the progress meter into several stages.
 * <pre>
 * <p/>
 * Usage:
 * Progress p = new MapProgress(outerProgress, 0, .2); // top 20%
 * String[] messages = new String[] {"loading","processing","rendering"};
 * double[ ] weights = new double[] { .2, 5, 10 }; // how much time each stage should take
 * StagedProgress sp = new StagedProgress(p, messages, weights);
 * <p/>
 * // do work
 * <p/>
 * sp.setStage("loading");
 * for (int ii = 0; ii < files.length; ii++) {
 * Progress p2 = new MapProgress(sp, ii/files.length, 1/files.length);
 * loadFile(ii);
 * }
 * p.setText("processing");
 * sp.setStage("processing");
 * process(items, sp);
 * p.setText("rendering");
 * sp.setStageWithText("rendering");
 * render(bitmap, sp);
 * </pre>
 */
public class StagedProgress implements Progress {
  private Progress underlying;
  private MapProgress mapped;
  private String[] names;
  private double[] starts;
  private int currentStage = 0;
  private String baseText;

  /**
   * Creates a staged progress meter with the given sequence of stages.
   *
   * @param progress
   *          the progress logger to report the results to
   * @param messages
   *          the sequence of stage names
   * @param weights
   *          weights are for each stage. Actual value between them
   *          is really only meaningful in their ratio.
   */
  public StagedProgress(Progress progress, String[] messages, double[] weights) {
    underlying = progress;
    // The base text is captured once here and not used anywhere else in this class.
    baseText = progress.getText();
    names = messages.clone();
    // Weights are normalized and summed into running totals; for example, 1, 1, 2 gives 0.25, 0.5,
    // 1.0. Stage ind runs from the previous total (0 for the first stage) to starts[ind].
    starts = Array.cumsum(Array.divide(weights, Array.sum(weights)));
    // Stage 0 is entered immediately, which replaces the underlying text with the first stage
    // name.
    setStage(0);
  }

  /**
   * Moves the progress meter to the given stage.
   *
   * @param stage
   *          the stage name
   */
  public void setStage(String stage) {
    // Only the first stage with this name is found if names repeat.
    int ind = Arrays.asList(names).indexOf(stage);
    if (ind < 0) {
      throw new IllegalArgumentException("No such stage: " + stage);
    }
    setStage(ind);
  }

  /**
   * Moves the progress meter to the given stage and sets the text.
   *
   * @param stage
   *          the stage name
   */
  public void setStageWithText(String stage) {
    setStage(stage);
    setText(stage);
  }

  /**
   * Moves the progress indicator to a given stage.
   *
   * @param ind
   *          index of a stage.
   */
  public void setStage(int ind) {
    currentStage = ind;
    double start = currentStage == 0 ? 0 : starts[currentStage - 1];
    mapped = new MapProgress(underlying, start, starts[currentStage] - start);
    setText(names[ind]);
  }

  /**
   * Set the percentage of progress associated with this progress indicator.
   *
   * @param progress
   *          a number between 0 and 1.
   */
  public void setProgress(double progress) {
    mapped.setProgress(progress);
  }

  /**
   * Set to be indeterminate. That makes no sense for staged progress.
   *
   * @param indeterminate
   *          whether the progress indicator should be indeterminate on length.
   */
  public void setIndeterminate(boolean indeterminate) {
    // Always thrown; staged progress cannot be indeterminate.
    throw new UnsupportedOperationException();
  }

  /**
   * Get text.
   *
   * @return a status line to be reported by the progress indicator.
   */
  public String getText() {
    return mapped.getText();
  }

  /**
   * Is it cancelled?
   *
   * @return whether this progress monitor has been cancelled.
   */
  public boolean isCancelled() {
    return mapped.isCancelled();
  }

  /**
   * Set the status text.
   *
   * @param text
   *          text to be set.
   */
  public void setText(String text) {
    mapped.setText(text);
  }
}
