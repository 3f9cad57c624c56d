package legacy.bd.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Collects the items that failed during a load, so they can be shown to the user at once. One
 * shared instance; whether failures are shown is a setting of that instance.
 */
public class FailureAccumulator {

    /**
     * The only instance, so every loader adds to the same list.
     */
    private static final FailureAccumulator instance = new FailureAccumulator();

    private final List<String> failures = new ArrayList<String>();
    private boolean showFailures = true;

    private FailureAccumulator() {
    }

    public static FailureAccumulator getInstance() {
        return instance;
    }

    /**
     * Failures are kept until clear() is called, so repeated loads accumulate unless cleared in
     * between.
     */
    public synchronized void add(String failure) {
        failures.add(failure);
    }

    public synchronized void clear() {
        failures.clear();
    }

    public synchronized boolean containsFailures() {
        return !failures.isEmpty();
    }

    /**
     * Not synchronized, unlike the list methods; this flag is a plain setting.
     */
    public boolean showFailures() {
        return showFailures;
    }

    public void setShowFailures(boolean show) {
        showFailures = show;
    }

    /**
     * The message above a scrollable list of the failures, one a line.
     */
    public synchronized JPanel getFailuresPane(String message) {
        // The gap of 5 pixels separates the message from the list below it.
        JPanel result = new JPanel(new BorderLayout(0, 5));
        result.add(new JLabel(message.trim()), BorderLayout.NORTH);
        // Each failure becomes one line of the text area.
        JTextArea text = new JTextArea(StringUtil.separate(failures, "\n"));
        text.setEditable(false);
        JScrollPane scroll = new JScrollPane(text);
        scroll.setPreferredSize(new Dimension(400, 200));
        result.add(scroll, BorderLayout.CENTER);
        return result;
    }
}
