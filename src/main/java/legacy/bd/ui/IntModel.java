package legacy.bd.ui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.util.ChangeNotifier;

/**
 * A int value held within inclusive bounds; listeners hear of each change of the value.
 */
public class IntModel implements ChangeNotifier {
    private int value;
    private int lowerBound;
    private int upperBound;
    private List<ChangeListener> listeners = new ArrayList<ChangeListener>();

    public IntModel() {
        // Unbounded, starting at 0.
        this(0, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /**
     * @throws IllegalArgumentException when the value lies outside the bounds
     */
    public IntModel(int value, int lowerBound, int upperBound) {
        if (lowerBound > upperBound) {
            throw new IllegalArgumentException("Lower bound above upper bound");
        }
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        // The bounds must be assigned before this check, since it reads the fields.
        checkBounds(value);
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * @throws IllegalArgumentException when the value lies outside the bounds
     */
    public void setValue(int value) {
        checkBounds(value);
        // Setting the current value again fires nothing.
        if (value != this.value) {
            this.value = value;
            fireStateChanged();
        }
    }

    public int lowerBound() {
        return lowerBound;
    }

    public int upperBound() {
        return upperBound;
    }

    public void addChangeListener(ChangeListener listener) {
        // Duplicates are kept. A listener added twice hears each change twice, and each remove
        // drops one occurrence.
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    private void checkBounds(int value) {
        // Both bounds are inclusive.
        if (!(value >= lowerBound && value <= upperBound)) {
            throw new IllegalArgumentException(value + " is outside [" + lowerBound + ", "
                + upperBound + "]");
        }
    }

    private void fireStateChanged() {
        ChangeEvent evt = new ChangeEvent(this);
        // A copy, so a listener may remove itself while being notified.
        for (ChangeListener listener : new ArrayList<ChangeListener>(listeners)) {
            listener.stateChanged(evt);
        }
    }
}
