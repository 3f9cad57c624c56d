/*
 * Builds the copy-number and allelic aggregate plots, the per-sample list displays, and the menus
 * and toolbar of an insertion/deletion panel on top of InsertionDeletionPanel, with a
 * CGHDisplayModel as the state they share. customInitComponents runs construction in a fixed
 * order: aggregate viewer panels, then list displays, then menus, because the menus are built by
 * walking aggregatePanel names and listDisplays. Radio selections are kept as ButtonModels inside
 * the display model, so a panel built later over the same model wraps those same models instead of
 * making new ones. A factor structure change in the model leads to updateFactorUI, which rebuilds
 * the factor menu and pushes new colors to renderers. Subclasses supply performFiltering for the
 * filter button.
 */
package legacy.bd.nexus.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.AppInfo;
import legacy.bd.framework.ProgressDone;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.nexcommon.ui.GroupedColorPicker;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.externaldata.ExternalData;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.nexus.ui.db.RegionFilterDialog;
import legacy.bd.nexus.ui.sampledrilldown.CallInfo;
import legacy.bd.nexus.ui.vis.GenomeChromosomeViewElement;
import legacy.bd.nexus.ui.vis.SignificanceShadedElement;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.ResourceLoader;
import legacy.bd.ui.ScrollableJMenu;
import legacy.bd.ui.continuous.DoubleModelLine;
import legacy.bd.ui.continuous.InfiniteLineElement;
import legacy.bd.ui.continuous.InternalBorderElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.util.CompletionException;
import legacy.bd.util.DataCheckException;
import legacy.bd.util.Fun;
import legacy.bd.util.Pair;

public abstract class AbstractInsertionDeletionPanel extends InsertionDeletionPanel {

    /**
     * Row height handed to every InsertionDeletionListDisplay built here.
     */
    private static final int CELL_HEIGHT = 30;
    /**
     * The display-name constants below double as radio action commands, so setListDisplay,
     * setViewSelection and mostlyVisible find displays by these exact strings.
     */
    private static final String INDIVIDUAL = "Individual";
    private static final String PROBES = "Probes";
	private static final String CALL_CLASSIFICATION = "Call Classification";
	protected static final String FACTOR_AGGREGATES = "Factor Aggregates";
	private static final String COMPACT_CN_VIEW = "Compact CN Call View";
	private static final String COMPACT_SNP_VIEW = "Compact Allelic Event View";
    private static final Icon FILTER_OFF_ICON = ResourceLoader.loadIcon("filter.png");
    private static final Icon FILTER_ON_ICON = ResourceLoader.loadIcon("filterOn.png");

    /**
     * Formats aggregate tooltip percentages with one or two decimals, e.g. 25 becomes "25.0" and
     * 33.3333 becomes "33.33".
     */
    private DecimalFormat df = new DecimalFormat("##0.0#");

    private JMenu listView;

    private ScrollableJMenu factorMenu;
    private FactorAggregateListCellRenderer renderer;
	private CallProfileCellRenderer callProfileCellRenderer;
    private ProbeCellRenderer probeCellRenderer;

    protected CGHDisplayModel displayModel;

    /**
     * The structure listener calls updateFactorUI, which needs the renderers that only
     * customInitComponents creates.
     */
    public AbstractInsertionDeletionPanel(CGHDisplayModel model) {
        super(model.organism(),model.markModel());

        model.factorAggregates().addStructureListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				updateFactorUI();
			}
        });

        this.displayModel = model;
    }

    /**
     * Order matters: createAggregateMenu reads aggregatePanel.names() and createListMenu reads
     * listDisplays, so both must be filled before setUpMenuBar runs.
     */
    protected void customInitComponents() {
    	super.customInitComponents();
    	setUpCNAggregates();
    	// The allelic ratio plot is added as a second card only when the model has zygosity data.
    	if (displayModel.hasZygosity()) {
    		setUpSNPAggregates();
    	}
    	setUpListDisplays();
    	setUpMenuBar();
    	viewInfo.updateView();
    	// Starts on the Individual list regardless of which radio item a reused selection model
    	// marks.
    	setListDisplay(INDIVIDUAL); // default sample list view
    }


    private void setUpMenuBar() {
    	// This is the menu bar for the panel shown within the main window
    	setUpMenus();
    	setUpToolBar();

    	// The toolbar goes in before the lookup panel, so it appears first in the bar.
    	idMenuBar.add(toolBar);
    	idMenuBar.add(createLookupPanel());
    }


	/**
	 * Same layout as setUpCNAggregates, but draws SNPAggregateViewElement under the card "Allelic
	 * Ratio" and asks for tooltips with snp set to true.
	 */
	private void setUpSNPAggregates() {
        // Fixed reference lines at +0.5 and -0.5 on the aggregate scale.
        ViewElement upHalf = new InfiniteLineElement(0, 0.5, 1, 0.5, Color.BLACK);
        ViewElement downHalf = new InfiniteLineElement(0, -0.5, 1, -0.5, Color.BLACK);
        // Threshold lines follow percentageCutoffModel, so they move whenever that model changes.
        ViewElement upThresh = new DoubleModelLine(displayModel.percentageCutoffModel(), Color.BLACK, true, 0.01);
        ViewElement downThresh = new DoubleModelLine(displayModel.percentageCutoffModel(), Color.BLACK, true, -0.01);
        ViewElement border = new InternalBorderElement(Color.LIGHT_GRAY);

        SignificanceShadedElement shading = new SignificanceShadedElement(displayModel);
        // Registering the shading and aggregate in chromosomeGenomeViews lets the base panel
        // switch them between genome and chromosome views along with its other elements.
        chromosomeGenomeViews.add(shading);

        GenomeChromosomeViewElement agg = new SNPAggregateViewElement(displayModel.sampleAggregate());
        chromosomeGenomeViews.add(agg);

        SceneElement sc = new SceneElement(backgroundViewElement, agg, shading,
                markTool.painter(), upHalf, downHalf, upThresh, downThresh, border);
        ViewerPanel p = new ViewerPanel(sc, false, true);
        addAggregateBorder(p);
        aggregatePanel.addViewerPanel("Allelic Ratio", p);

        // The vertical range depends on the running product, through ProgramSpecificBehaviors.
        Pair<Double,Double> range = ProgramSpecificBehaviors.current().aggregatePlotRange();
        p.getView().setGlobalYRange(range.first, range.second);

        p.setToolTipFun(new Fun<ContinuousMouseEvent, String>() {
            @Override
            public String eval(ContinuousMouseEvent e) {
                return getAggregateToolTipString(e, true);
            }
        });
    }

	/**
	 * Builds the "Copy Number" aggregate card; the card name is what createAggregateMenu later
	 * lists and setCard switches to.
	 */
	private void setUpCNAggregates() {
        ViewElement upHalf = new InfiniteLineElement(0, 0.5, 1, 0.5, Color.BLACK);
        ViewElement downHalf = new InfiniteLineElement(0, -0.5, 1, -0.5, Color.BLACK);
        ViewElement upThresh = new DoubleModelLine(displayModel.percentageCutoffModel(), Color.BLACK, true, 0.01);
        ViewElement downThresh = new DoubleModelLine(displayModel.percentageCutoffModel(), Color.BLACK, true, -0.01);
        ViewElement border = new InternalBorderElement(Color.LIGHT_GRAY);

        SignificanceShadedElement shading = new SignificanceShadedElement(displayModel);
        chromosomeGenomeViews.add(shading);

        GenomeChromosomeViewElement agg = new AggregateViewElement(displayModel.sampleAggregate());
        chromosomeGenomeViews.add(agg);

        SceneElement sc = new SceneElement(backgroundViewElement, agg, shading,
                markTool.painter(), upHalf, downHalf, upThresh, downThresh, border);
        ViewerPanel p = new ViewerPanel(sc, false, true);
        addAggregateBorder(p);
        aggregatePanel.addViewerPanel("Copy Number", p);

        Pair<Double,Double> range = ProgramSpecificBehaviors.current().aggregatePlotRange();
        p.getView().setGlobalYRange(range.first, range.second);

        p.setToolTipFun(new Fun<ContinuousMouseEvent, String>() {
            @Override
            public String eval(ContinuousMouseEvent e) {
                return getAggregateToolTipString(e,false);
            }
        });
    }

    /**
     * Turns the mouse position into the share of samples with an event there, as a percentage
     * string.
     */
    protected String getAggregateToolTipString(ContinuousMouseEvent e, boolean snp) {
        // The leftmost 100 screen pixels act as a label strip and only ever show "Aggregate".
        if (e.screenPoint().getX() < 100) {
            return "Aggregate";
        }

        // One view pixel expressed in world units; if scaleX is 0.001 pixels per base, tolerance
        // is 1000 bases, so a hover covers the whole pixel under the cursor.
        double tolerance = 1.0 / e.worldToView().getScaleX();

        ChromosomeRegion r = organism.pointToRegion(viewInfo.chromName(), e.getX());
        ChromosomeRegion extendedRegion = new ChromosomeRegion(r.chromosome(), r.start(), r.start() + tolerance);

        // The sign of the world y picks the upper (y >= 0) or lower aggregate, and the snp flag
        // picks allelic over copy-number lists, before the chromosome lookup.
        ValuedRegionList<Integer> intervals = displayModel.sampleAggregate()
        		.aggregate(e.getY() >= 0, snp).get(Integer.valueOf(extendedRegion.chromosome()));
        double value = ValuedRegionLists.getMaxWithin(intervals, extendedRegion);

        // In the allelic plot's lower half, counts of missing SNP data are added to the count from
        // the aggregate list.
        if (snp && e.getY() < 0) { // missing snp
    		value += ValuedRegionLists.getMaxWithin(
    				displayModel.sampleAggregate().missing.get(Integer.valueOf(extendedRegion.chromosome())), extendedRegion);
    	}

        // Divides the count by the number of sorted samples; 3 of 12 gives "25.0%". With no
        // samples the double division gives NaN or infinity instead of throwing.
        return df.format(100 * value / displayModel.sortedSamples().size()) + "%";
    }

    /**
     * Builds the View menu (Aggregate and Sample submenus) and the Factors menu; listView is kept
     * so setViewSelection can find its items.
     */
    private void setUpMenus() {
        listView = createListMenu();
        factorMenu = new ScrollableJMenu("Factors");
        // Fixed item height for the scrolling factor menu.
        factorMenu.setItemHeigth(20);
        createFactorMenuItems();

        JMenu mainViewMenu = new JMenu("View");
        mainViewMenu.add(createAggregateMenu());
        mainViewMenu.add(listView);

        // add menus
        idMenuBar.add(mainViewMenu);
        idMenuBar.add(factorMenu);
    }

    /**
     * Creates the Aggregate radio menu, one item per aggregatePanel card.
     */
    private JMenu createAggregateMenu() {
        JMenu menu = new JMenu("Aggregate");

        List<ButtonModel> buttons = displayModel.getAggregateVisualizationSelection();

        // First panel over this model: a new group is made with the first card selected, and the
        // models are stored in the display model for reuse.
        if(buttons == null) {
            ButtonGroup bg = new ButtonGroup();

            buttons = new ArrayList<ButtonModel>();
            boolean isFirst = true;
            for(String s : aggregatePanel.names()) {
                JRadioButtonMenuItem b = new JRadioButtonMenuItem(s);
                b.getModel().setActionCommand(s);
                b.setSelected(isFirst);
                isFirst = false;
                buttons.add(b.getModel());
                bg.add(b);
                menu.add(b);
            }

            displayModel.setAggregateVisualizationSelection(buttons);
        } else {
            // Later panels wrap the stored models; those models keep the ButtonGroup they joined
            // on first creation, so exclusivity still holds without a new group.
            for(ButtonModel bm : buttons) {
                JRadioButtonMenuItem b = new JRadioButtonMenuItem(bm.getActionCommand());
                b.setModel(bm);
                menu.add(b);
            }
        }

        // The stored selection decides the card shown at start. A listener is added on each build,
        // so every panel over the same models reacts to the same clicks.
        for(final ButtonModel bm : buttons) {
            if(bm.isSelected()) {
                aggregatePanel.setCard(bm.getActionCommand());
            }

            bm.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    aggregatePanel.setCard(bm.getActionCommand());
                    // The factor-aggregate renderer draws the selected aggregate type beside its
                    // categories, which is why those list displays are repainted after a switch.
                    renderer.setSelectedElement(bm.getActionCommand());
                    for (InsertionDeletionListDisplay p : listDisplays) {
                        if (FACTOR_AGGREGATES.equals(p.name)) {
                            p.repaint();
                        }
                    }
                }
            });
        }

        return menu;
    }

    /**
     * Same pattern as createAggregateMenu, with one radio item per list display, each switching
     * the panel's list through setListDisplay.
     */
    private JMenu createListMenu() {
        JMenu menu = new JMenu("Sample");

        List<ButtonModel> buttons = displayModel.getListVisualizationSelection();

        if(buttons == null) {
            ButtonGroup bg = new ButtonGroup();

            buttons = new ArrayList<ButtonModel>();
            boolean isFirst = true;

            for(InsertionDeletionListDisplay ld : listDisplays) {
                JRadioButtonMenuItem b = new JRadioButtonMenuItem(ld.name);
                b.getModel().setActionCommand(ld.name);
                b.setSelected(isFirst);
                isFirst = false;
                buttons.add(b.getModel());
                bg.add(b);
                menu.add(b);
            }

            displayModel.setListVisualizationSelection(buttons);
        } else {
            for(ButtonModel bm : buttons) {
                JRadioButtonMenuItem b = new JRadioButtonMenuItem(bm.getActionCommand());
                b.setModel(bm);
                menu.add(b);
            }
        }

        for(final ButtonModel bm : buttons) {
            bm.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setListDisplay(bm.getActionCommand());
                }
            });
        }
        return menu;
    }

    /**
     * Update the factor menu, keeping the current selection
     */
    private void createFactorMenuItems() {
        //remove all previous factors
    	factorMenu.removeAllScrollableMenuItems();

        // Called for its side effect before the factorButtons field is read below; the field read
        // would otherwise see stale buttons.
        displayModel.factorAggregates().factorButtons(); // updates factor button map

        // put button models into tree
        TreeMap<String, ButtonModel> bmTree = new TreeMap<String, ButtonModel>(String.CASE_INSENSITIVE_ORDER);
        for(ButtonModel bm : displayModel.factorAggregates().factorButtons) {
            bmTree.put(bm.getActionCommand(), bm);
        }

        // create menu items
        for(ButtonModel bm : bmTree.values()) {
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(bm.getActionCommand());
            // Sharing the factor's ButtonModel keeps the checkbox state tied to the model held in
            // FactorAggregates.
            item.setModel(bm);
            factorMenu.addScrollableItem(item);
        }

        // remove bottom part
        Component[] components;
        // getMenuComponents returns an array snapshot, so removing items inside the loop does not
        // skip any.
        components = factorMenu.getMenuComponents();

        for (Component comp : components) {
            // remove either separators or menu items
            if (comp instanceof JPopupMenu.Separator) {
                factorMenu.remove(comp);
            } else if (comp instanceof JMenuItem && "Edit Colors".equals(((JMenuItem)comp).getText())) {
                factorMenu.remove(comp);
            }
        }

        // add bottom part
        factorMenu.addSeparator();
        factorMenu.add(new JMenuItem(new AbstractAction("Edit Colors") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Opens the grouped color picker on the factor colors, positioned against the list
                // display panel.
                GroupedColorPicker.show(displayModel.factorAggregates().colors(), listDisplayPanel);
            }
        }));
    }


    /**
     * Button order here is toolbar order; the DB query tool is appended last and only when the DB
     * capability is present.
     */
    @Override
	protected List<JToggleButton> getToolBarButtons() {
        JToggleButton sortButton = createSortButton();
        JToggleButton zoomButton = createZoomButton();
        JToggleButton panButton = createPanButton();
        JToggleButton vertZoomButton = createVertZoomButton();
        JToggleButton markButton = createMarkButton();

        if(CapabilityManager.isDB()) {
            JToggleButton dbQueryButton = createDBQueryButton();
            return Arrays.asList(new JToggleButton[]{sortButton, markButton, zoomButton, vertZoomButton, panButton, dbQueryButton });
        } else {
            return Arrays.asList(new JToggleButton[]{sortButton, markButton, zoomButton, vertZoomButton, panButton });
        }
    }


	/**
	 * Called by the filter button before its icon is refreshed, so the icon shows the filter state
	 * after this returns.
	 */
	protected abstract void performFiltering();


	/**
	 * Adds this panel's tools after a separator and before the base class tools, which
	 * super.addTools appends last.
	 */
	@Override
	protected void addTools() {
		toolBar.addSeparator();
		JButton regionQuerySettingsButton = null;
		if(CapabilityManager.isDB()) {
			AbstractAction a = new AbstractAction("Region Query Settings", ResourceLoader.loadIcon("region_query_settings.png")) {
				@Override
				public void actionPerformed(ActionEvent evt) {
					RegionFilterDialog dialog = new RegionFilterDialog(
							(JFrame)getTopLevelAncestor(), false);
					dialog.setVisible(true);
				}
			};
			regionQuerySettingsButton = new JButton(a);
			// Clearing the text leaves an icon-only button, with the tooltip as its label.
			regionQuerySettingsButton.setText(null);
			regionQuerySettingsButton.setToolTipText("Region Query Settings");
			toolBar.add(regionQuerySettingsButton);
		}

		// The filter button exists only when the product code is "NX"; its icon shows whether any
		// filter option is on, both when created and after each click.
		if ("NX".equals(AppInfo.productCode())) {
			final AbstractAction filterAction = new AbstractAction(
					null,
					OptionsData.getInstance().getFilterOptions().isAnyFilterSelected() ? FILTER_ON_ICON : FILTER_OFF_ICON) {

				@Override
				public void actionPerformed(ActionEvent evt) {
					performFiltering();

					// update filter icon
					this.putValue(AbstractAction.SMALL_ICON,
							OptionsData.getInstance().getFilterOptions().isAnyFilterSelected() ?
									FILTER_ON_ICON : FILTER_OFF_ICON);
				}
			};
			JButton filterButton = new JButton(filterAction);
			filterButton.setToolTipText("Filter");
			toolBar.add(filterButton);
		}

		super.addTools();
	}


    /**
     * The order here sets the order of the Sample menu, which is built from listDisplays
     * afterwards; the compact allelic view is added only with zygosity data.
     */
    private void setUpListDisplays() {
        addIndividualsListDisplay();
        addCompactViewDisplays(false);
        if (displayModel.hasZygosity()) {
            addCompactViewDisplays(true);
        }
        addProbeListDisplay();
        addFactorAggregateListDisplay();
        addExpressionListDisplays();
        addCallClassificationDisplays();
    }

	/**
	 * Unlike the per-sample displays, this one lists FactorAggregates entries from ag.listModel;
	 * the renderer is kept because createAggregateMenu and updateFactorUI both reach it.
	 */
	private void addFactorAggregateListDisplay() {
		// add renderer that shows the aggregate side by side with the categories
        FactorAggregates ag = displayModel.factorAggregates();
		renderer = new FactorAggregateListCellRenderer(displayModel.organism(), ag, 100, backgroundViewElement, displayModel.hasZygosity());
		InsertionDeletionListDisplay factorAggregateDisplay = new InsertionDeletionListDisplay(
				FACTOR_AGGREGATES, ag.listModel,
				CELL_HEIGHT, renderer);
		addListDisplay(factorAggregateDisplay);
	}

    /**
     * Sorts samples off the event thread by the aggregate at world point (x, y) on the current
     * card and chromosome; y > 0 selects the upper half.
     */
    protected void doAggregateClick(final double x, final double y) {
        BdSwingxWorker<Runnable,Object> worker = new BdSwingxWorker<Runnable,Object>(false) {
            @Override
            protected Runnable compute(ProgressDone progress) {
                progress.setText("Sorting...");
                try {
                    return displayModel.setSortOrder(
                            aggregatePanel.getCard(), viewInfo.chromName(), x, y > 0);
                } catch (DataCheckException dce) {
                    // Wraps the checked exception so it can leave compute, whose signature
                    // declares none.
                    throw new CompletionException(dce);
                }
            }
            @Override
            protected void finishUp(boolean cancelled) {
                // setSortOrder hands back a Runnable holding the follow-up work; finishUp runs it
                // once computing ends.
                bdGet().run();
            }
        };
        worker.start(false);
    }

    /**
     * Returns the samples whose rows are mostly on screen in the Individual display, or throws
     * IllegalStateException if no such display exists.
     */
    protected List<Sample> mostlyVisible() {
        for(InsertionDeletionListDisplay d : listDisplays) {
            if(INDIVIDUAL.equals(d.name)) {
                Point interval = d.mostlyVisible();
                // The visible interval is inclusive and subList's end is exclusive, hence +1: rows
                // 3 to 7 give subList(3, 8), five samples.
                return displayModel.sortedSamples().subList(interval.x, interval.y + 1);
            }
        }
        throw new IllegalStateException();
    }

    /**
     * The Probes list shows each sorted sample through probe summarizers, with drill-down on click
     * and repaint on factor changes.
     */
    private void addProbeListDisplay() {
        FactorAggregates fa = displayModel.factorAggregates();
        probeCellRenderer = new ProbeCellRenderer(displayModel.organism(), 100, backgroundViewElement, fa.factorButtons(), fa.colors(),
                displayModel.probeSummarizers());
        InsertionDeletionListDisplay individualsDisplay = new InsertionDeletionListDisplay(
                PROBES , displayModel.sortedSamplesModel(), CELL_HEIGHT, probeCellRenderer);
        addListDisplay(individualsDisplay);
        individualsDisplay.list.addMouseListener(new SampleDrillDownMouseListener(
                this, individualsDisplay, displayModel, viewInfo, aggregatePanel.getView(), organism));

        registerFactorListener(individualsDisplay, fa);
    }

    /**
     * The Individual list draws each sorted sample's call profile; mostlyVisible and the default
     * selection depend on this display.
     */
    private void addIndividualsListDisplay() {
        FactorAggregates fa = displayModel.factorAggregates();
        callProfileCellRenderer = new CallProfileCellRenderer(displayModel.organism(), displayModel.sampleProfiles(),
        		100, backgroundViewElement, fa.factorButtons(), fa.colors(), displayModel.hasZygosity());
        InsertionDeletionListDisplay individualsDisplay = new InsertionDeletionListDisplay(
                INDIVIDUAL, displayModel.sortedSamplesModel(), CELL_HEIGHT, callProfileCellRenderer);
        addListDisplay(individualsDisplay);
        individualsDisplay.list.addMouseListener(new SampleDrillDownMouseListener(
                this, individualsDisplay, displayModel, viewInfo, aggregatePanel.getView(), organism));

        registerFactorListener(individualsDisplay, fa);
    }

	/**
	 * Any change in the factor aggregate list model repaints the given list, since its renderer
	 * draws factor buttons and colors.
	 */
	private void registerFactorListener(
			final InsertionDeletionListDisplay individualsDisplay,
			FactorAggregates fa) {
		ListDataListener ldl = new ListDataListener() {
            @Override
            public void intervalAdded(ListDataEvent e) {
                individualsDisplay.list.repaint();
            }

            @Override
            public void intervalRemoved(ListDataEvent e) {
                individualsDisplay.list.repaint();
            }

            @Override
            public void contentsChanged(ListDataEvent e) {
                individualsDisplay.list.repaint();
            }
        };
        fa.listModel.addListDataListener(ldl);
	}

    /**
     * One display per external data set that has at least one row, named by its type and listing
     * its selected items; these get no drill-down listener.
     */
    private void addExpressionListDisplays() {
    	for (ExternalData data : Project.currentProject().getExternalData()) {
    		// add this display only if we have some data
    		if (data.getTableModel().getRowCount() > 0) {
    			ExternalDataListCellRenderer cellRenderer = new ExternalDataListCellRenderer(organism, data, 100, backgroundViewElement);
    			InsertionDeletionListDisplay display = new InsertionDeletionListDisplay(data.getType(), data.selectedItems(), CELL_HEIGHT, cellRenderer);
    			addListDisplay(display);
    		}
		}
	}

    /**
     * Reads call notes for every sorted sample at setup; zygosity notes are read only when their
     * results file exists, so zygosityMap can hold fewer samples than cnMap.
     */
    private void addCallClassificationDisplays() {
        List<Sample> samples = displayModel.sortedSamples();
        Map<Sample, ValuedGenome<CallInfo>> cnMap = new HashMap<Sample, ValuedGenome<CallInfo>>();
        Map<Sample, ValuedGenome<CallInfo>> zygosityMap = new HashMap<Sample, ValuedGenome<CallInfo>>();

        for (Sample sample : samples) {
        	ValuedRegionListBuilder<CallInfo> cnVRListBuilder = new DefaultValuedRegionListBuilder<CallInfo>();
        	ValuedRegionListBuilder<CallInfo> zVRListBuilder = new DefaultValuedRegionListBuilder<CallInfo>();

        	// Each sample's call notes become one ValuedGenome keyed by that sample.
        	cnVRListBuilder.addAll(sample.load("call notes", CallInfo.DeColumnizer));
        	if (sample.getResultsFile("zygosity notes").exists()) {
            	zVRListBuilder.addAll(sample.load("zygosity notes", CallInfo.DeColumnizer));
            	zygosityMap.put(sample, new ValuedGenome<CallInfo>(zVRListBuilder.extract()));
        	}
        	cnMap.put(sample, new ValuedGenome<CallInfo>(cnVRListBuilder.extract()));

        }

        FactorAggregates fa = displayModel.factorAggregates();
        CallClassificationCellRenderer callClassificationCellRenderer = new CallClassificationCellRenderer(displayModel.organism(),
                100, backgroundViewElement, fa.factorButtons(), fa.colors(), cnMap, zygosityMap);

        InsertionDeletionListDisplay individualsDisplay = new InsertionDeletionListDisplay(
        		CALL_CLASSIFICATION, displayModel.sortedSamplesModel(), CELL_HEIGHT, callClassificationCellRenderer);

        addListDisplay(individualsDisplay);
        individualsDisplay.list.addMouseListener(new SampleDrillDownMouseListener(
                this, individualsDisplay, displayModel, viewInfo, aggregatePanel.getView(), organism));

        registerFactorListener(individualsDisplay, fa);
	}

	/**
	 * Selects the first Sample menu item whose text matches name ignoring case; doClick fires its
	 * action, so setListDisplay runs. No match leaves the view unchanged.
	 */
	public void setViewSelection(String name) {
        for(int i = 0; i < listView.getMenuComponentCount(); i++) {
            if(listView.getMenuComponent(i) instanceof JRadioButtonMenuItem) {
                JRadioButtonMenuItem b = (JRadioButtonMenuItem)listView.getMenuComponent(i);
                if(b.getText().equalsIgnoreCase(name)) {
                    b.doClick();
                    break;
                }
            }
        }
    }

    /**
     * Walks the factor checkboxes, clicking each selected one off, then clicks the first name
     * match on and stops; a match that was already selected is clicked twice and ends selected.
     */
    public void setFactorSelection(String name) {
        for(int i = 0; i < factorMenu.getUnderlyingMenuComponentCount(); i++) {
        	JMenuItem b = factorMenu.getUnderlyingMenuComponent(i);
            if(b instanceof JCheckBoxMenuItem) {
            	if (b.isSelected()) {
            		// deselect all others
            		b.doClick();
            	}
                if(b.getText().equalsIgnoreCase(name)) {
                	b.doClick(); // select
                	break;
                }
            }
        }

    }

	/**
	 * Adds the factor to the shared FactorAggregates; the panel itself changes nothing here.
	 */
	protected void addFactor(String factorName) {
		displayModel.factorAggregates().addFactor(factorName);
	}


	/**
	 * Rebuilds the factor menu first, then hands the current factor colors to the
	 * factor-aggregate, call-profile and probe renderers.
	 */
	public void updateFactorUI()  {
		createFactorMenuItems();
		renderer.updateColors(displayModel.factorAggregates().colors());
		callProfileCellRenderer.updateColors(displayModel.factorAggregates().colors());
		probeCellRenderer.updateColors(displayModel.factorAggregates().colors());
	}

	/**
	 * Called once for copy number and, with zygosity data, once more for allelic events; the flag
	 * picks both the display name and the renderer mode.
	 */
	private void addCompactViewDisplays(boolean hasZygosity) {
		FactorAggregates fa = displayModel.factorAggregates();
		CompactProfileCallRenderer compactProfileCallRenderer = new CompactProfileCallRenderer(displayModel.organism(), displayModel.sampleProfiles(), 100, backgroundViewElement,
				 fa.factorButtons(), fa.colors(), hasZygosity);
		InsertionDeletionListDisplay individualsDisplay = new InsertionDeletionListDisplay(
				hasZygosity ? COMPACT_SNP_VIEW : COMPACT_CN_VIEW, displayModel.sortedSamplesModel(), CELL_HEIGHT, compactProfileCallRenderer);
		addListDisplay(individualsDisplay);

		individualsDisplay.list.addMouseListener(new SampleDrillDownMouseListener(
				this, individualsDisplay, displayModel, viewInfo, aggregatePanel.getView(), organism));
		registerFactorListener(individualsDisplay, fa);
	}


}
