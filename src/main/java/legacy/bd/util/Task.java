package legacy.bd.util;

/**
 * A long piece of work whose progress can be polled and which can be stopped.
 */
public interface Task {

    /** The total amount of progress that completes the task. */
    int getLengthOfTask();

    /** The progress made so far, from 0 to getLengthOfTask(). */
    int getProgress();

    /** A note on what the task is doing now. */
    String getMessage();

    /** Runs the task. */
    void go();

    boolean isDone();

    /** Asks the task to stop early. */
    void stop();
}
