/*
 * Configures rank-based segmentation followed by thresholding. It carries an adjust flag fixed at
 * construction alongside editable significance, spacing and probe-count parameters.
 */
package legacy.bd.nexus.settings.ig;

import legacy.bd.nexus.process.RankSegmentationCallAlgorithm;
import legacy.bd.nexus.process.SegmentationAlgorithm;
import legacy.bd.nexus.settings.AbstractSegmentationThenThresholdOperationType;

import org.w3c.dom.Element;

public class RankSegmentationOperationType
	extends AbstractSegmentationThenThresholdOperationType
{
	/**
	 * Final and not a parameter, so restored settings never change it.
	 */
	private final boolean adjust;

	public RankSegmentationOperationType(String name, double sigThreshold, boolean adjust)
	{
		super(name);
		setValue("Significance Threshold", sigThreshold);
		this.adjust = adjust;
	}

	protected void addSegmentationParameters()
	{
		addParamValue("Significance Threshold", 1e-5);
		addParamValue("Max Contiguous Probe Spacing (Kbp)", 1000);
		addParamValue("Min number of probes per segment", 3);
	}

	protected SegmentationAlgorithm getSegmentationAlgorithm()
	{
		// The probe count is cast directly to Integer. Spacing is scaled from Kbp to bases, so
		// 1000 becomes 1000000.0.
		return new RankSegmentationCallAlgorithm(
			getDoubleValue("Significance Threshold"),
			1000 * getDoubleValue("Max Contiguous Probe Spacing (Kbp)"),
			(Integer) valueOf("Min number of probes per segment"),
			false, adjust
		);
	}

	public String restoreParameters(Element el)
	{
		String result = super.restoreParameters(el);
		// A missing probe count falls back to 1, not to the registered 3.
		if (valueOf("Min number of probes per segment") == null)
		{
			setValue("Min number of probes per segment", 1);
		}
		return result;
	}
}
