package legacy.bd.nexus.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.ui.continuous.ViewElementAdapter;
import legacy.bd.util.Fun;

public class ChromosomeVisualElement extends ViewElementAdapter<Void> {
    private static final Stroke STROKE = new BasicStroke(1.0f);
    // how transparent should the event colors be, 0 = transparent, 1 = opaque
    private static final float ALPHA = 0.6f;
    private static final int CAP_HEIGHT = 10; // pixels used to draw the "rounded" ends
    private static final double VIEW_MIN_PADDING = 20; // pixels added past the viewport rect
    private static final double VIEW_MAX_PADDING = 20; // pixels added past the viewport rect
    /**
     * Any positive copy-number value uses the up colour; zero and negatives use down, though zero
     * values are never drawn.
     */
    public static final Fun<Integer, Color> CN_COLORS = val -> {
        return (val > 0) ? ColorViewSettings.getInstance().up : ColorViewSettings.getInstance().down;
    };
    public static final Fun<Integer, Color> ALLELE_COLORS = val -> {
        switch(val) {
        case 0:
            return UIConstants.MISSING_COLOR;
        case 1:
            return UIConstants.HOMOZYGOUS_COLOR;
        case 3:
            return UIConstants.ALLELE_IMBALANCE_COLOR;
        default:
            // Allele values other than 0, 1 and 3 paint fully transparent.
            return new Color(0, 0, 0, 0);
        }	
    };

    private final ChromosomeUpdPaintFactory updPaintFactory = new ChromosomeUpdPaintFactory();
    private final ChromosomeInfo info;
    private ValuedRegionList<Integer> calls; // CNEvents
    private ValuedRegionList<Integer> snpCalls; // SNP Events
    private final CShape[] shapes;

    // ********************************************************************************************
    // Implementation is in turn complicated because the frame, bands, and events must be clipped so that only a single
    // polygon is drawn on screen.  To accomplish this, the screen clipping is turned on around drawing of the bands and
    // the events.
    private boolean drawHorizontal = false; // should the chromosome be drawn horizontally
    private boolean drawText = false; // should the chromosome name be drawn

    // call this function to determine which events to draw, by default all events are drawn
    // Subclasses should override this if some other behavior is required
    public boolean includeEvent(boolean cN, int callIndex, ValuedRegion<Integer> call) {
        return true;
    }

    // --------------------------------------------------------------------------------------------
    // constructiong
    public ChromosomeVisualElement(ChromosomeInfo cinfo, ValuedRegionList<Integer> ccalls, boolean isCN) {
        info = cinfo;
        if (isCN) {
            calls = ccalls;
        } else {
            snpCalls = ccalls;
        }
        shapes = generateShapes(info);
    }

    // special protected constructor used to create these elements
    protected ChromosomeVisualElement(
            ChromosomeInfo cinfo,
            boolean horizontal,
            ValuedRegionList<Integer> ccalls,
            ValuedRegionList<Integer> snpCalls,
            boolean drawText) {
        info = cinfo;
        calls = ccalls;
        this.snpCalls = snpCalls;
        shapes = generateShapes(info);
        this.drawText = drawText;
        drawHorizontal = horizontal;
    }

    private ChromosomeVisualElement(ChromosomeInfo cinfo) {
        info = cinfo;
        calls = null;
        shapes = generateShapes(info);
    }

    public ChromosomeVisualElement(ChromosomeInfo cinfo, boolean horizontal) {
        this(cinfo);
        drawHorizontal = horizontal;
    }
    // --------------------------------------------------------------------------------------------

    public void setCalls(ValuedRegionList<Integer> calls) {
        this.calls = calls;
    }

    public void setSnpCalls(ValuedRegionList<Integer> calls) {
        snpCalls = calls;
    }

    public ChromosomeInfo info() {
        return info;
    }

    private static CShape[] generateShapes(ChromosomeInfo info) {
        CShape[] shapes;
        // With no band data the whole chromosome is one rounded NormalShape from 0 to info.size.
        if (info.bands.length == 0) {
            shapes = new CShape[] { new NormalShape(0, info.size) };
        } else {
            List<CShape> allShapes = new ArrayList<>(info.bands.length);

            // Bands are consumed in runs: each pass of the loop advances i by one or two (acen
            // pair, stalk) or by a whole run of ordinary bands, so i always moves forward and the
            // loop ends.
            for (int i = 0; i < info.bands.length; ) {
                ChromosomeInfo.Band b = info.bands[i];
                switch (b.type) {
                case ChromosomeInfo.STALK: // stalk
                    allShapes.add(new StalkShape(b.start, b.end));
                    i += 1;
                    break;

                case ChromosomeInfo.ACEN: // centromere
                    // must see another in sequence to create the shape, peek into the next item
                    if (i + 1 < info.bands.length && info.bands[i + 1].type == ChromosomeInfo.ACEN) {
                        allShapes.add(new AcenShape(b.start, info.bands[i + 1].end, b.end));
                        i += 2; // consume both items
                    } else {
                        // if we don't see a second, we get a shae where the center of the shape is determined from the
                        // start/end
                        allShapes.add(new AcenShape(b.start, b.end, (b.start + b.end) / 2.0));
                        i += 1;
                    }
                    break;

                default:
                    // scan forward until we hit an acen or stalk or the end of the list
                    while (i < info.bands.length
                            && info.bands[i].type != ChromosomeInfo.ACEN
                            && info.bands[i].type != ChromosomeInfo.STALK) {
                        i += 1;
                    }
                    // A run of ordinary bands becomes one NormalShape from the first band's start
                    // to the last band's end; i - 1 is the last band before the acen/stalk that
                    // stopped the scan (or the final band).
                    allShapes.add(new NormalShape(b.start, info.bands[i - 1].end));
                }
            }
            shapes = new CShape[allShapes.size()];
            allShapes.toArray(shapes);
        }
        return shapes;
    }

    @Override
    public Rectangle2D boundingBox() {
        if (drawHorizontal) {
            return new Rectangle2D.Double(0, 0, info.size, 1);
        } else {
            return new Rectangle2D.Double(0, 0, 1, info.size);
        }
    }

    @Override
    public void paint(Graphics2D g, AffineTransform view, Rectangle viewRect, Rectangle updateRegion) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Only scale and translate are supported; the shape math reads scale and translate
        // components directly.
        if (view.getShearX() != 0 || view.getShearY() != 0) {
            throw new IllegalStateException("Not yet implemented for general transformations");
        }

        // This element draws all its content inside a single clip with a few pixels of padding around the view.
        AffineTransform oldTransform = g.getTransform();
        double sx, tx, sy, ty;
        double viewMin, viewMax;
        if (drawHorizontal) {
            // rotate so we just have to deal with vertical coordinates from here out
            g.transform(new AffineTransform(0, 1, 1, 0, 0, 0));
            sy = view.getScaleX();
            ty = view.getTranslateX();
            sx = view.getScaleY();
            tx = view.getTranslateY();
            viewMin = viewRect.getMinX() - VIEW_MIN_PADDING;
            viewMax = viewRect.getMaxX() + VIEW_MAX_PADDING;
        } else {
            sx = view.getScaleX();
            tx = view.getTranslateX();
            sy = view.getScaleY();
            ty = view.getTranslateY();
            viewMin = viewRect.getMinY() - VIEW_MIN_PADDING;
            viewMax = viewRect.getMaxY() + VIEW_MAX_PADDING;
        }

        Shape ch = getOutline(sx, tx, sy, ty, viewMin, viewMax);
        Stroke oldStroke = g.getStroke();

        Shape oldClip = g.getClip();
        // Bands and calls are clipped to the outline so their square rectangles take the rounded
        // and pinched chromosome shape.
        g.clip(ch);

        drawBands(g, sx, tx, sy, ty, viewMin, viewMax);

        // SNP Events
        if (snpCalls != null) {
            // SNP calls are painted first so copy-number calls land on top of them.
            drawCalls(snpCalls, false, g, sx, tx, sy, ty, viewMin, viewMax);
        }

        // CNEvents
        if (calls != null) {
            drawCalls(calls, true, g, sx, tx, sy, ty, viewMin, viewMax);
        }

        // The clip is restored before the outline is stroked so the border is not cut in half by
        // its own clip.
        g.setClip(oldClip);

        // chromosome text
        if (drawText) {
            drawText(g, view, viewRect);
        }

        g.setColor(new Color(0.45f, 0.45f, 0.45f));
        g.setStroke(STROKE);
        g.draw(ch);

        // reset the transform and stroke
        g.setTransform(oldTransform);
        g.setStroke(oldStroke);
    }

    // must have vertical line drawing setup before drawing text
    private void drawText(Graphics2D g, AffineTransform view, Rectangle viewRect) {
        AffineTransform oldTrans = new AffineTransform(g.getTransform());
        // drawText is called while the transform is already swapped back to vertical for
        // horizontal drawing; this second swap restores screen orientation for the text.
        g.transform(new AffineTransform(0, 1, 1, 0, 0, 0));

        double sx = view.getScaleX();
        double tx = view.getTranslateX();
        double sy = view.getScaleY();
        double ty = view.getTranslateY();
        double top = ty;
        double bottom = ty + sy;
        // The font size is 23 percent of the view rectangle's height, rounded up.
        g.setFont(new Font(g.getFont().getName(), Font.PLAIN, (int) Math.ceil(viewRect.getHeight() * 0.23)));
        FontRenderContext frc = g.getFontRenderContext();
        Font f = g.getFont();

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        for (int i = 0; i < info.bands.length; i++) {
            double left = Math.max(viewRect.getMinX(), tx + sx * info.bands[i].start);
            double right = Math.min(viewRect.getMaxX(), tx + sx * info.bands[i].end);

            Rectangle2D rect = f.getStringBounds(info.bands[i].name, frc);
            // A band name is only drawn when it fits with a 10 percent margin within the visible
            // part of the band.
            if (1.1 * rect.getWidth() < right - left) {
                Point2D p = center(rect, left, top, right, bottom);
                g.setColor(bandTextColor(info.bands[i].type));
                g.drawString(info.bands[i].name, (float) p.getX(), (float) p.getY());
            }
        }

        g.setTransform(oldTrans);
    }

    /**
     * Returns the baseline origin that centres the string bounds inside the box; string bounds are
     * relative to the baseline, so their midpoint is subtracted.
     */
    private Point2D center(Rectangle2D rect, double left, double top, double right, double bottom) {
        // center x
        double midX1 = (rect.getMinX() + rect.getMaxX()) / 2;
        double midX2 = (left + right) / 2;
        double x = midX2 - midX1;

        // center y
        double midY1 = (rect.getMinY() + rect.getMaxY()) / 2;
        double midY2 = (top + bottom) / 2;
        double y = midY2 - midY1;

        return new Point2D.Double(x, y);
    }

    public Fun<Integer, Color> getCallMapping(boolean isCN) {
        return isCN ? CN_COLORS : ALLELE_COLORS;
    }

    private void drawCalls(
            ValuedRegionList<Integer> calls,
            boolean isCN,
            Graphics2D g,
            double sx,
            double tx,
            double sy,
            double ty,
            double viewMin,
            double viewMax) {
        // draw the call regions
        Paint oldPaint = g.getPaint();
        Composite oldComposite = g.getComposite();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, ALPHA));
        double left = tx;
        double width = sx;
        double top = ty;
        int callIndex = 0;
        for (ValuedRegion<Integer> call : calls) {
            // Each call is widened by half a unit on both sides so a region with start equal to
            // end still covers one full unit, e.g. start 10, end 10 at sy 2 spans 19 to 21 pixels.
            double y1 = sy * (call.start() - 0.5) + ty;
            double y2 = sy * (call.end() + 0.5) + ty;
            // callIndex is incremented on every path, skipped calls included, so includeEvent
            // always sees each call's position in the list.
            if (call.getValue() == 0 || y1 > viewMax || y2 < viewMin || !includeEvent(isCN, callIndex, call)) {
                callIndex++;
                continue; // nothing to draw, or it's off-screen
            }
            // Clamping to the padded view keeps huge rectangles from being built when zoomed far
            // in.
            y1 = Math.max(y1, viewMin);
            y2 = Math.min(y2, viewMax);

            // Needs to be a filled rectangle
            Rectangle2D.Double rect = new Rectangle2D.Double(left, y1, width, (y2 - y1));

            // the fill paint depends on the coloring mode, tiling vs gradient
            int callValue = call.getValue();
            Paint gp;
            if (updPaintFactory.isUpdEvent(isCN, callValue)) {
                gp = updPaintFactory.newUpdPaint(drawHorizontal, left, width, top, callValue);
            } else {
                Fun<Integer, Color> callColors = isCN ? CN_COLORS : ALLELE_COLORS;
                Color outerColor = callColors.eval(callValue);
                Color innerColor = getSpecular(outerColor);
                // The gradient depends only on x, so one paint runs from the outer colour at the
                // left edge through the lightened centre and back.
                gp = newBasicGradientPaint((float) left, (float) top, outerColor, (float) (left + width / 2), (float) top, innerColor);
            }
            g.setPaint(gp);

            // fill the rect
            g.fill(rect);
            callIndex++;
        }
        g.setComposite(oldComposite);
        g.setPaint(oldPaint);
    }

    private void drawBands(Graphics2D g, double sx, double tx, double sy, double ty, double viewMin, double viewMax) {
        Paint paint = g.getPaint();
        // Chromosome band gradient paint is (mostly) constant because the bg is always drawn from (tx, ty) and always has
        // width sx
        double left = tx;
        double width = sx;
        float p1 = (float) left, p2 = (float) ty, p3 = (float) (left + width / 2), p4 = (float) ty;

        // Set up bg rect
        Rectangle2D.Double r = new Rectangle2D.Double(tx, ty, sx, sy * info.size);
        Color lastColor = null;
        Color lastSpecular = null;
        for (int i = 0; i < info.bands.length; i++) {
            double top = sy * info.bands[i].start + ty;
            double bottom = sy * info.bands[i].end + ty;
            // Bands wholly outside the padded view range are skipped.
            if (top > viewMax || bottom < viewMin) {
                continue; // nothing to draw, or it's off-screen
            }
            top = Math.max(top, viewMin);
            bottom = Math.min(bottom, viewMax);

            // set the shape and paint for filling
            r.setFrame(left, top, width, bottom - top);
            Color color = bandColor(info.bands[i].type);
            Color specular = getSpecular(color);
            // A new gradient is only created when the band colour changes, since neighbouring
            // bands often share a type.
            if (!color.equals(lastColor) || !specular.equals(lastSpecular)) {
                Paint gp = newBasicGradientPaint(p1, p2, color, p3, p4, specular);
                g.setPaint(gp);
                lastColor = color;
                lastSpecular = specular;
            }

            // fill the rect
            g.fill(r);
        }
        g.setPaint(paint);
    }

    // --------------------------------------------------------------------------------------------
    // band colors
    private static final int BAND_VALUE[] = { 0, 25, 50, 75, 100 };
    private static final int BAND_COLOR[] = { 245, 217, 153, 102, 0 };
    private static final Color GVAR_COLOR = new Color(224, 224, 224);
    private static final Color ACEN_COLOR = new Color(112, 128, 144);
    private static final Color STALK_COLOR = new Color(112, 128, 144);

    private static Color bandTextColor(int bandValue) {
        switch (bandValue) {
        case ChromosomeInfo.ACEN: // centromere
        case ChromosomeInfo.STALK: // stalk
        case ChromosomeInfo.GVAR: // gvar
            return new Color(0, true); // transparent
        default: {
            Color bandColor = bandColor(bandValue);
            // Text is black on light bands and white on dark ones so band names stay readable.
            if (bandColor.getRed() > 128) {
                return Color.BLACK;
            } else {
                return Color.WHITE;
            }
        }
        }
    }

    // returns the color of band
    public static Color bandColor(int bandValue) {
        switch (bandValue) {
        case ChromosomeInfo.STALK: // stalk
            return STALK_COLOR;
        case ChromosomeInfo.ACEN: // centromere
            return ACEN_COLOR;
        case ChromosomeInfo.GVAR: // gvar
            return GVAR_COLOR;
        default:
            break;
        }
        // otherwise the color is just determined by the value with white as 0 and black as 100

        // detect if the exact color is in the lookup table
        int ind = Arrays.binarySearch(BAND_VALUE, bandValue);
        int color;
        if (ind >= 0) {
            color = BAND_COLOR[ind];
        } else { // compute requested color from surrounding values
            ind = -ind - 1; // binarySearch negative index result ((-ind) - 1) is retransformed (-ind = ind + 1)
            // Values above 100 fall back to black; values below 0 that are not a special type take
            // the first table entry.
            if (ind >= BAND_COLOR.length) {
                color = 0; // fall back to black
            } else if (ind == 0) {
                color = BAND_COLOR[0];
            } else {
                double slope = (double) (BAND_COLOR[ind] - BAND_COLOR[ind - 1])
                        / (BAND_VALUE[ind] - BAND_VALUE[ind - 1]);
                color = (int) Math.round(BAND_COLOR[ind - 1] + slope * (bandValue - BAND_VALUE[ind - 1]));
            }
        }
        return new Color(color, color, color);
    }

    // --------------------------------------------------------------------------------------------

    public static Color getSpecular(Color c) {
        // Blends the colour three parts white to one part colour, e.g. red 0 becomes (0 + 765) / 4
        // = 191.
        int k = 3; // specular value of white and this is the multiplier
        int r = (c.getRed() + (k * 255)) / (k + 1);
        int g = (c.getGreen() + (k * 255)) / (k + 1);
        int b = (c.getBlue() + (k * 255)) / (k + 1);
        return new Color(Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
    }

    // Creates a paint for the bg rectangle
    private Paint newBasicGradientPaint(float x1, float y1, Color color, float x2, float y2, Color specular) {
        float[] fractions = new float[] { 0, 0.45f, 0.55f, 1 };
        Color[] colors = new Color[] { color, specular, specular, color };
        // The end point is mirrored about (x2, y2), so the paint covers the full width: colour at
        // the left, specular at 45-55 percent, colour again at the right.
        return new LinearGradientPaint(x1, y1, x1 + 2 * (x2 - x1), y2, fractions, colors);
    }

    // returns the polygon of the round ended chromosome drawing to clip to
    private Shape getOutline(double sx, double tx, double sy, double ty, double viewMin, double viewMax) {
        Path2D.Double p = new Path2D.Double();

        int firstShape;
        // Skip leading shapes that lie wholly outside the padded view range.
        for (firstShape = 0; firstShape < shapes.length && shapes[firstShape].isOutOfView(
                sy, ty, viewMin, viewMax); firstShape++) {
        }
        if (firstShape < shapes.length) {
            int lastShape;
            // The loop stops one past the first shape that is out of view, so after the decrement
            // lastShape is the last in-view shape of the first visible run.
            for (lastShape = firstShape + 1; lastShape < shapes.length && !shapes[lastShape - 1].isOutOfView(
                    sy, ty, viewMin, viewMax); lastShape++) {
            }
            lastShape = lastShape - 1;

            // The outline is traced down the left edges and back up the right edges in reverse, so
            // the path forms one closed polygon used as the clip.
            for (int s = firstShape; s <= lastShape; s++) {
                shapes[s].addLeftEdge(p, sx, tx, sy, ty, viewMin, viewMax, s == firstShape, s == lastShape);

            }
            for (int s = lastShape; s >= firstShape; s--) {
                shapes[s].addRightEdge(p, sx, tx, sy, ty, viewMin, viewMax, s == firstShape, s == lastShape);
            }
        }
        // When no shape is in view the path stays empty and the clip covers nothing.
        p.closePath();

        return p;
    }

    // ********************************************************************************************
    // constants and bezier control points (converges to (x1,y2))
    //          x1,y1
    //
    //
    //              - - - - - - x2,y2
    //
    //
    private static abstract class CShape {
        private static final double CS = 0.5522847498307933; // a good constant to use
        private static final double PCS = 0.7761423749153966; // control point strength

        public final double top;
        public final double bottom;

        CShape(double t, double b) {
            top = t;
            bottom = b;
        }

        // checks if the bands is on the view
        boolean isOutOfView(double sy, double ty, double viewMin, double viewMax) {
            return sy * top + ty > viewMax || sy * bottom + ty < viewMin;
        }

        void curveTo(Path2D.Double p, double x2, double y2) {
            Point2D pt = p.getCurrentPoint();
            double x1 = pt.getX();
            double y1 = pt.getY();
            double dx = x2 - x1;
            double dy = y2 - y1;
            // The control points are placed so the curve leaves along one axis and arrives along
            // the other, giving a quarter-ellipse corner; PCS is CS scaled for that purpose.
            if (dx * dy > 0) { // gotta identical signs, reversed 2nd control point
                p.curveTo(x1, y1 + PCS * dy, x2 - PCS * dx, y2, x2, y2);
            } else { // standard, opposite signs, 1st control point inverted
                p.curveTo(x1 + PCS * dx, y1, x2, y2 - PCS * dy, x2, y2);
            }
        }

        protected abstract void addLeftEdge(
                Path2D.Double p,
                double sx,
                double tx,
                double sy,
                double ty,
                double viewMin,
                double viewMax,
                boolean isFirst,
                boolean isLast);

        protected abstract void addRightEdge(
                Path2D.Double p,
                double sx,
                double tx,
                double sy,
                double ty,
                double viewMin,
                double viewMax,
                boolean isFirst,
                boolean isLast);
    }

    // standard band, curved top and bottom
    private static class NormalShape extends CShape {

        NormalShape(double t, double b) {
            super(t, b);
        }

        @Override
        protected void addLeftEdge(
                Path2D.Double p,
                double sx,
                double tx,
                double sy,
                double ty,
                double viewMin,
                double viewMax,
                boolean isFirst,
                boolean isLast) {
            // compute necessary mappings for this band
            double t = Math.max(viewMin, sy * top + ty); // pixel in frame of this band's top
            double b = Math.min(viewMax, sy * bottom + ty); // pixel in frame of this band's bottom
            double left = tx;
            double center = tx + sx / 2.0;

            if (isFirst) {
                // rounded cap
                p.moveTo(center, t);
                curveTo(p, left, t + capHeight(sy, isLast));
            }

            if (isLast) {
                // The bottom end is rounded and moved up one pixel so the cap stays inside the
                // clip and stroke.
                double actualB = Math.round(b) - 1;
                p.lineTo(left, actualB - capHeight(sy, isFirst));
                curveTo(p, center, actualB);
            } else {
                p.lineTo(left, b);
            }
        }

        @Override
        protected void addRightEdge(
                Path2D.Double p,
                double sx,
                double tx,
                double sy,
                double ty,
                double viewMin,
                double viewMax,
                boolean isFirst,
                boolean isLast) {
            // compute necessary mappings for this band
            double t = Math.max(viewMin, sy * top + ty); // pixel in frame of this band's top
            double b = Math.min(viewMax, sy * bottom + ty); // pixel in frame of this band's bottom
            double right = tx + sx;
            double center = tx + sx / 2.0;

            if (isLast) {
                curveTo(p, right, b - capHeight(sy, isFirst));
            }

            if (isFirst) {
                p.lineTo(right, t + capHeight(sy, isLast));
                curveTo(p, center, t);
            } else {
                p.lineTo(right, t);
            }
        }

        private double capHeight(double sy, boolean isBothFirstAndLast) {
            // The cap is at most CAP_HEIGHT pixels, and at most half the shape's height when one
            // shape has both caps, so the two curves never overlap.
            return Math.min(CAP_HEIGHT, (sy * (bottom - top)) / (isBothFirstAndLast ? 2 : 1));
        }
    }

    // Cenromere, the centromere band is divided into a double band.  The first is pointy
    // at the bottom the second is pointy at the top.  This creates what looks like a diamond (when put together)
    private static class AcenShape extends CShape {
        private static final double CENTER_LOC = 0.48; // point location relative to width of band, 0 to 1
        public final double center;

        AcenShape(double t, double b, double c) {
            super(t, b);
            center = c;
        }

        @Override
        protected void addLeftEdge(
                Path2D.Double p,
                double sx,
                double tx,
                double sy,
                double ty,
                double viewMin,
                double viewMax,
                boolean isFirst,
                boolean isLast) {
            // compute necessary mappings for this band
            double t = Math.max(viewMin, sy * top + ty); // pixel in frame of this band's top
            double b = Math.min(viewMax, sy * bottom + ty); // pixel in frame of this band's bottom
            // The pinch point is clamped between the clipped top and bottom so the outline stays
            // monotonic when the view cuts through the diamond.
            double c = Math.max(t, Math.min(b, sy * center + ty)); // pixel in frame of this band's center(ish)
            double left = tx;
            // The left pinch stops at 48 percent of the width and the right at 52 percent, leaving
            // a thin waist instead of a single point.
            double m = tx + sx * CENTER_LOC;
            if (isFirst) {
                p.moveTo(left, t);
            }
            p.lineTo(m, c);
            p.lineTo(left, b);
        }

        @Override
        protected void addRightEdge(
                Path2D.Double p,
                double sx,
                double tx,
                double sy,
                double ty,
                double viewMin,
                double viewMax,
                boolean isFirst,
                boolean isLast) {
            // compute necessary mappings for this band
            double t = Math.max(viewMin, sy * top + ty); // pixel in frame of this band's top
            double b = Math.min(viewMax, sy * bottom + ty); // pixel in frame of this band's bottom
            double c = Math.max(t, Math.min(b, sy * center + ty)); // pixel in frame of this band's center(ish)
            double right = tx + sx;
            double m = tx + sx * (1 - CENTER_LOC);
            if (isLast) {
                p.lineTo(right, b);
            }
            p.lineTo(m, c);
            p.lineTo(right, t);
        }
    }

    // this band represents a stalk on the chromosome
    private static class StalkShape extends CShape {
        private static final double INSCALE = 0.2;

        StalkShape(double t, double b) {
            super(t, b);
        }

        @Override
        protected void addLeftEdge(
                Path2D.Double p,
                double sx,
                double tx,
                double sy,
                double ty,
                double viewMin,
                double viewMax,
                boolean isFirst,
                boolean isLast) {
            // compute necessary mappings for this band
            double t = Math.max(viewMin, sy * top + ty); // pixel in frame of this band's top
            double b = Math.min(viewMax, sy * bottom + ty); // pixel in frame of this band's bottom
            double left = tx;
            // The stalk's inset slope is capped at 10 percent of its visible height so short
            // stalks still look narrowed.
            double insetOffset = Math.min(sx * INSCALE / 2.0, 0.1 * (b - t));
            final double m = tx + INSCALE * sx;
            if (isFirst) {
                p.moveTo(left, t);
            }
            p.lineTo(m, t + insetOffset);
            p.lineTo(m, b - insetOffset);
            p.lineTo(left, b);
        }

        @Override
        protected void addRightEdge(
                Path2D.Double p,
                double sx,
                double tx,
                double sy,
                double ty,
                double viewMin,
                double viewMax,
                boolean isFirst,
                boolean isLast) {
            // compute necessary mappings for this band
            double t = Math.max(viewMin, sy * top + ty); // pixel in frame of this band's top
            double b = Math.min(viewMax, sy * bottom + ty); // pixel in frame of this band's bottom
            double right = tx + sx;
            double insetOffset = Math.min(sx * INSCALE / 2.0, 0.1 * (b - t));
            double m = tx + (1 - INSCALE) * sx;
            if (isLast) {
                p.lineTo(right, b);
            }
            p.lineTo(m, b - insetOffset);
            p.lineTo(m, t + insetOffset);
            p.lineTo(right, t);
        }
    }
}
