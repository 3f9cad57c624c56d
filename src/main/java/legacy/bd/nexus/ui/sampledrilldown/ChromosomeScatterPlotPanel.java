/*
 * Shows one chromosome of a sample as a fixed-height ideogram of calls stacked over a probe
 * scatter and, when the model has zygosity, a SNP scatter coordinated with it. The shared
 * SingleSelectionModel and the chromosome combo box drive showChromosome, which rebuilds every
 * scene for that chromosome and resets the view to the whole chromosome. The ideogram and the
 * probe scatter keep each other's X range in step through change listeners, and the syncing flag
 * stops each update from echoing back. The toolbar's zoom, mark and optional database tools act on
 * the probe scatter, and Add Region saves a user call into the sample before the subclass's reload
 * runs.
 */
package legacy.bd.nexus.ui.sampledrilldown;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SingleSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.io.ValuedRegionIO;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.SNPSegConstants;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.data.CallConstants;
import legacy.bd.nexus.data.SamplePlotData;
import legacy.bd.nexus.data.SingleSampleDrillDownModel;
import legacy.bd.nexus.ui.DBQueryTool;
import legacy.bd.nexus.ui.MarkTool;
import legacy.bd.nexus.ui.options.DisplayOptions;
import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.continuous.Axes;
import legacy.bd.ui.continuous.BoundedLineElement;
import legacy.bd.ui.continuous.ContinuousIntervalModel;
import legacy.bd.ui.continuous.EmptyViewElement;
import legacy.bd.ui.continuous.InfiniteLineElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.SettableView;
import legacy.bd.ui.continuous.ViewCoordinator;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.continuous.tool.ToolManager;
import legacy.bd.ui.continuous.tool.ZoomTool;
import legacy.bd.util.Pair;

/**
 * One chromosome of a sample: its ideogram with the calls, which also picks the viewed region,
 * above the scatter of the probes with segments and moving average, and the SNP scatter when the
 * sample has SNPs. The chromosome shown follows the shared selection model.
 */
public abstract class ChromosomeScatterPlotPanel extends JPanel {
	/**
	 * Both insets are reused for the scatter axes, the ideogram border and the toolbar border, so
	 * all three share the same horizontal plot span.
	 */
	private static final int LEFT_INSET = 70;
	private static final int RIGHT_INSET = 15;

	private final Frame frame;
	private final SingleSampleDrillDownModel model;
	private final SingleSelectionModel chromosomeSelection;
	private final SingleSampleCallsPanel callsPanel;
	private final MarkTool markTool;
	private final ViewerPanel scatterPanel;
	/**
	 * This stays null unless the model has zygosity, and showChromosome skips the SNP scene when
	 * it is null.
	 */
	private ViewerPanel snpPanel;
	private final HorizontalChromIdeogramZoomTool ideogram;
	/**
	 * Shared with the zoom tool and reset to the whole chromosome on each showChromosome.
	 */
	private final ContinuousIntervalModel xInterval = new ContinuousIntervalModel();
	private final JComboBox chromosomeBox;
	/**
	 * Replaced on every showChromosome and kept so that a later selection can be applied to it.
	 */
	private CalledChromosomeElement calledElement;
	/**
	 * Holds the last selection passed to applySelection, kept for the whole genome so it can be
	 * reapplied to each chromosome shown.
	 */
	private ValuedGenome<Integer> selectedCn;
	private ValuedGenome<Integer> selectedZ;
	/**
	 * True while one view is moving the other, so the moved view's listener does not push its
	 * range back and start a loop.
	 */
	private boolean syncing;

	public ChromosomeScatterPlotPanel(Frame frame, SingleSampleDrillDownModel model, SingleSelectionModel chromosomeSelection,
			DoubleModel minModel, DoubleModel maxModel, DoubleModel bAllHeight, boolean isDB,
			SingleSampleCallsPanel callsPanel, Action filterAction, MarkTool markTool) {
		this.frame = frame;
		this.model = model;
		this.chromosomeSelection = chromosomeSelection;
		this.callsPanel = callsPanel;
		this.markTool = markTool;
		setLayout(new BorderLayout());
		setBackground(Color.WHITE);

		Insets insets = new Insets(10, LEFT_INSET, 30, RIGHT_INSET);
		scatterPanel = new ViewerPanel(new EmptyViewElement(), false, true);
		scatterPanel.setBackground(Color.WHITE);
		scatterPanel.setPreferredYMin(minModel);
		scatterPanel.setPreferredYMax(maxModel);
		scatterPanel.setBorder(Axes.megaXStandardYBorder(scatterPanel.getView(), insets, 100, 30));

		ideogram = new HorizontalChromIdeogramZoomTool(40);
		ideogram.setBorder(BorderFactory.createEmptyBorder(0, LEFT_INSET, 0, RIGHT_INSET));

		JPanel plots = new JPanel(new GridBagLayout());
		plots.setBackground(Color.WHITE);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		// The ideogram is added while weighty is still 0, so it keeps its preferred height and the
		// scatters share the extra space.
		plots.add(ideogram, gbc);
		// The stored height is a percentage of the plot area given to the SNP scatter.
		double bAllHt = bAllHeight.getValue() / 100.0;
		// For example, a stored 30 gives 0.3, so the probe scatter gets weight 0.7 and the SNP
		// scatter 0.3; without zygosity the probe scatter takes all of it.
		gbc.weighty = model.hasZygosity() ? 1 - bAllHt : 1;
		plots.add(scatterPanel, gbc);
		if (model.hasZygosity()) {
			snpPanel = new ViewerPanel(new EmptyViewElement(), false, true);
			snpPanel.setBackground(Color.WHITE);
			snpPanel.setBorder(Axes.megaXStandardYBorder(snpPanel.getView(), new Insets(10, LEFT_INSET, 30, RIGHT_INSET), 100, 30));
			gbc.weighty = bAllHt;
			plots.add(snpPanel, gbc);
			new ViewCoordinator(scatterPanel.getView(), true, false).add(snpPanel.getView());
		}
		add(plots, BorderLayout.CENTER);

		// The ideogram's region drives the plots' X range, and zooming the plots moves the region.
		ideogram.getView().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Skipped while syncing; otherwise setPlotXRange sets syncing itself so the
				// scatter's listener does not echo this change.
				if (!syncing) {
					Rectangle2D r = ideogram.getView().globalRect();
					setPlotXRange(r.getMinX(), r.getMaxX());
				}
			}
		});
		scatterPanel.getView().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (!syncing) {
					Rectangle2D r = scatterPanel.getView().globalRect();
					try {
						// syncing is set before the ideogram moves so its listener ignores the
						// change, and finally clears it even if setGlobalXRange throws.
						syncing = true;
						ideogram.getView().setGlobalXRange(r.getMinX(), r.getMaxX());
					} finally {
						syncing = false;
					}
				}
			}
		});

		String[] names = model.organism.chromosomeNames();
		chromosomeBox = new JComboBox(new DefaultComboBoxModel(names));
		// A SingleSelectionModel reports -1 when nothing is selected, so max(0, ...) falls back to
		// the first chromosome here and wherever the index is read.
		chromosomeBox.setSelectedIndex(Math.max(0, chromosomeSelection.getSelectedIndex()));
		chromosomeBox.addActionListener(e -> {
			// This comparison breaks the loop with showChromosome, which sets the box back to the
			// selected index.
			if (chromosomeBox.getSelectedIndex() != chromosomeSelection.getSelectedIndex()) {
				chromosomeSelection.setSelectedIndex(chromosomeBox.getSelectedIndex());
			}
		});
		chromosomeSelection.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Every change of the shared selection rebuilds the panel for the new chromosome,
				// wherever the change came from.
				showChromosome(chromosomeSelection.getSelectedIndex());
			}
		});
		add(createToolBar(isDB, filterAction), BorderLayout.NORTH);
		// The change listener fires only on later changes, so the first chromosome is shown
		// directly here.
		showChromosome(Math.max(0, chromosomeSelection.getSelectedIndex()));
	}

	private JToolBar createToolBar(boolean isDB, Action filterAction) {
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolBar.setBorder(BorderFactory.createEmptyBorder(0, LEFT_INSET, 0, RIGHT_INSET));
		toolBar.add(chromosomeBox);
		toolBar.addSeparator();

		ToolManager toolManager = new ToolManager(scatterPanel);
		scatterPanel.addContinuousMouseListener(toolManager);
		// The mark tool's marks and the active tool's feedback are painted above the scene.
		scatterPanel.setTopLayer(new SceneElement(markTool.painter(), toolManager.painter()));
		ButtonGroup bg = new ButtonGroup();

		// The zoom tool works through xInterval, which showChromosome resets to the whole
		// chromosome.
		ZoomTool zoom = new ZoomTool(scatterPanel, true, xInterval, true, null);
		zoom.setCentering(true, true);
		// Each tool registers with the tool manager, and its toggle button, grouped with the
		// others so only one is on at a time, forwards clicks to the returned action.
		final Action zoomAction = toolManager.addTool(zoom, "Zoom", zoom.icon, zoom.icon);
		final JToggleButton zoomButton = new JToggleButton(zoom.icon);
		zoomButton.setToolTipText("Rectangular Zoom");
		zoomButton.addActionListener(e -> zoomAction.actionPerformed(e));
		toolBar.add(zoomButton);
		bg.add(zoomButton);

		final Action markAction = toolManager.addTool(markTool, MarkTool.name);
		final JToggleButton markButton = new JToggleButton(MarkTool.icon);
		markButton.setToolTipText("Mark Location");
		markButton.addActionListener(e -> markAction.actionPerformed(e));
		toolBar.add(markButton);
		bg.add(markButton);

		if (isDB) {
			DBQueryTool dbQueryTool = new DBQueryTool(model.organism, frame) {
				protected String getChromosome() {
					// Queries use the name of the chromosome selected at query time, with no view
					// name.
					return currentChromosome().name;
				}

				protected String getViewName() {
					return null;
				}
			};
			final Action dbAction = toolManager.addTool(dbQueryTool, dbQueryTool.name, dbQueryTool.icon, dbQueryTool.icon);
			final JToggleButton dbButton = new JToggleButton(dbQueryTool.icon);
			dbButton.setToolTipText(dbQueryTool.name);
			dbButton.addActionListener(e -> dbAction.actionPerformed(e));
			toolBar.add(dbButton);
			bg.add(dbButton);
		}
		// Clicking the zoom button makes zoom the active tool when the panel opens.
		zoomButton.doClick();

		toolBar.addSeparator();
		if (filterAction != null) {
			toolBar.add(new JButton(filterAction));
		}
		toolBar.add(new JButton(new AbstractAction("Add Region") {
			public void actionPerformed(ActionEvent e) {
				addRegion();
			}
		}));
		return toolBar;
	}

	private ChromosomeInfo currentChromosome() {
		return model.organism.getChromosome(Math.max(0, chromosomeSelection.getSelectedIndex()));
	}

	/**
	 * Rebuilds the plots for the chromosome and shows it whole.
	 */
	private void showChromosome(int index) {
		ChromosomeInfo info = model.organism.getChromosome(index);
		if (chromosomeBox.getSelectedIndex() != index) {
			chromosomeBox.setSelectedIndex(index);
		}
		// The mark tool is told the chromosome so that marks are tied to it.
		markTool.setChromosome(info.name);

		ValuedRegionList<Integer> calls = model.calls == null ? null : model.calls.get(info.name);
		// Missing calls, whether the model has none at all or none on this chromosome, give an
		// empty list so the ideogram still draws.
		calledElement = new CalledChromosomeElement(info, calls == null ? ValuedRegionLists.<Integer>createEmpty() : calls, true, true);
		if (model.snpCalls != null) {
			calledElement.setPaintSnpCalls(true);
		}
		// This runs after the new element exists so the saved selection carries over to the new
		// chromosome.
		applySelectionToElement();
		ideogram.setScene(calledElement);

		List<ViewElement> elements = new ArrayList<ViewElement>();
		elements.add(new InfiniteLineElement(0, 0, 1, 0, Color.BLACK, 0));
		if (model.probes != null) {
			// Without probe data, the scatter shows only segments, the moving average and the
			// reference lines.
			elements.add(new ChromosomeScatterElement(model.probes.get(info.name)));
		}
		elements.add(segmentElement(model.segments, info));
		SamplePlotData.GenomeValues cnValues = model.plotData.getCnValues();
		// The moving average comes from the plot data's positions and averages for this chromosome
		// index, and it is left out when there are no averages.
		if (cnValues != null && cnValues.averages() != null) {
			elements.add(new ChromosomeConnectedPointsElement(cnValues.getPositions(index), cnValues.getMovingAverages(index),
					DisplayOptions.getInstance().getDrillDownColor("Moving_average_line")));
		}
		// The baseline height comes from the display options, so this reference line follows the
		// user's segment-view setting.
		double bl = DisplayOptions.getInstance().getSegmentViewBaaseline();
		elements.add(new InfiniteLineElement(0, bl, 10, bl, Color.BLACK, 2));
		elements.add(markTool.painter());
		// The empty element spans the chromosome so the view can always show all of it.
		elements.add(new EmptyViewElement(new Rectangle2D.Double(0, -.05, info.size, .1)));
		scatterPanel.setScene(new SceneElement(elements));

		if (snpPanel != null) {
			List<ViewElement> snpElements = new ArrayList<ViewElement>();
			// The SNP scene mirrors the probe scene, with the zygosity scatter, a reference at 0.5
			// and the SNP segments.
			snpElements.add(new ChromosomeScatterElement(model.snps.get(info.name)));
			snpElements.add(new InfiniteLineElement(0, 0.5, 1, 0.5, Color.BLACK, 0));
			snpElements.add(segmentElement(model.snpSegments, info));
			// This spans y from -0.02 to 1.02, so values between 0 and 1 always fit with a small
			// margin.
			snpElements.add(new EmptyViewElement(new Rectangle2D.Double(0, -.02, info.size, 1.04)));
			snpPanel.setScene(new SceneElement(snpElements));
			// Each view starts at its preferred rectangle for the new scene rather than keeping
			// the previous chromosome's zoom.
			snpPanel.getView().setGlobalRect(snpPanel.preferredViewRectangle());
		}
		xInterval.setState(0, 0, info.size, info.size);
		scatterPanel.getView().setGlobalRect(scatterPanel.preferredViewRectangle());
		// Finally, the ideogram and the probe scatter are set to span 0 to the chromosome size.
		setXBounds(0, info.size);
	}

	private static ViewElement segmentElement(ValuedGenome<Double> segments, ChromosomeInfo info) {
		// With no segments the method returns an empty element, so callers can always add the
		// result.
		if (segments == null) {
			return new EmptyViewElement();
		}
		List<ViewElement> elements = new ArrayList<ViewElement>();
		Color segColor = DisplayOptions.getInstance().getDrillDownColor("Segment_color");
		ValuedRegionList<Double> seg = segments.get(info.name);
		if (seg != null) {
			for (ValuedRegion<Double> r : seg) {
				// Each segment is a flat line from its start to its end at its value; for example,
				// value 0.4 over 1000 to 5000.
				elements.add(new BoundedLineElement(r.start(), r.getValue(), r.end(), r.getValue(), segColor, 2));
			}
		}
		return new SceneElement(elements);
	}

	/**
	 * Moves only the probe scatter; syncing keeps its listener from moving the ideogram back, and
	 * finally clears it even on an exception.
	 */
	private void setPlotXRange(double low, double high) {
		try {
			syncing = true;
			scatterPanel.getView().setGlobalXRange(low, high);
		} finally {
			syncing = false;
		}
	}

	public void setXBounds(double low, double high) {
		// Setting the ideogram's region moves the plots through its change listener.
		ideogram.getView().setGlobalXRange(low, high);
		setPlotXRange(low, high);
	}

	public void setChromosomeRegion(ChromosomeRegion chrRegion) {
		// Changing the selection rebuilds the panel showing the whole chromosome, so the X bounds
		// must be set afterwards or they would be lost.
		if (chrRegion.chromosome() != chromosomeSelection.getSelectedIndex()) {
			chromosomeSelection.setSelectedIndex(chrRegion.chromosome());
		}
		setXBounds(chrRegion.start(), chrRegion.end());
	}

	/**
	 * The viewed part of the current chromosome.
	 */
	public ChromosomeRegion getChromosomeRegion() {
		ChromosomeInfo info = currentChromosome();
		Rectangle2D r = scatterPanel.getView().globalRect();
		// The view can reach past the chromosome, so it is clamped; for example, -1000 to
		// 250,000,000 on a 200,000,000 chromosome gives 0 to 200,000,000.
		double low = Math.max(0, r.getMinX());
		double high = Math.min(info.size, r.getMaxX());
		return new ChromosomeRegion(model.organism, Math.max(0, chromosomeSelection.getSelectedIndex()), low, high);
	}

	public void applySelection(ValuedGenome<Integer> cnCalls, ValuedGenome<Integer> zCalls) {
		selectedCn = cnCalls;
		selectedZ = zCalls;
		applySelectionToElement();
		// The ideogram is repainted so it shows the new selection.
		ideogram.repaint();
	}

	private void applySelectionToElement() {
		String name = currentChromosome().name;
		// The null checks cover a selection that has not been set yet.
		if (calledElement != null && selectedCn != null) {
			calledElement.setSelectedCalls(selectedCn.get(name));
		}
		if (calledElement != null && selectedZ != null) {
			calledElement.setSelectedSnpCalls(selectedZ.get(name));
		}
	}

	/**
	 * Lets the user add a call on the viewed region; the call and its notes are saved with the
	 * sample, which is then marked modified and reloaded.
	 */
	private void addRegion() {
		List<String> events = new ArrayList<String>();
		// The event list holds the four copy-number names first, then the two allele names only
		// when the sample has SNP calls; this order is what maps a choice back to its value.
		for (int v : new int[] {CallConstants.HIGH_GAIN, CallConstants.GAIN, CallConstants.LOSS, CallConstants.BIG_LOSS}) {
			events.add(CallConstants.getCallValueName(v));
		}
		int cnEventCount = events.size();
		int[] alleleValues = {SNPSegConstants.HOMOZYGOUS, SNPSegConstants.IMBALANCE};
		if (model.snpCalls != null) {
			for (int v : alleleValues) {
				events.add(SNPSegConstants.getAlleleCallValueName(v));
			}
		}
		AddRegionPanel panel = new AddRegionPanel(getChromosomeRegion().toString(), events.toArray(new String[events.size()]),
				callsPanel.getClassificationValues(), "");
		// A true result from showDialog ends here with nothing saved.
		if (AddRegionPanel.showDialog(frame, panel)) {
			return;
		}
		ChromosomeRegion region = ChromosomeRegion.create(panel.getChromosomeRegion());
		// For example, the third name, index 2, is below cnEventCount 4 and maps to LOSS, while
		// index 5 maps to alleleValues[1], IMBALANCE.
		int eventInd = events.indexOf(panel.getEvent());
		boolean cN = eventInd < cnEventCount;
		int value = cN ? new int[] {CallConstants.HIGH_GAIN, CallConstants.GAIN, CallConstants.LOSS, CallConstants.BIG_LOSS}[eventInd]
				: alleleValues[eventInd - cnEventCount];

		// The new call is added to the sample's existing copy-number or allele calls, or to an
		// empty list, and the whole list is saved under calls or zygosity.
		ValuedGenome<Integer> calls = cN ? model.calls : model.snpCalls;
		DefaultValuedRegionListBuilder<Integer> regBuilder = new DefaultValuedRegionListBuilder<Integer>(
				calls == null ? ValuedRegionLists.<Integer>createEmpty() : calls.allRegions());
		regBuilder.add(ValuedRegions.create(region, value));
		model.sample.save(cN ? "calls" : "zygosity", regBuilder.extract(), ValuedRegionIO.intColumnizer);

		// Notes come as a pair, first for copy-number calls and second for allele calls; only the
		// matching side gets the new note, and the other is saved back unchanged.
		Pair<ValuedRegionList<CallInfo>, ValuedRegionList<CallInfo>> notes = callsPanel.getNotes();
		DefaultValuedRegionListBuilder<CallInfo> infoBuilder = new DefaultValuedRegionListBuilder<CallInfo>(cN ? notes.first : notes.second);
		infoBuilder.add(ValuedRegions.<CallInfo>create(region, new CallInfo(panel.getNotes(), panel.getClassification())));
		if (cN) {
			callsPanel.saveNotes(infoBuilder.extract(), notes.second);
		} else {
			callsPanel.saveNotes(notes.first, infoBuilder.extract());
		}
		// The sample is marked modified, then the subclass reloads it to show the new call.
		SingleSampleDrillDownPanel.markCallsModified(model.sample);
		reload();
	}

	/**
	 * Reloads the sample's data after its calls changed.
	 */
	public abstract void reload();
}
