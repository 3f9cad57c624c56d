/*
 * Draws gain and loss results for a set of samples along the genome, above a switchable list of
 * per-row tracks. The constructor builds `factorAggregates` and then calls `customInitComponents`.
 * That method builds two aggregate viewer panels that share one shading element, then the list
 * displays, then the menus and toolbar. Every view reads the same `gistic` entries, gain and loss
 * aggregates and q-values. Sorting rows runs on a background worker whose permutation is pushed
 * into `SampleListModel`, which redraws the individual list.
 */
package legacy.bd.nexus.ui.profiles;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.framework.ProgressDone;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.nexcommon.ui.GroupedColorPicker;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.Factor;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.externaldata.ExternalData;
import legacy.bd.nexus.significance.ChromosomePartition;
import legacy.bd.nexus.significance.GenomePartition;
import legacy.bd.nexus.significance.Gistic;
import legacy.bd.nexus.ui.ExternalDataListCellRenderer;
import legacy.bd.nexus.ui.FactorAggregateListCellRenderer;
import legacy.bd.nexus.ui.FactorAggregates;
import legacy.bd.nexus.ui.InsertionDeletionListDisplay;
import legacy.bd.nexus.ui.InsertionDeletionPanel;
import legacy.bd.nexus.ui.UIConstants;
import legacy.bd.nexus.ui.WeightedIntervalGroup;
import legacy.bd.nexus.ui.WeightedIntervalGroupWrapper;
import legacy.bd.nexus.ui.vis.GenomeChromosomeSceneElement;
import legacy.bd.nexus.ui.vis.GenomeChromosomeViewElement;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.ScrollableJMenu;
import legacy.bd.ui.continuous.InfiniteLineElement;
import legacy.bd.ui.continuous.InternalBorderElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.TransformedYAxisBorder;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.util.Algorithms;
import legacy.bd.util.Fun;
import legacy.bd.util.HtmlUtil;
import legacy.bd.util.Misc;

public abstract class ProfileViewPanel extends InsertionDeletionPanel {
  
	
  /**
   * Row height in pixels given to every list display this class creates.
   */
  private static final int CELL_HEIGHT = 30;

  /**
   * Used both as the list display name and as the key passed to `setListDisplay`, so the two must
   * stay equal.
   */
  private static final String INDIVIDUAL = "Individual";
  private static final String FACTOR_AGGREGATES= "Factor Aggregates";
  
  /**
   * Created in `setUpMenus`; its check items share their button models with `factorAggregates`.
   */
  private ScrollableJMenu factorMenu;


  
  
  protected CGHResults cghResults;
  
  /**
   * Source of the per-sample entries, the gain and loss aggregates and the q-value lookups read by
   * the panels, the sort and the tooltips.
   */
  Gistic gistic;

  /**
   * Must exist before `setUpListDisplays`, because the individual display is built on it.
   */
  SampleListModel sampleListModel;

  protected FactorAggregates factorAggregates;
  
  /**
   * One radio model per list display, in `listDisplays` order; null until `createSampleMenu` runs.
   */
  protected  List<ButtonModel> listVisualizationSelection;
  
  private FactorAggregateListCellRenderer factorAggregateRenderer;

  
  public ProfileViewPanel(Gistic gistic, CGHResults cghResults, 
      DoubleModel qBoundThreshModel, DoubleModel gSCoreThreshModel, Set<String> visibleFactors)  {
    super(Organism.current());
   
    
    this.gistic = gistic;
    this.cghResults = cghResults;
   
    // Must be built before `customInitComponents`, since the individual renderer, the factor list
    // display and the factor menu all read it.
    factorAggregates = new FactorAggregates(organism, cghResults.sampleData);
    factorAggregates.setVisibleFactorNames(visibleFactors);

    customInitComponents(qBoundThreshModel, gSCoreThreshModel);
    // Called only after every view and list display has been registered.
    viewInfo.updateView();
    
  }  
  
  
  @Override
  protected List<JToggleButton> getToolBarButtons() {
    
    JToggleButton sortButton = createSortButton();
    JToggleButton zoomButton = createZoomButton();
    JToggleButton vertZoomButton = createVertZoomButton();
    JToggleButton panButton = createPanButton();
    
    
    // The database query button is appended only when `CapabilityManager.isDB()` is true;
    // otherwise the toolbar holds the four common tools in this order.
    if (CapabilityManager.isDB()) {
      JToggleButton dbQueryButton = createDBQueryButton();
      return Arrays.asList(sortButton, zoomButton, vertZoomButton, panButton, dbQueryButton);
    }
    else {
      return Arrays.asList(sortButton, zoomButton, vertZoomButton, panButton);
    } 
    
  }
  
  
  /**
   * Adds the inherited tools, followed by a separator and the region drill-down button.
   */
  @Override
  protected void addTools() {
    super.addTools();
    toolBar.addSeparator();
    toolBar.add(createRegionDrillDownButton(cghResults));
  
  }
  

  
 
  
  
  private ViewerPanel createScoreAggregatePanel(DoubleModel qBoundThreshModel, DoubleModel gScoreThreshModel, ProfileShadedElement shading) {
    ViewElement border = new InternalBorderElement(Color.LIGHT_GRAY); 
      
    // Divides aggregate values by the number of sample entries; with 50 entries, an aggregate
    // maximum of 20 plots at 0.4.
    double scale = 1.0 / gistic.entries.size();
    
    
    double high = scale * gistic.gainResult.aggregate.maxValue();
    double low = -scale * gistic.lossResult.aggregate.maxValue();

    GenomeChromosomeViewElement upagg = 
      new FilledGenomePartitionViewElement(gistic.gainResult.aggregate, UIConstants.INSERTION_COLOR, scale);
    GenomeChromosomeViewElement downAgg =
      new FilledGenomePartitionViewElement(gistic.lossResult.aggregate, UIConstants.DELETION_COLOR, -scale);
    
    GenomeChromosomeViewElement agg = new GenomeChromosomeSceneElement(upagg, downAgg);
    chromosomeGenomeViews.add(agg);

    SceneElement sc = new SceneElement(backgroundViewElement, agg, shading,  new InfiniteLineElement(0, 0, 1, 0, Color.BLACK), border);
    ViewerPanel p = new ViewerPanel(sc, false, true);
    addAggregateBorder(p, false);

    // Pads the range 3% past the extremes and keeps at least ±0.001, so an all-zero aggregate
    // still gets a non-empty range; high 0.4 gives 0.412, and low 0 gives -0.001.
    p.getView().setGlobalYRange(Math.min(-0.001, 1.03* low), Math.max(0.001,  1.03*high));
   
    p.setToolTipFun(new Fun<ContinuousMouseEvent, String>() {
      public String eval(ContinuousMouseEvent e) {
        return computeTooltip(e, false);
      }
    });
    
    
    return p;
  }
  
  
  /**
   * -log_10 with lower bound 0 and upper bound 330
   */
  private static double negLog10(double x) {
    // Traced: x = 0.01 gives 2, x = 0 gives infinity clamped to 330, and any x above 1 gives a
    // negative value clamped to 0.
    return Misc.minmax(0, -Math.log10(x), 330);  
    }

  
  /**
   * Plots, for each aggregate interval, -log10 of the q-value looked up for its score rather than
   * the score itself.
   */
  private static class QBoundGenomeViewElement extends FilledGenomeViewElement {
    private Gistic.Result result;

    public QBoundGenomeViewElement(Gistic.Result gisticResult, Color color,
        double scale) {
      super(color, color, scale); 
      result = gisticResult; 
      }

    @Override
    protected WeightedIntervalGroup values(int chrom) {
      // The wrapper passes each interval weight of the chromosome through `negLogQBound` before it
      // is drawn.
      return new WeightedIntervalGroupWrapper(result.aggregate.chrom(chrom)) {
        @Override protected double transform(double score) { return negLogQBound(score); }}
        ;      
      }
    private double negLogQBound(double value) {
      return negLog10(result.qvalues.getValue(value)); 
      }
    
    /**
     * Converts the largest aggregate score, and the caller uses the result to size the y axis.
     */
    public double maximum() {return  negLogQBound(result.aggregate.maxValue());}
    }; 
  
  private ViewerPanel createQBoundAggregatePanel(ProfileShadedElement shading) {
    ViewElement border = new InternalBorderElement(Color.LIGHT_GRAY); 
      
    // Values are already on a -log10 scale, so there is no per-sample division; the loss element
    // gets -1 only to mirror it downward.
    double scale = 1;
    
    QBoundGenomeViewElement upagg = 
      new QBoundGenomeViewElement(gistic.gainResult, UIConstants.INSERTION_COLOR, scale);
    QBoundGenomeViewElement downAgg =
      new QBoundGenomeViewElement(gistic.lossResult, UIConstants.DELETION_COLOR, -scale);
      
    double high = scale * upagg.maximum();
    double low = -scale * downAgg.maximum();

    GenomeChromosomeViewElement agg = new GenomeChromosomeSceneElement(upagg, downAgg);
    chromosomeGenomeViews.add(agg);

    SceneElement sc = new SceneElement(backgroundViewElement, agg, shading,  new InfiniteLineElement(0, 0, 1, 0, Color.BLACK), border);
    ViewerPanel p = new ViewerPanel(sc, false, true);
    addQBoundAggregateBorder(p, false);

    p.getView().setGlobalYRange(Math.min(-0.001, 1.03* low), Math.max(0.001,  1.03*high));
   
    p.setToolTipFun(new Fun<ContinuousMouseEvent, String>() {
      public String eval(ContinuousMouseEvent e) {
        return computeTooltip(e, false);
      }
    });
    
    
    return p;
  }
  
  
  protected void addQBoundAggregateBorder(ViewerPanel p, boolean usePercentage) {
    // Registers the current aggregate view with the location panel, as the plain aggregate border
    // is expected to do.
    locationPanel.addView(aggregatePanel.getView());

    

    // The 100-pixel left inset is the axis strip that `computeTooltip` treats as "Aggregate".
    TransformedYAxisBorder aggBorder = new TransformedYAxisBorder(p.getView(),
       new Insets(0, 100, 0, 0), 25.0, false, usePercentage) {
      
      @Override
      protected String transform(double value) { return String.format("%.1e", Math.pow(10, -Math.abs(value))); }
      
      };

    aggBorder.paintLines(false);

    p.setBorder(aggBorder);
  }
  
  

  private void customInitComponents(DoubleModel qBoundThreshModel, DoubleModel gScoreThreshModel) {
    super.customInitComponents();
    // A single shading element is shared by both aggregate panels and is also registered in
    // `chromosomeGenomeViews`.
    ProfileShadedElement shading = new ProfileShadedElement(Organism.current(), gistic, qBoundThreshModel, gScoreThreshModel);
    
    chromosomeGenomeViews.add(shading);

    // These titles reach the Aggregate menu through `aggregatePanel.names()`; its first item
    // starts selected and its card is shown.
    aggregatePanel.addViewerPanel("Copy Number", createScoreAggregatePanel(qBoundThreshModel, gScoreThreshModel, shading));
    aggregatePanel.addViewerPanel("Q-Bounds", createQBoundAggregatePanel(shading));
    
    // Created before `setUpListDisplays`, which hands it to the individual display.
    sampleListModel = new SampleListModel();
    
    setUpListDisplays(); 
    
    // Runs after the list displays exist, because `createSampleMenu` builds one item per display.
    setUpMenuBar();

    // The Sample menu only marks its first item selected. This call shows the matching display,
    // which is Individual because it is added first.
    setListDisplay(INDIVIDUAL);

    idMenuBar.add(createLookupPanel());
  }
  

  protected String computeTooltip(ContinuousMouseEvent e, boolean snp) {
    
    // Points over the left axis strip get a fixed label instead of a lookup.
    if (e.screenPoint().getX() < 100) 
      return "Aggregate";

    // World width of one screen pixel; at 0.001 pixels per base, this is 1000 bases.
    double tolerance = 1 / e.worldToView().getScaleX();

    ChromosomeRegion r = 
      organism.pointToRegion(viewInfo.chromName(), e.getX());
    
    // Traced: a cursor at base 5000 with tolerance 1000 gives 5000–6000. A segment from 4000 to
    // 7000 matches, but one ending at exactly 6000 does not, because the end test is strict.
    ChromosomeRegion extendedRegion = new ChromosomeRegion(r.chromosome(), r.start(), r.start() + tolerance);
  
    ChromosomePartition chrPartition = null;
    // Positive y is the gain half and negative y the loss half, in both aggregate panels.
    if (e.getY() >= 0) {
      chrPartition = gistic.gainResult.aggregate.chrom(ChromosomeRegion.chrToIndex(extendedRegion.chromName()));
    } 
    else {
      chrPartition = gistic.lossResult.aggregate.chrom(ChromosomeRegion.chrToIndex(extendedRegion.chromName()));
    }
    
    if (chrPartition != null) {
      for (int i = 0; i < chrPartition.size(); i++) {
        
      int start = chrPartition.start(i);
      int end = chrPartition.end(i);
  
      if ((start <= extendedRegion.start()) && (end > extendedRegion.end())) {
        double gscore = chrPartition.value(i);  
        Gistic.Result result = (e.getY() >= 0) ? gistic.gainResult : gistic.lossResult;
        return HtmlUtil.wrap("G-Score: " + String.format("%.3f", gscore) + 
              "<br>Q-Value: " +
              String.format("%.3f", result.qvalues.getValue(gscore)));
         }
      }
    }
    // No tooltip text is produced when no segment covers the pixel-wide region.
    return null;
  }


  private void setUpMenuBar() {
    setUpMenus();
    setUpToolBar();
  }

  private void setUpMenus() {
    factorMenu = new ScrollableJMenu("Factors");
    factorMenu.setItemHeigth(20);
    createFactorMenuItems();
    JMenu viewMenu = new JMenu("View");
    
    viewMenu.add(createAggregateMenu());
    
    viewMenu.add(createSampleMenu());
    
    idMenuBar.add(viewMenu);
    
    idMenuBar.add(factorMenu);
  }

  /**
   * The order set here is the Sample menu order: Individual, then Factor Aggregates, then one
   * display per external data set.
   */
  private void setUpListDisplays() {
    addIndividualsListDisplay();
    addFactorAggregateListDisplay();
    addExpressionListDisplays();
   
    
    
  }

  private void addIndividualsListDisplay() {
    FilledGenomePartitionCellRenderer renderer = 
      new FilledGenomePartitionCellRenderer(partitionMap(), 100, backgroundViewElement, factorAggregates.factorButtons(), Factor.getColors());
    InsertionDeletionListDisplay individualsDisplay = new InsertionDeletionListDisplay(INDIVIDUAL, sampleListModel, CELL_HEIGHT, renderer);
    addListDisplay(individualsDisplay); 

    // Individual rows are redrawn whenever the factor aggregate list changes, because their
    // renderer reads the factor buttons.
    registerFactorListener(individualsDisplay, factorAggregates);
  }
  
  private void addFactorAggregateListDisplay() {
    
    factorAggregateRenderer =
      new FactorAggregateListCellRenderer(organism, factorAggregates, 100, backgroundViewElement, false);
    
    InsertionDeletionListDisplay factorAggregateDisplay = 
      new InsertionDeletionListDisplay(FACTOR_AGGREGATES, factorAggregates.listModel, CELL_HEIGHT, factorAggregateRenderer);
    
    addListDisplay(factorAggregateDisplay);
  }
  
  private void addExpressionListDisplays() {
    
    for (ExternalData data : Project.currentProject().getExternalData()) {
      // Only external data sets with at least one table row get a display. Its name comes from
      // `getType()`, so that name is both the menu label and the display key.
      if (data.getTableModel().getRowCount() > 0) {
      ExternalDataListCellRenderer cellRenderer = new ExternalDataListCellRenderer(organism, data, 100, backgroundViewElement);
      InsertionDeletionListDisplay display = 
        new InsertionDeletionListDisplay(data.getType(), data.selectedItems(), CELL_HEIGHT, cellRenderer);
      addListDisplay(display);
      }
    }
  }

  private void registerFactorListener(final InsertionDeletionListDisplay individualsDisplay,
      FactorAggregates factorAggregates) {
    final ListDataListener ldl = new ListDataListener() {
      
      public void intervalAdded(ListDataEvent e) { individualsDisplay.list.repaint(); }
      public void intervalRemoved(ListDataEvent e) { individualsDisplay.list.repaint();   }
      public void contentsChanged(ListDataEvent e) { individualsDisplay.list.repaint();  }
    };
    factorAggregates.listModel.addListDataListener(ldl);
  }
  

  

  private Map<Sample, GenomePartition> partitionMap() {
    Map<Sample, GenomePartition> result = new HashMap<Sample, GenomePartition>();
    // If a sample appears in more than one entry, the later entry's segment replaces the earlier
    // one.
    for (Gistic.PartitionInfo e : gistic.entries) result.put(e.sample, e.segment); 
    return result;
  }

  protected void performSort(final int chrom, final int loc, final boolean plus) {
    
    BdSwingxWorker<int[], Object> worker = new BdSwingxWorker<int[], Object>(this, false) {

      @Override protected int[] compute(ProgressDone progress) {
        // One value per entry, at position `loc` on chromosome `chrom`, for `Algorithms.sort` to
        // order. The `int[]` it returns becomes the row-to-entry mapping.
        double[] valuesAt = new double[gistic.entries.size()];
        
        for (int smpInd = 0; smpInd < valuesAt.length; smpInd++) {
          
          Gistic.PartitionInfo partInfo = gistic.entries.get(smpInd);
          ChromosomePartition chrGains = partInfo.gain.chrom(chrom);
          ChromosomePartition chrLosses = partInfo.loss.chrom(chrom);
          
          // gains take precedence; losses are only consulted where there is no gain at loc
          double value = 0;
          int ind = chrGains.index(loc);
          // An index outside 0..size-1 means no segment covers `loc`, and the value is left at 0.
          if ((ind >= 0) && (ind < chrGains.size()))
            value = -chrGains.value(ind);
          // A covering gain segment whose value is 0 also falls through to the losses.
          if (value == 0) {
            ind = chrLosses.index(loc);
            if ((ind >= 0) && (ind < chrLosses.size()))
              value = chrLosses.value(ind);
          }
          
          // Traced with `plus` true: a gain of 0.8 stores -0.8, a loss-only value of 0.5 stores
          // 0.5, and no segment stores 0. With `plus` false, every sign flips.
          valuesAt[smpInd] = plus ? value : -value;
        }
        
        return Algorithms.sort(valuesAt);
      }
      
      @Override protected void finishUp(boolean cancelled) {
        // Hands the computed permutation to the model, whose change event redraws the individual
        // list.
        sampleListModel.setSortMapping(bdGet());
      }
    };
    
    worker.start(false);
  }


  /**
   * The row count follows `gistic.entries`. Each row index is mapped through `sortMapping` to an
   * entry, and its sample is returned.
   */
  private class SampleListModel extends AbstractListModel {
    private int[] sortMapping;
    public int getSize() {
     return gistic.entries.size(); 
    }

    /**
     * The mapping needs an entry for every row, or `getElementAt` fails for the rows it lacks.
     */
    public void setSortMapping(int[] mapping) {
      sortMapping = mapping;
      fireContentsChanged(this, 0, mapping.length);
    }

    public Object getElementAt(int i) {
      // Until a sort has run, the mapping is built lazily as identity, so rows follow entry order.
      if (sortMapping == null) {
        sortMapping = new int[gistic.entries.size()];
        for (int j = 0; j < sortMapping.length; j++) sortMapping[j] = j;
      }
      return gistic.entries.get(sortMapping[i]).sample;  
    }
  }
  
  /**
   * Sets up the Aggregate JMenu
   */
  private JMenu createAggregateMenu(){
    
    
    JMenu menu = new JMenu("Aggregate");
    
    ButtonGroup bg = new ButtonGroup();
    
    boolean isFirst = true;
    List<ButtonModel> buttons = new ArrayList<ButtonModel> ();
    for (String s : aggregatePanel.names()){

      final JRadioButtonMenuItem b = new JRadioButtonMenuItem(s);
      
      b.getModel().setActionCommand(s);
      b.setSelected(isFirst);
      isFirst = false;
      buttons.add(b.getModel());
      bg.add(b);
      menu.add(b);
    }
    
    // Shows the card of the pre-selected first item right away, so the panel matches the menu.
    // Each item then switches cards by its action command.
    for (final ButtonModel bm : buttons){       
      if (bm.isSelected()) aggregatePanel.setCard(bm.getActionCommand());
      bm.addActionListener(new ActionListener(){        
        public void actionPerformed(ActionEvent e) {
          aggregatePanel.setCard(bm.getActionCommand());
        }        
      });
    }
        
    return menu;
  }
  
  private JMenu createSampleMenu(){
    
    
    JMenu menu = new JMenu("Sample");
    
    ButtonGroup bg = new ButtonGroup();
    // Rebuilt here, so its order follows `listDisplays` as it stands when the menu is built.
    listVisualizationSelection = new ArrayList<ButtonModel> ();
    
    boolean isFirst = true;
    
    for(InsertionDeletionListDisplay ld : listDisplays){

      final JRadioButtonMenuItem b = new JRadioButtonMenuItem(ld.name);
      
      b.getModel().setActionCommand(ld.name);
      b.setSelected(isFirst);
      isFirst = false;
      listVisualizationSelection.add(b.getModel());
      bg.add(b);
      menu.add(b);
    }
    
    // Selecting an item calls `setListDisplay` with the display name stored as the action command.
    for (final ButtonModel bm : listVisualizationSelection){     
      bm.addActionListener(new ActionListener(){        
        public void actionPerformed(ActionEvent e) {
          setListDisplay(bm.getActionCommand());
          
        }        
      });
    }
    
    return menu;
  }
  
  private void createFactorMenuItems() {
    // The menu is cleared first, so building it again does not duplicate items.
    factorMenu.removeAllScrollableMenuItems();
    for (ButtonModel bm : factorAggregates.factorButtons) {
      JCheckBoxMenuItem item = new JCheckBoxMenuItem(bm.getActionCommand());
      
      // The check item takes the factor's own `ButtonModel`, so toggling it changes the same state
      // that `factorAggregates` and the renderers read.
      item.setModel(bm);
      factorMenu.addScrollableItem(item);
    }
    
    factorMenu.addSeparator();
    factorMenu.add(new JMenuItem(new AbstractAction("Edit Colors") {
      public void actionPerformed(ActionEvent e) {
        // Opens the colour picker over `factorAggregates.colors()`, anchored to the list display
        // panel.
        GroupedColorPicker.show(factorAggregates.colors(), listDisplayPanel);
      }
    }));
  }
  
  
  

}
