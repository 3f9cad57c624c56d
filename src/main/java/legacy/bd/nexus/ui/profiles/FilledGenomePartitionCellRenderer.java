/*
 * Renders each sample in a list as its genome partition profile, with bars drawn up or down from a
 * black zero line on a y range that every cell shares. The constructor scans all partitions once
 * for the largest absolute value and sets a symmetric global range around zero. getViewElement
 * builds the scene for one sample, and dataToolTip maps the mouse x to a region and reports the
 * value of the partition segment covering it.
 */
package legacy.bd.nexus.ui.profiles;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.significance.ChromosomePartition;
import legacy.bd.nexus.significance.GenomePartition;
import legacy.bd.nexus.ui.CGHSampleListCellRenderer;
import legacy.bd.nexus.ui.UIConstants;
import legacy.bd.nexus.ui.vis.GenomeChromosomeViewElement;
import legacy.bd.ui.continuous.EmptyViewElement;
import legacy.bd.ui.continuous.InfiniteLineElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.ViewElement;

/** List cell renderer for 'filled' profile instances */
public class FilledGenomePartitionCellRenderer extends CGHSampleListCellRenderer {
    /**
     * Sample-to-partition map supplied by the caller; getViewElement and dataToolTip look samples
     * up here.
     */
    private Map<Sample, GenomePartition> profiles;
    /**
     * Symmetric bounds, low equal to -high, fixed once in the constructor.
     */
    private double low, high;

    public FilledGenomePartitionCellRenderer
        (Map<Sample, GenomePartition> callprofiles,
         int leftLabelInset,
         ViewElement backgroundViewElement,
         List<ButtonModel> factors,
         Map<String, Map<String, Color>> colors)
    {
        super(Organism.current(), leftLabelInset, backgroundViewElement, factors, colors);
        profiles = callprofiles;
        double range = getRange(profiles.values());
        low = -range;
        high = range;
        getView().setGlobalYRange(low, high);
    }
    
    /**
     * Both accumulators start at 0, so the result is never negative and an empty collection gives
     * 0. Example: partitions spanning -3.2..1.5 and -0.4..2.0 give low -3.2, high 2.0, range 3.2.
     */
    private static double getRange(Collection<GenomePartition> entries) {
        double low = 0, high = 0;
        for (GenomePartition e : entries) {
            low = Math.min(e.minValue(), low);
            high = Math.max(e.maxValue(), high);
        }
        return Math.max(high, -low); // symmetric range keeps zero centered
    }

    protected ViewElement getViewElement(Sample elem) {
        GenomePartition data = profiles.get(elem);
        // Draw zero line
        List<ViewElement> views = new ArrayList<ViewElement>();
        // Empty element whose rectangle spans x 0 to 1 and the whole low..high range; the zero
        // line follows at y 0 across the same x span.
        views.add(new EmptyViewElement(new Rectangle2D.Double(0, low, 1, high - low)));
        views.add(new InfiniteLineElement(0.0, 0.0, 1.0, 0.0, Color.BLACK));
        GenomeChromosomeViewElement bars;
        // Gains and losses get separate colours, and scale 1.0 keeps bar heights at the raw
        // partition values.
        bars = new FilledGenomePartitionViewElement(data, 
                                                    UIConstants.INSERTION_COLOR,
                                                    UIConstants.DELETION_COLOR,
                                                    1.0);
        bars.setChromosome(chromosome);
        views.add(bars);
        return new SceneElement(views);
    }

    protected String dataToolTip(double x, double y) {
        // Converts the view x on the current chromosome to a region, then takes the current
        // sample's partition on that region's chromosome.
        ChromosomeRegion chrReg = organism.pointToRegion(chromosome, x);
        ChromosomePartition chrPartition = profiles.get(currentElement).chrom(chrReg.chromosome());
        if (chrPartition == null) {
            return null;
        }
        for (int i = 0; i < chrPartition.size(); i++) {
            int start = chrPartition.start(i);
            int end = chrPartition.end(i);
            // A segment matches only if it starts at or before the region start and ends strictly
            // after the region end; if none does, no tooltip is shown.
            if (start <= chrReg.start() && end > chrReg.end()) {
                return "G-Score: " + String.format("%.3f", chrPartition.value(i));
            }
        }
        return null;
    }
}
