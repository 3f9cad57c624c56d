/*
 * Shades GISTIC regions of interest as translucent bands behind a profile. For each chromosome it
 * fills the core region of every gain and loss ROI that passes the q-value and G-score thresholds
 * in gray, then the expanded regions in light gray, gains above the zero line and losses below it.
 * Both threshold models are read at paint time, and the element listens to each so that a change
 * is broadcast.
 */
package legacy.bd.nexus.ui.profiles;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.significance.Gistic;
import legacy.bd.nexus.ui.vis.OrganismViewElement;
import legacy.bd.ui.DoubleModel;

public class ProfileShadedElement extends OrganismViewElement implements ChangeListener {
    private Gistic gistic;
    private DoubleModel qBoundThreshModel;
    private DoubleModel gSCoreThreshModel;
    /**
     * Opacity applied in paint to every band this element fills.
     */
    private static final float alpha = 0.4f;
    
    ProfileShadedElement(Organism organism, Gistic gistic, DoubleModel qBoundThreshModel, DoubleModel gSCoreThreshModel) {
        super(organism);
        this.gistic = gistic;
        this.qBoundThreshModel = qBoundThreshModel;
        // Listening on both models makes stateChanged fire whenever either threshold changes.
        this.qBoundThreshModel.addChangeListener(this);
        this.gSCoreThreshModel = gSCoreThreshModel;
        this.gSCoreThreshModel.addChangeListener(this);
    }
    
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRect, Rectangle updateRegion) {
        // The previous composite is restored after the superclass paints, so the 0.4 alpha does
        // not carry over to later drawing on the same Graphics.
        Composite oldComposite = g.getComposite();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        super.paint(g, global2view, viewRect, updateRegion);
        g.setComposite(oldComposite);
    }
    
    protected void paintChrom(Graphics2D g, 
                              AffineTransform global2view,
                              Rectangle viewRect,
                              Rectangle updateRegion,
                              String chrom,
                              double start, double end) {
        double sx = global2view.getScaleX();
        double sy = global2view.getScaleY();
        double tx = global2view.getTranslateX();
        double ty = global2view.getTranslateY();
        // Thresholds are read on each paint, so filtering always uses the models' current values.
        double qBoundThresh = qBoundThreshModel.getValue();
        double gScoreThresh = gSCoreThreshModel.getValue();
        g.setColor(Color.GRAY);
        for (Rectangle2D rect : getRegionRectangles(chrom, start, viewRect, qBoundThresh, gScoreThresh, sx, sy, tx, ty)) {
            g.fill(rect);
        }
        // Expanded regions are filled after the core ones, in a lighter gray and under the same
        // alpha.
        g.setColor(Color.LIGHT_GRAY);
        for (Rectangle2D rect : getExtendedRegionRectangles(chrom, start, viewRect, qBoundThresh, gScoreThresh, sx, sy, tx, ty)) {
            g.fill(rect);
        }
    }

    private List<Rectangle2D> getRegionRectangles(String chrom, double offset, Rectangle viewRect, double qBoundThresh, double gScoreThresh, double sx, double sy, double tx, double ty) {
        List<Rectangle2D> results = new ArrayList<Rectangle2D>();
        addRectangles(results, chrom, offset, viewRect, gistic.gainResult.rois, qBoundThresh, gScoreThresh, sx, sy, tx, ty, false, true);
        addRectangles(results, chrom, offset, viewRect, gistic.lossResult.rois, qBoundThresh, gScoreThresh, sx, sy, tx, ty, false, false);
        return results;
    }

    private void addRectangles(List<Rectangle2D> results, String chrom, double offset,
                               Rectangle viewRect,
                               List<Gistic.RegionOfInterest> rois,
                               double qBoundThresh, double gScoreThresh,
                               double sx, double sy, double tx, double ty,
                               boolean addExtendedRegion, boolean isGain)
    {
        for (Gistic.RegionOfInterest roi : rois) {
            // A ROI is kept when it lies on this chromosome, its q-value is not above qBoundThresh
            // and its G-score is not below gScoreThresh; because the comparisons are negated, NaN
            // values also pass.
            if (roi.chrom == ChromosomeRegion.chrToIndex(chrom)
                && !(roi.qvalue > qBoundThresh)
                && !(roi.gscore < gScoreThresh)) {
                // Chromosome-relative bounds are shifted by the chromosome's genome offset, then
                // scaled and translated into pixels; addExtendedRegion selects the expanded bounds
                // instead of the core ones.
                double start = sx*((addExtendedRegion?roi.expandedStart:roi.start) + offset)+tx;
                double end = sx*((addExtendedRegion?roi.expandedEnd:roi.end) + offset)+tx;

                // Keeps very narrow regions at least one pixel wide.
                double width = Math.max(end - start, 1);

                if (isGain) {
                    // Gain rectangles run from the top of the view down to ty, the zero-line
                    // translation.
                    results.add(new Rectangle2D.Double(start, viewRect.y, width, ty - viewRect.y));
                } else {
                    Rectangle2D rect = new Rectangle2D.Double();
                    // Loss bands span from the zero line ty to viewRect.height;
                    // setFrameFromDiagonal orders the two corners itself, so the rectangle keeps a
                    // non-negative height whichever y is larger.
                    rect.setFrameFromDiagonal(new Point2D.Double(start, ty), new Point2D.Double(start+width, viewRect.height));
                    results.add(rect);
                }
            }
        }
    }

    private List<Rectangle2D> getExtendedRegionRectangles(String chrom, double offset, Rectangle viewRect, double qBoundThresh, double gScoreThresh, double sx, double sy, double tx, double ty) {
        List<Rectangle2D> results = new ArrayList<Rectangle2D>();
        addRectangles(results, chrom, offset, viewRect, gistic.gainResult.rois, qBoundThresh, gScoreThresh, sx, sy, tx, ty, true, true);
        addRectangles(results, chrom, offset, viewRect, gistic.lossResult.rois, qBoundThresh, gScoreThresh, sx, sy, tx, ty, true, false);
        return results;
    }
    
    /**
     * Fires for either threshold model; the next paint reads the new values.
     */
    public void stateChanged(ChangeEvent e) {
        broadcast(true);
    }
}
