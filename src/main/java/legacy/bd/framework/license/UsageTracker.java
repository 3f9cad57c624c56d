/*
 * Sends usage reports to a remote HTTP service. `initialize` replaces the shared instance, whose
 * constructor posts an "init" request with product code, serial number, build, failure flag and
 * user name, and keeps the trimmed reply as the session ID. After a successful checkout, init runs
 * on a one-thread scheduler that also posts "update_time" at a fixed rate; after a failed one,
 * init runs on the caller's thread. `update` posts an event on the caller's thread, first trying
 * init again if no session exists. Errors are printed to standard error and not rethrown, and
 * `stop` cancels the timer and sends a last time update.
 */
package legacy.bd.framework.license;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class UsageTracker {
    private static String URL = "http://telemetry.example/";
    private static int UPDATE_TIME_MINUTES = 5;

    /**
     * Stays null until an init reply arrives. `updateTime` clears it once the timer is done, so
     * the next `update` posts a fresh init.
     */
    private volatile String sessionID = null;
    private final String serialNumber, build;
    private final boolean checkoutSucceeded;
    /**
     * One thread runs both the init task and the periodic time updates. Init is submitted first,
     * so the first time update, which has zero delay, runs after it.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Set by each `initialize` call. `update` dereferences it without a check, so `initialize`
     * must come first.
     */
    private static volatile UsageTracker current = null;
    private ScheduledFuture<?> timeUpdateHandler;
    private final String productCode;
    private final String userName;

    /**
     * Takes the user name from the JVM's "user.name" system property.
     */
    public static void initialize(String serialNumber, String build, String productCode, boolean checkoutSucceeded) {
        initialize(serialNumber, build, productCode,
         System.getProperty("user.name"), checkoutSucceeded);
    }

    public static void initialize(String serialNumber, String build,
                                  String productCode,
                                  String userName,
                                  boolean checkoutSucceeded) {
        current = new UsageTracker(serialNumber, build, productCode,
         userName,
         checkoutSucceeded);
    }

    private UsageTracker(String serialNumber, String build,
                         String productCode,
                         String userName,
                         boolean checkoutSucceeded) {
        this.serialNumber = serialNumber;
        this.build = build;
        this.checkoutSucceeded = checkoutSucceeded;
        this.productCode = productCode;
        this.userName = userName;
        // A successful checkout reports in the background. A failed one blocks the caller until
        // the init post completes or fails.
        if (checkoutSucceeded) {
            scheduler.execute(initRunnable);
            startTimeUpdate();
        } else {//report the failed checkout synchronously
            initRunnable.run();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        initialize("BD_DEV", "practice build", "NX", true);
        update("first edit");
        update("second edit");
        update("third edit");
        // Sleeps 180000 ms (three minutes), which is less than the five-minute period, so only the
        // immediate first time update fires before exit.
        Thread.sleep(180000L);
        System.exit(0);
    }

    private Runnable initRunnable = new Runnable() {
        public void run() {
            try {
                // The null check makes repeated calls, one from each `update`, reuse one session
                // instead of opening new ones.
                if (sessionID == null)
                {
                    Map<String, String> attributes = new HashMap<String, String>();
                    attributes.put("ProductCode", productCode);
                    attributes.put("SerialNumber", serialNumber);
                    attributes.put("Build", build);
                    // The flag is inverted, so a successful checkout sends "false".
                    attributes.put("UsageFailed", Boolean.toString(!checkoutSucceeded));
                    attributes.put("UserName", userName);
                    // Trimming strips the trailing newline or whitespace from the server reply
                    // before it is reused as Session_ID.
                    sessionID = post(URL + "init", attributes).trim();
                }
            } catch (RuntimeException re) {
                logThrowable(re);
            }
        }
    };

    private static void logThrowable(RuntimeException re) {
        // Prefers the cause, so the IOException wrapped by `post` is logged instead of its
        // RuntimeException wrapper.
        Throwable t = re.getCause();
        if (t == null)
            t = re;
        System.err.println("UT:" + t.getClass().getName() + ": " + t.getMessage());
    }

    private Runnable updateRunnable(final String event) {
        return new Runnable() {
            public void run() {
                try {
                    // Runs init first on the caller's thread, so an event sent before any session
                    // exists can still get one.
                    initRunnable.run();
                    if (sessionID != null) {
                        Map<String, String> attributes = new HashMap<String, String>();
                        attributes.put("Session_ID", sessionID);
                        attributes.put("Event", event);
                        post(URL + "update", attributes);
                    }
                } catch (RuntimeException ex) {
                    logThrowable(ex);
                }
            }
        };
    }

    /**
     * Synchronized because both the scheduler thread and `stop` call it.
     */
    private synchronized void updateTime() {
        try {
            if (sessionID != null) {
                Map<String, String> attributes = new HashMap<String, String>();
                attributes.put("Session_ID", sessionID);
                post(URL + "update_time", attributes);
            }
            // `isDone` becomes true after `stop` cancels the future, so the final call from `stop`
            // ends the session locally.
            if (timeUpdateHandler.isDone())
            {
                sessionID = null;
            }
        } catch (RuntimeException ex) {
            logThrowable(ex);
        }
    }

    public static void update(String event) {
        // Runs directly on the caller's thread, not through the scheduler, so the caller waits for
        // the HTTP round trip.
        current.updateRunnable(event).run();
    }

    private void startTimeUpdate() {
        // The Thread is never started. The scheduler calls its `run`, which delegates to the
        // wrapped Runnable.
        Runnable timeUpdater = new Thread(new Runnable() {
            public void run() {
                updateTime();
            }
        });
        // Initial delay 0 sends the first time update immediately, then one every
        // UPDATE_TIME_MINUTES.
        timeUpdateHandler = scheduler.scheduleAtFixedRate(timeUpdater, 0, UPDATE_TIME_MINUTES, TimeUnit.MINUTES);
    }

    private String post(String url, Map<String, String> entries) {
        try {
            URLConnection conn = new URL(url).openConnection();
            // A 10000 ms connect timeout applies only on the failed-checkout path, where init
            // blocks the constructor's caller.
            if (!checkoutSucceeded)
                conn.setConnectTimeout(10000);
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(postString(entries));
            wr.flush();
            // The "\A" delimiter makes `next` return the whole response body as one token. An
            // empty body throws NoSuchElementException.
            String result = new Scanner(conn.getInputStream()).useDelimiter("\\A").next();
            wr.close();
            return result;
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

    }

    /**
     * Builds a form body such as "a=1&b=2", with keys and values URL-encoded as UTF-8. Pair order
     * follows HashMap iteration.
     */
    private static String postString(Map<String, String> entries) {
        try {
            StringBuilder data = new StringBuilder();
            boolean first = true;
            for (Map.Entry<String, String> e : entries.entrySet()) {
                if (first)
                    first = false;
                else
                    data.append("&");
                data.append(URLEncoder.encode(e.getKey(), "UTF-8"));
                data.append("=");
                data.append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            return data.toString();
        } catch (UnsupportedEncodingException ue) {
            throw new RuntimeException(ue);
        }
    }

    //Stops the periodic time updates and shuts down the scheduler thread.
    public static void stop() {
        // Does nothing if `initialize` was never called.
        if (current != null) {
            if (current.timeUpdateHandler != null)
                current.timeUpdateHandler.cancel(false);
            current.scheduler.shutdown();
            current.updateTime();
        }
    }
}
