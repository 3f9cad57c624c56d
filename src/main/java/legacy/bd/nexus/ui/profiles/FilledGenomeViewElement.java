/*
 * Base element that paints a per-chromosome profile as filled bars. Subclasses supply the weighted
 * intervals for each chromosome index, and paintChrom maps each interval into view pixels and
 * fills a rectangle from the zero line to its scaled value, coloured by the value's sign.
 */
package legacy.bd.nexus.ui.profiles;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.ui.WeightedInterval;
import legacy.bd.nexus.ui.WeightedIntervalGroup;
import legacy.bd.nexus.ui.vis.OrganismViewElement;

/** Draws a 'profile' type element associated with the full genome */
public abstract class FilledGenomeViewElement extends OrganismViewElement {
    Color upColor;
    Color downColor;
    double scale;
    
    public FilledGenomeViewElement(Color up, Color down, double scaleVal) {
        super(Organism.current());
        upColor = up;
        downColor = down;
        scale = scaleVal;
    }

    protected abstract WeightedIntervalGroup values(int chromIndex);
    
    protected void paintChrom(Graphics2D g, AffineTransform global2view, Rectangle viewRect, Rectangle updateRegion, String chrom, double start, double end) {
        WeightedIntervalGroup vals = values(ChromosomeRegion.chrToIndex(chrom));
        // A chromosome with no intervals is skipped entirely.
        if (vals.size() > 0) {
            double sx = global2view.getScaleX();
            double sy = global2view.getScaleY();
            // start is the chromosome's offset in genome coordinates, so it is folded into the x
            // translation and interval positions stay chromosome-relative. Example: sx 0.001,
            // translate 10 and start 1,000,000 give tx 1010, so an interval starting at 50,000
            // lands at pixel 1060.
            double tx = global2view.getTranslateX() + sx * start;
            double ty = global2view.getTranslateY();
            // Pixel row of the value zero; every bar is filled between this row and its own y.
            int zeroY = (int) Math.round(ty);
            
            for (int i = 0; i < vals.size(); i++) {
                WeightedInterval val = vals.weightedInterval(i);
                double yval = scale * val.value; 
                if (yval >= 0.0) {
                    g.setColor(upColor);
                } else {
                    g.setColor(downColor);
                }
                
                int r_start = (int)Math.round(sx * val.start + tx);
                int r_end = (int)Math.round(sx * val.end + tx);
                int width = Math.max(1, r_end - r_start); // make at least exactly one wide
                
                int y = (int)Math.round((sy * yval) + ty);
                int ybase, height;
                // Keeps the height non-negative: a value whose row is below zeroY in screen
                // coordinates fills from zeroY down to it, otherwise from its row down to zeroY.
                if (y > zeroY) {
                    ybase = zeroY;
                    height = y - zeroY;
                } else {
                    ybase = y;
                    height = zeroY - y;
                }
                
                g.fillRect(r_start, ybase, width, height);
            }
        }
    }
}
