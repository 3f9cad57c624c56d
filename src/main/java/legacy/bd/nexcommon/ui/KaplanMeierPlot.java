/*
 * Shows a window that plots one Kaplan–Meier survival curve per sample group, with a second tab
 * holding a table of pairwise log-rank p-values. The constructor builds the groups and their
 * colors once from the FactoredSamples model. updatePlot then rebuilds the curves, view bounds,
 * tooltip and table for the time factor chosen in the combo box, and runs again whenever that
 * choice changes. A static last-used time factor is shared across windows, so a new plot opens on
 * the previous choice. testEventFactor is the check to run before constructing, since the
 * constructor rejects data without an Event factor.
 */
package legacy.bd.nexcommon.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import legacy.bd.framework.AppInfo;
import legacy.bd.math.KaplanMeierCurve;
import legacy.bd.nexcommon.data.FactoredSamples;
import legacy.bd.nexcommon.ui.options.ImageSavingOptions;
import legacy.bd.ui.ComponentPrintable;
import legacy.bd.ui.ResourceLoader;
import legacy.bd.ui.UIClient;
import legacy.bd.ui.continuous.Axes;
import legacy.bd.ui.continuous.EmptyViewElement;
import legacy.bd.ui.continuous.FillElement;
import legacy.bd.ui.continuous.KaplanMeierViewElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.util.Fun;
import legacy.bd.util.Pair;
import legacy.bd.util.StringUtil;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;

public class KaplanMeierPlot extends JFrame {

	// ==================================================
	// Static
	// ==================================================
	
	private final String SIGNIFICANCE = "Significance";
	/**
	 * Last time factor that was plotted, shared by every window of this class; updatePlot writes
	 * it only when the factor exists, and setInitialComboBoxValue reads it.
	 */
	private static String defaultSelection = null;

	/**
	 * Returns whether the analysis may go ahead. It returns false after a message when there is no
	 * Event factor and true when every sample has a defined event value. Otherwise it returns the
	 * user's answer to a yes/no prompt that reports the count, such as "3 of 40", of samples
	 * outside the listed values. The function text names the calling feature in both messages.
	 */
	public static boolean testEventFactor(FactoredSamples factored, String function) {
		String eventFactor = factored.getEventFactor();
		String values = "\"alive\", \"living\", \"Censored\", \"dead\", \"deceased\" or \"Relapse\".";

		if (eventFactor == null) {
			UIClient.getInstance().displayMessage(
					function + " requires a factor named Event with values " + values);
			
			return false;
			
		} else {
			List<String> badSamples = factored.samplesWithUndefinedEventValue();

			if (badSamples.size() > 0) {
				List<String> allSamples = factored.getSamples();
				
				String message = "" + badSamples.size() + " of " + allSamples.size() +
						" selected samples have values in the Event column other than values\n"
						+ values + "\nDo you want to proceed?";
				
				boolean oK = UIClient.getInstance().displayYesNoChoice("Confirm", message);
				
				return oK; 
				
			} else {
				return true;
			}
		}
	}
	
	// ==================================================
	// Data
	// ==================================================	
	
	private FactoredSamples factoredSamples;
	/**
	 * Group name mapped to its sample names, fixed at construction; these keys drive both the
	 * curves and the color map.
	 */
	private final Map<String, List<String>> relevantSamples;
	private final Map<String, Color> lineColors;		
	
	// ==================================================
	// UI
	// ==================================================
	
	private JPanel mainPanel = new JPanel();

	private JToolBar toolBar = new JToolBar();
	
	private ViewerPanel plotPanel = new ViewerPanel(new EmptyViewElement(), false, true);

	private JTabbedPane tabs = new JTabbedPane();
	
	private JComboBox comboBox = new JComboBox<String>();
	
	// ==================================================
	// Methods
	// ==================================================

	public KaplanMeierPlot(FactoredSamples fsModel, ImageSavingOptions imageSavingOptions, 
			CommonOptions options) {
		this.factoredSamples = fsModel;
		
		// Fails early because createKMCurve relies on the alive status that the model derives from
		// the Event factor.
		if (fsModel.getEventFactor() == null) {
			throw new IllegalArgumentException("Expected factor Event but there wasn't one");
		}
		
		// Make print button
		{
			JButton printButton = new JButton(ResourceLoader.loadIcon("plot_print.gif"));
			
			printButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					ComponentPrintable.printComponent(KaplanMeierPlot.this.plotPanel, true);
				}
			});

			toolBar.add(printButton);
		}
		
		toolBar.addSeparator();
		
		// Make save image button
		SaveImageButton saveImg = new SaveImageButton(plotPanel, imageSavingOptions, options);
		toolBar.add(saveImg);
		
		toolBar.setFloatable(false);
		
		// Check relevant samples
		this.relevantSamples = fsModel.partitionSamples(false);
		// Colors are keyed by the same group names as relevantSamples, so every group that yields
		// a curve has a color.
		this.lineColors = fsModel.createColors(relevantSamples.keySet());

		// 1st plot tab
		{
			mainPanel.setLayout(new MigLayout());
			
			mainPanel.add(toolBar, "growx,wrap");
			
			plotPanel.setPreferredSize(plotPanel.getMaximumSize());
			plotPanel.setBorder(Axes.standardXPercentYBorder(plotPanel.getView(), new Insets(10, 40, 40, 40), 75, 75));
	
			mainPanel.add(plotPanel, "grow,wrap");
		
			// Replaces the combo box made by the field initializer; only numeric factors are
			// offered because each sample's value is parsed as a time.
			comboBox = new JComboBox(fsModel.getNumericFactorNames());
			// Runs before the listener is attached, so restoring the selection queues no extra
			// redraw; the single first draw happens at the end of the constructor.
			setInitialComboBoxValue();
			
			comboBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Defers the redraw to a later event so the combo box finishes its own
					// selection handling first.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							updatePlot();
						}
					});
				}				
			});
			
			mainPanel.add(comboBox, "align center");
		}
		
		this.tabs.add(mainPanel, "Plot");
		// The Significance tab must exist before updatePlot first runs, because updateTable finds
		// it by title and indexOfTab would return -1 otherwise.
		this.tabs.add(new JPanel(), SIGNIFICANCE);
		
		// Whole frame
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(tabs, BorderLayout.CENTER);
		
		setTitle("Kaplan Meier Plot for " + fsModel.getBaseFactorName());
		setIconImage(ResourceLoader.loadImageAbsolute(AppInfo.smallIconUrl()));
		
		updatePlot();
	}
	
	/**
	 * Selects the remembered time factor if the combo box lists it; otherwise the combo box keeps
	 * its own default selection.
	 */
	private void setInitialComboBoxValue() {
		if (defaultSelection != null) {
			for (int i = 0; i < comboBox.getItemCount(); i++) {
				if (comboBox.getItemAt(i).equals(defaultSelection)) {
					comboBox.setSelectedIndex(i);
					return;
				}
			}
		}
	}
	
	private void updatePlot() {
		String timeFactor = comboBox.getSelectedItem().toString();
		
		// If the selected name is not a factor of the data, the plot is blanked to a padded unit
		// square (1.02 by 1.02), the table tab is emptied and the remembered selection is left
		// unchanged.
		if (!factoredSamples.hasFactor(timeFactor)) {
			// Clear plot
			
			plotPanel.setScene(new FillElement(Color.WHITE));
			plotPanel.setToolTipFun(null);
			plotPanel.getView().setGlobalRect(pad(new Rectangle2D.Double(0, 0, 1, 1)));
			
			updateTable(null);
		} else {
			defaultSelection = timeFactor;
		
			final Map<String,KaplanMeierViewElement> elements = new HashMap<String,KaplanMeierViewElement>();
			Map<String,KaplanMeierCurve> data = new HashMap<String,KaplanMeierCurve>();
			
			// A group whose samples give no usable time and status yields a null curve and is left
			// out of both the plot and the table.
			for (String s : relevantSamples.keySet()) {
				KaplanMeierCurve c = createKMCurve(s, timeFactor);
				
				if (c != null) {
					data.put(s, c);
					elements.put(s, new KaplanMeierViewElement(lineColors.get(s), c));
				}
			}
		
			List<ViewElement> sceneList = new ArrayList<ViewElement>();
			
			// A zero-width element at x=0 spanning y from 0 to 1 goes into the scene whose
			// bounding box sets the view.
			sceneList.add(new EmptyViewElement(new Rectangle2D.Double(0, 0, 0, 1)));
			sceneList.add(new FillElement(Color.WHITE));
			sceneList.addAll(elements.values());
			
			SceneElement scene = new SceneElement(sceneList);
			
			plotPanel.setScene(new SceneElement(sceneList));
			plotPanel.getView().setGlobalRect(pad(scene.boundingBox()));
		
			// Returns the name of the curve nearest the mouse when its viewDistance, computed with
			// the event's pixel width and height, is below 5; with no curves or none close enough
			// it returns null.
			Fun<ContinuousMouseEvent,String> toolTipFun = new Fun<ContinuousMouseEvent,String>() {
				public String eval(ContinuousMouseEvent e) {
					double bestDist = Double.POSITIVE_INFINITY;
					String bestString = null;
					
					for (String s : elements.keySet()) {
						double dist = elements.get(s).viewDistance(e.getX(), e.getY(), e.pixelWidth(), e.pixelHeight());
					
						if (dist < bestDist) {
							bestDist = dist;
							bestString = s;
						}
					}
					
					if (bestDist < 5) {
						return bestString;
					} else {
						return null;
					}
				}
			};
			
			plotPanel.setToolTipFun(toolTipFun);
			
			updateTable(data);
		}
	}
	
	/**
	 * Null data puts a blank panel in the Significance tab. Otherwise it builds a square table
	 * whose column headers and row labels are the group names in sorted order, with an empty
	 * header over the label column; each cell is the p-value of the row group against the column
	 * group. With groups A and B the columns are "", A and B, and there are two rows.
	 */
	private void updateTable(Map<String,KaplanMeierCurve> data) {
		if (data == null) {
			tabs.setComponentAt(tabs.indexOfTab(SIGNIFICANCE), new JPanel());
		} else {
			List<String> names = new ArrayList<String>(data.keySet());
			Collections.sort(names);
			
			Map<Pair<String,String>,Double> pvalues = computePValues(data);
			
			Vector<Vector<Object>> result = new Vector<Vector<Object>>();
			
			Vector<String> colNames = new Vector<String>();
			
			colNames.add("");
			
			for (String n1 : names) {
				colNames.add(n1);
				
				Vector<Object> v = new Vector<Object>();
				
				v.add(n1);
				
				for (String n2 : names) {
					v.add(pvalues.get(Pair.create(n1, n2)));
				}
				
				result.add(v);
			}
			
			DefaultTableModel tm = new DefaultTableModel(result, colNames);
			
			tabs.setComponentAt(tabs.indexOfTab(SIGNIFICANCE), new JScrollPane(new JXTable(tm)));
		}
	}
	
	/**
	 * Runs the log-rank test on every ordered pair, including each group against itself and both
	 * (a,b) and (b,a), so three groups take nine tests.
	 */
	private Map<Pair<String,String>,Double> computePValues(Map<String,KaplanMeierCurve> data) {
		Map<Pair<String,String>,Double> result = new HashMap<Pair<String,String>,Double>();
		List<String> names = new ArrayList<String>(data.keySet());
		
		for (String n1 : names) {
			for (String n2 : names) {
				result.put(Pair.create(n1, n2), data.get(n1).logRankTest(data.get(n2)));
			}
		}
		
		return result;
	}
	
	/**
	 * Grows width and height by 2% while keeping x and y, so all the extra room lands on the far
	 * side of each axis; a 10 by 1 rectangle at (0,0) becomes 10.2 by 1.02.
	 */
	private Rectangle2D pad(Rectangle2D rect) {
		double dx = rect.getWidth() * 0.02;
		double dy = rect.getHeight() * 0.02;
		
		return new Rectangle2D.Double(rect.getX(), rect.getY(), 
				rect.getWidth() + dx, rect.getHeight() + dy);
	}
	
	/**
	 * Builds the curve from the group's samples, skipping any whose alive status is null or whose
	 * time parses to NaN; returns null when no sample is left, which updatePlot treats as no
	 * curve.
	 */
	private KaplanMeierCurve createKMCurve(String factorValueName, String timeFactor) {
		List<String> entries = relevantSamples.get(factorValueName);
		List<Pair<Boolean,Double>> vals = new ArrayList<Pair<Boolean,Double>>();
		
		for (String s : entries) {
			Boolean alive = factoredSamples.isAlive(s);
			Double time = StringUtil.toDouble(factoredSamples.getFactorValue(s, timeFactor));
			
			if (alive != null && !time.isNaN()) {
				vals.add(Pair.create(alive, time));
			}
		}
		
		if (vals.size() == 0) {
			return null;
		} else {
			// Copies into parallel arrays, so index i of times and alives refers to the same
			// sample.
			boolean[] alives = new boolean[vals.size()];
			double[] times = new double[vals.size()];
		
			for (int i = 0; i < alives.length; i++) {
				alives[i] = vals.get(i).first;
				times[i] = vals.get(i).second;
			}
			
			return new KaplanMeierCurve(times, alives);
		}
	}
}
