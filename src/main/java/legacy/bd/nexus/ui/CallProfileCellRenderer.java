/*
 * Renders each sample row as its called copy-number profile, drawn as bars around a zero line from
 * the sample's SampleData. When zygosity is enabled, the lower bound is extended and a zygosity
 * band is drawn beneath the copy-number range.
 */
package legacy.bd.nexus.ui;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonModel;

import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.SampleData;
import legacy.bd.nexus.ui.vis.ValuedGenomeBarsElement;
import legacy.bd.nexus.ui.vis.ValuedGenomeRegionBarElement;
import legacy.bd.ui.continuous.EmptyViewElement;
import legacy.bd.ui.continuous.InfiniteLineElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.ViewElement;

/**
 * A Renderer for sample list that shows the called copy number profile
 * of each sample, optionally with its zygosity calls.
 */
public class CallProfileCellRenderer extends CGHSampleListCellRenderer {
	private Map<Sample,SampleData> profiles;
	private boolean showZygosity;
	private double low;
	private double high = 2.5;
	
	public CallProfileCellRenderer(Organism org,
			Map<Sample, SampleData> callprofiles,
			int leftLabelInset,
			ViewElement backgroundViewElement,
			List<ButtonModel> factors,
			Map<String, Map<String, Color>> colors,
			boolean showZygosityInfo) {
		super(org, leftLabelInset, backgroundViewElement, factors, colors);
		showZygosity = showZygosityInfo;
		profiles = callprofiles;
		// Zygosity needs extra room below -2.5: with it the rows span -3.2 to 2.5 (5.7 high),
		// without it -2.5 to 2.5.
		low = showZygosity ? -3.2 : -2.5;
		getView().setGlobalYRange(low, high-low);
	}
	protected ViewElement getViewElement(Sample elem) {
		SampleData data = profiles.get(elem);
		List<ViewElement> views = new ArrayList<ViewElement>();
		views.add(new EmptyViewElement(new Rectangle2D.Double(0.0, low, 1.0, high-low)));
		if (showZygosity) {
			// The zygosity band sits at y -2.6 to -2.1, inside the room added below.
			ValuedGenomeRegionBarElement zb= new ValuedGenomeRegionBarElement(organism, data.zygosity, -2.6, -2.1);
			zb.setChromosome(chromosome);
			views.add(zb);
		}
		views.add(new InfiniteLineElement(0.0, 0.0, 1.0, 0.0, Color.BLACK));
		ValuedGenomeBarsElement bars = new ValuedGenomeBarsElement<>(organism, data.cn);
		bars.setChromosome(chromosome);
		views.add(bars);
		return new SceneElement(views);
	}
	protected String dataToolTip(double x, double y) {
	    // The tooltip shows only the position under the pointer, not data values.
	    return positionString(x);
	}

}
