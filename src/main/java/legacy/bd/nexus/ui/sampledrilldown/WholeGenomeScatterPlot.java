/*
 * Builds a Swing panel that plots one sample's values along the whole genome, with chromosomes
 * laid end to end on one global x axis. Each chromosome position becomes a global one by adding
 * that chromosome's offset from the organism's boundaries array. The constructor first builds the
 * bare layout, then the plot scenes, scroll bars and layers, and then the toolbar tools. Those
 * tools, the scroll bars and an optional SNP/zygosity panel below the plot all act on the scatter
 * panel's view, which is the shared state they read and change. A change listener keeps the scroll
 * bars in step with that view.
 */
package legacy.bd.nexus.ui.sampledrilldown;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.nexcommon.ui.SaveImageButton;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.SamplePlotData;
import legacy.bd.nexus.data.SingleSampleDrillDownModel;
import legacy.bd.nexus.ui.DBQueryTool;
import legacy.bd.nexus.ui.MarkModel;
import legacy.bd.nexus.ui.MarkTool;
import legacy.bd.nexus.ui.PrintablePanel;
import legacy.bd.nexus.ui.options.DisplayOptions;
import legacy.bd.nexus.ui.vis.CallBarsViewElement;
import legacy.bd.nexus.ui.vis.ZygosityBarsViewElement;
import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.ResourceLoader;
import legacy.bd.ui.continuous.Axes;
import legacy.bd.ui.continuous.BoundedLineElement;
import legacy.bd.ui.continuous.ContinuousIntervalModel;
import legacy.bd.ui.continuous.EmptyViewElement;
import legacy.bd.ui.continuous.InfiniteLineElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.SettableView;
import legacy.bd.ui.continuous.View;
import legacy.bd.ui.continuous.ViewCoordinator;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.continuous.tool.ToolManager;
import legacy.bd.ui.continuous.tool.ZoomTool;
import legacy.bd.util.Pair;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Panel holding a toolbar above a printable plot area; package-private, with one static helper
 * usable by neighbouring classes.
 */
class WholeGenomeScatterPlot extends JPanel {
    /**
     * Left margin in pixels, shared by the plot axes, the horizontal scroll bar and the toolbar
     * border so all three line up.
     */
    private static final int LEFT_INSET = 70;
    /**
     * Right margin shared by the axes and the toolbar; the horizontal scroll bar uses its own
     * right margin of 25.
     */
    private static final int RIGHT_INSET = 15;
   private ViewerPanel scatterPanel;
   private PrintablePanel printable;
   private ToolManager toolManager;
   private Frame frame;
   private MarkTool markTool;
    /** Creates new form WholeGenomeScatterPlot */
    public WholeGenomeScatterPlot(Frame frame, SingleSampleDrillDownModel model, DoubleModel minModel, DoubleModel maxModel, DoubleModel bAllHeight, MarkModel mm) {
        // The order of these calls matters: the scenes need markTool, initComponents creates
        // toolBar and scatterHolder used later, and initializeScatterPanel creates the toolManager
        // that initializeTools registers tools with.
        this.frame=frame;
        markTool = new MarkTool(mm);
        initComponents();
        // This border is replaced again by the empty border set at the start of initializeTools.
        toolBar.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        initializeScatterPanel(model, minModel, maxModel, bAllHeight);
        initializeTools(model);        
    }

    /**
     * Sets the visible x range in global genome coordinates; the view's change listener then moves
     * the horizontal scroll bar to match.
     */
    public void setXBounds(double low, double high) {
        scatterPanel.getView().setGlobalXRange(low, high);
    }

    private void initializeScatterPanel(SingleSampleDrillDownModel model, DoubleModel minModel, DoubleModel maxModel, DoubleModel bAllHeight ) {
        // ---------
        // main scatter plot
       scatterPanel = new ViewerPanel(createScene(model, markTool), false, true);
     scatterPanel.setBackground(Color.white);
     scatterPanel.setPreferredYMin(minModel);
     scatterPanel.setPreferredYMax(maxModel);
     Insets insets = new Insets(15, LEFT_INSET, 30, RIGHT_INSET);
      Border axes = createBorders(scatterPanel.getView(), insets, model.organism, true);
     scatterPanel.setBorder(axes);
      // The height model is a percentage, so a value of 30 gives 0.3. The SNP panel is only added
      // for zygosity data when it would take more than a tenth of the height.
      double bAllHt = bAllHeight.getValue()/100.0;
      JPanel mainDataPanel;
      
      if(model.hasZygosity() && bAllHt>0.1) {
         mainDataPanel=new JPanel();
         mainDataPanel.setLayout(new GridBagLayout());
         GridBagConstraints gbc=new GridBagConstraints();
         gbc.gridx=0;
         gbc.gridy=0;
         gbc.fill=GridBagConstraints.BOTH;
         gbc.weightx=1;
         // Vertical space is split by weight, so at 0.3 the scatter plot gets 70 percent and the
         // SNP panel 30 percent.
         gbc.weighty=1-bAllHt;
         mainDataPanel.add(scatterPanel, gbc);
         gbc=new GridBagConstraints();
         gbc.gridx=0;
         gbc.gridy=1;
         gbc.fill=GridBagConstraints.BOTH;
         gbc.weightx=1;
         gbc.weighty=bAllHt;
         ViewerPanel snpPanel = new ViewerPanel(createSnpScene(model, markTool), false, true);
         snpPanel.setTopLayer(markTool.painter());
         snpPanel.setBackground(Color.white);
         // Left and right insets match the main plot so both panels share the same horizontal
         // pixel mapping; its axes carry no chromosome names.
         Insets snpInsets = new Insets(10, insets.left, 10, insets.right);
         Border snpAxes = createBorders(snpPanel.getView(), snpInsets, model.organism, false);
         snpPanel.setBorder(snpAxes);
         mainDataPanel.add(snpPanel, gbc);
         // Coordinates the SNP panel's view with the scatter panel's view so both show the same
         // genome region.
         ViewCoordinator coord=new ViewCoordinator(scatterPanel.getView(), true, false);
         coord.add(snpPanel.getView());
      } else {
         mainDataPanel = scatterPanel;
      }
      
      // scrollbar for X
      JPanel scroller=new JPanel();
      scroller.setLayout(new java.awt.BorderLayout());
      scroller.add(mainDataPanel, BorderLayout.CENTER);
      // Scroll bar fractions are relative to the preferred view rectangle. With a width of 3e9, dx
      // 0.25 and sx 0.5, the range becomes 7.5e8 to 2.25e9.
      final HScrollbar hsb=new HScrollbar() {
         @Override
         public void onChange() {
            SettableView view=scatterPanel.getView();
            Rectangle2D rect=scatterPanel.preferredViewRectangle();
            double x1=rect.getWidth()*getDx();
            double x2=x1+rect.getWidth()*getSx();
            view.setGlobalXRange(x1, x2);
         }
      };
      JPanel insetsPanel=new JPanel();
      insetsPanel.setLayout(new BorderLayout());
      // Indents the scroll bar by the plot's left inset so its track spans the plotted area rather
      // than the axis labels.
      insetsPanel.setBorder(new EmptyBorder(0, LEFT_INSET, 0, 25));
      insetsPanel.add(hsb, BorderLayout.SOUTH);
      scroller.add(insetsPanel, BorderLayout.SOUTH);
      
      // scrollbar for Y
      final VScrollbar vsb=new VScrollbar() {
         @Override
         public void onChange() {
            SettableView view=scatterPanel.getView();
            Rectangle2D rect=scatterPanel.preferredViewRectangle();
            // Y is measured from the middle of the preferred rectangle and negated when applied.
            // With height 4, dy 0.75 and sy 0.5, y1 is 1 and y2 is 3, so the range is set from -1
            // to -3.
            double y1=rect.getHeight()*(getDy()-0.5);
            double y2=y1+rect.getHeight()*getSy();
            view.setGlobalYRange(-y1, -y2);
         }
      };
      // Inverse of the two onChange methods: it turns the view's global rectangle back into scroll
      // bar fractions. With the numbers above it gives back dy 0.75 and sy 0.5.
      ChangeListener listener = new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
             SettableView view=scatterPanel.getView();
             // With no elements there is no bounding box to measure against, so the scroll bars
             // are left as they are.
             if (scatterPanel.elementsBoundingBox() == null) {
                 return;
             } else {
                 Rectangle2D rect=scatterPanel.preferredViewRectangle();
                 Rectangle2D g=view.globalRect();
                 hsb.setRect(g.getX()/rect.getWidth(), g.getWidth()/rect.getWidth());
                 vsb.setRect(0.5-g.getY()/rect.getHeight(), -g.getHeight()/rect.getHeight());
             }
         }
     };
     scatterPanel.getView().addChangeListener(listener);
     
      insetsPanel=new JPanel();
      insetsPanel.setLayout(new BorderLayout());
      // Top and bottom padding roughly follow the plot's vertical insets so the vertical bar sits
      // beside the data area.
      insetsPanel.setBorder(new EmptyBorder(15, 0, 24, 0));
      insetsPanel.add(vsb, BorderLayout.EAST);
      scroller.add(insetsPanel, BorderLayout.EAST);
      
      mainDataPanel=scroller;
      toolManager=new ToolManager(scatterPanel);
     scatterPanel.addContinuousMouseListener(toolManager);
     // Mark and active-tool painters are drawn above all data elements.
     SceneElement glassElements=new SceneElement(markTool.painter(), toolManager.painter());
     scatterPanel.setTopLayer(glassElements);

     printable=new PrintablePanel("Sample: "+model.sample.alias());
     printable.setBackground(Color.white);
     printable.setLayout(new BorderLayout());
     printable.add(mainDataPanel, BorderLayout.CENTER);
     printable.add(printable.createFootageLabel(), BorderLayout.SOUTH);
     scatterHolder.add(printable, BorderLayout.CENTER);
     
     // Done last, after the change listener is registered, so this first range also sets the
     // scroll bars.
     scatterPanel.getView().setGlobalRect(scatterPanel.preferredViewRectangle());
    }
    
    /** Figure out chromosome names and their boundaries in global coordinates
     *  based on the organism.
     */
    private static Border createBorders(View view, Insets insets, Organism organism, boolean includeChromName) {
      // Boundaries must hold one more entry than there are chromosomes, since index i+1 is read
      // for the last chromosome.
      double[] boundaries = organism.boundaries();
      ChromosomeInfo[] chromosomes = organism.chromosomes();
      double[] labelpositions=new double[chromosomes.length];
      String[] labels = new String[chromosomes.length];
      for (int i=0; i<chromosomes.length; i++) {
         // Each label sits at the midpoint of its chromosome. For boundaries 0 and 2.5e8 the label
         // is at 1.25e8.
         labelpositions[i]=(boundaries[i]+boundaries[i+1])/2;
          if ( includeChromName) {
              labels[i]=chromosomes[i].name;
              // Drops a leading "chr", so "chr12" is shown as "12".
              if ( labels[i].startsWith("chr") ) {
                  labels[i]=labels[i].substring(3);
              }
          } else {
              // Empty labels still keep one entry per chromosome for the axis call while showing
              // no names.
              labels[i]="";
          }
      }

      return Axes.labeledXStandardYBorder(view, insets, labels, labelpositions, boundaries, 30);
   }

    
    private void initializeTools(final SingleSampleDrillDownModel model) {
       toolBar.setBorder(BorderFactory.createEmptyBorder(0, LEFT_INSET, 0, RIGHT_INSET));
       // zoom tool in "center" mode
       ContinuousIntervalModel xInt = new ContinuousIntervalModel(0, 0, model.organism
             .genomeSize(), model.organism.genomeSize());
       ZoomTool szoom = new ZoomTool(scatterPanel, true, xInt, true, null);
       szoom.setCentering(true, true);


      // add mark button
       final Action markAction = toolManager.addTool(markTool, markTool.name);
      // Each toggle listener forces its button back to selected, so clicking the active tool again
      // keeps it active instead of turning it off.
      final JToggleButton markButton = new JToggleButton(markTool.icon);
      markButton.setToolTipText("Mark Location");
      toolBar.add(markButton);
      markButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            markButton.setSelected(true);
            markAction.actionPerformed(e);
         }
      });

      // add zoom button
      final Action zoomAction = toolManager.addTool(szoom, "Zoom", szoom.icon, szoom.icon);
      final JToggleButton zoomButton = new JToggleButton(szoom.icon);
      zoomButton.setToolTipText("Rectangular Zoom");
      toolBar.add(zoomButton);
      zoomButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            zoomButton.setSelected(true);
            zoomAction.actionPerformed(e);
         }
      });

      // add center button
      ZoomTool center=new ZoomTool(scatterPanel, true, xInt, true, null);
      center.setScale(1);
      center.setCentering(true, true);
      final Action centerAction = toolManager.addTool(center, "center", center.icon, center.icon);
      final JToggleButton centerButton = new JToggleButton(center.icon);
      centerButton.setToolTipText("Center View");
      toolBar.add(centerButton);
      centerButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            centerButton.setSelected(true);
            centerAction.actionPerformed(e);
         }
      });

       // The group makes the tool buttons mutually exclusive; the database query button only joins
       // it when database capability is present.
       ButtonGroup bg = new ButtonGroup();
    
            if(CapabilityManager.isDB()) {
                final JToggleButton queryButton = createDBQueryButton(model.organism);
                toolBar.add(queryButton);
                bg.add(queryButton);
            }

      toolBar.addSeparator();

      bg.add(markButton);
      bg.add(zoomButton);
      bg.add(centerButton);

       // Deferred until queued events have run; center is clicked first and then zoom, so zoom
       // ends up as the selected tool.
       SwingUtilities.invokeLater(new Runnable() {
        public void run() {
            centerButton.doClick();
            zoomButton.doClick();
        }
       });

      toolBar.addSeparator(new Dimension(50, 1));
      toolBar.addSeparator();


      JButton printButton=new JButton(ResourceLoader.loadIcon("plot_print.gif"));
      printButton.setToolTipText("Print Image");
      printButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
              printable.doPrint();
          }
      });
      toolBar.add(printButton);

      toolBar.addSeparator();
        SaveImageButton saveImageButton=printable.saveImageButton();
      toolBar.add(saveImageButton);
      toolBar.addSeparator();
    }




    /** Constructs a JToggleButton which, when selected, enables a tool for querying the
     *  database for an area of the View.
     */
    private JToggleButton createDBQueryButton(Organism organism) {
        // Both overrides return null for chromosome and view name.
        DBQueryTool dbQueryTool = new DBQueryTool(organism, frame) {
            protected String getChromosome() {
                return null;
            }

            protected String getViewName() {
                return null;
            }
        };
        Action dbQueryAction = toolManager.addTool(dbQueryTool, "Query Database", dbQueryTool.icon, dbQueryTool.icon);
        // The button icon is loaded from resources separately from the tool's own icon.
        final JToggleButton button = new JToggleButton(ResourceLoader.loadIcon("dbquery_tool.gif"));
        button.setToolTipText("Query Database");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                button.setSelected(true);
                dbQueryAction.actionPerformed(e);
            }
        });
        return button;
    }

    private static ViewElement createMovingAverageElement(SingleSampleDrillDownModel model) {
        // Only model.probes is checked, but the averaged line is drawn from the plot data's
        // copy-number positions and averages.
        if ( model.probes == null ) { // no probes, so nothing to average
            return new EmptyViewElement();
        }

                    return new GenomeConnectedPointsElement(model.plotData.boundries(), model.plotData.getCnValues().positions(), model.plotData.getCnValues().averages(), DisplayOptions.getInstance().getDrillDownColor("Moving_average_line"));
        }

    private static ViewElement createSegmentElement(ValuedGenome<Double> segments, Organism organism) {
        if ( segments == null ) {
            return new EmptyViewElement();
        }
        // Gets one list per chromosome name, and each region becomes a horizontal line of width 2
        // at the region's value. A region at 1e6 to 2e6 with value 0.3 in a chromosome starting at
        // 2.5e8 is drawn from 2.51e8 to 2.52e8 at y 0.3.
        List<ViewElement> elements=new ArrayList<ViewElement>(100);
        double[] boundries=organism.boundaries();
        String[] chromosomeNames = organism.chromosomeNames();
        Color segColor = DisplayOptions.getInstance().getDrillDownColor("Segment_color");
        for (int i=0; i<chromosomeNames.length; i++) {
            ValuedRegionList<Double> seg = segments.get(chromosomeNames[i]);
            for (ValuedRegion<Double> r : seg) {
                elements.add(new BoundedLineElement(r.start()+boundries[i], r.getValue(), r.end()+boundries[i], r.getValue(), segColor, 2));
            }
        }
        return new SceneElement(elements);
    }


    private static ViewElement createCallBarsElement(SingleSampleDrillDownModel model) {
        return CallBarsViewElement.create(model.organism, model.callThresholds, false);
    }



    private static GenomeScatterElement createGenomeScatterElement(double[] boundries, SamplePlotData.GenomeValues values) {
        GenomeScatterElement result=new GenomeScatterElement(boundries, values.positions(), values.values(), values.channelColors(), false, true, 2);
        // Per-chromosome colours are applied only when the values carry no per-channel colours.
        if ( values.channelColors() == null) {
            result.setChromosomeColors(values.chromColors());
        }
        return result;
    }

    /** Builds the scene for the SNP / zygosity panel. */
    private static ViewElement createSnpScene(SingleSampleDrillDownModel model, final MarkTool mt) {
        List<ViewElement> sceneElements = new ArrayList<ViewElement>();

        // chromosomal boundaries
        ViewElement boundaries = boundaryElements(model);
        sceneElements.add(boundaries);

        // SNP points
        SamplePlotData.GenomeValues snpValues = model.plotData.getSnpValues();
        ViewElement pointsElement = snpValues == null ? new EmptyViewElement() : createGenomeScatterElement(model.plotData.boundries(), snpValues);
        sceneElements.add(pointsElement);
        // line in middle
        InfiniteLineElement zygLine = new InfiniteLineElement(0, 0.5, 1, 0.5, Color.BLACK, 0);
        sceneElements.add(zygLine);

        // horizontal bars
        if (model.zygosityThresholds != null) {
            sceneElements.add(new ZygosityBarsViewElement(model.organism, model.zygosityThresholds));
        }


        ViewElement segmentElement = createSegmentElement(model.snpSegments, model.organism);
        sceneElements.add(segmentElement);

        // bottom margin to make it pretty
        sceneElements.add(new EmptyViewElement(new Rectangle2D.Double(0, -.02, 0, 1.04)));

        return new SceneElement(sceneElements);

    }


    /** Constructs a z-order sorted list of screen elements for the whole genome
     * scatter plot. */
    private static ViewElement createScene(SingleSampleDrillDownModel model, final MarkTool mt) {
        // Elements are added in drawing order, so later entries such as segments, call bars and
        // the moving average paint over the probe points.
        List<ViewElement> sceneElements = new ArrayList<ViewElement>();


        // chromosomal boundaries
        ViewElement boundaries = boundaryElements(model);
        sceneElements.add(boundaries);
        // line at zero
        InfiniteLineElement xAxis=new InfiniteLineElement(0, 0, 1, 0, Color.BLACK, 0);
        sceneElements.add(xAxis);




        // main probe points
        SamplePlotData.GenomeValues cnValues = model.plotData.getCnValues();
       ViewElement probeScatter = cnValues == null ? new EmptyViewElement() : createGenomeScatterElement(model.plotData.boundries(), cnValues);
       sceneElements.add(probeScatter);

        // mark tool painting element
        sceneElements.add(mt.painter());

        // segment view baseline
        double bl = DisplayOptions.getInstance().getSegmentViewBaaseline();
       // Baseline height comes from display options and is drawn with line width 2.
       InfiniteLineElement baseline=new InfiniteLineElement(0, bl, 10, bl, Color.BLACK, 2);

       sceneElements.add(baseline);


        // segment points
        ViewElement segmentElement = createSegmentElement(model.segments, model.organism);
        sceneElements.add(segmentElement);

        // horizontal bars
        ViewElement hBars = createCallBarsElement(model);
        sceneElements.add(hBars);

        ViewElement movingAverageElement = createMovingAverageElement(model);
        sceneElements.add(movingAverageElement);


        // bottom margin to make it pretty
        sceneElements.add(new EmptyViewElement(new Rectangle2D.Double(0, -.05, 0, .1)));



        return new SceneElement(sceneElements);

    }

    private static ViewElement boundaryElements(SingleSampleDrillDownModel model) {
        double[] boundaries = model.organism.boundaries();
        // One vertical line per boundary plus one extra slot for the sizing element.
        ViewElement[] boundaryElements=new ViewElement[boundaries.length+1];
        for (int i=0; i<boundaries.length; i++) {
            boundaryElements[i]=new InfiniteLineElement(boundaries[i], 0, boundaries[i], 1, Color.BLACK);
        }
        // A zero-height empty element from the first to the last boundary makes the bounding box
        // span the whole genome in x.
        boundaryElements[boundaries.length]=new EmptyViewElement(new Rectangle2D.Double(boundaries[0], 0,
                  boundaries[boundaries.length-1]-boundaries[0], 0));
        return new SceneElement(boundaryElements);
    }



    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        scatterHolder = new JPanel();
        toolBar = new JToolBar(){
            // Empty paintComponent, so the toolbar paints no background of its own.
            protected void paintComponent(Graphics g){}
        }
        ;

        scatterHolder.setLayout(new BorderLayout());

        toolBar.setFloatable(false);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // The toolbar is indented 10 pixels and keeps a fixed height of 21 in the vertical group;
        // scatterHolder grows to fill the remaining space.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(10, 10, 10)
                .add(toolBar, GroupLayout.DEFAULT_SIZE, 390, Short.MAX_VALUE))
            .add(scatterHolder, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(toolBar, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(scatterHolder, GroupLayout.DEFAULT_SIZE, 262, Short.MAX_VALUE))
        );
    }

   /**
    * Created in initComponents; the printable plot is later added to scatterHolder, and the tool
    * buttons are added to toolBar.
    */
   private javax.swing.JPanel scatterHolder;
   private javax.swing.JToolBar toolBar;

    /** Helper method to extract location and value into a pair of double arrays. */
    static Pair<double[], double[]> extractValues(double positionOffset, ValuedRegionList<ChannelVal> list) {
        // Both arrays have the list's length, so an empty list gives two empty arrays. Each
        // location is the region midpoint plus the offset, so offset 1000 and midpoint 50 give
        // 1050.
        double[] locs=new double[list.size()];
        double[] vals=new double[list.size()];
        for (int i=0; i<list.size(); i++) {
            locs[i]=positionOffset+list.get(i).getRegion().midpoint();
            vals[i]=list.get(i).getValue().val;
        }
        return new Pair<double[], double[]>(locs, vals);
    }

}
