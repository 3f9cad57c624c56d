/*
 * Builds a drill-down view of raw probe data for a region across several samples. Each sample gets
 * a scatter plot of probe values, coloured by the call segment covering each probe, and all
 * plotted probes are also listed in a table. createDialog always builds a copy-number view, adds a
 * zygosity view when any sample has SNP data, and places each view and its table in tabs of a
 * modal dialog sized to the parent window. The two subclasses differ only in y range, result
 * names, threshold lines and call colours. The shared constructor lays out an ideogram, a track
 * panel and one row per sample, filling the table model as each sample is read.
 */
package legacy.bd.nexus.ui.probeview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.border.LineBorder;
import javax.swing.table.TableModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.SNPSegConstants;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.framework.MapProgress;
import legacy.bd.framework.Progress;
import legacy.bd.io.TabbedStringArrayInputStream;
import legacy.bd.nexcommon.ui.SaveImageButton;
import legacy.bd.nexus.data.CallConstants;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.nexus.ui.GenomeHorizontalZoomPanel;
import legacy.bd.nexus.ui.TrackPanel;
import legacy.bd.nexus.ui.UIConstants;
import legacy.bd.nexus.ui.options.DisplayOptions;
import legacy.bd.nexus.ui.vis.CallBarsViewElement;
import legacy.bd.nexus.ui.vis.EmptyGenomeChromosomeViewElement;
import legacy.bd.nexus.ui.vis.GenomeChromosomeFillElement;
import legacy.bd.nexus.ui.vis.GenomeChromosomeViewElement;
import legacy.bd.nexus.ui.vis.ZygosityBarsViewElement;
import legacy.bd.ui.CancelledException;
import legacy.bd.ui.ComponentPrintable;
import legacy.bd.ui.FileUtil;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.continuous.AbstractScatterElement;
import legacy.bd.ui.continuous.EmptyViewElement;
import legacy.bd.ui.continuous.InfiniteLineElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.SettableView;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.table.TabDelimitedTableWriter;
import legacy.bd.ui.table.TableSorter;
import legacy.bd.util.BdPropertyManager;
import legacy.bd.util.CompletionException;
import legacy.bd.util.DoubleList;
import legacy.bd.util.FloatList;
import legacy.bd.util.IntList;
import legacy.bd.util.Pair;
import legacy.bd.util.StringUtil;
import legacy.bd.util.Triple;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;

public abstract class ProbeViewPanel extends JPanel {

	/**
	 * Width of a label holding 15 X characters. It fixes the width of each sample name label and
	 * is also passed to the track panel.
	 */
	private static final int NAME_LABEL_WIDTH = new JLabel(StringUtil.repeat("X", 15)).getPreferredSize().width;

	/** probe rows shown in the table tab. **/
	protected ProbeViewTableModel pvtm;

	private static class CNProbeViewPanel extends ProbeViewPanel {
		CNProbeViewPanel(ChromosomeRegion r, List<Sample> samples, Progress progress) throws CancelledException, IOException {
			// The copy-number y range comes from the display options. Points are read from the
			// "probes" result and call segments from the "calls" result.
			super(new Info(DisplayOptions.getInstance().scatterMinY(), DisplayOptions.getInstance().scatterMaxY(),
					"probes", "calls"),
			      r, samples, progress);
		}

		protected GenomeChromosomeViewElement getLines(Sample sample) {
			List<Map<String, String>> callThresholds = sample.loadCallThresholds();
			return CallBarsViewElement.create(Organism.current(), callThresholds, false);
		}

		/**
		 * Any other call returns null, which makes getColors fall back to the default probe
		 * colour.
		 */
		protected Color getColor(int call) {
			switch (call) {
			case CallConstants.BIG_LOSS:
				return UIConstants.DARK_DELETION_COLOR;
			case CallConstants.LOSS:
				return UIConstants.DELETION_COLOR;
			case CallConstants.GAIN:
				return UIConstants.INSERTION_COLOR;
			case CallConstants.HIGH_GAIN:
				return UIConstants.DARK_INSERTION_COLOR;
			default:
				return null;
			}
		}
	}

	private static class SNPProbeViewPanel extends ProbeViewPanel {
		SNPProbeViewPanel(ChromosomeRegion r, List<Sample> samples, Progress progress) throws CancelledException, IOException {
			// Zygosity points are plotted on a fixed 0 to 1 range, from the "snps" and "zygosity"
			// results.
			super(new Info(0,
						   1,
						   "snps",
						   "zygosity"),
				  r, samples, progress);
		}

		protected GenomeChromosomeViewElement getLines(Sample sample) {
			Map<String, String> zygosityThresholds = sample.loadMap("zygositythresholds");
			// When no zygosity thresholds are stored, an empty element is drawn instead of
			// threshold lines.
			if (zygosityThresholds == null) {
				return new EmptyGenomeChromosomeViewElement();
			}
			return new ZygosityBarsViewElement(Organism.current(), zygosityThresholds);
		}

		@Override
		protected Color getColor(int call) {
			switch (call) {
			case SNPSegConstants.MISSING:
				return UIConstants.MISSING_COLOR;
			case SNPSegConstants.HOMOZYGOUS:
				return UIConstants.HOMOZYGOUS_COLOR;
			case SNPSegConstants.IMBALANCE:
				return UIConstants.ALLELE_IMBALANCE_COLOR;
			default:
				return null;
			}
		}
	}

	public static JDialog createDialog(JComponent parent, ChromosomeRegion r,
			                           List<Sample> samples, Progress progress) {
		try {
			JTabbedPane tp = new JTabbedPane();
			JComponent mainPanel;
			// With SNP data each view gets half of the progress range, copy number the first half
			// and zygosity the second; otherwise the copy-number view gets all of it.
			if (anyHasSnps(samples)) {
				ProbeViewPanel cnp = new CNProbeViewPanel(r, samples, new MapProgress(progress, 0, 0.5));
				ProbeViewPanel snpp = new SNPProbeViewPanel(r, samples, new MapProgress(progress, 0.5, 0.5));
				tp.addTab("Copy number", createPanel(cnp));
				// The table tab reads the same model the panel filled while it was being built.
				tp.addTab("CN table", createTablePanel(cnp.pvtm));
				tp.addTab("Zygosity", createPanel(snpp));
				tp.addTab("Zygosity table", createTablePanel(snpp.pvtm));
				mainPanel = tp;
			} else {
				ProbeViewPanel cnp = new CNProbeViewPanel(r, samples, progress);
				tp.addTab("Copy number", createPanel(cnp));		
				tp.addTab("CN table", createTablePanel(cnp.pvtm));
				mainPanel = tp;
			}
			mainPanel.setBackground(Color.WHITE);
			// The region is adjusted only for the dialog title: a start below 0.5 is shown as 1,
			// and the end is raised to at least 1. For example, 0 to 5000 is titled 1 to 5000. The
			// views were already built from the original region.
			if (r.start() < 0.5) {
				r = new ChromosomeRegion(r.chromosome(), 1, Math.max(1, r.end()));
			}
			Window w = (Window) parent.getTopLevelAncestor();
			JDialog d = new JDialog((Window) parent.getTopLevelAncestor(), r.toString(), Dialog.ModalityType.APPLICATION_MODAL);
			d.setSize(w.getWidth(), w.getHeight());
			// The dialog takes the parent window's size and is offset 10 pixels right and down
			// from it.
			d.setLocation(w.getX() + 10, w.getY() + 10);
			d.setContentPane(mainPanel);
			return d;
		} catch (CancelledException e) {
			return null;
		} catch (IOException ioe) {
			throw new CompletionException(ioe);
		}
	}
	
	/**
	 * Returns true at the first sample that has a "snps" result with channel data; an empty list
	 * gives false.
	 */
	private static boolean anyHasSnps(List<Sample> samples) throws IOException {
		for (Sample s: samples) {
			if (s.resultExists("snps") && s.hasChannelValAnyData("snps")) {
				return true;
			}
		}
		return false;
	}
	
	private static JPanel createPanel(ProbeViewPanel p) {
		JPanel result = new JPanel();
		result.setLayout(new BorderLayout(0, 0));
		JToolBar toolbar = new JToolBar();
		toolbar.setFloatable(false);
		toolbar.add(ComponentPrintable.createPrintButton(p));
		toolbar.addSeparator();
		toolbar.add(new SaveImageButton(p, OptionsData.getInstance().getImageSavingOptions(), OptionsData.getInstance()));
		result.add(toolbar, BorderLayout.NORTH);
		result.add(p, BorderLayout.CENTER);
		result.setBackground(Color.WHITE);
		return result;
	}

	private static JPanel createTablePanel(final TableModel tm) {
		final JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		// save action
		Action csvSaveAction = new AbstractAction("Export TXT") {
			public void actionPerformed(ActionEvent evt) {
				File file = FileUtil.checkSaveFile(panel.getTopLevelAncestor(), BdPropertyManager.get(UIConstants.UI_SETTINGS_FILE, "export.dir"), ".txt",
						FileUtil.TEXT_FILE_FILTER);
				if (file != null) {
					try {
						TabDelimitedTableWriter tdr = new TabDelimitedTableWriter();
						tdr.write(file, tm);
						// The chosen file's folder becomes the default export directory, but only
						// after the write succeeds.
						BdPropertyManager.put(UIConstants.UI_SETTINGS_FILE, "export.dir", file.getParent());
					} catch (IOException ex) {
						throw new CompletionException(ex);
					}
				}
			}
		};
		panel.add(UIUtil.createActionPanel(new Action[] {csvSaveAction}, false, 5));
		
		// The table model is wrapped in a TableSorter, which is linked to the header below, and
		// JXTable's own sorting is switched off.
		JXTable table = new JXTable(new TableSorter(tm));
		table.addHighlighter(HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER));
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setSortable(false);
		((TableSorter) table.getModel()).setTableHeader(table.getTableHeader());

		panel.add(new JScrollPane(table));
		panel.add(Box.createVerticalStrut(5));
		Box hbox = Box.createHorizontalBox();
		// The row count is read once, when the panel is built, from the model the view has already
		// filled.
		hbox.add(new JLabel("Row count: " + table.getRowCount()));
		hbox.add(Box.createHorizontalGlue());
		panel.add(hbox);
		return panel;
	}

	// support for subclasses
	private static class Info {
		private Info(double ly, double hy, String pname, String cname) {
			lowY = ly;
			highY = hy;
			pointName = pname;
			callName = cname;
		}
		private double lowY;
		private double highY;
		private String pointName;
		private String callName;
	}
	private Info info;
	protected abstract GenomeChromosomeViewElement getLines(Sample sample);
	protected abstract Color getColor(int call);

	
	/**
	 * Lays out a two-column grid with a fixed-width label column and a growing content column. The
	 * empty label sits beside the ideogram, the track panel spans both columns, and then each
	 * sample adds its name label and plot. Cancellation is checked before each sample and raises
	 * CancelledException, so the dialog is never built with only some of the samples.
	 */
	private ProbeViewPanel(Info info, ChromosomeRegion r, List<Sample> samples, Progress progress) throws CancelledException, IOException {
		this.info = info;
		setBackground(Color.WHITE);
		// build the layout string
		StringBuffer rowConstraints = new StringBuffer();
		rowConstraints.append("[pref!]0");
		for (int i = 0; i < samples.size(); i++) {
			rowConstraints.append("[grow,fill]");
		}
		MigLayout layout = new MigLayout("fill", "[pref!][grow,fill]", rowConstraints.toString());
		setLayout(layout);
		add(new JLabel(""));
		add(createIdeogramView(r), "wrap");
		add(createTrackPanel(r), "span 2, wrap");
		int count = 0;
		// Each sample gets an equal slice of progress; with 4 samples the slices start at 0, 0.25,
		// 0.5 and 0.75, each 0.25 wide. An empty list gives an infinite span, but then the loop
		// never runs.
		double span = 1.0 / samples.size();
		pvtm = new ProbeViewTableModel();
		for (Sample s: samples) {
			if (progress.isCancelled()) {
				throw new CancelledException();
			}
			JLabel sampleName = new JLabel(s.name());
			sampleName.setPreferredSize(new Dimension(NAME_LABEL_WIDTH, 12));
			sampleName.setMaximumSize(new Dimension(NAME_LABEL_WIDTH,500));
			sampleName.setMinimumSize(new Dimension(NAME_LABEL_WIDTH,5));
			sampleName.setToolTipText(s.name());
			add(sampleName);
			// Every sample row except the last wraps, so the final row does not start a new empty
			// row.
			add(singleSampleComponent(s, r, pvtm, new MapProgress(progress, count * span, span)), ((count + 1 < samples.size()) ? "wrap" : ""));
			count++;
		}
	}

	private GenomeHorizontalZoomPanel createIdeogramView(ChromosomeRegion r) {
		GenomeHorizontalZoomPanel zp = new GenomeHorizontalZoomPanel(Organism.current(), new Insets(0, 0, 20, 0), this);
		zp.setChromosome(r.chromName());
		// Both the outer and inner bounds are set to the region's start and end, and the zoom
		// panel is then frozen.
		zp.setRange(r.start(), r.start(), r.end(), r.end());
		zp.freeze();
		return zp;
	}

	private TrackPanel createTrackPanel(ChromosomeRegion region) {
		TrackPanel trackPanel = new TrackPanel(Organism.current(), NAME_LABEL_WIDTH, 0, new GenomeChromosomeFillElement(Color.white));
		trackPanel.setBackground(Color.white);
		trackPanel.setChromosome(region.chromName());
		trackPanel.setUpTracks(null);
		SettableView view = trackPanel.getView();
		view.setGlobalXRange(region.start(), region.end());
		// The track panel's x range matches the region and its y range is 0 to 1.
		view.setGlobalYRange(0, 1);
		trackPanel.setPreferredSize(new Dimension(3000, 50));
		return trackPanel;
	}

	/**
	 * Loads the sample's probes in the region, adding each one to the table model, and computes a
	 * colour for every probe from the call segments. It then builds a scene with the scatter, a
	 * line element and the sample's threshold lines. Progress moves to 0.9 after loading, 0.98
	 * after colouring and 1 when done.
	 */
	private ViewerPanel singleSampleComponent(final Sample sample, final ChromosomeRegion r, ProbeViewTableModel pvtm,
			final Progress progress) throws CancelledException, IOException {
		Pair<DoubleList, FloatList> p = loadProbeData(sample, info.pointName, r, pvtm, progress);
		ViewerPanel panel = new ViewerPanel(new EmptyViewElement(), false, true);
		panel.setBackground(Color.WHITE);
		panel.getView().setGlobalXRange(r.start(), r.end());
		panel.getView().setGlobalYRange(info.lowY, info.highY);

		final DoubleList x = p.first;
		final FloatList y = p.second;

		
		progress.setProgress(0.9);

		final List<Color> colors = getColors(sample, x, r, progress);
		progress.setProgress(0.98);
		
		// Points are supplied already in device space. getData stores the current transform's
		// scale and translation, and getX and getY apply them to each point on request. For
		// example, with x scale 2 and translation 10, a probe at 100 maps to 210. Start and end x
		// equal the point's own x.
		AbstractScatterElement scatter = new AbstractScatterElement(false, true, 0) {
			private double sx, tx, sy, ty;
			AbstractScatterElement.Info localInfo = new AbstractScatterElement.Info() {
				public int size() {
					return x.size();
				};
				public double getX(int ind) {
					return sx * x.get(ind) + tx;
				};
				public double getEndX(int ind) {
					return getX(ind);
				};
				public double getStartX(int ind) {
					return getX(ind);
				};
				public double getY(int ind) {
					return sy * y.get(ind) + ty;
				}
	
				public Color getColor(int ind) {
					return colors.get(ind);
				}
	
				public boolean isColorCoded(int ind) {
					return false;
				};
			};

			@Override
			protected AbstractScatterElement.Info getData(AffineTransform g2d) {
				sx = g2d.getScaleX();
				tx = g2d.getTranslateX();
				sy = g2d.getScaleY();
				ty = g2d.getTranslateY();
				return localInfo;
			}
		};

		InfiniteLineElement e = new InfiniteLineElement(0, 0, 1, 0, Color.BLACK, 0);

		// The threshold lines must be given the region's chromosome before they are added to the
		// scene.
		GenomeChromosomeViewElement callThresholdsView = getLines(sample);
		callThresholdsView.setChromosome(r.chromName());
		panel.setScene(new SceneElement(scatter, e, callThresholdsView));
		panel.setPreferredSize(new Dimension(600, 100));
		panel.setBorder(new LineBorder(Color.BLACK));
		progress.setProgress(1);
		return panel;
	}

	/**
	 * Returns one colour per probe, in the same order as x, so the list lines up with the
	 * scatter's indices.
	 */
	private List<Color> getColors(Sample s, DoubleList x, ChromosomeRegion r, Progress progress) throws CancelledException {
		Triple<DoubleList, DoubleList, IntList> data = loadCallData(s, info.callName, r, progress);
		DoubleList starts = data.first;
		DoubleList ends = data.second;
		IntList calls = data.third;
		ArrayList<Color> result = new ArrayList<Color>(x.size());
		int regionInd = 0;
		Color probeColor = DisplayOptions.getInstance().getDrillDownColor("Probe_color");
		for (int i = 0; i < x.size(); i++) {
			double m = x.get(i);
			// This walk relies on probes and segments both being in ascending position order.
			// regionInd only moves forward past segments that end at or before the probe, so each
			// segment is passed once across all probes.
			while (regionInd < starts.size() && ends.get(regionInd) <= m) {
				regionInd++;
			}
			Color c = null;
			// The probe takes the segment's call colour only if it lies in the half-open range
			// from start to end. For example, with segments 0 to 100 and 200 to 300, a probe at
			// 150 skips the first segment, fails the start test on the second and gets the default
			// colour.
			if (regionInd < starts.size() && starts.get(regionInd) <= m && m < ends.get(regionInd)) {
				c = getColor(calls.get(regionInd));
			}
			if (c == null) {
				// The default probe colour is used for probes outside every segment and for calls
				// that getColor does not map.
				c = probeColor;
			}
			result.add(c);
		}
		return result;
	}

	/**
	 * Reads a tab-separated results file with Chromosome, Start, End and Value columns. It keeps
	 * only segments on the region's chromosome that overlap the region, and returns starts, ends
	 * and calls as three parallel lists. A missing file gives empty lists, so every probe then
	 * gets the default colour.
	 */
	private static Triple<DoubleList, DoubleList, IntList> loadCallData(Sample sample, String type, ChromosomeRegion r, Progress progress) throws CancelledException {
		DoubleList starts = new DoubleList();
		DoubleList ends = new DoubleList();
		IntList values = new IntList();
		File f = sample.getResultsFile(type);
		if (f.exists()) {
			TabbedStringArrayInputStream in = new TabbedStringArrayInputStream(f, false);
			in.parseHeader(null);
			in.setColumnMapping(new String[] {"Chromosome", "Start", "End", "Value"});
			int chrom = r.chromosome();
			double start = r.start();
			double end = r.end();
			for (String[] line: in) {
				if (progress.isCancelled()) {
					throw new CancelledException();
				}
				int ind = ChromosomeRegion.chrToIndex(line[0]);
				if (ind == chrom) {
					try {
						double s = Double.parseDouble(line[1]);
						double e = Double.parseDouble(line[2]);
						// Overlap test inclusive at both ends: with a region from 1000 to 2000, a
						// segment from 500 to 1000 is kept and one from 2001 to 2500 is not.
						if (start <= e && s <= end) {
							// The call value is parsed only for overlapping segments. A bad start,
							// end or value drops that line through the catch below.
							int value = Integer.parseInt(line[3]);
							starts.add(s);
							ends.add(e);
							values.add(value);
						}
					} catch (NumberFormatException ex){
						// lines with malformed numbers are skipped
					}
				}
			}
		}
		starts.trimToSize();
		ends.trimToSize();
		values.trimToSize();
		return Triple.create(starts, ends, values);
	}

	/**
	 * Each probe region is added to the table model and supplies its midpoint as x and its value,
	 * narrowed to float, as y, in two parallel lists. Cancellation is checked once, after the
	 * region has been read and before the copying loop.
	 */
	private static Pair<DoubleList, FloatList> loadProbeData(Sample sample, String type, ChromosomeRegion r, ProbeViewTableModel pvtm, Progress progress)
			throws CancelledException, IOException {
		ValuedRegionList<Double> probeRegions = sample.getDoubleRegion(type, r);
		if (progress.isCancelled()) {
			throw new CancelledException();
		}
		DoubleList midpoints = new DoubleList(probeRegions.size());
		FloatList values = new FloatList(probeRegions.size());
		for (ValuedRegion<Double> vr: probeRegions) {
			pvtm.add(sample.name(), vr.chromosome(), vr.start(), vr.end(), vr.getValue().floatValue());
			midpoints.add(vr.midpoint());
			values.add(vr.getValue().floatValue());
		}
		return Pair.create(midpoints, values);
	}
}
