/*
 * Paints, for each chromosome, a small bar for each up and down region of the current comparison
 * entry that passes two adjustable thresholds. It listens to both threshold models and to the
 * comparison manager, and any change calls broadcast(true). paintChrom passes the up and then the
 * down lists, with their colors, to paintGroup, which tests the thresholds and draws the bars.
 */
package legacy.bd.nexus.ui.comparison;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.ui.ColorViewSettings;
import legacy.bd.nexus.ui.vis.OrganismViewElement;
import legacy.bd.ui.DoubleModel;
import legacy.bd.util.Pair;

public class  SignificanceThresholdViewElement extends OrganismViewElement 
    implements ChangeListener 
{
    private DoubleModel pvalueThreshold;
    private DoubleModel diffPercentageThreshold;
    private CompVisManager cvm;

    public SignificanceThresholdViewElement(
        CompVisManager cvManager, DoubleModel pval, DoubleModel diff) 
    { 
        super(cvManager.compRes().organism);
        cvm = cvManager;
        pvalueThreshold = pval;
        diffPercentageThreshold = diff;
        pvalueThreshold.addChangeListener(this);
        diffPercentageThreshold.addChangeListener(this);
        cvManager.addChangeListener(this);
    }

    protected void paintChrom(Graphics2D g, AffineTransform global2view, 
                    Rectangle viewRect, Rectangle updateRegion, String chrom, 
                    double start, double end) {
        CompVisEntry e = cvm.currentEntry();
        ColorViewSettings c = e.colors;

        paintGroup(g, global2view, viewRect, start, e.upPValues().get(chrom),
                   e.ups().get(chrom), c.up);
        paintGroup(g, global2view, viewRect, start, e.downPValues().get(chrom),
                   e.downs().get(chrom), c.down);
    }

    protected void paintGroup(Graphics2D g, AffineTransform global2view, 
                              Rectangle viewRect, double start, double[] pvals, Pair.Of<ValuedRegionList<Integer>> p,
                              Color c) {
        // tx adds the chromosome start, scaled, to the global translation. For example, with sx =
        // 0.001, translation 0 and start 1,000,000, a region at 2,000 maps to x = 2 + 1000 = 1002.
        double sx = global2view.getScaleX();
        double tx = global2view.getTranslateX() + (sx * start);
        ValuedRegionList<Integer> first = p.first;
        ValuedRegionList<Integer> second = p.second;
        double pvalueThresh = pvalueThreshold.getValue();
        // Converts the percentage into a fraction, e.g. 25 becomes 0.25, to compare with the
        // difference of group frequencies.
        double diffThresh = diffPercentageThreshold.getValue()/100.0;
        int firstCount = cvm.compRes().firstCount;
        int secondCount = cvm.compRes().secondCount;

        g.setColor(c);
        boolean hasPeaks = cvm.hasPeaks();

        // pvals, first and second are read by the same index, so index i must refer to the same
        // region in all three.
        for (int i=0; i<pvals.length; i++) {
            if (pvals[i] <= pvalueThresh) {
            	ValuedRegion<Integer> f = first.get(i);
            	ValuedRegion<Integer> s = second.get(i);
            	// Difference of the two sides' frequencies; e.g. 6 of 10 (0.6) against 2 of 8
            	// (0.25) gives 0.35, which passes a 0.25 threshold.
            	double diff = Math.abs(f.getValue().doubleValue()/firstCount
                 - s.getValue().doubleValue()/secondCount);
            	// When peaks exist, only regions in the peak set are drawn; otherwise the p-value
            	// and difference tests alone decide.
            	if ( diff >= diffThresh && (!hasPeaks || (hasPeaks && cvm.getPeakRegions().contains(f.getRegion()))) ) {
            		double x1 = Math.round(sx*(f.start()) + tx);
               		double x2 = (int) (Math.round(sx*f.end() + tx));
               		// The bar is at least one pixel wide, so very short regions stay visible, and
               		// sits at y 3 with height 4.
               		Rectangle2D rect = new Rectangle2D.Double(x1, 3, Math.max(1, x2-x1), 4);
               		g.fill(rect);
                } 
            }
        }
    }

    public void stateChanged(ChangeEvent e) 
    {
        // Any threshold or manager change requests a repaint through broadcast.
        broadcast(true);
    }
}
