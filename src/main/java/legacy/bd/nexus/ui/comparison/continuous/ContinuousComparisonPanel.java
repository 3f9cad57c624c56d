/*
 * Builds a genome comparison view that stacks a location zoom strip, a track panel and two value
 * plots, one per supplied curve element, in a single grid, with a toolbar above and a hidden
 * chromosome selector below. The constructor registers every chromosome-aware child in the
 * elements list, and setChromosome and the selector's listener both end in
 * setElementChromosomeStates, so all children and the print footer switch chromosome together.
 * Zoom and pan tools are made in pairs, one per plot, and each toggle button fires both, while
 * both plots also share the location panel's interval model. updateViews swaps in new plot scenes
 * without rebuilding the layout, and chromosome mode is read from the selector's visibility.
 */
package legacy.bd.nexus.ui.comparison.continuous;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexcommon.ui.SaveImageButton;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.ui.GeneRegionTabs;
import legacy.bd.nexus.ui.GenomeBackgroundElement;
import legacy.bd.nexus.ui.GenomeHorizontalZoomPanel;
import legacy.bd.nexus.ui.PrintablePanel;
import legacy.bd.nexus.ui.RegionLookupPanel;
import legacy.bd.nexus.ui.TrackPanel;
import legacy.bd.nexus.ui.vis.GenomeChromosomeObject;
import legacy.bd.nexus.ui.vis.GenomeChromosomeSceneElement;
import legacy.bd.nexus.ui.vis.GenomeChromosomeViewElement;
import legacy.bd.ui.ResourceLoader;
import legacy.bd.ui.continuous.BasicYAxisBorder;
import legacy.bd.ui.continuous.ContinuousIntervalModel;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.tool.PanTool;
import legacy.bd.ui.continuous.tool.ToolManager;
import legacy.bd.ui.continuous.tool.ZoomTool;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Fun;

public class ContinuousComparisonPanel extends JPanel implements GenomeChromosomeObject {

    /*
     * the following 2 constants keep the alignment with the continuous viewer panels
     */
    private static final int LEFT_INSET = 100;
    private static final int RIGHT_INSET = 0;
    
    /**
     * Prints one to two decimals, for example 3.14159 as "3.14" and 2 as "2.0".
     */
    private static DecimalFormat df = new DecimalFormat("##0.0#");
    private JPanel mainPanel;
    private Organism organism;
    /**
     * Every child that must follow the chromosome selection; updateViews removes the old plot
     * scenes and adds the new ones so only current scenes receive setChromosome.
     */
    private ArrayList<GenomeChromosomeObject> elements = new ArrayList<GenomeChromosomeObject>();
    private JComboBox chromosomeCombo;
    private GenomeHorizontalZoomPanel locationPanel;
    /**
     * Plot for the up curve element, placed in grid row 2 and driven by the toolbar's tools.
     */
    ViewerPanel insertionPanel;
    ViewerPanel deletionPanel;
    ViewerPanel lohPanel;
    ViewerPanel imbalancePanel;
    private PrintablePanel printable = new PrintablePanel("");
    
    // used to create zoom tool
    private double yMin;
    private double yMax;
    
    private GenomeChromosomeViewElement upView;
    /**
     * One background element shared by the track panel and both plot scenes, and reused by
     * updateViews when it wraps new curve elements.
     */
    private GenomeBackgroundElement gbe;
    private GenomeChromosomeViewElement downView;
    
    

    public ContinuousComparisonPanel(Organism organism, GenomeChromosomeViewElement upSegCurveElement, 
    		GenomeChromosomeViewElement downSegCurveElement){
        printable.setLayout(new BoxLayout(printable, BoxLayout.Y_AXIS));
        printable.setBackground(Color.white);
    	this.organism = organism;
        mainPanel = new JPanel();
        mainPanel.setBackground(Color.WHITE);
        mainPanel.setLayout(new GridBagLayout());
        // The left inset of 100 is the same LEFT_INSET given to the tracks and the plot axis
        // borders, so x positions line up across every row.
        Insets insets = new Insets(0, LEFT_INSET, 20, RIGHT_INSET);
        locationPanel = new GenomeHorizontalZoomPanel(organism, insets, mainPanel);
        elements.add(locationPanel);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        mainPanel.add(locationPanel,gbc);
        
        gbe = new GenomeBackgroundElement(organism, null, false);
        
        TrackPanel tracks = 
        		new TrackPanel(organism, LEFT_INSET, RIGHT_INSET, gbe);
        elements.add(tracks);
        tracks.setBackground(Color.WHITE);
        // empty track data just sets up tracks
        tracks.setUpTracks(null);
        gbc = new GridBagConstraints();
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        // Adding a view to locationPanel ties its x range to the zoom strip; both plot views are
        // added the same way further down.
        locationPanel.addView(tracks.getView());
        // Starts in whole-genome mode, matching the hidden selector created below.
        locationPanel.setChromosome(null);
        mainPanel.add(tracks,gbc);

        // compute the min and max of the two data sets
		Rectangle2D uprect = upSegCurveElement.boundingBox();
		Rectangle2D downrect = downSegCurveElement.boundingBox();

		// The y range spans both data sets, for example up from -1 to 2 and down from -3 to 0.5
		// gives yMin -3 and yMax 2; the vertical zoom tools are built from it, and updateViews
		// does not recompute it.
		yMin = Math.min(uprect.getMinY(), downrect.getMinY());
		yMax = Math.max(uprect.getMaxY(), downrect.getMaxY());

        upView = new GenomeChromosomeSceneElement(gbe,upSegCurveElement);
        elements.add(upView);
        insertionPanel = new ViewerPanel(upView, false, true);
        insertionPanel.setBackground(Color.WHITE);
        insertionPanel.setBorder(
                new BasicYAxisBorder(insertionPanel.getView(), new Insets(15,LEFT_INSET,15,RIGHT_INSET), 50));
        insertionPanel.setToolTipFun(alternateCreateToolTipFun(upSegCurveElement));
        locationPanel.addView(insertionPanel.getView());
        gbc = new GridBagConstraints();
        gbc.gridy = 2;
        gbc.fill = GridBagConstraints.BOTH;
        // Both plots get weighty 1, so they split spare height equally while the location and
        // track rows keep their preferred height.
        gbc.weighty = 1;
        mainPanel.add(insertionPanel,gbc);
        
        downView = new GenomeChromosomeSceneElement(gbe,downSegCurveElement);
        elements.add(downView);
        deletionPanel = new ViewerPanel(downView, false, true);
        deletionPanel.setBackground(Color.WHITE);
        deletionPanel.setBorder(
        		new BasicYAxisBorder(deletionPanel.getView(), new Insets(15,LEFT_INSET,15,RIGHT_INSET), 50));
        deletionPanel.setToolTipFun(alternateCreateToolTipFun(downSegCurveElement));
        locationPanel.addView(deletionPanel.getView());
        gbc = new GridBagConstraints();
        gbc.gridy = 3;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 1;
        mainPanel.add(deletionPanel,gbc);
        
        setLayout(new BorderLayout());
        printable.add(mainPanel);
        printable.add(printable.createFootageLabel(), "span");
        
        JMenuBar menuBar = new JMenuBar();
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.addSeparator(new Dimension(50, 1));
        // Must run after both plots exist and yMin and yMax are set, because createTools reads
        // them.
        setUpToolBar(toolBar, insertionPanel, deletionPanel, locationPanel);
        menuBar.add(toolBar);
        add(menuBar, BorderLayout.NORTH);
        add(printable, BorderLayout.CENTER);
        
        
        
        JPanel bottomBar = new JPanel();
        // Kept hidden until setChromosome gets a name, since getChromosome treats visibility as
        // the chromosome-mode flag.
        chromosomeCombo = new JComboBox(organism.chromosomeNames());
        chromosomeCombo.setVisible(false);
        chromosomeCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Runs on every selection change, including those made by setChromosome, and
                // passes the chosen name to all registered elements.
                setElementChromosomeStates(chromosomeCombo.getSelectedItem().toString());
            }
        });
        
        
        
        bottomBar.setLayout(new BorderLayout());
        bottomBar.add(chromosomeCombo, BorderLayout.WEST);
        
        
        add(bottomBar, BorderLayout.SOUTH);
    }
    
    /**
     * updates the scenes with new curve element data
     */
    public void updateViews(GenomeChromosomeViewElement upSegCurveElement, 
    		GenomeChromosomeViewElement downSegCurveElement){
    	// The old scene is removed before the new one is added, so setElementChromosomeStates
    	// reaches only the scenes the plots show.
    	elements.remove(upView);
        upView = new GenomeChromosomeSceneElement(gbe,upSegCurveElement);
        elements.add(upView);
        insertionPanel.setScene(upView);
        insertionPanel.setToolTipFun(alternateCreateToolTipFun(upSegCurveElement));
    	elements.remove(downView);
        downView = new GenomeChromosomeSceneElement(gbe,downSegCurveElement);
        elements.add(downView);
        deletionPanel.setScene(downView);
        deletionPanel.setToolTipFun(alternateCreateToolTipFun(downSegCurveElement));
    }
    
    /*
     * Provides a ToolTip taken from the specified element.
     */
    private Fun<ContinuousMouseEvent, String> alternateCreateToolTipFun(final ViewElement e){
        Fun<ContinuousMouseEvent, String> result = new Fun<ContinuousMouseEvent, String>(){
            public String eval(ContinuousMouseEvent val){  
                return e.toolTip(val);
            }
        };
        return result;
    }
    
    private Fun<ContinuousMouseEvent, String> createToolTipFun(final String name, final ViewerPanel p,
            final ValuedGenome<MeanInfo> d){
        Fun<ContinuousMouseEvent, String> result = new Fun<ContinuousMouseEvent, String>(){
            public String eval(ContinuousMouseEvent e){
                double loc = e.getX();
                ViewerPanel vp = (ViewerPanel)e.getComponent();
                if(loc<vp.getView().globalRect().getMinX()){
                    return name;
                }
                double tolerance = 1/e.worldToView().getScaleX();
                ChromosomeRegion r = organism.pointToRegion(getChromosome(), loc);
                ValuedRegionList<MeanInfo> vals = d.getOverlapping(r, tolerance);
                if(vals.size() > 0){
                    MeanInfo info = vals.get(0).getValue();
                    
                    String value;
                    
                    value ="<html>in  :" + df.format(info.inValue) +
            	            "<br>out :" + df.format(info.outValue) +
            	                
            	           "</html>";
                    
                    return value;
                    
                }
                return null;
            }
        };
        return result;
    }
    
    private void setUpToolBar(JToolBar toolBar, 
            ViewerPanel insertionPanel, ViewerPanel deletionPanel, 
            GenomeHorizontalZoomPanel locationPanel){
        // createTools returns the horizontal zoom, vertical zoom and pan buttons, in that order.
        List<JToggleButton> buttons = createTools(insertionPanel, deletionPanel, locationPanel);
        if(buttons.size()>0){
            ButtonGroup bg = new ButtonGroup();
            for(JToggleButton b: buttons){
                toolBar.add(b);
                bg.add(b);
            }
            // Clicking the first button later on the event thread makes horizontal zoom the active
            // tool once the panel is shown; the click also fires both plots' tool actions.
            final JToggleButton firstButton = buttons.get(0); 
            SwingUtilities.invokeLater(new Runnable(){
               public void run(){
                   firstButton.doClick();
               }
            });
        }
        toolBar.add(new JToolBar.Separator(new Dimension(50,1)));                
        JButton printButton = new JButton(ResourceLoader.loadIcon("plot_print.gif"));
        printButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                printable.doPrint();
            }
        });
        toolBar.add(printButton);
        
        SaveImageButton saveImageButton=printable.saveImageButton();
        toolBar.add(saveImageButton);
        
        toolBar.add(createRegionDrillDownButton());
        // Turns a typed region into bounds on both plots, switching chromosome first when in
        // chromosome mode.
        RegionLookupPanel regionLookupPanel = new RegionLookupPanel(organism){
            protected void setPosition(String chr, double start, double end){
                // Each end is pulled in by err, so start 1000 and end 2000 become 1000.0001 to
                // 1999.9999.
                double err = 0.0001;
                double offset = organism.offset(chr);
                ChromosomeInfo chrInfo = organism.getChromosome(chr);
                // A range outside the chromosome's known extent is rejected with a message built
                // from its bounds.
                if(start< chrInfo.minStart|| end>chrInfo.maxEnd){
                    throw new CompletionException(getBoundsInfo(chrInfo));
                }
                String selectedChrom = getChromosome();
                // In chromosome mode the positions are used as they are; in genome mode the
                // chromosome offset is added, so offset 5000 and start 100 give 5100.0001.
                if(selectedChrom != null){ // chromosome mode
                    ContinuousComparisonPanel.this.setChromosome(chr);
                    ContinuousComparisonPanel.this.setBounds(start+err, end-err);
                }else{
                    ContinuousComparisonPanel.this.setBounds(offset+start+err, offset+end-err);
                }
            }
            protected String getChromosome(){
                return ContinuousComparisonPanel.this.getChromosome();
            }
        };
        toolBar.add(new JToolBar.Separator(new Dimension(50,1)));
        toolBar.add(regionLookupPanel);
    }

    /**
     * Takes two doubles, so it does not replace the component's int-based setBounds; it sets the x
     * range of both plots to the same world span.
     */
    private void setBounds(double start, double end){
        insertionPanel.getView().setGlobalXRange(start, end);
        deletionPanel.getView().setGlobalXRange(start, end);
    }
    
    protected JButton createRegionDrillDownButton(){
        JButton regionDrillDownButton = new JButton(ResourceLoader.loadIcon("drill_down.gif"));
        regionDrillDownButton.setToolTipText("Drill Down");
        regionDrillDownButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    // Opens the drill-down display over the regions between the zoom strip's low
                    // and high positions.
                    GeneRegionTabs.displayRegion((JFrame)getTopLevelAncestor(), getChrRegForDrillDown());
                }
            });
        return regionDrillDownButton;
    }
    
    private ChromosomeRegion[] getChrRegForDrillDown(){
        // In genome mode getChromosome returns null and that null is passed on here.
        return organism.getRegionsInSpan(getChromosome(), locationPanel.getLow(),
                locationPanel.getHigh());
    }

    private List<JToggleButton> createTools(ViewerPanel insertionPanel, ViewerPanel deletionPanel,
                                        GenomeHorizontalZoomPanel locationPanel){
        // Each plot gets its own ToolManager, acting as its mouse listener and painting on its top
        // layer.
        ToolManager itm = new ToolManager(insertionPanel);
        insertionPanel.addContinuousMouseListener(itm);
        insertionPanel.setTopLayer(itm.painter());
        
        ToolManager dtm = new ToolManager(deletionPanel);
        deletionPanel.addContinuousMouseListener(dtm);
        deletionPanel.setTopLayer(dtm.painter());
        
        // Horizontal zoom and pan tools use locationPanel's interval model, so the zoom strip and
        // both plots share one x interval.
        Action ihzt = itm.addTool(
                new ZoomTool(insertionPanel, true, locationPanel.getIntervalModel(), false, null),
                    "Horizontal Zoom");
        
        Action dhzt = dtm.addTool(
                new ZoomTool(deletionPanel, true, locationPanel.getIntervalModel(), false, null),
                    "Horizontal Zoom");
        JToggleButton hzButton = createButton(ihzt,dhzt,ZoomTool.horIcon);
        
        // Vertical zoom tools get their own interval model built from yMin and yMax, so their y
        // range comes from both data sets.
        Action ivzt = itm.addTool(
                new ZoomTool(insertionPanel, false, locationPanel.getIntervalModel(), true,
					new ContinuousIntervalModel(yMin,yMin,yMax,yMax)),
				    "Vertical Zoom");
        Action dvzt = dtm.addTool(
                new ZoomTool(deletionPanel, false, locationPanel.getIntervalModel(), true,
					new ContinuousIntervalModel(yMin,yMin,yMax,yMax)),
					"Vertical Zoom");
        JToggleButton vzButton = createButton(ivzt,dvzt,ZoomTool.vertIcon);
        
        Action ipt = itm.addTool(
                new PanTool(insertionPanel.getView(), true, locationPanel.getIntervalModel(), false, null),
                    "Pan");
        Action dpt = dtm.addTool(
                new PanTool(deletionPanel.getView(), true, locationPanel.getIntervalModel(), false, null),
                    "Pan");
        JToggleButton panButton = createButton(ipt,dpt,PanTool.icon);
        
        
        // Horizontal zoom is first, so it is the button setUpToolBar clicks at startup.
        return Arrays.asList(new JToggleButton[]{hzButton,vzButton,panButton});
                    
    }
    
    /*
     * Creates a button which acts like hitting both insertionPanel and deletionPanel
     * at the same time
     */
    private JToggleButton createButton(final Action ia, final Action da, Icon icon){
        JToggleButton result = new JToggleButton(icon);
        result.setToolTipText(ia.getValue(Action.NAME).toString());
        result.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                ia.actionPerformed(e);
                da.actionPerformed(e);
            }
        });
        return result;
    }
    
    /**
     *  sets chromosome of this panel and the child components
     */
    public void setChromosome(String chromosome){
        // Null means whole-genome mode: the selector is hidden and the elements are updated
        // directly.
        if(chromosome == null){
            chromosomeCombo.setVisible(false);
            setElementChromosomeStates(chromosome);
        }else{
            chromosomeCombo.setVisible(true);
            // When the name already matches the selection, the elements are updated directly;
            // otherwise the selection change below reaches them through the selector's listener.
            if(chromosome.equals(chromosomeCombo.getSelectedItem())){
                setElementChromosomeStates(chromosome);
                chromosomeCombo.setSelectedItem(chromosome);
            }else{
                chromosomeCombo.setSelectedItem(chromosome);
                /**
                 * selected item event should call 
                 * setElementChromosomeStates
                 */
            }
        }
    }
    
    /**
     * @return chromosome of this panel, or null when not in chromosome mode
     */
    private String getChromosome(){
        // Hidden selector means whole-genome mode.
        if(!chromosomeCombo.isVisible()){
            return null;
        } else {
            return chromosomeCombo.getSelectedItem().toString();
        }
    }
    
    /**
     * sets chromosome mode states of contained elements 
     */
    private void setElementChromosomeStates(String chromosome){
        // Pushes the same chromosome, or null, to every registered element and then to the print
        // footer.
        for(GenomeChromosomeObject elem : elements){
            elem.setChromosome(chromosome);
        }
        printable.setFootage(chromosome);
    }
}
