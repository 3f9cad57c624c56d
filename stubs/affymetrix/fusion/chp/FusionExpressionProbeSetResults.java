/*
 * A small stand-in for the outside array-file reader library, written from the project's callers.
 */
package affymetrix.fusion.chp;

/** The expression result of one probe set, filled by FusionCHPLegacyData.getExpressionResults. */
public class FusionExpressionProbeSetResults
{
	/** Detection codes 0..3 of the file, as text. */
	private static final String[] DETECTIONS = { "P", "M", "A", "No Call" };

	float signal;
	int detection;

	public float getSignal()
	{
		return signal;
	}

	public String getDetectionString()
	{
		return detection >= 0 && detection < DETECTIONS.length ? DETECTIONS[detection] : "";
	}
}
