package legacy.bd.framework;

/**
 * Interface for startup progress window.<br>
 * It serves at a minimum for providing feedback to the user on what is shown from startup progress bar and in addition
 * the<br> <code>StartupUIClient</code> captures and reports progress from the LicenseManager.
 *
 */
public interface StartupUIClient extends ProgressDone, StartupMessageOutput {
  //nothing special
}
