package legacy.bd.ui.continuous;

/**
 * A mapping from one interval onto another interval.
 *
 */
public class IntervalMap
{

	/**
	 * Maintain the transform and allow the interval[] to follow the transform.
	 */
	public static final int FIXED_TRANSFORM = 0;

	/**
	 * Maintain the interval[] and allow the transform to follow the interval.
	 */
	public static final int FIXED_INTERVAL = 1;

	/**
	 * The map is x = s*f + t, from source f to target x. The target ends x0 and x1 are stored; the
	 * source ends are derived from them.
	 */
	private double s;
	private double t;
	private double x0;
	private double x1;

	/**
	 * When reversed, the scale must stay negative; when not reversed, it must stay positive. set
	 * enforces this.
	 */
	private boolean reversed;

	/**
	 * Create a map that goes from the interval (0.0, 1.0) to itself.
	 */
	public IntervalMap()
	{
		x0 = 0;
		x1 = 1;
		s = 1;
		t = 0;
		reversed = false;
	}

	public IntervalMap(boolean reverseDirection)
	{
		reversed = reverseDirection;
		x0 = 0;
		x1 = 1;
		s = reversed ? -1 : 1;
		t = 0;
	}

	/**
	 * Set the transform so that it goes to the given interval. The target interval is always stored in increasing order.
	 *
	 * @param xa         one end of the interval to which the transform should map
	 * @param xb         the opposite end of the interval
	 * @param updateType FIXED_TRANSFORM or FIXED_INTERVAL
	 * @return true if the mapping makes a change.
	 */
	public boolean setToInterval(double xa, double xb, int updateType)
	{
		if (xa == xb)
		{
			// A zero-width interval is widened by a relative 1e-8, or an absolute 1e-8 at zero, so
			// that scales never divide by zero.
			double dx = (xa == 0) ? 1e-8 : 1e-8 * Math.abs(xa);
			xa += -dx;
			xb += dx;
		}

		/* Order the target interval so that xa <= xb. */
		if (xa > xb)
		{
			double temp = xa;
			xa = xb;
			xb = temp;
		}

		switch (updateType)
		{
		case FIXED_TRANSFORM:
			return set(xa, xb, s, t);

		case FIXED_INTERVAL:
			// Keep the source interval, change the transform.
			double f0 = getFrom0();
			double f1 = getFrom1();
			// For example, with a source of 0 to 10 and a target of 100 to 200, the scale is 10
			// and the translate is 100.
			double sc = (xb - xa) / (f1 - f0);
			double trans = xa - sc * f0;
			return set(xa, xb, sc, trans);

		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Set the source interval of the mapping.
	 *
	 * @param fa         one end of the source interval
	 * @param fb         the opposite end of the source interval
	 * @param updateType FIXED_TRANSFORM or FIXED_INTERVAL
	 * @return true if the mapping makes a change.
	 */
	public boolean setFromInterval(double fa, double fb, int updateType)
	{
		if (fa == fb)
		{
			/* A degenerate interval is widened by a small relative amount. */
			double dx = (fa == 0) ? 1e-8 : 1e-8 * Math.abs(fa);
			fa += -dx;
			fb += dx;
		}

		/* If the interval [fa, fb] is forward but the mapping is flipped then reverses fa and fb.
	   If the interval [fb, fa] is backward and the mapping is not flipped then reverses fa and fb. */
		if ((reversed && (fa < fb)) || (!reversed && (fa > fb)))
		{
			double temp = fa;
			fa = fb;
			fb = temp;
		}

		switch (updateType)
		{
		case FIXED_TRANSFORM:
			// Change the interval, keep the transform.
			double xa = fa * s + t;
			double xb = fb * s + t;
			return set(xa, xb, s, t);
		case FIXED_INTERVAL:
			// Change the transform, keep the interval.
			double scale = (x1 - x0) / (fb - fa);
			double translate = x0 - scale * fa;
			return set(x0, x1, scale, translate);
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Set the mapping from the interval (fa, fb) to the interval (xa, xb).
	 *
	 * @return true if the mapping makes a change.
	 */
	public boolean setIntervals(double fa, double fb, double xa, double xb)
	{
		if (xa == xb)
		{
			// Disturb zero width intervals.
			double dx = (xa == 0) ? 1e-8 : 1e-8 * Math.abs(xa);
			xa += -dx;
			xb += dx;
		}

		/* Order the target interval so that xa <= xb. */
		if (xa > xb)
		{
			double temp = xa;
			xa = xb;
			xb = temp;
		}

		if (fa == fb)
		{
			double df = (fa == 0) ? 1e-8 : 1e-8 * Math.abs(fa);
			fa += -df;
			fb += df;
		}

		if ((reversed && (fa < fb)) || (!reversed && (fa > fb)))
		{
			double temp = fa;
			fa = fb;
			fb = temp;
		}

		double scale = (xb - xa) / (fb - fa);
		double translate = xa - scale * fa;

		return set(xa, xb, scale, translate);
	}

	/**
	 * Keep the target interval[] and set a new transform.
	 *
	 * @return true if the mapping makes a change.
	 */
	public boolean setTransform(double scale, double translate)
	{
		return set(x0, x1, scale, translate);
	}

	private boolean set(double xa, double xb, double sc, double trans)
	{
		// A scale of zero passes this check in either direction; getFrom0 and getFrom1 handle that
		// case.
		if (((sc > 0) && reversed) || ((sc < 0) && !reversed))
			throw new IllegalArgumentException();

		// All four values are replaced if any one differs by more than the relative tolerance;
		// tiny changes report no change and keep the old state.
		if (test(xa, x0) || test(xb, x1) || test(sc, s) || test(trans, t))
		{
			x0 = xa;
			x1 = xb;
			s = sc;
			t = trans;
			return true;
		}
		else
			return false;
	}

	private boolean test(double x1, double x2)
	{
		double diff = Math.abs(x1 - x2);
		double mag = 0.5 * (Math.abs(x1) + Math.abs(x2));
		// Two exact zeros give 0/0, which is NaN; the comparison is then false and the values
		// count as unchanged.
		return (diff / mag) > 1e-8;
	}

	/**
	 * Get the multiplicative scale factor for this map.
	 */
	public double getScale()
	{
		return s;
	}

	/**
	 * Get the additive translate value in this transform.
	 */
	public double getTranslate()
	{
		return t;
	}

	/**
	 * Get one end of the target mapping interval.
	 */
	public double getTo0()
	{
		return x0;
	}

	/**
	 * Get the opposite end of the target mapping interval.
	 */
	public double getTo1()
	{
		return x1;
	}

	/**
	 * One end of the source interval. If the scale is zero, then return negative infinity.
	 */
	public double getFrom0()
	{
		if (s == 0)
			return Double.NEGATIVE_INFINITY;
		else
			return (x0 - t) / s;
	}

	/**
	 * Get the opposite end of the source interval. If the scale is zero, then return positive infinity.
	 */
	public double getFrom1()
	{
		if (s == 0)
			return Double.POSITIVE_INFINITY;
		else
			return (x1 - t) / s;
	}
}
