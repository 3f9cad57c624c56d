package legacy.bd.nexus.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.HashSet;
import java.util.Set;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.ui.vis.GenomeChromosomeViewElementAdapter;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.event.ViewElementChangedEvent;
import legacy.bd.ui.continuous.event.ViewElementListener;
import legacy.bd.util.Fun;

/**
 *  A ViewElement that displays a list of genes/regions.
 *  The genes are displayed in stacks (rows) for collision avoidance.
 */

public abstract class AbstractGeneListElement extends GenomeChromosomeViewElementAdapter
{

    protected final OrganismInfo organism;
    protected final Set<ViewElementListener> listeners = new HashSet<ViewElementListener>();

    /** Which chromosome to display, null if on the genome level */
    protected String chrom;

    public AbstractGeneListElement(OrganismInfo org)
    {
        this.organism = org;
        chrom = null;
    }

    public void setChromosome(String displayChrom) {
        chrom = displayChrom;
        setChromosomeStructures();
        broadcast();
    }

    /**
     * Adjust the underlying data structures to reflect the intervals and positions required
     * for the current genome or chromosome view.
     */
    protected abstract void setChromosomeStructures();

    public void broadcast() {
        ViewElementChangedEvent e = new ViewElementChangedEvent(this);
        for (final ViewElementListener l : listeners) {
            l.displayStateChanged(e);
        }
    }

    public void paint(Graphics2D g, AffineTransform global2View, Rectangle viewRegion, Rectangle updateRegion) {
        // Translate view region to global coordinates
        double sx = global2View.getScaleX();
        double tx = global2View.getTranslateX();
        // Converts the visible pixel span back to global coordinates by inverting x' = sx*x + tx.
        // A negative scale swaps the ends, which the min/max below undoes.
        double x1 = (viewRegion.getMinX() - tx) / sx;
        double x2 = (viewRegion.getMaxX() - tx) / sx;
        double minx = Math.min(x1, x2);
        double maxx = Math.max(x1, x2);
        // Pads each side by 5% of the visible width, so elements that start just off screen still
        // get drawn, but not past the end of the genome or chromosome shown.
        double delta = (maxx - minx) / 20;
        double last = chrom == null ? organism.genomeSize() : organism.getChromosome(chrom).size;

        Point interval = getInterval(minx - delta, Math.min(maxx + delta, last));
        int start = interval.x;
        int end = interval.y;

        drawLines(start, end, g, global2View,viewRegion);
    }

    private Point getInterval(double minx, double maxx)
    {
        if (chrom != null) {
            // In chromosome view, offsets are already relative to chrom, so both ends use the same
            // chromosome.
            return getInterval(chrom, minx, chrom, maxx);
        } else {
            String startChrom = findChrom(minx);
            String endChrom = findChrom(maxx);

            // In genome view, each end is mapped to its own chromosome and made relative to that
            // chromosome's offset. The range may therefore span several chromosomes.
            double startOffset = minx - getBase(startChrom);
            double endOffset = maxx - getBase(endChrom);

            return getInterval(startChrom, startOffset, endChrom, endOffset);
        }
    }

    /** Returns an integer-interval into an ordered collection of values. */
    protected abstract Point getInterval(String startChrom, double startOffset, String endChrom, double endOffset);

    public Fun<ContinuousMouseEvent, String> getToolTipFun() {
        return new Fun<ContinuousMouseEvent, String>() {
            public String eval(ContinuousMouseEvent e) {
                // The hit tolerance is two pixels expressed in global units, so it stays constant
                // on screen at any zoom.
                return closestGene(e.getX(), 2*e.pixelWidth());
            }
        };
    }

    /** Get closest gene, within tol */
    public String closestGene(double x, double tol)
    {
        // An empty list has no closest element, so this returns null before getClosest is asked.
        if (currentSize() == 0) { return null; }
        String chr;
        int position;
        if (chrom != null) {
            chr = chrom;
            position = (int)Math.round(x);
        } else {
            chr = findChrom(x);
            position = (int)Math.round(x - getBase(chr));
        }
        int ind = getClosest(chr, position);
        if (ind < 0) { return null; }
        // The closest index is only reported if x lies within the element's extent widened by tol
        // on each side.
        if (startLoc(ind)-tol <= x && x <= endLoc(ind) + tol) {
            return realName(ind);
        } else {
            return null;
        }
    }

    /**
     * @return the closest index.
     */
    protected abstract int getClosest(String chr, double position);

    /**
     * Converts the value at ind to a printable, name-like string.
     */
    private String realName(int ind) {
        return realName(getValue(ind));
    }

    private static String realName(String s) { return s; }

    /** Find chromosome of point x (global coordinates). */
    private String findChrom(double x)
    {
        // Negative x is clamped to 0, so points left of the genome map to the chromosome at offset
        // 0, if there is one.
        if (x < 0) { x = 0; }
        double best = Double.NEGATIVE_INFINITY;
        String bestChr = null;
        for (String chr : organism.chromosomeNames()) {
            double score  = organism.offset(chr);
            // Picks the chromosome with the largest offset that is still <= x. If no offset is <=
            // x, the result is null.
            if (best < score && score <= x) {
                best = score;
                bestChr = chr;
            }
        }
        return bestChr;
    }

    protected int trackHeight = 16;

    /**
     * What track (row) does the element with the given index belong to?
     * @param index the index of the element.
     * @param x the starting x coordinate in view coordinates.
     * @param w the width in pixels.
     * @return a non-negative number identifying the track.
     */
    protected int getTrack(int index, int x, int w) {
        // Returns 0 by default, which puts everything on one row. Subclasses override this to
        // stack elements and avoid collisions.
        return 0;
    }

    /**
     * Draws the list of elements in the given index range, stacking them to avoid collisions.
     */
    private void drawLines(int start, int end, Graphics2D g, AffineTransform global2View, Rectangle viewRegion)
    {
        double sx = global2View.getScaleX();
        double tx = global2View.getTranslateX();

        int ind = start;

        // Number of drawn intervals, single or grouped
        int intervalCount = 0;

        // Uses a fixed 10-point size for labels. The y+15 baseline below relies on this size to
        // fit within trackHeight (16).
        g.setFont(new Font(g.getFont().getName(), Font.PLAIN, 10));
        FontMetrics fm = g.getFontMetrics();

        while(ind < end) {
            intervalCount++;
            int initialInd = ind;
            double from = startLoc(ind);
            double to = endLoc(ind);
            // Merges following elements into one group while the gap to the next is under 1.5 px
            // and the next is under 4 px wide. This assumes elements are ordered by start.
            while(ind+1 < end && (startLoc(ind+1)-to)*sx < 1.5 &&
                    ((endLoc(ind+1) - startLoc(ind+1))*sx < 4) ) { // group close, narrow lines
                ind++;
                to = Math.max(to, endLoc(ind));

                from = Math.min(from, startLoc(ind));
            }

            if (to < from) {
                System.out.println("from: "+from+" to: "+to);
            }

            int screenFrom = (int)Math.round(from*sx + tx);
            int screenTo = (int)Math.round(to*sx + tx);

            // The group is passed by its last index, ind, not by initialInd.
            int i = getTrack(ind, screenFrom, screenTo - screenFrom);
            int y = i * trackHeight;

            if (initialInd == ind) { // Not grouped
                g.setColor(getColor(ind));
                // A single element is drawn as an H shape: 5 px end ticks joined by a bar at y+2.
                g.drawLine(screenFrom, y + 0, screenFrom, y + 5);
                g.drawLine(screenFrom, y + 2, screenTo, y + 2);
                g.drawLine(screenTo, y + 0, screenTo, y + 5);

                // Draw string
                if (textFits(ind, sx, fm))
                {
                    String s = realName(ind);
                    int w = fm.stringWidth(s);
                    int x = (screenFrom + screenTo - w)/2;
                    g.drawString(s, x, y+15);
                }
            } else { // grouped

                // draw rectangle
                g.setColor(getFillColor());
                // Grouped runs are drawn as a 5 px high filled bar. Unlike single lines, this y is
                // offset by viewRegion.y.
                g.fillRect(screenFrom, viewRegion.y + y, screenTo - screenFrom, 5);
            }
            ind++;
        }
    }

    Color fillColor = Color.BLUE;

    public void setFillColor(Color color) {
        fillColor = color;
    }

    public Color getFillColor() {
        return fillColor;
    }

    protected Color getColor(int ind) {
        return Color.BLACK;
    }

    // Decide if the text of the center fits with the text of the left and right
    private boolean textFits(int ind, double scale, FontMetrics fm) {
        String centerName = realName(ind);
        int centerSize = fm.stringWidth(centerName);
        int centerPos = (int)Math.round(scale*midLoc(ind));
        if (ind > 0) {
            String leftString = realName(ind-1);
            int leftSize = fm.stringWidth(leftString);
            int leftPos = (int)Math.round(scale*midLoc(ind-1));
            // A left neighbour with the same name does not block the label.
            if (!centerName.equals(leftString) && !bothFit(leftPos, leftSize, centerPos, centerSize))
            {
                return false;
            }
        }
        if (ind+1 < currentSize()) {
            String rightString = realName(ind+1);
            int rightSize = fm.stringWidth(rightString);
            int rightPos = (int)Math.round(scale*midLoc(ind+1));
            if (!bothFit(centerPos, centerSize, rightPos, rightSize))
            {
                return false;
            }
        }
        return true;
    }

    private boolean bothFit(int center1, int str1, int center2, int str2) {
        // Requires the gap between centres to exceed half of both widths plus 3 px. For example,
        // widths 20 and 30 need a gap greater than 28.
        return center2-center1 > 3+(str1 + str2)/2;
    }

    private double midLoc(int ind) {
        return (startLoc(ind)+endLoc(ind))/2;
    }

    /** Returns start of element in index ind. */
    protected abstract double startLoc(int ind);

    /** Returns end location of element in index ind. */
    protected abstract double endLoc(int ind);

    /** Returns value of element with index ind. */
    protected abstract String getValue(int ind);

    /* @return the current length (number of elements) of the list. */
    protected abstract int currentSize();

    /**
     * For whole genome view, shift values according to the base of the current chromosome
     */
    protected double getBase(String chr)
    {
        // In chromosome view, positions are already local, so no offset is applied.
        if (chrom != null) {
            return 0;
        } else {
            return organism.offset(chr);
        }
    }
}
