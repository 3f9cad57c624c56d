package legacy.bd.framework;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

import legacy.bd.util.MemoryShortageListener;
import legacy.bd.util.MemoryShortageNotifier;

/**
 * This monitor aims to detect that we are critically low on memory and to
 * notify interested parties about the problem. <p> We only monitor heap
 * memory as we figure that we do not really have any opportunity to do
 * something about non-heap usage anyway. <p> We acknowledge that there is
 * going to be very little we can do if there is just not enough memory but we
 * also assume that for some data such as pixel images an attempt to reduce
 * resolution might help.
 */

public class MemoryMonitor implements MemoryShortageNotifier {
    private static MemoryMonitor instance;

    private ArrayList<WeakReference<MemoryShortageListener>> notifiables;

  /** @TODO idea is to be able to allocate a small portion of the memory to do something about it. */
  private static final long INITIAL_THRESHOLD = 100000000; // 100M
  private static final long RESERVED = 10000000; // 10M

    private HashMap<String, PoolState> poolMap;

    /**
     * Runs a full GC first, then counts unallocated heap plus free allocated heap; max - total +
     * free must exceed mbs MiB, for example 256 means 268435456 bytes.
     */
    public static boolean assure(int mbs) {
        System.gc();
        Runtime rt = Runtime.getRuntime();
        long max = rt.maxMemory();
        long free = rt.freeMemory();
        long total = rt.totalMemory();

        return (max - total + free) > mbs * 1024L * 1024L;
    }

  /** @noinspection AssignmentToStaticFieldFromInstanceMethod */
  public static synchronized void start() {
        if (instance == null) {
            instance = new MemoryMonitor();
        }
    }

    /**
     * The null check here is unsynchronized, but start() re-checks it under the lock, so at most
     * one instance is ever created.
     */
    public static MemoryMonitor instance() {
        if (instance == null) {
            start();
        }

        return instance;
    }

    // since heap is usually limited we should be able to monitor regions
    // within heap memory to detect things going bad
    private MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();


    /**
     * Throws RuntimeException if a threshold-capable heap pool has a max below 110,000,000 bytes
     * (100M threshold plus 10M reserve).
     */
    private MemoryMonitor() {
        List<MemoryPoolMXBean> poolBeans = ManagementFactory.getMemoryPoolMXBeans();
        
        notifiables = new ArrayList<WeakReference<MemoryShortageListener>>(5);

    // add global memory usage watcher
        NotificationEmitter emitter = (NotificationEmitter) memoryBean;
        ThresholdListener listener = new ThresholdListener();
        // Registered on the memory MXBean, so one listener receives threshold notifications for
        // every pool.
        emitter.addNotificationListener(listener, null, null);

        poolMap = new HashMap<String, PoolState>(2 * poolBeans.size());

        //look for suitable pool
        for (MemoryPoolMXBean pool : poolBeans) {
            poolMap.put(pool.getName(), new PoolState(pool)); // register state

            boolean ts = pool.isUsageThresholdSupported();

      vrb("pool named - " + pool.getName() + "\tthresh=" + ts);

            if (pool.getType().equals(MemoryType.HEAP) && ts) {
                // this one looks right
                long maxMem = pool.getUsage().getMax();
                if (maxMem < INITIAL_THRESHOLD + RESERVED) {
                    throw new RuntimeException(
					       "Maximum memory size " + maxMem
					       + " specified for JVM is insufficient for this application");
                }

                // The first threshold is a fixed 100M of usage; crossing it moves the threshold
                // near the pool's maximum.
                pool.setUsageThreshold(INITIAL_THRESHOLD);
            }

      poolMap.get(pool.getName()).printState();
        }
    }

    /**
     * Requires start() to have run first; this uses the instance field directly, so it fails
     * before initialization.
     */
    public static void addNotifiable(MemoryShortageListener mn) {
        instance.addMemoryShortageListener(mn);
    }

    public void addMemoryShortageListener(MemoryShortageListener mn) {
        cleanNotifiers();

        // Listeners are held weakly, so a caller must keep its own strong reference or the
        // listener is dropped after collection.
        notifiables.add(new WeakReference<MemoryShortageListener>(mn));
    }

    private void cleanNotifiers() {
        for (Iterator<WeakReference<MemoryShortageListener>>it = instance.notifiables.iterator();
       it.hasNext();) {
            WeakReference<MemoryShortageListener> notif = it.next();
            if (notif.get() == null) {
                it.remove();
            }
        }
    }

    private void notifyProblem() {
    print("Things are going to be bad!");
        // dereference all the notifiables
        // and tell them that they need to do some heavy lifting now
        for (Iterator<WeakReference<MemoryShortageListener>>it = instance.notifiables.iterator();
       it.hasNext();) {
            WeakReference<MemoryShortageListener> notif = it.next();
            if (notif.get() == null) {
                it.remove(); // okay as we do not care
            } else {
                (notif.get()).memoryShortage();
            }
        }
    }

  /**
   * Listener class to detect when things are bad as far as threshold is concerned
   */
  private class ThresholdListener implements NotificationListener {

        /**
         * Handle the notification as defined.
         *
         * @param notification The notification this listener recieves.
         * @param handback     A specific handback object the listener gets as a parameter.
         */
        public void handleNotification
                (Notification notification, Object handback) {

            String notifType = notification.getType();
            vrb("Notified for " + notifType);

            // Threshold and collection-threshold crossings are handled the same way; other
            // notification types are only logged.
            if (notifType.equals(MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED)
                    ||
                    notifType.equals(MemoryNotificationInfo.MEMORY_COLLECTION_THRESHOLD_EXCEEDED)
              ) {
                CompositeData cd = (CompositeData) notification.getUserData();
                MemoryNotificationInfo info = MemoryNotificationInfo.from(cd);
                vrb("pool name = " + info.getPoolName());
                vrb("count = " + info.getCount());
                MemoryUsage usage = info.getUsage();
                vrb("usage = " + usage);
                PoolState ps = poolMap.get(info.getPoolName());
                ps.printState();
                // On the first crossing the threshold is moved to the pool maximum minus 10M;
                // every later crossing notifies the listeners instead.
                ps.setThresholdLimit(RESERVED); // set higher threshold
            }
        }
    }

  private static boolean verbose;

  public static void setVerbose(boolean value) {
        verbose = value;
    }

  private static void vrb(Object o) {
        if (verbose) {
            print(o);
        }
    }

  private static void print(Object o) {
    System.err.println("***** MemoryMonitor ***** " + o);
    }

    /** This class make it possible to re-establish thresh when things get rough. */
    private static class PoolState {
        private MemoryPoolMXBean bean;
        private boolean thresholdDefined;

        private PoolState(MemoryPoolMXBean bean) {
            this.bean = bean;
        }

        /**
         * Set a new threshold
         *
         * @param limit limit (starting from max) to set threshold to
         */
        private void setThresholdLimit(long limit) {
            // The threshold is raised only once per pool; after that every crossing just notifies
            // the listeners.
            if (thresholdDefined) {
        /** I wish I could do something rather than simply notifying about the problem. */
                instance.notifyProblem();
            } else {
                MemoryUsage usage = bean.getUsage();

                // For example, a 1,000,000,000-byte max with the 10,000,000-byte reserve gives a
                // threshold of 990,000,000.
                bean.setUsageThreshold(usage.getMax() - limit);
                print("New threshold of pool " + bean.getName()
                        + " is set to " + (usage.getMax() - limit));
                thresholdDefined = true;
            }
        }

        /** Print internal state. */
        private void printState() {
            vrb("The state for pool " + bean.getName());
            MemoryUsage usage = bean.getUsage();
            printUsage(usage);
        }
    }

  private static void printUsage(MemoryUsage usage) {
    vrb("Usage: init " + usage.getInit() + " max=" + usage.getMax()
	     + " used =" + usage.getUsed());
  }

    /**
     * Returns free bytes of the allocated heap after a GC, not used bytes, so a larger value means
     * less usage.
     */
    public static long getMemoryUsage() {
        System.gc();
        return Runtime.getRuntime().freeMemory();
    }

    public static void printReoport(long old) {
        // A negative increase means less free memory than in the earlier reading.
        long newMem = getMemoryUsage();
    System.err.println("Usage: was " + old + " now " + newMem
               + " incr " + (newMem - old));
    }
}
