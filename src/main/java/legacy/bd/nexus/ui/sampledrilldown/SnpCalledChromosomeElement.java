/*
 * Paints one chromosome with markers for its SNP calls beside it. paint draws the chromosome
 * element first, then paintVertical draws one marker per call. Each marker's y range comes from
 * the call's start and end through the transform's y scale and translation. Its x comes from the
 * left edge (translate x) or right edge (scale plus translate x). Imbalance calls go 6 pixels
 * right of the right edge, and missing and homozygous calls go 6 pixels left of the left edge,
 * each in its own color. setSelectedCalls swaps the list used by later paints.
 */
package legacy.bd.nexus.ui.sampledrilldown;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.SNPSegConstants;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.ui.ChromosomeVisualElement;
import legacy.bd.nexus.ui.UIConstants;
import legacy.bd.ui.continuous.ViewElementAdapter;

public class SnpCalledChromosomeElement extends ViewElementAdapter {
    /**
     * Also the marker width: each shape extends this many pixels outward from its base x.
     */
    private static float STROKE_SIZE = 4f; // width of the call markers in pixels
    private ValuedRegionList<Integer> calls;
    private ChromosomeVisualElement chrom;

    
    public SnpCalledChromosomeElement(ChromosomeInfo chromInfo, ValuedRegionList<Integer> snpCalls) {
        chrom = new ChromosomeVisualElement(chromInfo, false);
        calls = snpCalls;
    }
    
    /**
     * Replaces the list painted on the next repaint; it must be non-null because paint iterates
     * it.
     */
    public void setSelectedCalls(ValuedRegionList<Integer> selectedCalls) {
        calls = selectedCalls;
    }
    
    public Rectangle2D boundingBox() {
        return chrom.boundingBox();
    }

    public ChromosomeInfo info() {
        return chrom.info();
    }

    @Override
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRectangle, Rectangle updateRegion) {        
        chrom.paint(g, global2view, viewRectangle, updateRegion);

        paintVertical(g, global2view);
    }
    
    private void paintVertical(Graphics2D g, AffineTransform global2view) {
        double sx = global2view.getScaleX();
        double tx = global2view.getTranslateX();
        double sy = global2view.getScaleY();
        double ty = global2view.getTranslateY();
        double leftEdge = tx;
        double rightEdge = sx + tx;
            
        // Save hints in case they were not set before.
        RenderingHints hints = g.getRenderingHints();
        
        g.setStroke(new BasicStroke(STROKE_SIZE, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));

        // Set anti-aliasing while painting segments.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int spacing = 6;
        for (ValuedRegion<Integer> r : calls) {
            ChromosomeRegion region = r.getRegion();
            // Example: sy 0.001 and ty 10 map a call from 1,000,000 to 1,500,000 to y1 1010 and y2
            // 1510.
            int y1 = (int) Math.round(sy * region.start() + ty);
            int y2 = (int) Math.round(sy * region.end() + ty);
            // A call whose ends round to the same pixel still gets one pixel of height.
            if (y2 == y1) {
                ++y2;
            }
            double xbase;
            int dir;
            // dir +1 places markers outward to the right of the right edge, and -1 places them to
            // the left of the left edge.
            if (r.getValue() == SNPSegConstants.IMBALANCE) {
                xbase = rightEdge;
                dir = 1;
                g.setColor(UIConstants.ALLELE_IMBALANCE_COLOR);
            } else {
                xbase = leftEdge;
                dir = -1;
                if (r.getValue() == SNPSegConstants.MISSING) {
                    g.setColor(UIConstants.MISSING_COLOR);
                } else {
                    g.setColor(UIConstants.HOMOZYGOUS_COLOR);
                }
            }
            int	increment = dir * spacing;
            // Example: with tx 100 and sx 20 the right edge is 120, so an imbalance marker runs
            // from x 126 to 130, while a homozygous marker runs from 94 to 90.
            int x = (int) Math.round(xbase + increment);
            // Spans under 3 pixels are drawn as a tapered shape whose outer side reaches 2 pixels
            // beyond each end, so short calls stay visible.
            if (y2-y1 < 3) {
                GeneralPath p = new GeneralPath();
                p.moveTo(x, y1);
                p.moveTo(x, y2);
                p.lineTo(x + dir *STROKE_SIZE, y2+2);
                p.lineTo(x + dir *STROKE_SIZE, y1-2);
                p.lineTo(x, y1);
                g.fill(p);
            } else {
                // xmin and xmax order the two x values, since for left-side markers x2 is less
                // than x.
                double x2 = x + dir * STROKE_SIZE;
                double xmin = Math.min(x, x2);
                double xmax = Math.max(x,x2);
                Rectangle2D rect = new Rectangle2D.Double(xmin, y1, xmax-xmin, Math.max(1, y2-y1));
                g.fill(rect);
            }
        }
        
        // Restore
        g.setRenderingHints(hints);
    }
    
}
