package legacy.bd.net;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs batches of tasks on up to maxThreads worker threads; callers of addTasks are served one at
 * a time.
 */
public class MultithreadService {
  private static int DEFAULT = 8;
  private int maxThreads,
              activeThreads;
  private ArrayList<Task> tasks;
  private List<Thread> requesterQueue;
  private Notifyable owner;


  public MultithreadService () {
    this(DEFAULT);
  }

  public MultithreadService (int maxThreads) {
    tasks = new ArrayList<Task>(maxThreads);
    requesterQueue = new ArrayList<Thread>();
    this.maxThreads = maxThreads;
    activeThreads = 0;
  }


  /**
   * Blocks until the whole batch has run, then calls owner.done and wakes the next waiting caller.
   */
  public synchronized void addTasks (List<? extends Task> ts, Notifyable owner) {
      if (ts.size() <= 0)
          return;
      // Waiting callers queue in arrival order and are woken by interrupt, not notify.
      if (queue()) //becomes true as soon as at least one other thread is waiting for its turn.
          intrWait();
      this.owner = owner;
      tasks.addAll(ts);
      burstThreads();
      // The last finishing worker interrupts the head of the queue to end this wait.
      while (activeThreads > 0) {
          intrWait();
      }
      owner.done();
      requesterQueue.remove(0);
      if (requesterQueue.size() > 0) {
          requesterQueue.get(0).interrupt();
      }
  }


  private boolean queue () { //true if some other thread is already waiting for its turn, false otherwise
      requesterQueue.add(Thread.currentThread());
      return requesterQueue.size() > 1;
  }


  // waiting threads are woken by interrupt(), so the wait is expected to end in the catch block
  private void intrWait () {
      try {
          wait();
          System.err.println("NEVER !!!!!!!!!!!!!!!!!");
      } catch (InterruptedException ie) {}
  }


  /**
   * Counts down active workers when no tasks remain; the last one wakes the waiting caller.
   */
  private synchronized Task nextTask () {
    if (tasks.size() > 0) {
      return tasks.remove(0);
    } else {
      if (--activeThreads == 0) {
           requesterQueue.get(0).interrupt();
      }
      return null;
    }
  }


  /**
   * Starts workers only up to the limit; running workers pull the remaining tasks.
   */
  private synchronized void burstThreads () {
    while (tasks.size() > 0 && activeThreads < maxThreads) {
      TaskThread thr = new TaskThread(tasks.remove(0));
      activeThreads++;
      thr.setPriority(Thread.MIN_PRIORITY);
      thr.start();
    }
  }

  
  private class TaskThread extends Thread {
    Task current;

    TaskThread (Task tsk) {
      current = tsk;
    }


    /**
     * A failing task is logged and the worker moves on; the result of go is not used here.
     */
    public void run () {
      while (current != null) {
        try {
          current.go();
        } catch (Throwable t) {
          t.printStackTrace();
        }
        current = nextTask();
      }
    }
  }


  public interface Notifyable {
      public void done ();
  }
}
