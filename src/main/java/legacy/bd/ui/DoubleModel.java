package legacy.bd.ui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.util.ChangeNotifier;

/**
 * A double value held within inclusive bounds; listeners hear of each change of the value.
 */
public class DoubleModel implements ChangeNotifier {
    private double value;
    private double lowerBound;
    private double upperBound;
    private List<ChangeListener> listeners = new ArrayList<ChangeListener>();

    public DoubleModel() {
        this(0);
    }

    /**
     * A model without bounds.
     */
    public DoubleModel(double value) {
        // Infinite bounds accept every value except NaN.
        this(value, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
    }

    /**
     * @throws IllegalArgumentException when the value lies outside the bounds
     */
    public DoubleModel(double value, double lowerBound, double upperBound) {
        // Equal bounds are allowed and fix the value. NaN bounds pass this test but then reject
        // every value.
        if (lowerBound > upperBound) {
            throw new IllegalArgumentException("Lower bound above upper bound");
        }
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        checkBounds(value);
        this.value = value;
    }

    public double getValue() {
        return value;
    }

    /**
     * @throws IllegalArgumentException when the value lies outside the bounds
     */
    public void setValue(double value) {
        checkBounds(value);
        // Setting the same value fires no event. 0.0 and -0.0 count as equal here.
        if (value != this.value) {
            this.value = value;
            fireStateChanged();
        }
    }

    public double lowerBound() {
        return lowerBound;
    }

    public double upperBound() {
        return upperBound;
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Tells the listeners, even though the value has not changed.
     */
    public void forceChangeBroadcast() {
        fireStateChanged();
    }

    private void checkBounds(double value) {
        // Written as a negation so that NaN, which fails every comparison, is rejected too.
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
