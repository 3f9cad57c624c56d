package legacy.bd.nexcommon.process;

import legacy.bd.nexcommon.operations.BackgroundCorrection;

/**
 * Background correction placeholder that
 * performs no correction.
 */
public class NoBackgroundCorrection implements BackgroundCorrection
{
    /**
     * @inheritDoc
     */
    @Override
    public double[] execute(double[] signal, double[] background)
    {
        // The clone means callers can modify the result without changing the input signal.
        // Background is ignored.
        return signal.clone();
    }

    /**
     * @see java.lang.Object#equals(Object).
     */
    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof NoBackgroundCorrection;
    }

    /**
     * See java.lang.Object#hashCode().
     */
    @Override
    public int hashCode()
    {
        // The hash is constant because all instances are equal.
        return -2;    //rand.  No instances, fields.
    }
}
