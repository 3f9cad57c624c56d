package legacy.bd.ui;

import java.awt.Component;
import java.awt.Window;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import legacy.bd.framework.ProgressDone;

import org.jdesktop.swingx.JXFrame;

/**
 * Runs compute off the event thread while the status bar of the owner window (the main frame when
 * there is no owner) shows its progress.
 * Back on the event thread, finishUp gets whether the user cancelled, or failed runs when compute
 * threw; the exception is then reported to the user interface.
 *
 * @param <T> the result of compute, read with bdGet
 * @param <V> the type of interim results published
 */
public abstract class BdSwingxWorker<T, V> extends SwingWorker<T, V> {
    private Component owner;
    private boolean showProgress;
    private ProgressDone progress;
    private boolean globalProgress;
    private String description;
    private int expectedSeconds;
    private long startTime;

    public BdSwingxWorker() {
        this(null, true);
    }

    /**
     * @param showProgress whether the progress bar shows the fraction done, rather than only
     *            that something runs
     */
    public BdSwingxWorker(boolean showProgress) {
        this(null, showProgress);
    }

    public BdSwingxWorker(Component owner, boolean showProgress) {
        this.owner = owner;
        this.showProgress = showProgress;
    }

    /**
     * The work itself, run off the event thread.
     */
    protected abstract T compute(ProgressDone progress);

    /**
     * Runs on the event thread after compute has returned.
     */
    protected abstract void finishUp(boolean cancelled);

    /**
     * Runs on the event thread, instead of finishUp, after compute has thrown.
     */
    protected void failed() {
    }

    /**
     * Names the task and the seconds it is expected to take at most; a run that takes longer is
     * logged.
     */
    public void assure(String description, int seconds) {
        this.description = description;
        this.expectedSeconds = seconds;
    }

    /**
     * Shows the progress and starts compute in the background.
     */
    public void start(boolean cancellable) {
        Window window = getWindow();
        // With no owner the status bar is not looked for, and the main frame's progress is used.
        BdStatusBar statusBar = owner == null ? null : statusBar(window);
        if (statusBar != null) {
            progress = new ProgressAdapter(statusBar, showProgress, cancellable);
        } else if (UIClient.getInstance() != null && UIClient.getInstance().currentProgress() == null) {
            // No owner, or one whose window has no status bar: the main frame shows the progress.
            progress = UIClient.getInstance().createGlobalProgress(showProgress, cancellable);
            globalProgress = true;
        } else {
            // Another task already holds the global progress, or there is no client, so this one
            // gets a ProgressDoneAdapter.
            progress = new ProgressDoneAdapter();
        }
        // Taken just before execute, so the time logged covers the run in the background.
        startTime = System.currentTimeMillis();
        execute();
    }

    @Override
    protected T doInBackground() throws Exception {
        return compute(progress);
    }

    @Override
    protected void done() {
        // Cancelling is read from the progress, which is where the user cancels.
        boolean cancelled = progress.isCancelled();
        // Global progress is handed back to the client, which drops it; a local one is marked
        // done.
        if (globalProgress) {
            UIClient.getInstance().dropGlobalProgress(!cancelled);
        } else {
            progress.setDone(!cancelled);
        }
        // Whole seconds, rounded down: 4,999 ms counts as 4, so with 4 expected it is not logged.
        long seconds = (System.currentTimeMillis() - startTime) / 1000;
        if (description != null && seconds > expectedSeconds) {
            System.err.println(description + " took " + seconds + " s, expected at most "
                + expectedSeconds + " s");
        }
        // Does not wait, as done runs only after doInBackground has ended.
        try {
            get();
        } catch (InterruptedException e) {
            // An interrupted run is treated as failed, without a report.
            failed();
            return;
        } catch (ExecutionException e) {
            // failed runs before the exception is reported; finishUp is not called then.
            failed();
            if (UIClient.getInstance() != null) {
                UIClient.getInstance().reportUncaughtException(Thread.currentThread(), e.getCause());
            } else {
                e.getCause().printStackTrace();
            }
            return;
        }
        finishUp(cancelled);
    }

    /**
     * The result of compute; call it once the worker is done, e.g. in finishUp.
     */
    public T bdGet() {
        try {
            // Waits if the worker is not done yet; failures come out unchecked, with compute's
            // exception as the cause.
            return get();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    /**
     * The window the worker works for: that of its owner, or the main frame when it has none.
     */
    public Window getWindow() {
        // Null when the owner is in no window, or when the client has no main frame.
        return owner == null ? mainFrame()
            : owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner);
    }

    private static Window mainFrame() {
        return UIClient.getInstance() instanceof SwingxUIClient ? SwingxUIClient.getFrame() : null;
    }

    private static BdStatusBar statusBar(Window window) {
        if (window instanceof Statusable) {
            return ((Statusable) window).getStatusBar();
        }
        if (window instanceof JXFrame
            && ((JXFrame) window).getRootPaneExt().getStatusBar() instanceof BdStatusBar) {
            return (BdStatusBar) ((JXFrame) window).getRootPaneExt().getStatusBar();
        }
        return null;
    }
}
