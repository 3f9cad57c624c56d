/*
 * Builds a genome viewer panel from several stacked parts: a location strip, an aggregate plot
 * deck, a track panel, and a card stack of list displays with matching vertical scroll bars. Below
 * them sit a chromosome chooser, a horizontal scroll bar, a cell-height slider and a tool bar.
 * Subclasses supply the tool bar buttons and a ViewInfo, which decides whether coordinates are
 * genome-wide (chromosome offsets added, chooser hidden) or per chromosome. The constructors build
 * the shared views and the grid, but not customInitComponents. That method creates the ToolManager
 * and ViewInfo that every tool-button factory needs, so it must run before any of them. Chromosome
 * changes fan out through setChromosome to each view, and the slider sets the cell height of the
 * list display shown.
 */
package legacy.bd.nexus.ui;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.BoundedRangeModel;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.nexcommon.ui.SaveImageButton;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.nexus.ui.vis.GenomeChromosomeViewElement;
import legacy.bd.ui.ComponentPrintable;
import legacy.bd.ui.ResourceLoader;
import legacy.bd.ui.continuous.BasicXAxisBorder;
import legacy.bd.ui.continuous.BasicYAxisBorder;
import legacy.bd.ui.continuous.ContinuousIntervalModel;
import legacy.bd.ui.continuous.ContinuousWrappedBoundedRangeModel;
import legacy.bd.ui.continuous.SettableView;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.continuous.ViewerPanelDeck;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.event.ViewElementChangedEvent;
import legacy.bd.ui.continuous.event.ViewElementListener;
import legacy.bd.ui.continuous.tool.ManagedMouseAdapter;
import legacy.bd.ui.continuous.tool.PanTool;
import legacy.bd.ui.continuous.tool.ToolManager;
import legacy.bd.ui.continuous.tool.ZoomTool;
import legacy.bd.util.CompletionException;

import org.jdesktop.layout.GroupLayout;

public abstract class InsertionDeletionPanel extends JPanel
{

    ///////////////
    // CONSTANTS //
    ///////////////
    public final static int LABEL_INSET = 100;

    //////////
    // DATA //
    //////////
    protected ViewerPanelDeck aggregatePanel = new ViewerPanelDeck(new Insets(0, LABEL_INSET, 20, 0), true, false);
    protected GenomeHorizontalZoomPanel locationPanel;
    protected TrackPanel tracksPanel;
    protected Organism organism;
    /**
     * Every element here receives the new chromosome in setChromosome; nothing in this class adds
     * to the list.
     */
    protected java.util.List<GenomeChromosomeViewElement> chromosomeGenomeViews = new ArrayList<GenomeChromosomeViewElement>();
    /**
     * Kept in insertion order; each entry is also a card in listDisplayPanel and
     * verticalScrollBarPanel under its name.
     */
    protected List<InsertionDeletionListDisplay> listDisplays = new ArrayList<InsertionDeletionListDisplay>();

    /**
     * Created in customInitComponents; every create*Button method that registers a tool
     * dereferences it, so those methods fail before that call.
     */
    protected ToolManager aggTm;

    /**
     * Set by createViewInfo in customInitComponents; null until then.
     */
    protected ViewInfo viewInfo;
    protected GenomeChromosomeViewElement backgroundViewElement;
    protected JMenuBar idMenuBar = new JMenuBar();
    protected JToolBar toolBar = new JToolBar();
    /**
     * Null until setListDisplay is first called; while null, a slider change resizes every list
     * display instead of one.
     */
    protected String currentDisplayName;
    /**
     * Shares its MarkModel with the background element, so marks placed with the tool are the ones
     * the background draws.
     */
    protected MarkTool markTool;

    ////////////////
    // CONSTRUCTOR//
    ////////////////
    public InsertionDeletionPanel(Organism org)
    {
        // Starts with a fresh, unshared MarkModel.
        this(org, new MarkModel());
    }

    public InsertionDeletionPanel(Organism org, MarkModel markModel)
    {
        organism = org;

        // The fields below must exist before initComponents, which reads locationPanel,
        // aggregatePanel and tracksPanel into locals and adds them to the grid.
        markTool = new MarkTool(markModel);

        locationPanel = new GenomeHorizontalZoomPanel(organism, new Insets(0, LABEL_INSET, 20, 0), this);
        backgroundViewElement = new GenomeBackgroundElement(organism, markModel, false);
        // The tracks panel draws over the same background element as the list displays, whose
        // listeners are added in addListDisplay.
        tracksPanel = new TrackPanel(organism, LABEL_INSET, 0, backgroundViewElement);

        initComponents();

        aggregatePanel.setBackground(Color.WHITE);
        setBackground(Color.WHITE);
    }

    /**
     * Adds the aggregate view to the location panel and gives the given panel a Y axis border.
     */
    protected void addAggregateBorder(ViewerPanel p)
    {
        addAggregateBorder(p, true);
    }

    /**
     * Besides setting the border on p, this registers the aggregate deck's view (not p's) with the
     * location panel. Calling it more than once registers that view again.
     */
    protected void addAggregateBorder(ViewerPanel p,
                                      boolean usePercentage)
    {
        locationPanel.addView(aggregatePanel.getView());
        // The Y axis is measured against p's own view and reserves the same left label inset as
        // the rest of the panel.
        BasicYAxisBorder aggBorder = new BasicYAxisBorder(p.getView(), new Insets(0, LABEL_INSET, 0, 0), 25, false, usePercentage);
        aggBorder.paintLines(false);
        p.setBorder(aggBorder);
    }

    ///////////////////
    // CONFIGURATION //
    ///////////////////
    protected void customInitComponents()
    {
        // Runs after initComponents, which matters because ChromosomeViewInfo replaces the
        // chooser's model and listens to it, so the combo box must already exist.
        viewInfo = createViewInfo();

        aggTm = new ToolManager(aggregatePanel);
        // The ToolManager both receives the deck's mouse events and paints as its top layer, so
        // whichever tool is active can draw feedback over the plots.
        aggregatePanel.addContinuousMouseListener(aggTm);
        aggregatePanel.setTopLayer(aggTm.painter());

        locationPanel.addView(tracksPanel.getView());

        // Drives the horizontal scroll bar from the location panel's interval model. The zoom and
        // pan tools created below take the same interval model.
        BoundedRangeModel brm = new ContinuousWrappedBoundedRangeModel(locationPanel.getIntervalModel(), 1024);
        horizontalScrollBar.setModel(brm);

        slider.addChangeListener(new ChangeListener()
        {

            @Override
            public void stateChanged(ChangeEvent e)
            {
                JSlider source = (JSlider) e.getSource();

                for (InsertionDeletionListDisplay listDisplay : listDisplays)
                {
                    // The slider value goes to the display named by currentDisplayName, or to all
                    // displays while no name is set.
                    if (currentDisplayName == null || listDisplay.name.equals(currentDisplayName))
                    {
                        int sliderValue = source.getValue();
                        listDisplay.setCellHeight(sliderValue);
                    }
                }
            }
        });
        // The slider keeps JSlider's default value of 50 after initComponents narrows its range to
        // 1..150. Setting 30 therefore fires the listener above, giving any displays already added
        // a cell height of 30.
        slider.setValue(30);
        setUpTracks();

        addMenuBar();
    }

    private void addMenuBar()
    {
        // Row 0 of the grid is left free by initComponents for this bar, and it spans every
        // column.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(idMenuBar, gbc);
    }

    protected abstract List<JToggleButton> getToolBarButtons();

    protected void setUpToolBar()
    {
        idMenuBar.add(toolBar);
        toolBar.setFloatable(false);

        // Joining the buttons in one ButtonGroup lets only one tool stay selected at a time. An
        // empty list adds no group and selects no tool.
        java.util.List<JToggleButton> buttons = getToolBarButtons();
        if (buttons.size() > 0)
        {
            ButtonGroup bg = new ButtonGroup();
            for (JToggleButton b : buttons)
            {
                toolBar.add(b);
                bg.add(b);
            }
            final JToggleButton firstButton = buttons.get(0);
            // Clicking the first button later on the event thread makes its tool active by
            // default, after the current setup has finished.
            SwingUtilities.invokeLater(new Runnable()
            {

                @Override
                public void run()
                {
                    firstButton.doClick();
                }
            });
        }
        addTools();
        // Together with the separators in addTools, this pads the print and save buttons on both
        // sides.
        toolBar.addSeparator();
        toolBar.addSeparator(new Dimension(50, 1));
    }

    protected void addTools()
    {
        toolBar.addSeparator(new Dimension(50, 1));
        toolBar.addSeparator();
        toolBar.add(createPrintButton());
        toolBar.addSeparator();
        toolBar.add(createSaveImageButton());
    }

    protected JPanel createLookupPanel()
    {
        RegionLookupPanel regionLookupPanel = new RegionLookupPanel(organism)
        {

            @Override
            protected void setPosition(String chr, double start, double end)
            {
                // Pulls both ends inward by 0.0001. For example, start 1000 and end 2000 in
                // chromosome mode become 1000.0001 to 1999.9999.
                final double err = 0.0001;
                final double offset = organism.offset(chr);
                ChromosomeInfo chrInfo = organism.getChromosome(chr);
                // A request outside the chromosome's known minStart..maxEnd range aborts with a
                // CompletionException that carries the bounds text.
                if (start < chrInfo.minStart || end > chrInfo.maxEnd)
                {
                    throw new CompletionException(getBoundsInfo(chrInfo));
                }
                String selChrom = (String) chromosomeComboBox.getSelectedItem();
                // A selection beginning with "Item" means the chooser still holds the model set in
                // initComponents, which ChromosomeViewInfo replaces. Such a selection is taken as
                // the genome-wide view, where positions must include the chromosome offset.
                boolean chromTab = !selChrom.startsWith("Item");
                if (chromTab)
                {
                    switchChromosome(chr);
                    setStartEnd(start + err, end - err);

                }
                else
                {
                    // Genome-wide coordinates: with an offset of 5,000,000, a request for 100..200
                    // becomes 5,000,100.0001..5,000,199.9999.
                    setStartEnd(offset + start + err, offset + end - err);
                }
            }

            @Override
            protected String getChromosome()
            {
                // The chooser is visible only while a chromosome is set (see setChromosome), so
                // null here stands for the genome-wide view.
                if (chromosomeComboBox.isVisible())
                {
                    return chromosomeComboBox.getSelectedItem().toString();
                }
                else
                {
                    return null;
                }
            }
        };
        return regionLookupPanel;
    }

    public String selectedChromosome()
    {
        // Returns whatever entry the chooser currently holds, even while it is hidden.
        return (String) chromosomeComboBox.getSelectedItem();
    }

    private void switchChromosome(String chrom)
    {
        String selectedChrom = (String) chromosomeComboBox.getSelectedItem();
        // Changes the selection only in chromosome mode and only when it differs. A real change
        // makes ChromosomeViewInfo's listener call updateView.
        if (!selectedChrom.startsWith("Item") && !selectedChrom.equals(chrom))
        {
            chromosomeComboBox.setSelectedItem(chrom);
        }
    }

    protected void setStartEnd(double start, double end)
    {
        // Only the aggregate deck's view is set; the other views follow it only through whatever
        // links the view library keeps.
        aggregatePanel.getView().setGlobalXRange(start, end);
    }

    protected JButton createPrintButton()
    {
        return ComponentPrintable.createPrintButton(this);
    }

    protected JButton createSaveImageButton()
    {
        SaveImageButton saveImageButton = new SaveImageButton(this,
                OptionsData.getInstance().getImageSavingOptions(), OptionsData.getInstance())
        {
            @Override
            protected void doBefore()
            {
                // Hides the menu bar, and the tool bar inside it, while the image is saved, then
                // shows it again in doAfter.
                InsertionDeletionPanel.this.idMenuBar.setVisible(false);
            }

            @Override
            protected void doAfter()
            {
                InsertionDeletionPanel.this.idMenuBar.setVisible(true);
            }
        };
        return saveImageButton;
    }

    protected JToggleButton createSortButton()
    {
        AggregateSortTool aggSort = new AggregateSortTool();
        // Registers the sort tool with the ToolManager; the returned Action makes it the active
        // tool.
        final Action aggSelectAction = aggTm.addTool(aggSort, aggSort.name, aggSort.icon, aggSort.icon);

        final JToggleButton sortButton = new JToggleButton(ResourceLoader.loadIcon("cgh_sort.gif"));
        sortButton.setToolTipText("Sort");

        sortButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent e)
            {
                // Forces the button to the selected state before the tool is activated, so the
                // button and the active tool stay in step.
                sortButton.setSelected(true);
                aggSelectAction.actionPerformed(e);
            }
        });
        return sortButton;
    }

    protected JToggleButton createZoomButton()
    {
        // Zooms horizontally over the shared location interval model, with no vertical limits.
        final ZoomTool aggZoom = new ZoomTool(aggregatePanel, true, locationPanel.getIntervalModel(), false, null);
        final Action aggZoomAction = aggTm.addTool(aggZoom, "Zoom", aggZoom.icon, aggZoom.icon);

        final JToggleButton zoomButton = new JToggleButton(aggZoom.icon);
        zoomButton.setToolTipText("Horizontal Zoom");
        zoomButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent e)
            {
                zoomButton.setSelected(true);
                aggZoomAction.actionPerformed(e);
            }
        });
        return zoomButton;
    }

    protected JToggleButton createVertZoomButton()
    {
        // Zooms vertically within -1..1, the same ContinuousIntervalModel bounds the pan tool
        // uses.
        final ZoomTool aggZoom = new ZoomTool(aggregatePanel, false, locationPanel.getIntervalModel(), true, new ContinuousIntervalModel(-1, -1, 1, 1));
        // Registered under the same "Zoom" name as the horizontal zoom tool.
        final Action aggZoomAction = aggTm.addTool(aggZoom, "Zoom", aggZoom.icon, aggZoom.icon);

        final JToggleButton zoomButton = new JToggleButton(aggZoom.icon);
        zoomButton.setToolTipText("Vertical Zoom");
        zoomButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent e)
            {
                zoomButton.setSelected(true);
                aggZoomAction.actionPerformed(e);
            }
        });
        return zoomButton;
    }

    protected JToggleButton createMarkButton()
    {
        // The mark tool was made in the constructor, so its chromosome is already kept current by
        // setChromosome.
        final Action markAction = aggTm.addTool(markTool, MarkTool.name, MarkTool.icon, MarkTool.icon);

        final JToggleButton markButton = new JToggleButton(MarkTool.icon);
        markButton.setToolTipText("Mark location");
        markButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent e)
            {
                markButton.setSelected(true);
                markAction.actionPerformed(e);
            }
        });
        return markButton;
    }

    protected JToggleButton createPanButton()
    {
        // Pans horizontally along the shared location interval, with -1..1 passed as the vertical
        // interval.
        PanTool aggPan = new PanTool(aggregatePanel.getView(), true, locationPanel.getIntervalModel(), false,
                new ContinuousIntervalModel(-1, -1, 1, 1));
        final Action aggPanAction = aggTm.addTool(aggPan, "Pan",
                PanTool.icon, PanTool.icon);
        final JToggleButton panButton = new JToggleButton(PanTool.icon);
        panButton.setToolTipText("Pan");
        panButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent e)
            {
                panButton.setSelected(true);
                aggPanAction.actionPerformed(e);
            }
        });
        return panButton;
    }

    protected JButton createRegionDrillDownButton(final CGHResults cghResults)
    {
        final JButton regionDrillDownButton = new JButton(ResourceLoader.loadIcon("drill_down.gif"));
        regionDrillDownButton.setToolTipText("Drill Down");
        regionDrillDownButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent e)
            {
                // The regions come from whatever x range the aggregate view shows at click time,
                // not when the button was built. The cast requires the panel to sit inside a
                // JFrame.
                GeneRegionTabs.displayRegion((JFrame) getTopLevelAncestor(), getChrRegForDrillDown(), cghResults);
            }
        });
        return regionDrillDownButton;
    }

    protected JToggleButton createDBQueryButton()
    {
        // The anonymous tool reads the current chromosome and the deck's shown card on each query.
        // Because ignoreRegionSettingFromQuery returns true, the visible region is left alone.
        final DBQueryTool dbQueryTool = new DBQueryTool(organism, (JFrame) getTopLevelAncestor())
        {
            @Override
            protected String getChromosome()
            {
                return viewInfo.chromName();
            }

            @Override
            protected String getViewName()
            {
                return aggregatePanel.getCard();
            }

            @Override
            protected boolean ignoreRegionSettingFromQuery()
            {
                return true;
            }
        };
        final Action dbQueryAction =
                aggTm.addTool(dbQueryTool, "Query Database", dbQueryTool.icon, dbQueryTool.icon);
        final JToggleButton button = new JToggleButton(ResourceLoader.loadIcon("dbquery_tool.gif"));
        button.setToolTipText("Query Database");
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent e)
            {
                button.setSelected(true);
                // Passes the current top-level frame at each click, since the one given to the
                // constructor is whatever ancestor existed when the button was built.
                dbQueryTool.updateParentFrame((JFrame) getTopLevelAncestor());
                dbQueryAction.actionPerformed(e);
            }
        });
        return button;
    }

    protected ChromosomeRegion[] getChrRegForDrillDown()
    {
        Rectangle2D rect = aggregatePanel.getView().globalRect();
        // In genome-wide mode chromName is null, and that null goes to getRegionsInSpan together
        // with the offset-based x range.
        return organism.getRegionsInSpan(viewInfo.chromName(), rect.getMinX(), rect.getMaxX());
    }

    protected void addListDisplay(InsertionDeletionListDisplay display)
    {
        final InsertionDeletionListDisplay fDisplay = display;
        // Repaints the display whenever the shared background element reports a change, such as
        // new marks.
        backgroundViewElement.addViewElementListener(new ViewElementListener()
        {
            public void displayStateChanged(ViewElementChangedEvent evt)
            {
                fDisplay.repaint();
            }
        });
        listDisplays.add(display);

        // Both card stacks use the display's name as the card key, which is how setListDisplay
        // switches them together. A duplicate name would reuse that key.
        listDisplayPanel.add(display.main, display.name);
        verticalScrollBarPanel.add(display.verticalScrollBar, display.name);
        locationPanel.addView(display.view());
    }

    public void setListDisplay(String name)
    {
        // Set before the slider moves, so the slider listener resizes only this display and not
        // every display.
        currentDisplayName = name;
        for (InsertionDeletionListDisplay listDisplay : listDisplays)
        {
            if (listDisplay.name.equals(currentDisplayName))
            {
                int height = listDisplay.getCellHeight();
                // Moves the slider to this display's own height. The listener then writes the same
                // height back, so each display keeps its cell height across switches.
                slider.setValue(height);
            }
        }

        CardLayout c = (CardLayout) listDisplayPanel.getLayout();
        c.show(listDisplayPanel, name);

        c = (CardLayout) verticalScrollBarPanel.getLayout();
        c.show(verticalScrollBarPanel, name);
    }

    public SettableView aggreagatePanelView()
    {
        return aggregatePanel.getView();
    }

    /////////////
    // METHODS //
    /////////////
    protected String positionString(double pos)
    {
        ChromosomeRegion r = position(pos);
        // Rounds the region start and never shows less than 1. For example, start 1234.6 gives
        // "name:1235" and start 0.4 gives "name:1".
        return r.chromName() + ":" + Math.max(1, (int) Math.round(r.start()));
    }

    protected ChromosomeRegion position(double pos)
    {
        // Uses the current ViewInfo's chromosome, which is null in genome-wide mode, so pos is
        // read in that mode's coordinates.
        return organism.pointToRegion(viewInfo.chromName(), pos);
    }

    protected void setUpTracks()
    {
        tracksPanel.setUpTracks(null); //no default track names
    }

    private void setChromosome(String chromosome)
    {
        // Null means genome-wide: the chooser is hidden, and getChromosome in the lookup panel
        // then returns null.
        chromosomeComboBox.setVisible(chromosome != null);

        // Every dependent view, list display and the mark tool gets the same chromosome, so they
        // all show the same coordinate space.
        locationPanel.setChromosome(chromosome);
        backgroundViewElement.setChromosome(chromosome);
        for (GenomeChromosomeViewElement t : chromosomeGenomeViews)
            t.setChromosome(chromosome);
        tracksPanel.setChromosome(chromosome);
        for (InsertionDeletionListDisplay ld : listDisplays)
            ld.setChromosome(chromosome);
        markTool.setChromosome(chromosome);
    }

    protected JPanel bottomBarPanel;
    protected JComboBox chromosomeComboBox;
    JScrollBar horizontalScrollBar;
    protected JPanel listDisplayPanel;
    JSlider slider;
    JPanel verticalScrollBarPanel;
    // End of variables declaration//GEN-END:variables

    private void initComponents() {//GEN-BEGIN:initComponents
        // Grid rows: 0 menu bar, 1 location, 2 aggregate, 3 tracks, 4 list displays with their
        // scroll-bar cards in column 4, 5 chooser and horizontal scroll bar, 6 slider, 7 bottom
        // bar.
        JPanel localLocationPanel = this.locationPanel;
        JPanel localAggregatePanel = this.aggregatePanel;
        this.listDisplayPanel = new javax.swing.JPanel();
        this.horizontalScrollBar = new javax.swing.JScrollBar();
        this.chromosomeComboBox = new javax.swing.JComboBox<>();
        JPanel localTracksPanel = this.tracksPanel;
        this.verticalScrollBarPanel = new javax.swing.JPanel();
        this.slider = new javax.swing.JSlider();
        this.bottomBarPanel = new javax.swing.JPanel();

        //======== this ========
        setBackground(new Color(255, 255, 255));
        // The location, aggregate and tracks panels are created in the constructor and only placed
        // here; the other components are created above.
        setLayout(new GridBagLayout());

        //======== localLocationPanel ========
        localLocationPanel.setBackground(new Color(255, 255, 255));
        localLocationPanel.setMinimumSize(new Dimension(10, 75));
        localLocationPanel.setPreferredSize(new Dimension(10, 75));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        add(localLocationPanel, gridBagConstraints);

        //======== localAggregatePanel ========
        localAggregatePanel.setBackground(new Color(255, 255, 255));
        localAggregatePanel.setMinimumSize(new Dimension(10, 120));
        localAggregatePanel.setPreferredSize(new Dimension(10, 120));
        // Replaces the deck's layout with a GroupLayout that has no children. It asks for width
        // 0..588..unbounded and height 0..120..unbounded.
        GroupLayout localAggregatePanelLayout = new GroupLayout(localAggregatePanel);
        localAggregatePanel.setLayout(localAggregatePanelLayout);
        localAggregatePanelLayout.setHorizontalGroup(
            localAggregatePanelLayout.createParallelGroup(GroupLayout.LEADING)
                .add(0, 588, Short.MAX_VALUE)
        );
        localAggregatePanelLayout.setVerticalGroup(
            localAggregatePanelLayout.createParallelGroup(GroupLayout.LEADING)
                .add(0, 120, Short.MAX_VALUE)
        );
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        add(localAggregatePanel, gridBagConstraints);

        //======== listDisplayPanel ========
        listDisplayPanel.setBackground(new Color(255, 255, 255));
        listDisplayPanel.setLayout(new CardLayout());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        // Only the list display row has weights, so it takes all extra width and height when the
        // panel is resized.
        gridBagConstraints.weighty = 1.0;
        add(listDisplayPanel, gridBagConstraints);

        //---- horizontalScrollBar ----
        horizontalScrollBar.setOrientation(JScrollBar.HORIZONTAL);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        add(horizontalScrollBar, gridBagConstraints);

        //---- chromosomeComboBox ----
        chromosomeComboBox.setModel(new DefaultComboBoxModel<>(new String[] {
            "Item 1",
            "Item 2",
            "Item 3",
            "Item 4"
        }));
        chromosomeComboBox.setMinimumSize(new Dimension(55, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        add(chromosomeComboBox, gridBagConstraints);

        //======== localTracksPanel ========
        localTracksPanel.setBackground(new Color(255, 255, 255));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        add(localTracksPanel, gridBagConstraints);

        //======== verticalScrollBarPanel ========
        verticalScrollBarPanel.setLayout(new CardLayout());
        gridBagConstraints = new GridBagConstraints();
        // Sits in the fifth column, to the right of the list displays, and stretches only
        // vertically.
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        add(verticalScrollBarPanel, gridBagConstraints);

        //---- slider ----
        slider.setBackground(new Color(255, 255, 255));
        // The range 1..150 bounds the cell heights the slider can pass to list displays.
        slider.setMaximum(150);
        slider.setMinimum(1);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        add(slider, gridBagConstraints);

        //======== bottomBarPanel ========
        bottomBarPanel.setBackground(new Color(255, 255, 255));
        bottomBarPanel.setLayout(new GridBagLayout());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        add(bottomBarPanel, gridBagConstraints);
    }

    ///////////////
    // PROTECTED //
    ///////////////
    protected abstract ViewInfo createViewInfo();

    protected class GenomeViewInfo implements ViewInfo
    {

        public void zoomToRegion(ChromosomeRegion r)
        {

            // Regions come in chromosome coordinates and are shifted into genome-wide coordinates.
            // With offset 3,000,000, the range 10..20 becomes 3,000,010..3,000,020.
            double off = organism.offset(r.chromosome());
            aggregatePanel.getView().setGlobalXRange(r.start() + off, r.end() + off);
        }

        public void updateView()
        {
            // Genome-wide mode has no chromosome, so every view gets null and the chooser is
            // hidden.
            setChromosome(null);
        }

        /**
         * Clicks on the aggregate plot are ignored in this mode.
         */
        public void handleAggregateClick(double x, double y)
        {
        }

        public String chromName()
        {
            // Null marks the genome-wide view for position, the drill-down regions and the
            // database query tool.
            return null;
        }
    }

    protected class ChromosomeViewInfo implements ViewInfo
    {

        ///////////
        // FIELDS//
        ///////////
        protected DefaultComboBoxModel chromosomeModel;
        ///////////////
        // CONSTUCTOR//
        ///////////////

        protected ChromosomeViewInfo()
        {
            // Replaces the chooser's model with chromosome names, so from here on its selection no
            // longer starts with "Item" and lookups use chromosome coordinates.
            chromosomeModel = new DefaultComboBoxModel<>(organism.chromosomeNames());
            chromosomeComboBox.setModel(chromosomeModel);
            chromosomeComboBox.addActionListener(new ActionListener()
            {

                public void actionPerformed(ActionEvent e)
                {
                    // Each selection change, whether by the user or through the model, re-runs
                    // setChromosome with the new name.
                    updateView();
                }
            });

            // Gives the location panel an X axis drawn against the aggregate view, using the same
            // left label inset and bottom margin of 20.
            locationPanel.setTopBorder(new BasicXAxisBorder(aggregatePanel.getView(), new Insets(0, LABEL_INSET, 20, 0), 200, true, true));
        }

        ////////////////
        // OVERRIDDEN//
        ////////////////
        public void updateView()
        {
            setChromosome(chromosomeModel.getSelectedItem().toString());
        }

        public void zoomToRegion(ChromosomeRegion r)
        {
            // Changing the model's selection makes JComboBox fire its action listener, so the
            // views switch chromosome before the range below is applied, without adding any
            // offset.
            chromosomeModel.setSelectedItem(r.chromName());
            aggregatePanel.getView().setGlobalXRange(r.start(), r.end());
        }

        public String chromName()
        {
            // Assumes a selection exists; an empty chromosome list would leave none.
            return chromosomeModel.getSelectedItem().toString();
        }

        public void handleAggregateClick(double x, double y)
        {
        }
    }

    protected interface ViewInfo
    {

        void zoomToRegion(ChromosomeRegion r);

        void handleAggregateClick(double x, double y);

        void updateView();

        String chromName();
    }

    private class AggregateSortTool extends ManagedMouseAdapter
    {

        public final String name = "Sort";
        /**
         * Loaded once per tool instance. Its name and icon are the ones createSortButton passes to
         * the ToolManager.
         */
        public final Icon icon = ResourceLoader.loadIcon("selectPointsOnPlots.gif");

        public void mouseClicked(ContinuousMouseEvent e)
        {
            viewInfo.handleAggregateClick(e.getX(), e.getY());

        }
    }

}
