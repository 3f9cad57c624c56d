package legacy.bd.util;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a new thread; when it ends, finished() runs on the event dispatch thread.
 * get() waits for the value that construct() returned.
 */
public abstract class SwingThread {

    private Object value;
    private Thread thread;

    /**
     * The work; runs on the worker thread.
     */
    public abstract Object construct();

    /**
     * Runs on the event dispatch thread after construct() has returned.
     */
    public void finished() {
    }

    /**
     * Starts the worker thread.
     */
    public synchronized void start() {
        // Calling start again makes a second worker, and get then waits only for the newest.
        thread = new Thread(new Runnable() {
            public void run() {
                try {
                    setValue(construct());
                } finally {
                    // finished() is queued on the event dispatch thread and may run after get()
                    // has returned.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            finished();
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Waits for construct() to return and gives its value; null if the wait is interrupted or the
     * thread was never started.
     */
    public Object get() {
        Thread t;
        // Reads thread under the lock that start() holds while setting it.
        synchronized (this) {
            t = thread;
        }
        if (t == null)
            return null;
        try {
            // join returns only after run() ends, which follows setValue, so getValue sees the
            // result.
            t.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interrupt.
            Thread.currentThread().interrupt();
            return null;
        }
        return getValue();
    }

    private synchronized void setValue(Object v) {
        value = v;
    }

    private synchronized Object getValue() {
        return value;
    }
}
