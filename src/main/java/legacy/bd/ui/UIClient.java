package legacy.bd.ui;

import java.util.List;

import legacy.bd.framework.ProgressDone;
import legacy.bd.util.Interactive;

/**
 * Base class of local and remote user interface
 */
public abstract class UIClient implements Interactive {
    /**
     * The singleton UI instance.
     */
    protected static UIClient instance;


    /**
     * Returns the singleton instance of the user interface implementation.
     * 
     * @return the UI instance
     */
    public static UIClient getInstance() {
        // Returns null until a subclass assigns the static instance.
        return instance;
    }


    /**
     * displays a message to the user
     * @param message to be displayed
     */
    public abstract void displayMessage(Object message);


    /**
     * displays warnings to the user
     * @param title for the warnings
     * @param warnings to be reviewed
     */
    public abstract void displayWarnings(String title, List<String> warnings);


    /**
     * Displays a yes/no choice dialog, returns the user reply
     *
     * @param message requesting the choice
     * @param title the dialog title
     * @return true if user clicks yes
     */
    public abstract boolean displayYesNoChoice(String message, String title);


    /**
     * displays an exception to the user
     * @param thread that threw the exception
     * @param e the exception thrown
     */
    public abstract void reportUncaughtException(Thread thread, Throwable e);


    /**
     * Shows a message pointing to technical support for advice on how to deal with
     * 'message'
     * 
     * @param title title for dialog
     * @param message to be shown to user
     * @param modal specifies whether modal or modeless
     */
    public abstract void showSupportMessage(String title, String message, boolean modal);


    /**
     * Creates and displays a global main frame progress indicator.
     * 
     * @param modal indicates whether indicator should be modal
     * @param cancelable flag indicating whether the displayed progress dialog is suitable for
     *            user cancelation
     * @return the progress adapter used to control and filter progress events.
     */
    public abstract ProgressAdapter createGlobalProgress(boolean modal, boolean cancelable);


    /**
     * Drops the currently shown global main frame progress indicator.
     * 
     * @param modal specifies whether the displayed progress panel is being dropped from a modal
     *            dialog or modeless container
     */
    public abstract void dropGlobalProgress(boolean modal);


    /**
     * Returns whether or not it is ok to close now.
     * 
     * @return true if it is ok to close now
     */
    public abstract boolean okToClose();


    /**
     * Shows the message with no title argument.
     */
    public abstract void displayPlainMessage(String message);


    /**
     * Same as displayMessage(Object) but with an explicit window title.
     */
    public abstract void displayMessage(Object message, String title);


    /**
     * Shows the message as an error to the user.
     */
    public abstract void displayErrorMessage(String message);


    /**
     * Returns an int result for the user's pick among the given choices.
     */
    public abstract int displayChoice(Object message, String title, Object[] choices);


    /**
     * Passes the exception to the implementation for tracing.
     */
    public abstract void trace(Exception e);


    /**
     * Returns the text the user types in reply to the message.
     */
    public abstract String inputDialog(String message, String title);


    /**
     * Must be called at frequent intervals to determine if user canceled a current progress.
     * 
     * @return true if the user canceled the task
     */
    public abstract boolean canceled();


    /**
     * Returns the progress indicator on the current uppermost window or null if none
     * 
     * @return the progress indicator at the uppermost window
     */
    public abstract ProgressDone currentProgress();

}
