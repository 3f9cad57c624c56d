package legacy.bd.framework;

/**
 * Utility class to help with reporting on elapsed time.
 *
 */

public class TimerReporter {
    
    private String name;
    private long lastReported;
    private boolean showOutput = true;
    
    /** 
     * @param name name to begin each elapsed time print statement with.
     */
    public TimerReporter(String name) {
        this.name = name;
        lastReported = System.currentTimeMillis();
    }
    
    public void showOutput(boolean show) {
        this.showOutput = show;    
    }
    
    /** print elapsed time (in seconds) beginning with the event passed to us. */
    public void secReport(String event) {
        // diff() runs even when output is off, so every report restarts the interval whether or
        // not anything is printed.
        long d = diff();
        if (showOutput) {
            // Name and event are joined with no separator, and d/1000 truncates: 1999 ms prints as
            // "1sec".
            System.err.println(name + event + d/1000 + "sec");
        }
    }

    /** print elapsed time (in milliseconds) beginning with the event passed to us. */
    public void milReport(String event) {
        long d = diff();
        if (showOutput) {
            System.err.println(name + event + d + "ms");
        }
    }
    
    /** print elapsed time (in seconds) beginning with <textname> finished. */
    public void finish() {
        // When output is off, secReport is not called, so finish() leaves the interval running.
        if (showOutput) {
            secReport(" finished ");    
        }
    }
    
    /** return the time in milliseconds of elapsed time. */
    private long diff() {
        long current = System.currentTimeMillis();
        long d = current - lastReported;
        lastReported = current;
        return d;
    }
}
