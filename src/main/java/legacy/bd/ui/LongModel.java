package legacy.bd.ui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.util.ChangeNotifier;

/**
 * A long value held within inclusive bounds; listeners hear of each change of the value.
 */
public class LongModel implements ChangeNotifier {
    private long value;
    private long lowerBound;
    private long upperBound;
    private List<ChangeListener> listeners = new ArrayList<ChangeListener>();

    public LongModel() {
        // The default bounds span every long, so any value passes.
        this(0, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    /**
     * @throws IllegalArgumentException when the value lies outside the bounds
     */
    public LongModel(long value, long lowerBound, long upperBound) {
        if (lowerBound > upperBound) {
            throw new IllegalArgumentException("Lower bound above upper bound");
        }
        // The bounds must be stored before checkBounds runs, since it reads them. Equal bounds
        // allow exactly one value.
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        checkBounds(value);
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    /**
     * @throws IllegalArgumentException when the value lies outside the bounds
     */
    public void setValue(long value) {
        checkBounds(value);
        // A value out of bounds throws before anything changes; setting the current value again
        // fires nothing.
        if (value != this.value) {
            this.value = value;
            fireStateChanged();
        }
    }

    public long lowerBound() {
        return lowerBound;
    }

    public long upperBound() {
        return upperBound;
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    private void checkBounds(long value) {
        if (!(value >= lowerBound && value <= upperBound)) {
            throw new IllegalArgumentException(value + " is outside [" + lowerBound + ", "
                + upperBound + "]");
        }
    }

    private void fireStateChanged() {
        // One event object is shared by all listeners of this change.
        ChangeEvent evt = new ChangeEvent(this);
        // A copy, so a listener may remove itself while being notified.
        for (ChangeListener listener : new ArrayList<ChangeListener>(listeners)) {
            listener.stateChanged(evt);
        }
    }
}
