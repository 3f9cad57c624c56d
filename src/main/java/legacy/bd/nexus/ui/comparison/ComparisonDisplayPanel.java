/*
 * Shows a chromosome viewer for a two-sided comparison. It builds on InsertionDeletionPanel by
 * adding a significance track, one aggregate viewer, list displays for the two comparison sides
 * and for each non-empty external data set, and the View menus, toolbar and lookup panel. The
 * CompVisManager is the shared state: its change events switch the aggregate card and repaint the
 * side list, its radio items fill the Aggregate menu, and its current entry feeds the tooltip's up
 * and down percentages. The constructor runs the superclass setup first, then
 * customInitComponents, then updates the view info.
 */
package legacy.bd.nexus.ui.comparison;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.DefaultListModel;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.externaldata.ExternalData;
import legacy.bd.nexus.ui.ExternalDataListCellRenderer;
import legacy.bd.nexus.ui.InsertionDeletionListCellRenderer;
import legacy.bd.nexus.ui.InsertionDeletionListDisplay;
import legacy.bd.nexus.ui.InsertionDeletionPanel;
import legacy.bd.nexus.ui.vis.GenomeChromosomeViewElement;
import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.continuous.InfiniteLineElement;
import legacy.bd.ui.continuous.InternalBorderElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.util.Fun;
import legacy.bd.util.Pair;

public abstract class ComparisonDisplayPanel extends InsertionDeletionPanel {
	/**
	 * Row height in pixels passed to every list display this panel creates.
	 */
	private static final int CELL_HEIGHT = 30;

	/**
	 * Formats tooltip percentages with one or two decimals, so 12.5 gives "12.5" and 3 gives
	 * "3.0".
	 */
	private DecimalFormat df = new DecimalFormat("##0.0#");

	private CompVisManager cvm;
	/**
	 * Both thresholds are held by reference and handed to the significance track, so later changes
	 * to these models reach that track.
	 */
	private DoubleModel pvalueThresh;
	private DoubleModel differencePercentageThresh;
	/**
	 * Kept so setViewSelection can search the Comparison menu's radio items; it is null until
	 * createMenus has run.
	 */
	private JMenu listView;

	public ComparisonDisplayPanel(CompVisManager cvMan, DoubleModel pvalue, DoubleModel difference) {
		super(cvMan.compRes().organism);
		this.cvm = cvMan;
		this.pvalueThresh = pvalue;
		this.differencePercentageThresh = difference;
		customInitComponents();
		this.viewInfo.updateView();
	}

	@Override
	protected void setUpTracks() {
		// The significance track is registered before the inherited tracks are set up.
		this.tracksPanel.addTrack("Significant", new SignificanceThresholdViewElement(cvm, pvalueThresh, differencePercentageThresh), 0, 1, 15, null, null);
		super.setUpTracks();
	}

	@Override
	protected void customInitComponents() {
		super.customInitComponents();
		ViewElement border = new InternalBorderElement(Color.LIGHT_GRAY);
		GenomeChromosomeViewElement agg = new ComparisonAggregateViewElement(cvm);
		// Registering the aggregate element in chromosomeGenomeViews is what lets the inherited
		// code treat it as one of the chromosome/genome views.
		chromosomeGenomeViews.add(agg);
		// Layers, in order: background, aggregate data, a black line through the points (0,0) and
		// (1,0), and a light gray internal border.
		SceneElement sc = new SceneElement(backgroundViewElement, agg, new InfiniteLineElement(0, 0, 1, 0, Color.BLACK), border);

		ViewerPanel p = new ViewerPanel(sc, false, true);
		addAggregateBorder(p);

		// The same ViewerPanel is registered under both card names, so switching between these two
		// cards keeps showing this one view.
		aggregatePanel.addViewerPanel("Allelic Ratio", p);
		aggregatePanel.addViewerPanel("Copy Number", p);

		// Each manager change sets the card named by the manager's state.
		cvm.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				aggregatePanel.setCard(cvm.getState());
			}
		});

		// Fixes the vertical range a little beyond -1 to 1, leaving a margin around the plotted
		// values.
		p.getView().setGlobalYRange(-1.08, 1.08);

		p.setToolTipFun(new Fun<ContinuousMouseEvent, String>() {
			@Override
			public String eval(ContinuousMouseEvent e) {
				return getAggregateToolTipString(e);
			}
		});

		// List displays must exist before createMenus, because createListMenu builds one radio
		// item per display.
		setUpListDisplays();
		createMenus();

		setUpToolBar();

		idMenuBar.add(createLookupPanel());
	}

	protected void createMenus() {
		JMenu view = new JMenu("View");
		view.add(createAggregateMenu());
		listView = createListMenu();
		view.add(listView);
		idMenuBar.add(view);
	}

	private JMenu createAggregateMenu() {
		JMenu menu = new JMenu("Aggregate");
		List<JRadioButtonMenuItem> items = cvm.getMenuItems();
		for (JRadioButtonMenuItem item : items) {
			menu.add(item);
		}
		return menu;
	}

	/**
	 * Builds one radio item per list display, all in one ButtonGroup, with the first selected.
	 * Each item's action command is its display name, and choosing an item calls setListDisplay
	 * with that name. If there are no list displays, the menu is empty.
	 */
	private JMenu createListMenu() {
		JMenu menu = new JMenu("Comparison");
		ButtonGroup bg = new ButtonGroup();
		List<ButtonModel> buttons = new ArrayList<ButtonModel>();

		boolean isFirst = true;
		for (final InsertionDeletionListDisplay ld : listDisplays) {
			final JRadioButtonMenuItem b = new JRadioButtonMenuItem(ld.name);

			b.getModel().setActionCommand(ld.name);
			b.setSelected(isFirst);
			isFirst = false;

			buttons.add(b.getModel());
			bg.add(b);
			menu.add(b);
		}

		// Listeners are added to the button models, so both user clicks and doClick from
		// setViewSelection reach setListDisplay.
		for (final ButtonModel bm : buttons) {
			bm.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					setListDisplay(bm.getActionCommand());
				}
			});
		}

		return menu;
	}

	protected String getAggregateToolTipString(ContinuousMouseEvent e) {
		// The leftmost 100 screen pixels show only the label "Aggregate".
		if (e.screenPoint().getX() < 100) {
			return "Aggregate";
		}

		ChromosomeRegion region = organism.pointToRegion(viewInfo.chromName(), e.getX());
		Pair.Of<ValuedRegionList<Integer>> up = cvm.currentEntry().ups().get(region.chromName());
		Pair.Of<ValuedRegionList<Integer>> down = cvm.currentEntry().downs().get(region.chromName());

		// One screen pixel in data units, so the target region spans one pixel from the region
		// start.
		double tol = 1 / aggregatePanel.getView().getScaleX();

		ChromosomeRegion target = new ChromosomeRegion(region.chromosome(), region.start(), region.start() + tol);
		// Scores are signed percentage-point differences between the two sides' call fractions.
		// For example, 3 of 10 samples against 1 of 5 gives 100 × (0.3 − 0.2) = 10, shown as
		// "10.0%".
		double upScore = 100 * maxInRange(up.first, compRes().firstCount, up.second, compRes().secondCount, target);
		double downScore = 100 * maxInRange(down.first, compRes().firstCount, down.second, compRes().secondCount, target);

		return "<html>up: " + df.format(upScore) + "%<br>down: " + df.format(downScore) + "%<br>" + positionString(e.getX()) + "</html>";
	}

	/**
	 * Returns the signed difference with the largest magnitude among the left regions that overlap
	 * the range. It returns 0 when none overlap, and on equal magnitudes it keeps the earlier one.
	 * The right list is read at the same index as the left, so both lists must line up entry for
	 * entry. For example, regions giving 0.25 and −0.4 return −0.4.
	 */
	private static double maxInRange(ValuedRegionList<Integer> left, double leftTotal, ValuedRegionList<Integer> right, double rightTotal, ChromosomeRegion range) {
		double val = 0;
		for (int i = 0; i < left.size(); i++) {
			ChromosomeRegion region = left.get(i).getRegion();
			if (region.overlaps(range)) {
				double diff = left.get(i).getValue() / leftTotal - right.get(i).getValue() / rightTotal;
				if (Math.abs(diff) > Math.abs(val)) {
					val = diff;
				}
			}
		}
		return val;
	}

	@Override
	protected List<JToggleButton> getToolBarButtons() {
		JToggleButton zoomButton = createZoomButton();
		JToggleButton vertZoomButton = createVertZoomButton();
		JToggleButton panButton = createPanButton();
		// The database query button is added only when CapabilityManager.isDB() is true.
		if(CapabilityManager.isDB()) {
			JToggleButton dbQueryButton = createDBQueryButton();
			return Arrays.asList(new JToggleButton[] {zoomButton, vertZoomButton, panButton, dbQueryButton});
		}
		 else {
			 return Arrays.asList(new JToggleButton[] {zoomButton, vertZoomButton, panButton});
		 }
	}

	// Helpers

	private ComparisonResult compRes() {
		return cvm.compRes();
	}

	// List stuff

	// multiple ones for expression stuff
	private void setUpListDisplays() {
		// The factor aggregates display is added first, so it becomes the default selection in the
		// Comparison menu.
		addIndividualElementsDisplay();
		addExpressionListDisplays();
	}

	private void addIndividualElementsDisplay() {
		InsertionDeletionListCellRenderer renderer = new ComparisonCellRenderer(compRes().organism, cvm, 100, backgroundViewElement, null, null);
		DefaultListModel lm = new DefaultListModel();
		// The list holds just two rows, the left and the right side names, which the renderer
		// draws.
		lm.addElement(compRes().comparison().getLeftName());
		lm.addElement(compRes().comparison().getRightName());

		final InsertionDeletionListDisplay comparisonsDisplay = new InsertionDeletionListDisplay("Factor Aggregates", lm, CELL_HEIGHT, renderer);
		addListDisplay(comparisonsDisplay);

		// The rows depend on the manager's current entry, so the list is repainted on every
		// manager change.
		cvm.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				comparisonsDisplay.repaint();
			}
		});
	}

	private void addExpressionListDisplays() {
		for (ExternalData data : Project.currentProject().getExternalData()) {
			// External data with no rows gets no display. Each other display is named by the data
			// type and shows the data's selected items.
			if (data.getTableModel().getRowCount() > 0) {
				ExternalDataListCellRenderer cellRenderer = new ExternalDataListCellRenderer(organism, data, 100, backgroundViewElement);
				InsertionDeletionListDisplay display = new InsertionDeletionListDisplay(data.getType(), data.selectedItems(), CELL_HEIGHT, cellRenderer);
				addListDisplay(display);
			}
		}
	}

	/**
	 * Finds the first Comparison menu radio item whose text matches the name, ignoring case, and
	 * clicks it, which switches the list display through its listener. Does nothing when no item
	 * matches. createMenus must have run first.
	 */
	public void setViewSelection(String name) {
		for (int i = 0; i < listView.getMenuComponentCount(); i++) {
			if (listView.getMenuComponent(i) instanceof JRadioButtonMenuItem) {
				JRadioButtonMenuItem b = (JRadioButtonMenuItem)listView.getMenuComponent(i);
				if (b.getText().equalsIgnoreCase(name)) {
					b.doClick();
					return;
				}
			}
		}
	}

	/**
	 * Set the specific region in the viewport, and the specific aggregate view 
	 */
	public void setChromosomeRegion(ChromosomeRegion chrReg, String viewName){
		// Clicks the first aggregate menu item whose text exactly matches viewName,
		// case-sensitively, and then zooms whether or not one matched. viewName must not be null.
		List<JRadioButtonMenuItem> items = this.cvm.getMenuItems();
		for (JRadioButtonMenuItem item : items) {
			if(viewName.equals(item.getText() ) )
			{
				item.doClick();
				break; 
			}
		}
		viewInfo.zoomToRegion(chrReg);
	}

	@Override
	protected void addTools() {
		super.addTools();
		toolBar.addSeparator();
		// Region drill-down is appended after the inherited tools, behind a separator.
		toolBar.add(createRegionDrillDownButton(null));
	}
}
