/*
 * Shows a dialog about one called region of a sample. It contains a chromosome strip with the
 * calls, a probe scatter plot, an optional SNP plot with a zygosity bar, and a grid of statistics.
 * The static show method builds the dialog with print and save-image buttons around the private
 * constructor. The constructor widens the call region into a view region and loads probe and SNP
 * values for it. It then lays the panels out with GridBagLayout. Each panel comes from createView,
 * which sets the same x range and wraps its element with ShadingElement so the context outside the
 * call is shaded in every plot.
 */
package legacy.bd.nexus.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexcommon.ui.SaveImageButton;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.ui.options.DisplayOptions;
import legacy.bd.nexus.ui.sampledrilldown.CalledChromosomeElement;
import legacy.bd.nexus.ui.sampledrilldown.ChromosomeScatterElement;
import legacy.bd.nexus.ui.vis.ShadingBarsElement;
import legacy.bd.nexus.ui.vis.ValuedGenomeRegionBarElement;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.LeftLabelBorder;
import legacy.bd.ui.ResourceLoader;
import legacy.bd.ui.continuous.Axes;
import legacy.bd.ui.continuous.InfiniteLineElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.util.Array;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Literals;

public class SimpleDrillDown extends JPanel
{
	/**
	 * Left and right margins shared by the axis borders, the label border and the zygosity bar
	 * border, so all plots start and end at the same x pixel.
	 */
	private Insets insets = new Insets(0, 50, 40, 10);
	
	private ChromosomeRegion statRegion;
	private ChromosomeRegion viewRegion;
	private Sample s;
	private String notes, classification;
	
	/**
	 * One shared locale formatter, used for the start, end, length and count in the statistics.
	 */
	private static final NumberFormat nf = NumberFormat.getInstance();
	
	/**
	 * Builds and opens a non-modal dialog titled with the sample alias and region. Closing it
	 * disposes it. An IOException from loading the sample data is rethrown unchecked as
	 * CompletionException.
	 */
	public static void show(Window parent, Sample s, ValuedRegionList<Integer> calls,
			ValuedRegionList<Integer> snpCalls,
			ChromosomeRegion statRegion, String notes, String classification)
	{
		JDialog f = new JDialog(parent, s.alias() + " " + statRegion);
		f.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		final PrintablePanel printable = new PrintablePanel("");
		JMenuBar menuBar = new JMenuBar();
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		
		JButton printButton = new JButton(ResourceLoader.loadIcon("plot_print.gif"));
		printButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				printable.doPrint();
			}
		});
		toolBar.add(printButton);
		
		SaveImageButton saveImageButton = printable.saveImageButton();
		toolBar.add(saveImageButton);
		
		// The toolbar is placed inside the menu bar, so the print and save buttons sit at the top
		// of the dialog.
		menuBar.add(toolBar);
		f.setJMenuBar(menuBar);
		try
		{
			printable.add(new SimpleDrillDown(s, calls, snpCalls, statRegion, notes, classification));
			f.getContentPane().add(printable, BorderLayout.CENTER);
			f.setSize(700, 500);
			f.setLocation(DialogUtil.getCenteredDialogLocation(f));
			f.setVisible(true);
		}
		catch (IOException ioe)
		{
			throw new CompletionException(ioe);
		}
	}
	
	private SimpleDrillDown(Sample s, ValuedRegionList<Integer> calls, ValuedRegionList<Integer> snpCalls,
			ChromosomeRegion r, String notes, String classification) throws IOException
	{
		this.s = s;
		this.setLayout(new GridBagLayout());
		this.statRegion = r;
		this.notes = notes;
		this.classification = classification;
		this.setBackground(Color.WHITE);
		ChromosomeInfo chromInfo = s.organism().getChromosome(statRegion.chromosome());
		// show the call with one call-width of context on each side, clipped to the chromosome
		double lowView = Math.max(0, statRegion.start() - statRegion.width());
		// For example, a call at 100000–150000 has width 50000 and gives a view of 50000–200000.
		// On a 180000-long chromosome the upper end is clipped to 180000.
		double highView = Math.min(chromInfo.size, statRegion.end() + statRegion.width());
		viewRegion = new ChromosomeRegion(statRegion.chromosome(), lowView, highView);
		ValuedRegionList<ChannelVal> viewProbes = s.getChannelValRegion("probes",viewRegion);
		// Only probes whose midpoints fall inside the call feed the statistics; the scatter plot
		// shows the whole view.
		ValuedRegionList<ChannelVal> statProbes = midpointsWithin(viewProbes, statRegion);
		ValuedRegionList<ChannelVal> viewSnps = s.getChannelValRegion("snps",viewRegion);
				
		CalledChromosomeElement chromView = new CalledChromosomeElement(
			s.organism().getChromosome(statRegion.chromosome()), calls, true, true);
		DisplayOptions.getInstance().getDrillDownColor("Probe_color");
		
		ChromosomeScatterElement
		probeScatter = new ChromosomeScatterElement(viewProbes);
		
		// The chromosome strip is created with yUp false, unlike the plots, and gets a fixed y
		// range of -1 to 2.
		ViewerPanel chromPanel = createView(chromView, false);
		double bl = DisplayOptions.getInstance().getSegmentViewBaaseline();			
		// A horizontal line at the configured baseline value; two points with the same y define
		// it.
		InfiniteLineElement baseline = new InfiniteLineElement(0, bl, 10, bl, Color.black,  2);
		chromPanel.getView().setGlobalYRange(-1, 2);
		// The large preferred width lets the strip stretch across the dialog while keeping its
		// 60-pixel height.
		chromPanel.setPreferredSize(new Dimension(10000, 60));
		chromPanel.setMinimumSize(new Dimension(0, 60));
		addEmptyBorder(chromPanel);
				
		chromPanel.setBorder(new LeftLabelBorder(statRegion.chromName(), insets.left, insets.right));
		ViewerPanel p1, p2;
		p1 = createView(new SceneElement(probeScatter, baseline));
		addAxes(p1);
		p2 = null;
		// The SNP plot and the zygosity bar appear only when the view contains SNP values.
		if (!viewSnps.isEmpty())
		{
			ChromosomeScatterElement snpScatter = new ChromosomeScatterElement(viewSnps);
			p2 = createView(new SceneElement(snpScatter));
			addAxes(p2);
		}
		// The statistics form a grid of three columns. They start at row 3, or at row 4 once the
		// extra SNP rows take rows 1–3.
		int statColumns = 3;
		int statStart = 3;
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = statColumns;
		gbc.weightx = 1.0;
		this.add(chromPanel, gbc);
		
		if (p2 != null)
		{
			ValuedGenomeRegionBarElement zb = new ValuedGenomeRegionBarElement(s.organism(),
					new ValuedGenome<Integer>(snpCalls), 0, 0.5);
			zb.setChromosome(r.chromName());	
			ViewerPanel zView = createView(new SceneElement(zb), false);
			zView.setBorder(new EmptyBorder(new Insets(0, insets.left, 10, insets.right)));
			gbc.gridy = 1;
			this.add(zView, gbc);
			// weighty is set after the zygosity bar is added, so only the scatter plots take up
			// extra vertical space.
			gbc.weighty = 1.0;
			gbc.gridy = 2;
			this.add(p1, gbc);
			gbc.gridy = 3;
			this.add(p2, gbc);
			statStart++;
		}
		else
		{			
			gbc.weighty = 1.0;
			gbc.gridy = 1;
			this.add(p1, gbc);
		}
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;
		gbc.weighty = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 50, 10, 0);
		List<String> entries = createStats(statProbes);
		// Labels fill the grid row by row; with eight entries, entry 7 lands at column 1, row
		// statStart+2.
		for (int i = 0; i < entries.size(); i++)
		{
			gbc.gridx = i % statColumns;
			gbc.gridy = statStart + (i / statColumns);			
			this.add(new JLabel(entries.get(i)), gbc);
		}		
	}
	
	/**
	 * Returns eight labels in display order: the call's position and length rounded to whole
	 * units, the probe count, the probe mean and median to four decimals, then the notes and
	 * classification passed in.
	 */
	private List<String> createStats(ValuedRegionList<ChannelVal> probes)
	{
		// The mean and median come from Array.finiteMean and finiteMedian over the probe values.
		double[] values = ValuedRegionLists.extractDoubleFromChanelVals(probes);
		List<String> result = new ArrayList<String>();
		result.add("Call Start: " + nf.format(Math.round(statRegion.start())));
		result.add("Call End:   " + nf.format(Math.round(statRegion.end())));
		result.add("Call Length:  " + nf.format(Math.round(statRegion.width())));
		result.add("Probe count: " + nf.format(probes.size()));
		result.add("Probe Mean:   " + String.format("%.4f", Array.finiteMean(values)));
		result.add("Probe Median: " + String.format("%.4f", Array.finiteMedian(values)));
		result.add("Notes: " + notes);
		result.add("Classification: " + classification);
		return result;
	}
	
	private void addAxes(ViewerPanel p)
	{
		p.setBorder(Axes.megaXStandardYBorder(p.getView(), insets, 100, 30));
	}
	
	private void addEmptyBorder(ViewerPanel p)
	{
		LeftLabelBorder border = new LeftLabelBorder("chr??", insets.left, insets.right);
		p.setBorder(border);
	}
		
	private ViewerPanel createView(ViewElement e)
	{
		return createView(e, true);
	}
	
	/**
	 * Every panel gets the view region as its global x range, so the strip and plots line up. This
	 * requires viewRegion, s and statRegion to be set first, because ShadingElement reads them.
	 */
	private ViewerPanel createView(ViewElement e, boolean yUp)
	{
		ViewerPanel p = new ViewerPanel(new SceneElement(e, new ShadingElement()), false, yUp);
		p.setBackground(Color.WHITE);
		p.getView().setGlobalXRange(viewRegion.start(), viewRegion.end());
		return p;
	}
	
	/**
	 * Returns the half-open run of entries whose midpoints are in [r.start, r.end). The linear
	 * scan assumes entries are sorted by midpoint and returns an empty sublist when none qualify.
	 */
	private <T>ValuedRegionList<T> midpointsWithin(ValuedRegionList<T> entries, ChromosomeRegion r)
	{
		int start = 0;
		while (start < entries.size() && entries.get(start).midpoint() < r.start())
			start++;
		int end = start;
		while (end < entries.size() && entries.get(end).midpoint() < r.end())
			end++;
		return entries.getSubList(start, end);
	}
	
	// shades the context on both sides of the call region
	private class ShadingElement extends ShadingBarsElement
	{
		/**
		 * As an inner class it reads the enclosing panel's sample and call region, which the
		 * constructor sets before any view is created.
		 */
		ShadingElement()
		{
			super(s.organism());
			setChromosome(statRegion.chromName());
		}
		
		/**
		 * Converts the call's ends to view pixels and returns one full-height rectangle on each
		 * side of it. With scale 0.01, translate -500, start 0 and a call at 100000–150000, low is
		 * 500 and high is 1000, so a 0–1500 view shades 0–500 and 1000–1500. The ceil and floor
		 * keep the call's own pixels unshaded.
		 */
		protected List<Rectangle2D> getRectangles(String chrom, double start, Rectangle viewRect, AffineTransform global2view)
		{
			double sx = global2view.getScaleX();
			double tx = global2view.getTranslateX();
			double low = Math.ceil(sx * statRegion.start() + tx + start);
			double high = Math.floor(sx * statRegion.end() + tx + start);
			double y = viewRect.getMinY();
			double h = viewRect.getHeight();
			return Literals.list(new Rectangle2D[] {
					new Rectangle2D.Double(viewRect.getMinX(), y, low - viewRect.getMinX(), h),
					new Rectangle2D.Double(high, y, viewRect.getMaxX() - high, h)});
		}
	}
}
