/*
 * Configures FASST segmentation followed by thresholding. addSegmentationParameters registers the
 * defaults, and getSegmentationAlgorithm reads them each time it builds an algorithm.
 */
package legacy.bd.nexus.settings.ig;

import legacy.bd.nexus.process.FasstSegmentationAlgorithm;
import legacy.bd.nexus.process.SegmentationAlgorithm;
import legacy.bd.nexus.settings.AbstractSegmentationThenThresholdOperationType;

import org.w3c.dom.Element;

public class FasstSegmentationOperationType
	extends AbstractSegmentationThenThresholdOperationType
{
	private final static String MAX_SPACING = "Max Contiguous Probe Spacing (Kbp)";
	private final static String MIN_PROBE_CNT = "Min number of probes per segment";

	public FasstSegmentationOperationType(String name, double sigThreshold)
	{
		super(name);
		// The caller's threshold overwrites the 1e-5 default.
		setValue("Significance Threshold", sigThreshold);
	}

	protected void addSegmentationParameters()
	{
		addParamValue("Significance Threshold", 1e-5);
		addParamValue(MAX_SPACING, 1000);
		addParamValue(MIN_PROBE_CNT, 3);
	}

	protected SegmentationAlgorithm getSegmentationAlgorithm()
	{
		// Spacing is multiplied by 1000, so 1000 Kbp becomes 1000000.0 bases. The last argument is
		// always false.
		return new FasstSegmentationAlgorithm(
			getDoubleValue("Significance Threshold"), 1000 * getDoubleValue(
			MAX_SPACING), getIntValue(MIN_PROBE_CNT), false
		);
	}

	public String restoreParameters(Element el)
	{
		String result = super.restoreParameters(el);
		// Older saved settings without a probe count get 1 instead of 3.
		if (valueOf(MIN_PROBE_CNT) == null)
		{
			setValue(MIN_PROBE_CNT, 1);
		}
		return result;
	}
}
