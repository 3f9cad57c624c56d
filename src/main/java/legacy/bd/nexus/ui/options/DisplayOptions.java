/*
 * Holds the user's display settings: plot space percentages, scatter and probe heatmap ranges,
 * segment baseline, call shading, ideogram layout, the drill-down window flag, and two
 * keyword-to-color maps. The constructor sets defaults, reads call keyword colors from
 * callkeywords.txt in the working directory, and then becomes the instance that getInstance
 * returns. load walks the children of a saved options node and overwrites only the settings whose
 * element is present; getNode writes every setting back under the same element and attribute
 * names. Colors are stored as hex ARGB strings, and the rainbow flag is written as an attribute of
 * the drill-down color element.
 */
package legacy.bd.nexus.ui.options;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import legacy.bd.nexcommon.OptionsNode;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.data.SamplePlotData;
import legacy.bd.ui.DoubleModel;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;
import legacy.bd.util.TabbedReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Options user can set to change how data is displayed in NP
 */
public class DisplayOptions implements OptionsNode {

	/**
	 * Element and attribute names used by load and getNode; renaming any of them stops previously
	 * saved settings from loading.
	 */
	public static final String B_ALL_HEIGHT = "BAllFrqPlotHeight";
	private static final String SCATTER_Y_RANGES = "ScatterRanges";
	private static final String PROBE_HEATMAP_RANGES = "ProbeHeatmapRanges";
	private static final String VIEW_BASELINE = "Baseline";
	private static final String SHADE_CALLS = "ShadeCalls";
	private static final String RESIZING_IDEOGRAM = "ResizingIdeogram";
	/**
	 * Values for resizingIdeogramType; VERT is the default, though the setter and load accept any
	 * string.
	 */
	public static final String VERT = "Vertical";
	public static final String HORIZ = "Horizontal";
	public static final String HIDE = "Hide";
	private static final String MAX = "max";
	public static final String DRILL_DOWN_COLORS = "Drill_Down_Color_Scheme";
	public static final String PROBES_COLOR = "Probe_color";
	public static final String SEG_COLOR = "Segment_color";
	public static final String MV_AVG_CLR = "Moving_average_line";
	private static final String MIN = "min";
	private static final String REPORT_TABLE_PRCNT = "ReportTablePercentage";
	private static final String SHOW_SAMPLE_DRILLDOWN = "ShowSampleDrillDown";
	private static final String CALL_CLASSIFICATION_COLORMAP = "CallClassificationColorMap";
	private static final String RAINBOW = "rainbow";

	/**
	 * Null until the first constructor finishes; each later construction replaces it.
	 */
	private static DisplayOptions currentInstance;

	/** Percentage of main plot space devoted to the B-allele frequency plot. */
	private DoubleModel bAllPlotPercentModel;
	/**
	 * The scatter min and max models are anonymous subclasses that each read the other's current
	 * value, so the pair keeps min strictly below max.
	 */
	private DoubleModel scatterMinYModel;
	private DoubleModel scatterMaxYModel;
	private DoubleModel probeHeatmapMinModel;
	private DoubleModel probeHeatmapMaxModel;
	private DoubleModel segmentViewBaselineModel;
	private boolean shadeCallRegions;
	private DoubleModel tableViewPercentModel;
	private String resizingIdeogramType;
	private boolean showSampleDrillWindow;
	/**
	 * Filled from callkeywords.txt at construction; load can only recolor keys already present
	 * here.
	 */
	private Map<String, Color> classifictionColorMap;
	private Map<String, Color> ddProbeColorMap;
	/**
	 * True by default; load and updateDdColorScheme can change it.
	 */
	private boolean rainbowColorMode = true;

	public Rectangle2D zoomRect;
	public boolean useZoomRect;


	/** Returns the most recently constructed instance. */
	public static DisplayOptions getInstance() {
		return currentInstance;
	}

	public DisplayOptions() {
		bAllPlotPercentModel = new DoubleModel(40,0,100);
		// The initial scatter range is program-specific: first is the minimum and second is the
		// maximum.
		Pair<Double,Double>scatterPlotRange = ProgramSpecificBehaviors.current().scatterPlotRange();
		scatterMinYModel = new DoubleModel(scatterPlotRange.first) {
			public void setValue(double value) {
				// Equal values are rejected too; with a max of 2.0, setValue(2.0) throws
				// IllegalArgumentException.
				if ( value < scatterMaxYModel.getValue() ) super.setValue(value);
				else throw new IllegalArgumentException();
			}
		};
		scatterMaxYModel = new DoubleModel(scatterPlotRange.second) {
			public void setValue(double value) {
				if ( value > scatterMinYModel.getValue() ) super.setValue(value);
				else throw new IllegalArgumentException();
			}
		};
		probeHeatmapMinModel = new DoubleModel(-0.5);
		probeHeatmapMaxModel = new DoubleModel(0.5);
		segmentViewBaselineModel = new DoubleModel(0,-10,10);
		shadeCallRegions = true;
		resizingIdeogramType = VERT;
		tableViewPercentModel = new DoubleModel(20,0,100);
		showSampleDrillWindow = true;
		// The color maps are filled before the instance is published, so if reading the keyword
		// file throws, currentInstance keeps its previous value.
		initColorMap();


		currentInstance = this;
	}

	private void initColorMap() {
		classifictionColorMap = new HashMap<>();

		/* Call keywords and their colors are read from a tab separated file,
		 * one keyword per line, with an optional color name. */
		File keywordFile = new File("callkeywords.txt");
		// If the file is absent, the classification map stays empty, and load cannot restore any
		// saved classification colors.
		if ( keywordFile.exists()) {
			try {
				TabbedReader reader = new TabbedReader(new BufferedReader(
					new FileReader(keywordFile)));
				String[] lineValues;
				while ((lineValues = reader.getLine()) != null) {
					// Lines with an empty first column are skipped rather than mapped under an
					// empty key.
					if ("".equals(lineValues[0])) continue;
					// A line with only a keyword gets red; a color name that getColor does not
					// know gets black.
					String colorString = lineValues.length >= 2? lineValues[1] : null;
					classifictionColorMap.put(lineValues[0],
								colorString != null ? getColor(colorString) : Color.red);
				}
			}
			catch (IOException ioe) {
				// Only the message of the IOException is carried over into the
				// CompletionException.
				throw new CompletionException(ioe.getMessage());
			}
		}
		// For Drill Down
		ddProbeColorMap = defaultDrillDownColorMap();
	}

	/**
	 * A new map is returned on each call, so callers can edit it freely; the LinkedHashMap keeps
	 * the order probe, segment, moving average, which getNode follows when writing.
	 */
	public static Map<String, Color> defaultDrillDownColorMap (){
		Map<String, Color> result = new LinkedHashMap<String, Color>(6);
		result.put(PROBES_COLOR, Color.gray);
		result.put(SEG_COLOR, Color.black);
		result.put(MV_AVG_CLR, new Color(0, 0, 114));
		return result;
	}

	/**
	 * Fixed to the plot data default; there is no stored setting for this.
	 */
	public double getMovingAverageWindowSize() {
		return SamplePlotData.DEFAULT_MOVING_AVG_SIZE;
	}

	public int getMovingAverageLineWidth(){
		return 2;
	}

	/**
	 * Returns the live map, so edits through it change what getNode saves.
	 */
	Map<String,Color> getDrillDownColorMap(){
		return ddProbeColorMap;
	}

	public Color getDrillDownColor(String key) {
		// Null for any key other than the three set in defaultDrillDownColorMap, unless a
		// replacement map supplied other keys.
		return ddProbeColorMap.get(key);
	}

	public boolean isRainbowColorMode(){
		return rainbowColorMode;
	}

	public void setRainbowColorMode(boolean mode){
		rainbowColorMode = mode;
	}

	@Override
	public String nodeName() {
		return "DisplayOptions";
	}

	public DoubleModel getBallPlotPercentModel() {
		return bAllPlotPercentModel;
	}

	public DoubleModel getScatterMinYModel() {
		// This returns the stored model, so edits change the scatter range and go through the
		// min/max cross-check.
		return scatterMinYModel;
	}

	/**
	 * This also returns the stored model, in the same way as the minimum model.
	 */
	public DoubleModel getScatterMaxYModel() {
		return scatterMaxYModel;
	}

	public DoubleModel getProbeHeatmapMinModel() {
		return probeHeatmapMinModel;
	}
	public DoubleModel getProbeHeatmapMaxModel() {
		return probeHeatmapMaxModel;
	}

	public DoubleModel getSegmentViewBaseLineModel() {
		return segmentViewBaselineModel;
	}

	public double bAllPercent() {
		return bAllPlotPercentModel.getValue();
	}

	public double scatterMinY() {
		return scatterMinYModel.getValue();
	}

	public double scatterMaxY() {
		return scatterMaxYModel.getValue();
	}
	
	public double getSegmentViewBaaseline() {
		return segmentViewBaselineModel.getValue();
	}

	public DoubleModel getTableViewPercentModel() {
		return tableViewPercentModel;
	}

	public double tableViewPercentage() {
		return tableViewPercentModel.getValue();
	}

	/**
	 * Attributes whose names are not already keys in colMap are ignored, except RAINBOW, which
	 * sets the rainbow mode instead of a color.
	 */
	private void fillColorMap(Node childNode, Map<String, Color> colMap) {
		int size = childNode.getAttributes().getLength();
		for (int j = 0; j < size; j++) {
			Node attr = childNode.getAttributes().item(j);
			String name = attr.getNodeName();
			String val = attr.getNodeValue();
			if(colMap.containsKey(name)){
				// The value is parsed as a long, because opaque colors such as "ff808080" exceed
				// the int range, and is then narrowed to int (0xff808080); new Color(int) uses
				// only the low 24 bits, giving an opaque gray.
				int cnum = (int) (0x00000000ffffffffL & Long.parseLong(val, 16));
				colMap.put(name, new Color(cnum));
			} else if(RAINBOW.equals(name)){
				// Any value other than "true" (in any case) turns rainbow mode off.
				rainbowColorMode = Boolean.valueOf(val);
			}
		}
	}

	/**
	 * Child elements that are absent leave their settings unchanged, and text or unknown nodes
	 * fall through every branch; a recognised element without its expected attribute fails with a
	 * NullPointerException on getNodeValue.
	 */
	public void load(Node node) {
		NodeList children = node.getChildNodes();
		for (int i=0;i<children.getLength(); i++) {
			Node childNode = children.item(i);
			String cname = childNode.getNodeName();
			if (cname.equals( B_ALL_HEIGHT ))  {
				Node attr = childNode.getAttributes().getNamedItem( "value" );
				bAllPlotPercentModel.setValue(Double.parseDouble(attr.getNodeValue()));
			}
			else if (cname.equals(SCATTER_Y_RANGES)) {
				// The minimum is applied first unless it is not below the current maximum, in
				// which case the maximum is applied first, so any valid saved pair loads.
				Node attr = childNode.getAttributes().getNamedItem( MIN );
				double min = Double.parseDouble(attr.getNodeValue());
				attr = childNode.getAttributes().getNamedItem( MAX );
				double max = Double.parseDouble(attr.getNodeValue());
				// Example: current max 5, saved min 8, saved max 10; 8 is not below 5, so max
				// becomes 10 first and then min 8 is accepted. A saved pair with min not below max
				// throws from one of the two calls.
				if ( min < scatterMaxYModel.getValue() ) {
					scatterMinYModel.setValue(min);
					scatterMaxYModel.setValue(max);
				} else {
					scatterMaxYModel.setValue(max);
					scatterMinYModel.setValue(min);
				}
			}
			else if (cname.equals(PROBE_HEATMAP_RANGES)) {
				Node attr = childNode.getAttributes().getNamedItem( MIN );
				// The heatmap models have no min/max cross-check, so any saved pair is applied as
				// is.
				probeHeatmapMinModel.setValue(Double.parseDouble(attr.getNodeValue()));
				attr = childNode.getAttributes().getNamedItem( MAX );
				probeHeatmapMaxModel.setValue(Double.parseDouble(attr.getNodeValue()));
			}
			else if ( VIEW_BASELINE.equals(cname)) {
				Node attr = childNode.getAttributes().getNamedItem( "value" );
				segmentViewBaselineModel.setValue(Double.parseDouble(attr.getNodeValue()));
			}
			else if ( SHADE_CALLS.equals(cname)) {
				Node attr = childNode.getAttributes().getNamedItem("value");
				shadeCallRegions = Boolean.parseBoolean(attr.getNodeValue());
			}
			else if ( RESIZING_IDEOGRAM.equals(cname)) {
				Node attr = childNode.getAttributes().getNamedItem("value");
				// Stored without checking it against VERT, HORIZ or HIDE.
				resizingIdeogramType = attr.getNodeValue();
			} else if (cname.equals( REPORT_TABLE_PRCNT ))  {
				Node attr = childNode.getAttributes().getNamedItem("value");
				tableViewPercentModel.setValue(Double.parseDouble(attr.getNodeValue()));
			} else if ( SHOW_SAMPLE_DRILLDOWN.equals(cname)) {
				Node attr = childNode.getAttributes().getNamedItem("value");
				showSampleDrillWindow = Boolean.parseBoolean(attr.getNodeValue());
			} else if (CALL_CLASSIFICATION_COLORMAP.equals(cname)) {
				fillColorMap(childNode, classifictionColorMap);
			} else if (DRILL_DOWN_COLORS.equals(cname)) {
				fillColorMap(childNode, ddProbeColorMap);
			}
		}
	}

	/**
	 * Every setting is always written, so a node produced here and passed back to load restores
	 * all scalar settings.
	 */
	public Node getNode(Document doc) {
		Element node = doc.createElement(nodeName());
		Element bAllProcElem = doc.createElement(B_ALL_HEIGHT);
		bAllProcElem.setAttribute("value", Double.toString(bAllPlotPercentModel.getValue()));
		node.appendChild(bAllProcElem);
		Element scatterRangeElem = doc.createElement(SCATTER_Y_RANGES);
		scatterRangeElem.setAttribute(MIN, Double.toString(scatterMinYModel.getValue()));
		scatterRangeElem.setAttribute(MAX, Double.toString(scatterMaxYModel.getValue()));
		node.appendChild(scatterRangeElem);
		Element probeHeatmapRangeElem = doc.createElement(PROBE_HEATMAP_RANGES);
		probeHeatmapRangeElem.setAttribute(MIN, Double.toString(probeHeatmapMinModel.getValue()));
		probeHeatmapRangeElem.setAttribute(MAX, Double.toString(probeHeatmapMaxModel.getValue()));
		node.appendChild(probeHeatmapRangeElem);
		Element segViewBaselineElem = doc.createElement(VIEW_BASELINE);
		segViewBaselineElem.setAttribute("value", Double.toString(segmentViewBaselineModel.getValue()));
		node.appendChild(segViewBaselineElem);
		Element shadeElem = doc.createElement(SHADE_CALLS);
		shadeElem.setAttribute("value", Boolean.toString(shadeCallRegions));
		node.appendChild(shadeElem);
		Element regionResVertical = doc.createElement(RESIZING_IDEOGRAM);
		regionResVertical.setAttribute("value", resizingIdeogramType);
		node.appendChild(regionResVertical);
		Element tablePrcntElem = doc.createElement(REPORT_TABLE_PRCNT);
		tablePrcntElem.setAttribute("value", 
				Double.toString(tableViewPercentModel.getValue()));
		node.appendChild(tablePrcntElem);
		Element showDrillDownElem = doc.createElement(SHOW_SAMPLE_DRILLDOWN);
		showDrillDownElem.setAttribute("value", Boolean.toString(showSampleDrillWindow));
		node.appendChild(showDrillDownElem);
		Element callClassificationElem = doc.createElement(CALL_CLASSIFICATION_COLORMAP);
		for (String key: classifictionColorMap.keySet()) {
			// Masking widens getRGB's usually negative int to its unsigned 32-bit value, so the
			// result is eight hex digits such as "ff808080" rather than sixteen digits with a
			// leading run of f's.
			callClassificationElem.setAttribute(key,
				Long.toHexString(0x00000000ffffffffL&classifictionColorMap.get(key).getRGB()));
		}
		node.appendChild(callClassificationElem);
		Element ddColorsElem = doc.createElement(DRILL_DOWN_COLORS);
		for (String key: ddProbeColorMap.keySet()) {
			ddColorsElem.setAttribute(key, Long.toHexString(0x00000000ffffffffL&ddProbeColorMap.get(key).getRGB()));
		}
		// Written on the drill-down element after the colors; fillColorMap reads it back from
		// there.
		ddColorsElem.setAttribute(RAINBOW, Boolean.toString(rainbowColorMode));
		node.appendChild(ddColorsElem);

		return node;
	}

	public boolean getShadeCallRegions() {
		return shadeCallRegions;
	}

	public void setShadeCallRegions(boolean shade) {
		shadeCallRegions = shade;
	}

	public String getResizingIdeogramType() {
		return resizingIdeogramType;
	}

	public void setResizingIdeogramType(String type) {
		resizingIdeogramType = type;
	}

	public boolean showSampleDrillWindow() {
		return showSampleDrillWindow;
	}

	public void setShowSampleDrilldownWindow(boolean value) {
		showSampleDrillWindow = value;
	}

	public Map<String, Color> getClassificationColorMap() {
		return classifictionColorMap;
	}

	/**
	 * Stores the given maps themselves rather than copies, and returns true if any of the three
	 * settings differed according to equals. A null classification map leaves the current one in
	 * place; newDdProbeClrs is dereferenced and must not be null.
	 */
	public boolean updateDdColorScheme( Map<String, Color> map,
								    Map<String, Color> newDdProbeClrs,
								    boolean rbMode ) {
		boolean modified = false;
		if ( map != null && !map.equals(classifictionColorMap)) {
			classifictionColorMap = map;
			modified = true;
		}
		if (!newDdProbeClrs.equals(this.ddProbeColorMap)) {
			this.ddProbeColorMap = newDdProbeClrs;
			modified = true;
		}
		if (this.rainbowColorMode != rbMode) {
			this.rainbowColorMode = rbMode;
			modified = true;
		}
		return modified;
	}

	private Color getColor(String colorString) {
		// Only exact lowercase names match; anything else, including "black" or "Blue", falls
		// through to black.
		if ("blue".equals(colorString)) return Color.BLUE;
		else if ("cyan".equals(colorString)) return Color.CYAN;
		else if ("darkgray".equals(colorString)) return Color.DARK_GRAY;
		else if ("gray".equals(colorString)) return Color.GRAY;
		else if ("green".equals(colorString)) return Color.GREEN;
		else if ("lightgray".equals(colorString)) return Color.LIGHT_GRAY;
		else if ("magenta".equals(colorString)) return Color.MAGENTA;
		else if ("orange".equals(colorString)) return Color.ORANGE;
		else if ("pink".equals(colorString)) return Color.PINK;
		else if ("red".equals(colorString)) return Color.RED;
		else if ("yellow".equals(colorString)) return Color.YELLOW;
		else return Color.black;
	}
}
