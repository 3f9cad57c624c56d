package legacy.bd.ui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Runs work on the Swing event thread from any thread.
 */
public class EventQ {

    /**
     * Runs the task now when on the event thread; otherwise queues it and yields, so the event
     * thread gets a chance to run it soon.
     */
    public static void runAndYield(Runnable task) {
        if (SwingUtilities.isEventDispatchThread()) {
            // On the event thread the task is done before this returns; from other threads it may
            // not have started yet.
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
            Thread.yield();
        }
    }

    /**
     * Runs the task on the event thread and returns when it is done.
     */
    public static void runAndWait(Runnable task) {
        UIUtil.runOnEventThreadAndWait(task);
    }

    /**
     * Queues the task on the event thread and returns at once.
     */
    public static void runLater(Runnable task) {
        SwingUtilities.invokeLater(task);
    }

    /**
     * Shows the warnings, if there are any, once the event thread is free; a null title shows the
     * default one.
     */
    public static void showWarningsLater(final String title, List<String> warnings) {
        if (warnings == null || warnings.isEmpty() || UIClient.getInstance() == null) {
            return;
        }
        // A copy, so the caller may change its list after this returns.
        final List<String> copy = new ArrayList<String>(warnings);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The instance is looked up again when the task runs.
                UIClient.getInstance().displayWarnings(title, copy);
            }
        });
    }
}
