package legacy.bd.framework;

// NOPMD - legacy quarantine
public class MapProgress implements ProgressDone {
  private Progress parent = null;
  private double start = Double.NaN;
  private double span = Double.NaN;
  private static final double epsilon = 1e-6;

  /**
   * Constructor
   *
   * @param parent
   *          the parent progress monitor
   * @param start
   *          the starting progress
   * @param span
   *          the range in progress
   */
  public MapProgress(Progress parent, double start, double span) {
    if (parent == null) {
      throw new IllegalArgumentException("parent must be specified");
    }
    this.parent = parent;

    if (Double.isNaN(start) || Double.isInfinite(start)) {
      throw new IllegalArgumentException("start value " + start + " not allowed.");
    }
    if (start < 0) {
      throw new IllegalArgumentException("start must be >=0 not  " + start);
    }
    if (start > 1) {
      // Values above 1 by no more than 1e-6 are clamped to 1, so accumulated rounding (e.g.
      // 1.0000000000001) is not rejected.
      if (start > 1 + epsilon) {
        throw new IllegalArgumentException("start must be < " + 1 + " not " + start);
      }
      start = 1; // this handles underflow problems (1.0000000000001)
    }
    this.start = start;

    if (Double.isNaN(span) || Double.isInfinite(span)) {
      throw new IllegalArgumentException("span value " + span + " not allowed.");
    }
    if (span < 0) {
      throw new IllegalArgumentException("span must be at least zero, not " + span);
    }
    // The window must end at or before 1. Overshoot up to 1e-6 is clamped, so start + span never
    // exceeds 1 after construction.
    if (span > 1 - start) {
      if (span > 1 - start + epsilon) {
        throw new IllegalArgumentException("span must be less than" + (1 - start) + ", not " + span);
      }
      span = 1 - start; // dea with roundoff problems
    }
    this.span = span;
  }

  /**
   * Constructor
   *
   * @param parent
   *          the parent progress monitor
   * @param start
   *          the starting progress
   * @param span
   *          the range in progress
   * @param text
   *          the text status
   */
  public MapProgress(Progress parent, double start, double span, String text) {
    this(parent, start, span);
    setText(text);
  }

  /**
   * {@inheritDoc}
   */
  public void setText(String text) {
    parent.setText(text);

  }

  /**
   * {@inheritDoc}
   */
  public String getText() {
    return parent.getText();
  }

  /**
   * {@inheritDoc}
   */
  public void setProgress(double progress) {
    // The child value is not range-checked, so a value outside 0 to 1 moves the parent outside
    // this window.
    parent.setProgress(start + span * progress);

  }

  public boolean isCancelled() {
    return parent.isCancelled();
  }

  public void setIndeterminate(boolean indet) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  /**
   * {@inheritDoc}
   */
  public void setDone(boolean done) {
  }

  /**
   * {@inheritDoc}
   */
  public void setMeasureMode(boolean mode) {
  }
}
