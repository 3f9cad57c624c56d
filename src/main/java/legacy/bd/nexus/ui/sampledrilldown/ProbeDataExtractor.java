package legacy.bd.nexus.ui.sampledrilldown;

import java.awt.Color;
import java.util.Arrays;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.ui.options.DisplayOptions;

/**
 * Pulls the plotted values and colours out of a sample's probes, one chromosome at a time. Probes
 * from more than one array channel make the data multichannel, coloured by channel; otherwise
 * each chromosome gets one colour, a rainbow when the display options ask for it.
 */
public class ProbeDataExtractor {
	private static final Color[] CHANNEL_COLORS = {Color.GRAY, Color.BLUE, Color.RED, new Color(0, 150, 0), Color.ORANGE, Color.MAGENTA};

	private final int chromCount;
	/**
	 * Only ever set to true. One extractor used for every chromosome reports multichannel if any
	 * chromosome had a nonzero channel.
	 */
	private boolean multiChannel;

	public ProbeDataExtractor(int chromCount) {
		this.chromCount = chromCount;
	}

	/**
	 * Also notes whether any probe lies on a channel other than 0.
	 */
	public float[] extractFloatValues(ValuedRegionList<ChannelVal> vals) {
		float[] result = new float[vals.size()];
		int i = 0;
		for (ValuedRegion<ChannelVal> vr : vals) {
			ChannelVal cv = vr.getValue();
			result[i++] = (float) cv.val;
			if (cv.channel != 0) {
				multiChannel = true;
			}
		}
		return result;
	}

	public boolean isMultiChannel() {
		return multiChannel;
	}

	public Color[] extractChnnelColors(ValuedRegionList<ChannelVal> vals) {
		Color[] result = new Color[vals.size()];
		int i = 0;
		for (ValuedRegion<ChannelVal> vr : vals) {
			// Absolute value and modulo map any channel number onto the six colours. For example,
			// channel 7 gives blue and channel -2 gives red.
			result[i++] = CHANNEL_COLORS[Math.abs(vr.getValue().channel) % CHANNEL_COLORS.length];
		}
		return result;
	}

	public Color[] getChromColors() {
		Color[] result = new Color[chromCount];
		if (DisplayOptions.getInstance().isRainbowColorMode()) {
			for (int i = 0; i < chromCount; i++) {
				// Hues are spaced evenly round the colour wheel. For example, with 24 chromosomes,
				// chromosome 6 gets hue 0.25.
				result[i] = Color.getHSBColor((float) i / Math.max(1, chromCount), 0.85f, 0.8f);
			}
		} else {
			Arrays.fill(result, DisplayOptions.getInstance().getDrillDownColor("Probe_color"));
		}
		return result;
	}
}
