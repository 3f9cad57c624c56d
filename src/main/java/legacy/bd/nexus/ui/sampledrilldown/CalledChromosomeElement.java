package legacy.bd.nexus.ui.sampledrilldown;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.ui.ChromosomeVisualElement;
import legacy.bd.nexus.ui.ColorViewSettings;
import legacy.bd.ui.continuous.ViewElementAdapter;
import legacy.bd.util.Fun;

/**
 * View element for rendering calls in a chromosome.  This render amplifications
 * and deletions as series of line segments protruding from the chromosome.
 *
 *
 */
public class CalledChromosomeElement extends ViewElementAdapter {

	// Values for changing line thickness of drawn calls
	public static enum CalledEventSize {
		/**
		 * Each size sets the thickness of one tick (strokeSize) and how far a triangle overhangs a
		 * short region on each side (triangleWidthIncrement). With the base values: Small is 4 and
		 * 2, Medium is 5 and 3, Large is 6 and 4.
		 */
		Small {
			@Override public double strokeSize() {
				return BASE_STROKE_SIZE;
			}
			@Override public double triangleWidthIncrement() {
				return BASE_TRIANGLE_WIDTH_INCREMENT;
			}
		},
		Medium {
			@Override public double strokeSize() {
				return BASE_STROKE_SIZE + BASE_TRIANGLE_WIDTH_INCREMENT / 2;
			}
			@Override public double triangleWidthIncrement() {
				return BASE_TRIANGLE_WIDTH_INCREMENT + 1;
			}
		},
		Large {
			@Override public double strokeSize() {
				return BASE_STROKE_SIZE + BASE_TRIANGLE_WIDTH_INCREMENT;
			}
			@Override public double triangleWidthIncrement() {
				return BASE_TRIANGLE_WIDTH_INCREMENT + 2;
			}
		};
		public abstract double strokeSize();
		public abstract double triangleWidthIncrement();
	}

	/**
	 * This is a mutable static, so reassigning it changes the default for every Preferences
	 * created afterwards and for valueOfSavedPreference.
	 */
	public static CalledEventSize DEFAULT_EVENT_SIZE = CalledEventSize.Small;

	/**
	 * The enum constants read these values only when a method is called, so declaring them after
	 * the enum is fine.
	 */
	private static final double BASE_STROKE_SIZE = 4f;
	private static final double BASE_TRIANGLE_WIDTH_INCREMENT = 2;

	// Contains general preferences for the element which various subclasses
	// can use and access via getPreferences()
	public static class Preferences {

		// A color map going from a CallType to a Call value to a Color
		private ArrayList<HashMap<Integer, Color>> colorMap =
			new ArrayList<HashMap<Integer, Color>>(Arrays.asList(
			// One map for each call type
			new HashMap<Integer, Color>(),
			new HashMap<Integer, Color>(),
			new HashMap<Integer, Color>()));

		private CalledEventSize eventSize = DEFAULT_EVENT_SIZE;

		public void setCallColor(int callType, int callValue, Color color) {
			// callType must be 0, 1 or 2, because only three maps exist; any other value throws
			// IndexOutOfBoundsException.
			colorMap.get(callType).put(callValue, color);
		}

		public Color getCallColor(int callType, int callValue) {
			// A call value with no stored color is drawn black. An out-of-range callType throws
			// instead of falling back to black.
			Color color = colorMap.get(callType).get(callValue);
			return color == null ? Color.BLACK : color;
		}

		public void setEventSize(CalledEventSize eventSize) {
			this.eventSize = eventSize;
		}

		public CalledEventSize getEventSize() {
			return eventSize;
		}

	}

	/**
	 * Maps a saved name back to a size. A null, unknown or differently cased name yields
	 * DEFAULT_EVENT_SIZE rather than throwing, unlike CalledEventSize.valueOf.
	 */
	public static CalledEventSize valueOfSavedPreference(String name) {
		CalledEventSize result = DEFAULT_EVENT_SIZE;
		for(CalledEventSize value: CalledEventSize.values()) {
			if(value.name().equals(name)) {
				result = value;
				break;
			}
		}
		return result;
	}
	/**
	 * Overridden to return true to include the event in the view
	 * @param callType The call type of the event: 0 for CN calls, 1 for SNP calls or 2 for sequence variant calls
	 * @param callIndex The index of the event into the set of events of the given call type on the same chromosome sorted by position
	 * @param call Called event
	 */
	public boolean includeEvent(int callType, int callIndex, ValuedRegion<Integer> call) {
		return true;
	}

	/**
	 * Should be called if the display properties change (i.e. colors) and will
	 * force this element to repaint.
	 */
	public void repaint() {
		broadcast(true);
	}

	// Set this to enable painting SNP data
	private boolean paintSnpCalls = false;
	public void setPaintSnpCalls(boolean value) { paintSnpCalls = value; }
	public boolean getPaintSnpCalls() { return paintSnpCalls; }

	// Number of pixels to offset ends of called regions from the chromosome
	private int callSpacing = 6;
	public void setCallSpacing(int value) { callSpacing = value; }
	protected int getCallSpacing() {return callSpacing;}


	ChromosomeVisualElement chrom;

	private ValuedRegionList<Integer> calls;

	// Contains sequence variant calls
	private final ValuedRegionList<Integer> seqVarCalls;

	// Since this class adds snpCalls to its ChromosomeVisualElement field, we
	// also have to keep them for handling the calls directly ourselves.  So we
	// must do most of what ChromosomeVisualElement does as well as our work.
	private ValuedRegionList<Integer> snpCalls;

	// Values for our paint() method
	protected final Preferences preferences;

	// True for horizontal mode
	protected final boolean horizontal;

	public CalledChromosomeElement(ChromosomeInfo chromInfo, ValuedRegionList<Integer> chromCalls) {
		this(chromInfo, chromCalls, false);
	}

	public CalledChromosomeElement(ChromosomeInfo chromInfo, ValuedRegionList<Integer> chromCalls, boolean isHorizontal) {
		this(chromInfo, chromCalls, isHorizontal, false);
	}

	public CalledChromosomeElement(ChromosomeInfo chromInfo, ValuedRegionList<Integer> chromCalls, boolean isHorizontal, boolean drawText) {
		// Passing null for snpCalls so that it doesn't draw them.
		// snpCalls are NOT rendered in horizontal mode
		this(chromInfo, chromCalls, null, null, isHorizontal, drawText, new Preferences());
	}

	public CalledChromosomeElement(ChromosomeInfo chromInfo,
		ValuedRegionList<Integer> chromCalls,
		ValuedRegionList<Integer> snpCalls,
		ValuedRegionList<Integer> seqVarCalls,
		boolean isHorizontal,
		boolean drawText,
		Preferences preferences
	) {

		this.horizontal = isHorizontal;
		// Calls are passed as null here and supplied later through setSelectedCalls. The anonymous
		// subclass sends the chromosome element's filtering back to includeEvent, mapping CN to
		// type 0 and SNP to type 1, so one override controls filtering for both painters.
		chrom = new ChromosomeVisualElement(
				chromInfo,
				horizontal,
				null,
				snpCalls,
				drawText) {

			@Override public boolean includeEvent(boolean cN, int callIndex, ValuedRegion<Integer> call) {
				int callType = cN ? CallDetails.CALL_TYPE_CN : CallDetails.CALL_TYPE_SNP;
				return CalledChromosomeElement.this.includeEvent(callType, callIndex, call);
			}

		};

		this.calls = chromCalls;
		this.snpCalls = snpCalls;
		this.seqVarCalls = seqVarCalls;
		this.preferences = preferences;
	}

	/**
	 * The list is kept here and also handed to chrom, so the painters in this class and chrom draw
	 * the same selection. Bypassing this setter would let the two get out of sync.
	 */
	public void setSelectedCalls(ValuedRegionList<Integer> selected) {
		calls = selected;
		chrom.setCalls(calls);
	}

	public void setSelectedSnpCalls(ValuedRegionList<Integer> selected) {
		snpCalls = selected;
		chrom.setSnpCalls(snpCalls);
	}

	@Override
	public Rectangle2D boundingBox() {
		return chrom.boundingBox();
	}

	public ChromosomeInfo info() {
		return chrom.info();
	}

	@Override
	public void paint(
		Graphics2D g,
		AffineTransform global2view,
		Rectangle viewRectangle, Rectangle updateRegion) {
		// The chromosome itself is painted first so that the calls drawn afterwards sit on top of
		// it.
		chrom.paint(g, global2view, viewRectangle, updateRegion);
		if(horizontal) {
			paintHorizontal(g, global2view, viewRectangle);
			if(seqVarCalls != null) {
				paintHorizontalSeqVar(g, global2view, updateRegion);
			}
		} else {
			paintVertical(g, global2view, calls, CallDetails.CALL_TYPE_CN);
			if(snpCalls != null && paintSnpCalls) {
				paintVertical(g, global2view, snpCalls, CallDetails.CALL_TYPE_SNP);
			}
			if(seqVarCalls != null) {
				paintVerticalSeqVar(g, global2view, updateRegion);
			}
		}
	}

	private void paintHorizontal(Graphics2D g, AffineTransform global2view, Rectangle viewRectangle) {

		double sx = global2view.getScaleX();
		double tx = global2view.getTranslateX();

		double sy = global2view.getScaleY();
		double ty = global2view.getTranslateY();

		double topEdge = ty;
		double bottomEdge = sy + ty;

		// Start and end of the region that is visible in the view
		double minRegionStart = sx == 0? 0 : (viewRectangle.getMinX() - tx) / sx - 0.5;
		double maxRegionEnd = sx == 0? 0 : (viewRectangle.getMaxX() - tx) / sx + 0.5;

		// Copy hints and set some new ones
		RenderingHints hints = g.getRenderingHints();
		double strokeSize = preferences.getEventSize().strokeSize();
		double triangleSize = preferences.getEventSize().triangleWidthIncrement();
		g.setStroke(new BasicStroke((float) strokeSize, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Spacing to add between start for a second row of ticks (one for "down" and one for "up")
		int spacing = ((int) strokeSize) + 1;

		int chr = -1;
		int callIndex = 0;

		Path2D.Double triangleShape = new Path2D.Double();
		Rectangle2D.Double rectangleShape = new Rectangle2D.Double();

		for(ValuedRegion<Integer> r : calls) {

			ChromosomeRegion region = r.getRegion();

			int chrom = region.chromosome();
			// callIndex restarts at 0 for each chromosome, which matches the per-chromosome
			// indexing that includeEvent documents. This only works if the calls are grouped by
			// chromosome.
			if(chrom != chr) {
				chr = chrom;
				callIndex = 0;
			}

			// The index advances even for calls that are later culled as offscreen, so the indices
			// stay stable no matter how the view is scrolled.
			if(!includeEvent(CallDetails.CALL_TYPE_CN, callIndex++, r)) {
				continue;
			}

			double regionStart = region.start();
			double regionEnd = region.end();

			if(regionStart >= maxRegionEnd || regionEnd <= minRegionStart) {
				continue;
			}

			// Regions are clamped to the visible range so that very large coordinates are never
			// passed to the graphics pipeline.
			if(regionStart < minRegionStart) {
				regionStart = minRegionStart;
			}

			if(regionEnd > maxRegionEnd) {
				regionEnd = maxRegionEnd;
			}

			double x1 =  sx * (regionStart - 0.5) + tx;
			double x2 =  sx * (regionEnd + 0.5) + tx;

			double ybase;
			int dir;
			// Positive values stack upward above the top edge, and zero or negative values stack
			// downward below the bottom edge. The number of ticks is |value|, so a value of 0
			// draws nothing.
			if(r.getValue() > 0) {
				ybase = topEdge - callSpacing;
				dir = -1;
				g.setColor(ColorViewSettings.getInstance().up);
			} else {
				ybase = bottomEdge + callSpacing;
				dir = 1;
				g.setColor(ColorViewSettings.getInstance().down);
			}

			int increment = dir * spacing;
			int count = Math.abs(r.getValue());

			for(int j = 0; j < count; j++) {
				int y = (int) Math.round(ybase + j * increment);

				// Only the outermost tick of a narrow region (under 3 pixels) becomes a trapezoid
				// that is wider by triangleSize on each side, so that small events stay visible.
				if(j + 1 == count && x2 - x1 < TRIANGLE_MAX_REGION_WIDTH) {
					// When we reach our last tick, and it would be very small, render a triangle
					// insted of a line.
					triangleShape.reset();
					triangleShape.moveTo(x2, y);
					triangleShape.lineTo(x2 + triangleSize, y + dir * strokeSize);
					triangleShape.lineTo(x1 - triangleSize, y + dir * strokeSize);
					triangleShape.lineTo(x1, y);
					triangleShape.closePath();
					g.fill(triangleShape);
				} else {
					double y2 = y + dir * strokeSize;
					double ymin = Math.min(y, y2);
					double ymax = Math.max(y, y2);
					// The width is at least one pixel, so a region narrower than a pixel is still
					// drawn.
					rectangleShape.setRect(x1, ymin, Math.max(RECTANGLE_MIN_WIDTH, x2 - x1), ymax - ymin);
					g.fill(rectangleShape);
				}
			}

		}

		// The antialiasing hint is restored, but the stroke set above is not.
		g.setRenderingHints(hints);
	}

	// Minimum width of line segments
	private static final double RECTANGLE_MIN_WIDTH = 1;

	// If the width of a drawn region (after applying the scale) is less than this
	// value we will fill a triangle instead of a line.  The triangle is also
	// larger than the line.
	private static final double TRIANGLE_MAX_REGION_WIDTH = 3;

	// The given call type must be 0 for CN or 1 for SNP.
	private void paintVertical(Graphics2D g, AffineTransform global2view, ValuedRegionList<Integer> calls, int callType) {

		if(callType != CallDetails.CALL_TYPE_CN && callType != CallDetails.CALL_TYPE_SNP) {
			throw new IllegalArgumentException("Unexpected call-type: " + callType);
		}

		double sx = global2view.getScaleX();
		double tx = global2view.getTranslateX();

		double sy = global2view.getScaleY();
		double ty = global2view.getTranslateY();

		double leftEdge = tx;
		double rightEdge = sx + tx;

		// Copy hints and set some new ones
		RenderingHints hints = g.getRenderingHints();
		double strokeSize = preferences.getEventSize().strokeSize();
		double triangleSize = preferences.getEventSize().triangleWidthIncrement();
		g.setStroke(new BasicStroke((float) strokeSize, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Spacing to add between start for a second row of ticks (one for "down" and one for "up")
		int spacing = ((int) strokeSize) + 1;

		Fun<Integer, Color> callMapping = this.chrom.getCallMapping(callType == CallDetails.CALL_TYPE_CN);

		int chr = -1;
		int callIndex = 0;

		for(ValuedRegion<Integer> r : calls) {

			ChromosomeRegion region = r.getRegion();

			int chrom = region.chromosome();
			if(chrom != chr) {
				chr = chrom;
				callIndex = 0;
			}

			if(!includeEvent(callType, callIndex++, r)) {
				continue;
			}

			// The ±0.5 padding gives a single-base region a full unit of height. If the result
			// still rounds to zero pixels, the height is forced to one.
			int y1 = (int) Math.round(sy * (region.start() - 0.5) + ty);
			int y2 = (int) Math.round(sy * (region.end() + 0.5) + ty);
			if(y2 == y1) {
				y2 = y1 + 1;
			}

			double xbase;
			int dir;
			// This is the mirror of the horizontal mode: positive values go to the right of the
			// chromosome and others go to the left. The color comes from the chrom's call mapping
			// rather than from Preferences.
			if(r.getValue() > 0) {
				xbase = rightEdge + callSpacing;
				dir = 1;

				g.setColor(callMapping.eval(r.getValue()));
			} else {
				xbase = leftEdge - callSpacing;
				dir = -1;

				g.setColor(callMapping.eval(r.getValue()));

			}

			int increment = dir * spacing;
			int count = Math.abs(r.getValue());
			for(int j = 0; j < count; j++) {
				int x = (int) Math.round(xbase + j * increment);
				if(j + 1 == count && y2 - y1 < TRIANGLE_MAX_REGION_WIDTH) {
					GeneralPath p = new GeneralPath();
					p.moveTo(x, y1);
					p.moveTo(x, y2);
					p.lineTo(x + dir * strokeSize, y2 + triangleSize);
					p.lineTo(x + dir * strokeSize, y1 - triangleSize);
					p.lineTo(x, y1);
					g.fill(p);
				} else {
					double x2 = x + dir * strokeSize;
					double xmin = Math.min(x, x2);
					double xmax = Math.max(x, x2);
					Rectangle2D rect = new Rectangle2D.Double(xmin, y1, xmax - xmin, Math.max(RECTANGLE_MIN_WIDTH, y2 - y1));
					g.fill(rect);
				}
			}
		}

		g.setRenderingHints(hints);

	}

	private void paintHorizontalSeqVar(Graphics2D g, AffineTransform global2view, Rectangle updateRegion) {

		g.setStroke(new BasicStroke(1));

		double sx = global2view.getScaleX();
		double tx = global2view.getTranslateX();

		double ty = global2view.getTranslateY();
		// The sizes are derived from the y translation, meaning the space above the chromosome.
		// For example, with ty = 60 the radius is 10, the circle spans y 21 to 41, and the stem
		// runs down to y 59.
		double yMin = ty / 3 + 1;
		double yMax = ty - 1;

		double radius = ty / 6;
		double diameter = 2 * radius;

		// In this loop the index advances before any culling, so each call keeps its
		// per-chromosome position even when it is skipped.
		int callIndex = -1;
		int prevChrom = -1;

		for(ValuedRegion<Integer> region: seqVarCalls) {

			if(prevChrom != region.chromosome()) {
				callIndex = 0;
				prevChrom = region.chromosome();
			} else {
				callIndex++;
			}

			// Each sequence variant is drawn at the midpoint of its region, as a stem topped by a
			// filled circle.
			double x = (sx * (region.start() + region.end())/2 + tx);

			// Markers outside updateRegion, allowing for the circle radius, are skipped so that
			// only the damaged area is repainted.
			if(x + radius < updateRegion.getMinX() || x - radius > updateRegion.getMaxX()) {
				continue;
			}

			if(includeEvent(CallDetails.CALL_TYPE_SEQVAR, callIndex, region)) {

				g.setColor(preferences.getCallColor(CallDetails.CALL_TYPE_SEQVAR, region.getValue()));
				g.draw(new Line2D.Double(x, yMin + radius, x, yMax));
				g.fill(new Ellipse2D.Double(x - radius, yMin, diameter, diameter));
			}

		}

	}

	// Same as paintHorizontalSeqVar with the axes swapped
	private void paintVerticalSeqVar(Graphics2D g, AffineTransform global2view, Rectangle updateRegion) {

		g.setStroke(new BasicStroke(1));

		double tx = global2view.getTranslateX();
		double sy = global2view.getScaleY();
		double ty = global2view.getTranslateY();

		// The sizes come from the x translation, meaning the space to the left of the chromosome.
		// For example, with tx = 60 the circle spans x 21 to 41 and the stem runs out to x 59.
		double xMin = tx / 3 + 1;
		double xMax = tx - 1;

		double radius = tx / 6;
		double diameter = 2 * radius;

		int callIndex = -1;
		int prevChrom = -1;

		for(ValuedRegion<Integer> region: seqVarCalls) {

			if(prevChrom != region.chromosome()) {
				callIndex = 0;
				prevChrom = region.chromosome();
			} else {
				callIndex++;
			}

			double y = (sy * (region.start() + region.end())/2 + ty);

			if(y + radius < updateRegion.getMinY() || y - radius > updateRegion.getMaxY()) {
				continue;
			}

			if(includeEvent(CallDetails.CALL_TYPE_SEQVAR, callIndex, region)) {

				g.setColor(preferences.getCallColor(CallDetails.CALL_TYPE_SEQVAR, region.getValue()));
				g.draw(new Line2D.Double(xMin + radius, y, xMax, y));
				g.fill(new Ellipse2D.Double(xMin, y - radius, diameter, diameter));
			}
		}

	}

}
