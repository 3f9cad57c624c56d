/*
 * Paints a scatter of probes within a view region, choosing filled circles or single pixels by how
 * crowded the visible area is. paint joins the caller's transform with the model-to-view transform
 * and draws in device pixels under an identity transform. It also records the visible model
 * corners that isModelPointVisible tests against. Probe data comes from the subclass through Info
 * and is measured against the device-space region. Plain probes are painted first and color-coded
 * ones afterwards so they sit on top; probes beyond the region may be marked at its edge with an X
 * or a sawtooth outline.
 */
package legacy.bd.ui.continuous;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import legacy.bd.util.IntList;

/**
 * An element that can scatter probes.
 */
public abstract class AbstractScatterElement
        extends ViewElementAdapter<Void> {

    /**
     * An abstraction representing the probe info.
     */
    protected interface Info {
        /**
         * Values are compared with the device-space region in paint, so they are expected in
         * device coordinates; valid indexes run from 0 to size-1.
         */
        int size();
        double getX(int index);
        double getStartX(int index);
        double getEndX(int index);
        double getY(int index);
        Color getColor(int index);
        /**
         * Color-coded probes are painted in a second pass and, as circles, drawn larger.
         */
        boolean isColorCoded(int index);

    }

    /**
     * Not used in this class; available to subclasses.
     */
    protected static final double DEFAULT_X_LEG_SIZE = 2.0;
    private static final Stroke STROKE = new BasicStroke(0.5f);
    private static final Stroke OUT_BOX_STROKE = new BasicStroke(1.0f);
    /**
     * Ratio of the color-coded circle radius to the basic radius.
     */
    private static final double BIG_RADIUS_SCALE = 1.5;
    /**
     * Initial capacity only; the list grows as needed.
     */
    private static final int COLOR_CODED_PROBES_INIT_ALLOC = 1024;

    /**
     * Half-length of each X arm in the point painter, in device pixels.
     */
    private final double xLegSize;
    /**
     * When false, probes off the region along that axis are skipped instead of marked.
     */
    private final boolean showOutsideX;
    private final boolean showOutsideY;

    private enum Side {
        BELOW(false),
        INSIDE(true),
        ABOVE(false);

        private final boolean isInside;
        Side(boolean isInside) {
            this.isInside = isInside;
        }

        private boolean isInside() { return isInside; }
        private boolean isOutside() { return !isInside; }

        /**
         * Both bounds are inclusive. NaN compares false both ways, so a NaN position counts as
         * INSIDE.
         */
        private static Side determineSide(double pos, double min, double max) {
            Side side;
            if(pos < min) {
                side = BELOW;
            } else if (pos > max) {
                side = ABOVE;
            } else {
                side = INSIDE;
            }
            return side;
        }

    }

    /**
     * Model-space images of the view region's min and max corners, refreshed on each paint and
     * null before the first.
     */
    protected Point2D visibleModelPoint1;
    protected Point2D visibleModelPoint2;

    public AbstractScatterElement(boolean showPointsOutsideX,
                                  boolean showPointsOutsideY,
                                  double legSize) {
        this.showOutsideX = showPointsOutsideX;
        this.showOutsideY = showPointsOutsideY;
        this.xLegSize = legSize;
    }

    /**
     * Gets the current info
     * @param g2d the g to global transform used
     * @return the info of this element
     */
    protected abstract Info getData(AffineTransform g2d);

    /**
     * Returns false until a paint has set both corners. The y test runs from point2 to point1,
     * which holds when the transform flips y so that the min corner has the larger model y.
     */
    boolean isModelPointVisible(double x, double y) {
        boolean isVisible = visibleModelPoint1 != null &&
                visibleModelPoint2 != null &&
                x >= visibleModelPoint1.getX() &&
                x <= visibleModelPoint2.getX() &&
                y >= visibleModelPoint2.getY() &&
                y <= visibleModelPoint1.getY();
        return isVisible;
    }

    @Override
    public void paint(Graphics2D g,
                      AffineTransform g2d,
                      Rectangle viewRegion,
                      Rectangle updateRegion) {
        Stroke oldStroke = g.getStroke();
        RenderingHints oldRenderingHints = g.getRenderingHints();
        AffineTransform oldTransform = g.getTransform();

        g.setStroke(STROKE);

        // The uniform scale estimate is the root mean square of the caller's x and y scales; for
        // example, 1 and 3 give sqrt(5), about 2.24. It caps the circle radius.
        final double sx = oldTransform.getScaleX();
        final double sy = oldTransform.getScaleY();
        final double scale = Math.sqrt((sx*sx + sy*sy) / 2.0);

        // newTransform maps model to device. Resetting the graphics transform to identity means
        // everything below is drawn in device pixels.
        AffineTransform newTransform = new AffineTransform(oldTransform);
        newTransform.concatenate(g2d);
        g.setTransform(new AffineTransform());

        Rectangle2D newRect = new Rectangle2D.Double();
        // The view region's corners taken to device space give newRect, the area every probe is
        // tested against.
        Point2D p1 = oldTransform.transform(
                new Point2D.Double(viewRegion.getMinX(),
                        viewRegion.getMinY()),
                null);
        Point2D p2 = oldTransform.transform(
                new Point2D.Double(viewRegion.getMaxX(),
                        viewRegion.getMaxY()),
                null);

        newRect.setFrameFromDiagonal(p1, p2);

        try { //just in case transform is not invertible
            // Passing the previous points reuses them as output; if inversion fails they keep
            // their last values.
            visibleModelPoint1 =
                    newTransform.inverseTransform(p1, visibleModelPoint1);
            visibleModelPoint2 =
                    newTransform.inverseTransform(p2, visibleModelPoint2);
        } catch (NoninvertibleTransformException e) {
            //should never happen
            e.printStackTrace();
        }

        Info info = getData(newTransform);

        // Edge markers draw on a copy with a thicker antialiased stroke, so their color and stroke
        // do not disturb g.
        Graphics2D gOutBox = createOutBoxGraphics(g);

        double spotRad = determineCircleRad(info, newRect, scale);

        ProbePainter probePainter;

        // A radius above half a pixel gives visible circles. Below it, each probe becomes one
        // pixel with antialiasing off.
        if(spotRad>0.5) {
            g.setRenderingHint(
                    RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            probePainter =
                    new CirclePainter(
                            showOutsideX,
                            showOutsideY,
                            g,
                            gOutBox,
                            info,
                            newRect,
                            spotRad);
        } else {
            g.setRenderingHint(
                    RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_OFF);
            probePainter =
                    new PointPainter(
                            showOutsideX,
                            showOutsideY,
                            g,
                            gOutBox,
                            info,
                            newRect,
                            xLegSize);
        }

        // Color-coded indexes are collected here and painted after all plain probes, so they are
        // drawn over them.
        IntList colorCodedProbeIndexes =
            new IntList(COLOR_CODED_PROBES_INIT_ALLOC);
        int nProbes = info.size();
        for (int probeIndex = 0; probeIndex < nProbes; probeIndex++) {
            if(info.isColorCoded(probeIndex)) {
                colorCodedProbeIndexes.add(probeIndex);
            } else {
                probePainter.paintBasicProbe(probeIndex);
            }
        }
        for(int probeIndex: colorCodedProbeIndexes.toIntArray()) {
            probePainter.paintColorCodedProbe(probeIndex);
        }

        // Stroke, hints and transform are restored; the color left by the painters is not.
        g.setStroke(oldStroke);
        g.setRenderingHints(oldRenderingHints);
        g.setTransform(oldTransform);
    }

    private Graphics2D createOutBoxGraphics(Graphics2D g) {
        Graphics2D gOutBox = (Graphics2D) g.create();

        gOutBox.setStroke(OUT_BOX_STROKE);
        gOutBox.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        return gOutBox;
    }

    /**
     * Shared state and edge-marker drawing for both painters. line and path are reused from probe
     * to probe instead of being allocated each time.
     */
    private abstract static class ProbePainter {

        private static final double TROUGH_HEIGHT = 0.5;
        private static final double SAWTOOTH_WIDTH = 1.5;

        private final Line2D.Double line = new Line2D.Double();
        private final Path2D.Double path = new Path2D.Double();

        final boolean showOutsideX;
        final boolean showOutsideY;
        final Graphics2D g;
        final Graphics2D gOutBox;
        final Info info;
        final Rectangle2D viewRegion;
        private Color currentColor = null;

        private ProbePainter(boolean showOutsideX,
                             boolean showOutsideY,
                             Graphics2D g,
                             Graphics2D gOutBox,
                             Info info,
                             Rectangle2D viewRegion) {
            this.showOutsideX = showOutsideX;
            this.showOutsideY = showOutsideY;
            this.g = g;
            this.gOutBox = gOutBox;
            this.info = info;
            this.viewRegion = viewRegion;
        }

        abstract void paintBasicProbe(int probeIndex);
        abstract void paintColorCodedProbe(int probeIndex);

        /**
         * Colors are compared by reference, so only a different Color object resets g and the
         * doubly darkened marker color on gOutBox.
         */
        void updateProbeColor(int probeIndex) {
            if (info.getColor(probeIndex) != currentColor) {
                currentColor = info.getColor(probeIndex);
                g.setColor(currentColor);
                gOutBox.setColor(currentColor.darker().darker());
            }
        }

        /**
         * Nothing is drawn when the probe is off vertically and showOutsideY is false. A probe off
         * vertically, overlapping horizontally and wider than twice the leg size gets a sawtooth
         * along the edge. Any other probe that reaches here gets an X clamped into the region.
         */
        void drawOutsideProbeIfRequested(
                double xLegSize,
                Side sideX, Side sideY,
                double cenX, double cenY,
                double width) {
            if(showOutsideY || sideY.isInside()) {
                final double halfWidth = width/2;
                // && binds tighter than ||, so this means: sideX is inside, or the probe's span
                // strictly crosses the region horizontally.
                boolean isOverlapX = sideX.isInside ||
                        cenX + halfWidth > viewRegion.getMinX() &&
                                cenX - halfWidth < viewRegion.getMaxX();
                if(showOutsideX || isOverlapX) {
                    if (sideY.isOutside() &&
                            isOverlapX &&
                            halfWidth > xLegSize) {
                        drawOutsideProbeAsSawToothBox(xLegSize,
                                sideY,
                                cenX, width, halfWidth);
                    } else {
                        drawOutsideProbeAsX(xLegSize, cenX, cenY);
                    }
                }
            }
        }

        private void drawOutsideProbeAsSawToothBox(double xLegSize,
                                                   Side sideY,
                                                   double cenX,
                                                   double width,
                                                   double halfWidth) {
            double y, troughY, peakY;
            // The outline sits on the region edge nearest the probe. Troughs lie half the leg size
            // plus one pixel inward, and peaks the full leg size plus one pixel inward.
            if(sideY==Side.BELOW) {
                y = viewRegion.getMinY();
                troughY = y+TROUGH_HEIGHT*xLegSize + 1.0;
                peakY = y+xLegSize + 1.0;
            } else if (sideY==Side.ABOVE) {
                y = viewRegion.getMaxY();
                troughY = y-TROUGH_HEIGHT*xLegSize - 1.0;
                peakY = y-xLegSize - 1.0;
            } else throw new IllegalArgumentException(
                    "Unexpected sideY ("+sideY+")");

            final double leftX = cenX - halfWidth;
            final double rightX = cenX + halfWidth;

            // Example: leg 2 and width 20 give a nominal half tooth of 4; 10/4 rounds to 3, so
            // there are 6 half teeth, each 20/6, about 3.33 wide. The count is always even, so the
            // zigzag starts and ends on a peak.
            double halfSawToothWidth = SAWTOOTH_WIDTH*xLegSize + 1.0;
            int nHalfSawTeeth = 2*(int)Math.round(halfWidth/halfSawToothWidth);
            if(nHalfSawTeeth < 2) {
                nHalfSawTeeth = 2; //at least one full tooth
            }
            halfSawToothWidth = width / nHalfSawTeeth;

            path.reset();
            path.moveTo(leftX, y);
            for(int hst = 0; hst<=nHalfSawTeeth; hst++) {
                double x = leftX + hst*halfSawToothWidth;
                double y1 = (hst%2==0) ? peakY : troughY;
                path.lineTo(x, y1);
            }
            path.lineTo(rightX, y);

            // gOutBox already holds a doubly darkened color; it is darkened twice more for this
            // outline and then restored.
            final Color originalColor = gOutBox.getColor();
            gOutBox.setColor(originalColor.darker().darker());
            gOutBox.draw(path);
            gOutBox.setColor(originalColor);
        }


        private void drawOutsideProbeAsX(double xLegSize,
                                         double cenX,
                                         double cenY) {
            // Clamping pins an off-region probe one pixel inside the edge; for example, y = -50
            // with region minY 0 becomes 1. The X is drawn on g in the probe color.
            cenX = clamp(cenX,
                    viewRegion.getMinX()+1.0,
                    viewRegion.getMaxX()-1.0);

            cenY = clamp(cenY,
                    viewRegion.getMinY()+1.0,
                    viewRegion.getMaxY()-1.0);

            line.x1 = cenX-xLegSize;
            line.y1 = cenY-xLegSize;
            line.x2 = cenX+xLegSize;
            line.y2 = cenY+xLegSize;
            g.draw(line);
            line.x1 = cenX-xLegSize;
            line.y1 = cenY+xLegSize;
            line.x2 = cenX+xLegSize;
            line.y2 = cenY-xLegSize;
            g.draw(line);
        }

        private double clamp(double cen, double min, double max) {
            if(cen<min) cen = min;
            if(cen>max) cen = max;
            return cen;
        }
    }

    private static class CirclePainter extends  ProbePainter {
        private final double basicSpotRadius;
        private final double colorCodedSpotRadius;

        private CirclePainter(boolean showOutsideX,
                              boolean showOutsideY,
                              Graphics2D g,
                              Graphics2D gOutBox,
                              Info info,
                              Rectangle2D viewRegion,
                              double basicSpotRadius) {
            super(showOutsideX, showOutsideY, g, gOutBox, info, viewRegion);
            this.basicSpotRadius = basicSpotRadius;
            // Color-coded circles are 1.5 times the basic radius.
            this.colorCodedSpotRadius = BIG_RADIUS_SCALE*basicSpotRadius;
        }

        @Override
        void paintBasicProbe(int probeIndex) {
            paintProbe(probeIndex, basicSpotRadius);
        }

        @Override
        void paintColorCodedProbe(int probeIndex) {
            paintProbe(probeIndex, colorCodedSpotRadius);
        }

        void paintProbe(int probeIndex, double spotRad) {
            updateProbeColor(probeIndex);

            final double cenX = info.getX(probeIndex);
            final double cenY = info.getY(probeIndex);
            // Probes with a non-finite y are skipped; a NaN x still passes.
            if(!Double.isFinite(cenY)) return;
            final double width = info.getEndX(probeIndex) -
                                 info.getStartX(probeIndex);
            final double halfWidth = width/2;
            // Bounds widened by the half width minus one pixel count a probe as inside while its
            // span still reaches a pixel into the region. For example, minX 0 and half width 5
            // accept cenX down to -4.
            final Side sideX =
                    Side.determineSide(cenX,
                            viewRegion.getMinX() - halfWidth + 1.0,
                            viewRegion.getMaxX() + halfWidth - 1.0);
            final Side sideY =
                    Side.determineSide(cenY,
                            viewRegion.getMinY() - spotRad + 1.0,
                            viewRegion.getMaxY() + spotRad - 1.0);

            if(sideX.isInside() && sideY.isInside()) {
                // A probe wider than the spot diameter is drawn as a bar of its full width and
                // spot height; otherwise it is drawn as a circle.
                if(halfWidth > spotRad) {
                    g.fill(new Rectangle2D.Double(cenX-halfWidth,
                            cenY-spotRad,
                            width, 2.0*spotRad));
                } else {
                    final double spotDiam = 2.0*spotRad;
                    g.fill(new Ellipse2D.Double(cenX-spotRad, cenY-spotRad,
                            spotDiam,  spotDiam));
                }
            } else {
                // The spot radius is used as the leg size, so the markers scale with the spots.
                drawOutsideProbeIfRequested(spotRad, sideX, sideY,
                        cenX, cenY,
                        width);
            }
        }
    }

    private static class PointPainter extends ProbePainter {

        private final double xLegSize;

        private PointPainter(boolean showOutsideX,
                             boolean showOutsideY,
                             Graphics2D g,
                             Graphics2D gOutBox,
                             Info info,
                             Rectangle2D viewRegion,
                             double xLegSize) {
            super(showOutsideX, showOutsideY, g, gOutBox, info, viewRegion);
            this.xLegSize = xLegSize;
        }

        @Override
        void paintBasicProbe(int probeIndex) {
            paintProbe(probeIndex);
        }

        @Override
        void paintColorCodedProbe(int probeIndex) {
            // Drawn as the same single pixel as plain probes; only the later pass puts it on top.
            paintProbe(probeIndex);
        }

        private void paintProbe(int probeIndex) {
            updateProbeColor(probeIndex);

            final double cenX = info.getX(probeIndex);
            final double cenY = info.getY(probeIndex);
            if(!Double.isFinite(cenY)) return;
            // Flooring picks the pixel that holds the center. Lowering the minimum bounds by one
            // lets the pixel just before the region's min edge still count as inside.
            final int floorCenX = (int)Math.floor(cenX);
            final int floorCenY = (int)Math.floor(cenY);
            final Side sideX =
                    Side.determineSide(floorCenX,
                            viewRegion.getMinX() - 1.0,
                            viewRegion.getMaxX());
            final Side sideY =
                    Side.determineSide(floorCenY,
                            viewRegion.getMinY() - 1.0,
                            viewRegion.getMaxY());
            //if contains, then just draw point
            if(sideX.isInside() && sideY.isInside()) {
                g.fillRect(floorCenX, floorCenY, 1, 1);
            } else { //outside region
                // Width is needed only for markers, so it is read just here.
                final double width = info.getEndX(probeIndex) -
                        info.getStartX(probeIndex);
                //intersects if it spills over one of the 2 sides
                drawOutsideProbeIfRequested(xLegSize, sideX, sideY,
                        cenX, cenY,
                        width);

            }
        }

    }

    /**
     * Determine the radius to use for the spots based on the
     * number of probes in a region vs the area of that region.
     * The goal of this method is to find region of where the
     * gaps between the probe spots start being too little to comfortably
     * see the separate spots.
     * @param info the probe info
     * @param viewRegion the size of the view region
     * @param scale the scale used used to transform to screen coordinates
     * @return the spot radius to use for the probe spots
     */
    private double determineCircleRad(Info info,
                                     Rectangle2D viewRegion,
                                     double scale) {
        // Counts probes whose x and y fall within the half-open ranges [min, max).
        int count = 0;
        final double lowX = viewRegion.getMinX();
        final double lowY = viewRegion.getMinY();
        final double highX = viewRegion.getMaxX();
        final double highY = viewRegion.getMaxY();
        final double size = info.size();
        for(int i = 0;i<size;i++) {
            final double x = info.getX(i);
            final double y = info.getY(i);
            if(lowX <= x && x < highX && lowY <= y && y < highY) {
                count++;
            }
        }
        // Solves count·π·r² = 5% of the area for r. With area 500000 and 1000 probes, r is about
        // 2.82, capped to 2.0 at scale 1. With 100000 probes r is about 0.28, under 0.5, so points
        // are used. A count of zero divides to infinity and yields the cap.
        final double regionArea = viewRegion.getWidth()*viewRegion.getHeight();
        double occupancyGoal = 0.05;
        return Math.min(2.0*scale,
                Math.sqrt(regionArea*occupancyGoal/(Math.PI*count)));
    }


}
