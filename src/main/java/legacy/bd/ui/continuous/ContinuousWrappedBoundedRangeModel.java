package legacy.bd.ui.continuous;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.ui.WeakChangeListener;

/**
 * This class wraps a pair of numbers as a bounded extent. This is used to implement a scrollbar that is responsive to a ContinuousIntervalModel. This model
 * works by exchanging a low and high value for a value and extent. (A bounded range can be thought of either as a low and high value or as a value and extent.)
 *
 * In order to work with a scrollbar, this is only implemented for integer values. Hence, ContinuousWrappedBoundedRangeModel chooses a number of discrete steps.
 *
 */
public class ContinuousWrappedBoundedRangeModel extends DefaultBoundedRangeModel
{

	private ContinuousIntervalModel continuousModel;
	private int discreteMax;

	/**
	 * Notify clients whenever the underlying continuous model changes.
	 */
	private ChangeListener listener = new ChangeListener()
	{
		private ChangeEvent evt = new ChangeEvent(ContinuousWrappedBoundedRangeModel.this);

		public void stateChanged(ChangeEvent e)
		{
			ContinuousWrappedBoundedRangeModel.this.fireStateChanged();
		}
	};

	/**
	 * Create a ContinuousWrappedBoundedRangeModel.
	 *
	 * @param model
	 *         the ContinuousIntervalModel to wrap.
	 * @param ticks
	 *         the maximum value of the bounded range will be this value minus the extent.
	 *         The minimum value will be zero. The number of ticks gives a scale factor between the ContinuousIntervalModel and this ContinuousWrappedBoundedRangeModel.
	 */
	public ContinuousWrappedBoundedRangeModel(ContinuousIntervalModel model, int ticks)
	{
		// The discrete range runs from 0 at the continuous min to ticks at the continuous max;
		// ticks must be nonzero or the scale divides by zero.
		discreteMax = ticks;
		continuousModel = model;
		// Wrapped in a weak listener so the continuous model does not hold this wrapper alive
		// through its listener list.
		continuousModel.addChangeListener(new WeakChangeListener(listener));
	}

	/**
	 * Convert a double to an integer using the discreteMax and the underlying model's interval.
	 */
	private int toDiscrete(double val)
	{
		double min = continuousModel.getMin();
		double max = continuousModel.getMax();
		// For example, ticks 1000 over a range from 2.0 to 4.0 gives a scale of 500, so the value
		// 3.0 maps to 500.
		double scale = discreteMax / (max - min);

		// Flooring means that a value just below the continuous max maps one tick below
		// discreteMax.
		return (int) Math.floor(scale * (val - min));
	}

	/**
	 * Convert an integer to a double using the discreteMax and the underlying model's interval.
	 */
	private double toContinuous(int val)
	{
		double min = continuousModel.getMin();
		double max = continuousModel.getMax();
		// This is the inverse of toDiscrete without the floor. With ticks 1000 over 2.0 to 4.0,
		// the value 500 maps back to 3.0.
		return ((max - min) * val) / (double) discreteMax + min;
	}

	public int getMinimum()
	{
		return toDiscrete(continuousModel.getMin());
	}

	/**
	 * Not supported. Attempting to call this method on the object will cause an exception.
	 */
	public void setMinimum(int newMinimum)
	{
		throw new UnsupportedOperationException();
	}

	public int getMaximum()
	{
		return toDiscrete(continuousModel.getMax());
	}

	/**
	 * Not supported. Attempting to call this method on the object will cause an exception.
	 */
	public void setMaximum(int newMaximum)
	{
		throw new UnsupportedOperationException();
	}

	public int getValue()
	{
		return toDiscrete(continuousModel.getLow());
	}

	public void setValue(int newValue)
	{
		double currentExtent = continuousModel.getHigh() - continuousModel.getLow();

		double newLow = Math.max(toContinuous(newValue), continuousModel.getMin());
		// The tiny margin keeps newLow strictly below max minus the extent, so the interval never
		// reaches past the continuous max.
		newLow = Math.min(newLow, continuousModel.getMax() - currentExtent - 1e-20);

		double newHigh = Math.min(newLow + currentExtent, continuousModel.getMax());

		continuousModel.setInterval(newLow, newHigh);

		// Use setRangeProperties to update the DefaultBoundedRangeModel. Doing this guarantees that the superclass remains in sync, and notifies listeners.
		setRangeProperties(newValue, getExtent(), getMinimum(), getMaximum(), getValueIsAdjusting());
	}

	public int getExtent()
	{
		// The extent is at least 1, so a very narrow continuous interval still gives the scrollbar
		// a visible thumb.
		return Math.max(1, toDiscrete(continuousModel.getHigh()) - toDiscrete(continuousModel.getLow()));
	}

	public void setExtent(int newExtent)
	{
		// toContinuous adds the min, so it is taken off again and the high end is low + extent; it is capped at
		// the continuous max.
		double newHigh = Math.min(continuousModel.getLow() + toContinuous(newExtent) - continuousModel.getMin(), continuousModel.getMax());
		continuousModel.setHigh(newHigh);
	}

}
