/*
 * Swing implementation of UIClient's user-facing services: message and choice dialogs, HTML
 * message windows, one global progress tracker, and the handler for uncaught exceptions. The main
 * JFrame parents most dialogs and hosts the status bar, which getStatusBar requires to be a
 * JXFrame. Dialogs returning a value run in an IntRunnable or StringRunnable handed to
 * UIUtil.runOnEventThreadAndWait, and the answer is read from the runnable afterwards. Uncaught
 * exceptions are sorted into user messages, status notes, known JDK failures to ignore, and
 * software bugs.
 */
package legacy.bd.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.IOException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import legacy.bd.framework.AppInfo;
import legacy.bd.framework.FileConsistency;
import legacy.bd.framework.ProgressDone;
import legacy.bd.framework.SwallowException;
import legacy.bd.util.CompletionException;
import legacy.bd.util.HtmlUtil;

import org.jdesktop.swingx.JXDialog;
import org.jdesktop.swingx.JXFrame;

public class SwingxUIClient extends UIClient
{
    private static boolean debug = false;

    private JFrame frame;
    private ProgressAdapter progress;

    /**
     * Stores into UIClient's static instance field and refuses a second call; getInstance and
     * getFrame read that field, so this must run before them.
     */
    public static void createGlobalInstance(JFrame fr)
    {
        if (instance != null)
            throw new RuntimeException("one initialization allowed");
        instance = new SwingxUIClient(fr);   
    }
    
    public ProgressDone currentProgress()
    {
        return progress;
    }

    public static SwingxUIClient getInstance()
    {
        return (SwingxUIClient) instance;
    }

// Classes
    
    private static abstract class IntRunnable implements Runnable
    {
        /**
         * Set by the anonymous run method and read by the caller after the runnable returns; a
         * field is needed because inner classes cannot assign captured locals.
         */
        int result;
    }

    private static abstract class StringRunnable implements Runnable
    {
        String result;
    }

// Ctor

    public SwingxUIClient()
    {
        instance = this;
    }

    public SwingxUIClient(JFrame fr)
    {
        frame = fr;
    }

    public static JFrame getFrame()
    {
        return getInstance().frame;
    }    
    
// Message Box Services

    public void displayMessage(Object msg)
    {
        // Parents the dialog on the global instance's frame and titles it with the application
        // base title.
        final Object message = msg;
        Runnable runnable = new Runnable()
        {
            public void run()
            {
                displayMessage(getFrame(), message, AppInfo.baseTitle(), JOptionPane.PLAIN_MESSAGE);
            }
        };
        UIUtil.runOnEventThreadAndWait(runnable);
    }

// Abstract methods that must be defined

    public void reportUncaughtException(Thread t, Throwable e)
    {
        // Rolls back any current FileConsistency first. A CompletionException with a non-empty
        // user message shows it and sets status to Ready; an empty one counts as a bug. A
        // SwallowException only sets the status text. Anything else is a bug unless shouldSwallow
        // matches. An Error additionally prints its trace and exits with status 1 after the bug
        // dialog.
        if (FileConsistency.current() != null)
            FileConsistency.current().rollback();
        if (e instanceof CompletionException)
        {
            String fullMessage = ((CompletionException) e).getUserMessage();
            if (fullMessage.length() == 0)
            {
                reportSoftwareBug(t, e);
                return;
            }
            Throwable cause = e.getCause();
            if (cause != null && cause instanceof IOException)
            {
                // An IOException cause is printed whether or not debug is on.
                cause.printStackTrace();
            }
            if (debug)
            {
                e.printStackTrace();
             }
            else
            {
                System.out.println("Completed: " + fullMessage);
            }
            getStatusBar().setText("Ready");
            displayPlainMessage(fullMessage);
        }
        else if (e instanceof SwallowException)
        {
            String msg = e.getMessage();
            if (msg != null && msg.length() > 0)
                getStatusBar().setText(msg);
            else
                getStatusBar().setText("Ready");
        }
        else if (!shouldSwallow(e))
        {
            reportSoftwareBug(t, e);
        }
        if (e instanceof Error)
        {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Writes the trace between start and end marker lines, headed by version and build, then shows
     * the support dialog with the error icon.
     */
    private void reportSoftwareBug(Thread t, Throwable e)
    {
        System.err.println("* START BUG TRACE *");
        System.err.println("Version " + AppInfo.version() + ", build " + AppInfo.buildVersion());
        e.printStackTrace();
        System.err.println("* END BUG TRACE *");
        System.err.flush();
        showSupportMessage("Unexpected exception was thrown.", "Software Problem Detected", true);
    }

    // Known Swing/JDK failures that are not reported as software bugs
    private boolean shouldSwallow(Throwable t)
    {
        // Each check compares the exception type and the class and method of stack frames 0 and 1;
        // evaluation stops at the first match, so the last check, which shows a dialog on a match,
        // runs only if the first two fail.
        return isFileChooserBug(t) || isTextFieldBug(t) || isFileChooserVistaIcon(t);
    }

    private boolean isFileChooserBug(Throwable t)
    {
        if (!(t instanceof NullPointerException))
        {
            return false;
        }
        StackTraceElement[] es = t.getStackTrace();
        return es.length > 2
            && es[0].getClassName().equals("javax.swing.JComponent")
            && es[0].getMethodName().equals("repaint")
            && es[1].getClassName().equals("sun.swing.FilePane$2")
            && es[1].getMethodName().equals("repaintListSelection");
    }

    private boolean isTextFieldBug(Throwable t)
    {
        if (!(t instanceof IndexOutOfBoundsException))
        {
            return false;
        }
        StackTraceElement[] es = t.getStackTrace();
        return es.length > 2
            && es[0].getClassName().equals("sun.font.FontDesignMetrics")
            && es[0].getMethodName().equals("charsWidth")
            && es[1].getClassName().equals("javax.swing.text.Utilities")
            && es[1].getMethodName().equals("getTabbedTextOffset");
    }

    private boolean isFileChooserVistaIcon(Throwable t)
    {
        if (!(t instanceof IndexOutOfBoundsException))
        {
            return false;
        }
        StackTraceElement[] es = t.getStackTrace();
        if (es.length > 2
            && es[0].getClassName().equals("sun.awt.shell.Win32ShellFolder2")
            && es[0].getMethodName().equals("getFileChooserIcon")
            && es[1].getClassName().equals("sun.awt.shell.Win32ShellFolderManager2")
            && es[1].getMethodName().equals("get"))
        {
            // On a match the user is told to contact support, and the exception is then ignored.
            String msg = "Contact support@vendor.example and ask for\n"
                + "Vista file chooser icon problem - bug 4680";
            displayMessage(msg, "Ask Support");
            return true;
        }
        return false;
    }

    public void showSupportMessage(String message, String title, boolean bug)
    {
        // The path comes from the log.file.path system property, so an unset property shows as
        // null; the non-editable text area still lets the path be selected and copied.
        String fname = System.getProperty("log.file.path");
        message += "\nPlease, send the file \n" + fname + "\nto support@vendor.example";
        JTextArea msg = new JTextArea(message);
        msg.setEditable(false);
        msg.setBackground(Color.GRAY.brighter().brighter());
        msg.setBorder(BorderFactory.createLineBorder(Color.BLUE, 2));
        displayMessage(frame, msg, title, bug ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
    }

    public void displayPlainMessage(String message)
    {
        displayMessage(frame, message, AppInfo.baseTitle(), JOptionPane.PLAIN_MESSAGE);
    }

    public void displayErrorMessage(String message)
    {
        displayMessage(frame, message, "Error", JOptionPane.ERROR_MESSAGE);
    }

    public void displayWarnings(String title, List<String> warnings)
    {
        // The HTML list opens in a deferred dialog, titled Warnings when title is null, so this
        // returns before the dialog appears.
        String msg = HtmlUtil.wrap(HtmlUtil.getHtmlList(warnings));
        displayHtmlMessageDialog(msg, (title != null)? title : "Warnings", true);
    }

// Other Message Box Services
    
    public void displayMessage(Object message, String title)
    {
        displayMessage(getFrame(), message, title, JOptionPane.PLAIN_MESSAGE);
    }

    public void displayMessage(Component parent, Object message, String title)
    {
        displayMessage(parent, message, title, JOptionPane.PLAIN_MESSAGE);
    }

    public void displayMessage(
        final Component parent,
        Object message,
        final String title,
        final int type)
    {
        // Strings are split on newlines: more than 10 lines, e.g. 11, go into a scrollable panel,
        // while 10 or fewer are passed as a String array, which JOptionPane shows one element per
        // line; other message objects pass unchanged.
        if (message instanceof String)
        {
            String[] lines = ((String) message).split("\n");
            if (lines.length > 10)
            {
                message = DialogUtil.getScrollableMessagePanel("", message.toString());
            }
            else
            {
                message = lines;
            }
        }
        final Object msg = message;
        Runnable runnable = new Runnable()
        {
            public void run()
            {
                JOptionPane.showMessageDialog(parent, msg, title, type);
            }
        };
        UIUtil.runOnEventThreadAndWait(runnable);
    }

    public ProgressAdapter createGlobalProgress(boolean showProgr, boolean cancellable)
    {
        // Only one global progress may exist; creating another before dropGlobalProgress throws
        // IllegalStateException.
        if (progress != null)
            throw new IllegalStateException();
        progress = new ProgressAdapter(getStatusBar(), showProgr, cancellable);
        return progress;
    }
    
    public void dropGlobalProgress(boolean clean)
    {
        // With no progress active this only clears the field; otherwise the progress is first
        // marked done with the clean flag.
        if (progress != null)
            progress.setDone(clean);
        progress = null;
    }
    
    public boolean canceled()
    {
        if (progress != null && progress.isCancelled())
            return true; 
        return false;
    }
    
    public boolean okToClose()
    {
        int option = JOptionPane.NO_OPTION;
        // With no progress the exit answer decides; with one active, yes only marks it cancelled
        // and changes its text, and the method still returns false so the frame stays open.
        if (progress == null)
        {
            option = JOptionPane.showConfirmDialog(
                frame, "Do you want to exit?", "Confirm Closing", JOptionPane.YES_NO_OPTION);
            if (option == JOptionPane.YES_OPTION)
                return true;
            return false;
        }
        option = JOptionPane.showConfirmDialog(
            frame, "Do you want to cancel the execution?", "Confirm Canceling", JOptionPane.YES_NO_OPTION);
        if (option == JOptionPane.YES_OPTION && progress != null)
        {
            progress.setCancelled(true);
            progress.setText("Cancel requested");
        }
        return false;
    }
    
    private BdStatusBar getStatusBar()
    {
        // Throws ClassCastException unless the frame is a JXFrame whose root pane's status bar is
        // a BdStatusBar.
        return (BdStatusBar)((JXFrame)frame).getRootPaneExt().getStatusBar();
    }
    
    public int displayChoice(final Object message, final String title, final Object[] options)
    {
        IntRunnable irnb = new IntRunnable()
        {
            public void run()
            {
                // options needs at least one entry, the first being the default; the result is the
                // chosen index, or JOptionPane.CLOSED_OPTION (-1) when the dialog is closed.
                result = JOptionPane.showOptionDialog(frame, message, title,
                    JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
            }
        };
        UIUtil.runOnEventThreadAndWait(irnb);
        return irnb.result;
    }

    public boolean displayYesNoChoice(final String title, final String message)
    {
        IntRunnable irnb = new IntRunnable()
        {
            public void run()
            {
                result = JOptionPane.showConfirmDialog(frame, message,
                    title, JOptionPane.YES_NO_OPTION);
            }
        };
        UIUtil.runOnEventThreadAndWait(irnb);
        // Closing the dialog counts as no, since only YES_OPTION yields true.
        return irnb.result == JOptionPane.YES_OPTION;
    }

    public String inputDialog(final String message, final String initialValue)
    {
        StringRunnable srnb = new StringRunnable()
        {
            public void run()
            {
                result = JOptionPane.showInputDialog(
                    frame, message, initialValue);
            }
        };
        UIUtil.runOnEventThreadAndWait(srnb);
        // null when the user cancels, as JOptionPane.showInputDialog returns.
        return srnb.result;
    }

    public JFrame createSecondaryFrame(JComponent context, float xSize, float ySize)
    {
        // Sized relative to the screen and centred on the main frame but not made visible; the
        // caller shows it.
        JFrame result = new JFrame();
        result.setIconImage(getFrame().getIconImage());
        result.getContentPane().add(context);
        result.setSize(DialogUtil.getHeightRelativeScreenSize(xSize, ySize));
        result.setLocation(DialogUtil.getCenteredLocation(getFrame(), result));
        return result;
    }
    
    public void trace(Exception e)
    {
        if (debug)
        {
            e.printStackTrace();
        }
    }

    public static boolean debugOn()
    {
        // Both switches return the previous setting so a caller can restore it, e.g. boolean was =
        // debugOn(); ... if (!was) debugOff().
        boolean result = debug;
        debug = true;
        return result;
    }

    public static boolean debugOff()
    {
        boolean result = debug;
        debug = false;
        return result;
    }

    public void displayHtmlMessageDialog(String msg, String title, boolean later)
    {
        displayHtmlMessageDialog(htmlMessageDialog(getFrame(), msg, title), later);
    }
    
    public void displayHtmlMessageDialog(Frame parent, String msg, String title, boolean later)
    {
        displayHtmlMessageDialog(htmlMessageDialog(parent, msg, title), later);
    }
    
    public void displayHtmlMessageDialog(Dialog parent, String msg, String title, boolean later)
    {
        displayHtmlMessageDialog(htmlMessageDialog(parent, msg, title), later);
    }
    
    private void displayHtmlMessageDialog(final JXDialog dialog, boolean later)
    {
        // The dialog is modal, so showing it directly blocks the caller until closed; later defers
        // setVisible via invokeLater and returns at once.
        if (later)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    dialog.setVisible(true);
                }
            });
        }
        else
        {
            dialog.setVisible(true);
        }
    }
    
    private JXDialog htmlMessageDialog(Frame parent, String msg, String title)
    {
        return htmlMessageDialog(getDialog(parent, htmlMessagePane(msg)), title);
    }
    
    private JXDialog htmlMessageDialog(Dialog parent, String msg, String title)
    {
        return htmlMessageDialog(getDialog(parent, htmlMessagePane(msg)), title);
    }
    
    private JXDialog htmlMessageDialog(JXDialog dialog, String title)
    {
        dialog.setTitle(title);
        // Packs to learn the content height, then fixes width at the screen-relative maximum and
        // caps height: with a 700-pixel cap, content packed to 300 stays 300, content packed to
        // 900 gets 700 and scrolls.
        Dimension maxDim = DialogUtil.getHeightRelativeScreenSize(0.5, 0.7f);
        dialog.setDefaultCloseOperation(JXDialog.DISPOSE_ON_CLOSE);
        dialog.pack();
        Dimension packed = dialog.getSize();
        dialog.setSize(new Dimension(maxDim.width, Math.min(packed.height, maxDim.height)));
        dialog.setLocation(DialogUtil.getCenteredDialogLocation(dialog));
        dialog.setModal(true);
        return dialog;
    }
    
    private JScrollPane htmlMessagePane(String msg)
    {
        JEditorPane pane = new JEditorPane("text/html", HtmlUtil.wrap(msg));
        pane.setEditable(false);
        // Caret at 0 makes the scroll pane open at the top of the message.
        pane.setCaretPosition(0);
        return new JScrollPane(pane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    }
    
    private JXDialog getDialog(Frame frame, JComponent content)
    {
        return new JXDialog(frame, content);
    }
    
    private JXDialog getDialog(Dialog dialog, JComponent content)
    {
        return new JXDialog(dialog, content);
    }
}
