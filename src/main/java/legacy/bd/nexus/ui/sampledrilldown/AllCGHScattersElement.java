/*
 * Draws one chromosome as a pair of plots: a narrow ideogram coloured by the current calls, and
 * beside it a scatter of probe values with segment lines. In the scatter, the vertical axis is
 * position along the chromosome and the horizontal axis is the measured value. The constructor
 * builds both scene elements, then the Swing panels around them, then sets each panel's visible
 * rectangle in setViews. The horizontal range comes from two DoubleModels that several elements
 * may share, and any change to either re-runs setViews. setCalls swaps the ideogram's calls, and a
 * click anywhere fires the caller's action with the event it was given.
 */
package legacy.bd.nexus.ui.sampledrilldown;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.data.SamplePlotData;
import legacy.bd.nexus.data.SingleSampleDrillDownModel;
import legacy.bd.nexus.ui.ChromosomeVisualElement;
import legacy.bd.nexus.ui.options.DisplayOptions;
import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.WeakChangeListener;
import legacy.bd.ui.continuous.BoundedLineElement;
import legacy.bd.ui.continuous.EmptyViewElement;
import legacy.bd.ui.continuous.InfiniteLineElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.util.Array;

import org.jdesktop.layout.GroupLayout;

@SuppressWarnings("serial")
class AllCGHScattersElement extends JPanel implements ChangeListener
{
	private final ChromosomeVisualElement chromosomeElement;
	private final SceneElement scatterSceneElement;
	
	private final DoubleModel viewLowerBound;
	private final DoubleModel viewUpperBound;
	/**
	 * Vertical extent in genome units, taken from the longest chromosome in this element's row, so
	 * a shorter chromosome leaves unused space past its end.
	 */
	private final double fullSize;

	public AllCGHScattersElement( SingleSampleDrillDownModel model, int ind, boolean isCN, DoubleModel lowerPlotBound, DoubleModel upperPlotBound, double viewBound, final ActionListener action, final ActionEvent event )
	{
		// Index ind picks from the organism's full chromosome list, and that chromosome's name
		// then selects copy-number or SNP calls according to isCN.
		final ChromosomeInfo info = model.organism.chromosomes()[ind];
		ValuedRegionList<Integer> calls = isCN ? model.calls.get(info.name) : model.snpCalls.get(info.name);
        this.chromosomeElement = new ChromosomeVisualElement(info, calls, isCN);

        // Both scene elements must exist before initComponents, which wraps them in ViewerPanels.
        scatterSceneElement = createScatterScene( model, info, isCN );
        this.fullSize = viewBound;
        viewLowerBound = lowerPlotBound;
		viewUpperBound = upperPlotBound;

		initComponents();
		// Runs after initComponents, which creates the label and panels that this line and
		// setViews use.
		chromosomeName.setText( info.name );

        setViews();

		// Listening to both bounds means changing either one rescales every element sharing these
		// models.
		WeakChangeListener vlbListener = new WeakChangeListener(this);
		viewLowerBound.addChangeListener( vlbListener );
		WeakChangeListener vubListener = new WeakChangeListener( this );
		viewUpperBound.addChangeListener( vubListener );

        // Swing delivers a mouse event only to the deepest component under the pointer that has
        // mouse listeners, so the listener is also registered on each child to make clicks
        // anywhere in the element fire action.
        MouseListener clickListener = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                action.actionPerformed( event );                
            }
        };
        addMouseListener(clickListener);
        chromosomeName.addMouseListener(clickListener);
        chromosomePanel.addMouseListener(clickListener);
        scatterPanel.addMouseListener(clickListener);

    }

	public void setCalls( ValuedRegionList<Integer> calls )
	{
		// chromosomePanel is declared as JPanel, so it is cast to ViewerPanel to force a full
		// redraw with the new calls.
		chromosomeElement.setCalls( calls );
		((ViewerPanel)chromosomePanel).hardRepaint();
	}

	public void stateChanged(ChangeEvent ev)
	{
		setViews();
    }

	@Override
	public void printComponent(Graphics g)
	{
		// Nothing is drawn when printing.
	}
	
	/**
	 * The ideogram keeps its own x range widened by 5%, and both panels span fullSize vertically
	 * with a 1% margin at each end. For fullSize 250,000,000, base is -2,500,000 and height is
	 * 255,000,000, covering -2.5M to 252.5M.
	 */
	private void setViews()
	{
		ViewerPanel cp = (ViewerPanel)chromosomePanel;
		ViewerPanel sp = (ViewerPanel)scatterPanel;

		Rectangle2D crect = chromosomeElement.boundingBox();
        double base = -0.01 * fullSize;
        double height = 1.02 * fullSize;
		Rectangle2D fullCRect = new Rectangle2D.Double( crect.getX(), base, crect.getWidth() * 1.05, height );
		cp.getView().setGlobalRect( fullCRect );
		
		double lb = viewLowerBound.getValue();
		double ub = viewUpperBound.getValue();
		// The bounds may arrive reversed; swapping keeps the width non-negative, so lb 2 and ub -2
		// give a rectangle from -2 to 2.
		if( ub < lb )
		{
			double tmp = ub;
			ub = lb;
			lb = tmp;
		}
		// The scatter reuses base and height so its vertical axis lines up with the ideogram
		// beside it.
		Rectangle2D rect = new Rectangle2D.Double( lb, base, ub - lb, height );
		sp.getView().setGlobalRect( rect );
	}

	private static SceneElement createScatterScene( SingleSampleDrillDownModel model, ChromosomeInfo info, boolean isCN )
	{
		ViewElement pointsElement = createPointsElement( model, info.name, isCN );
		ViewElement segmentsElement = createSegmentsElement( isCN ? model.segments : model.snpSegments, info.name);
		
		// xZeroLine marks value 0 along the whole chromosome length, and yZeroLine is a horizontal
		// line through position 0 across all values.
		BoundedLineElement xZeroLine = new BoundedLineElement(0, 0, 0, info.size, Color.BLACK, 1.0f );
		InfiniteLineElement yZeroLine = new InfiniteLineElement(0, 0, 1, 0, Color.BLACK);
		ViewElement centromereLine;
        // When centromereLocation is NaN no centromere line is drawn, and an empty element takes
        // its place in the scene.
        if (Double.isNaN(info.centromereLocation()))
            centromereLine = new EmptyViewElement();
        else
        	centromereLine = new InfiniteLineElement(0, info.centromereLocation(), 1, info.centromereLocation(), Color.BLACK);
		return new SceneElement( xZeroLine, yZeroLine, centromereLine, pointsElement, segmentsElement );
	}

	private void initComponents() {

        chromosomePanel = new ViewerPanel(chromosomeElement);
        scatterPanel = new ViewerPanel(scatterSceneElement);
        chromosomeName = new JLabel();

        chromosomePanel.setBackground(new Color(255, 255, 255));

        GroupLayout chromosomePanelLayout = new GroupLayout(chromosomePanel);
        chromosomePanel.setLayout(chromosomePanelLayout);
        // Horizontal sizes are minimum 0, preferred 15 and maximum unbounded; the outer layout
        // pins this panel to its preferred width, leaving all growth to the scatter panel.
        chromosomePanelLayout.setHorizontalGroup(
            chromosomePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 15, Short.MAX_VALUE)
        );
        chromosomePanelLayout.setVerticalGroup(
            chromosomePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 299, Short.MAX_VALUE)
        );

        scatterPanel.setBackground(new Color(255, 255, 255));

        GroupLayout scatterPanelLayout = new GroupLayout(scatterPanel);
        scatterPanel.setLayout(scatterPanelLayout);
        scatterPanelLayout.setHorizontalGroup(
            scatterPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 79, Short.MAX_VALUE)
        );
        scatterPanelLayout.setVerticalGroup(
            scatterPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 299, Short.MAX_VALUE)
        );

        chromosomeName.setHorizontalAlignment(SwingConstants.CENTER);
        // Placeholder text; the constructor replaces it with the chromosome name.
        chromosomeName.setText("jLabel1");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The label spans the full width on top, while the ideogram and scatter sit side by side
        // beneath it and both stretch vertically.
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(chromosomePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(scatterPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            )
            .add(chromosomeName, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .add(chromosomeName)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(scatterPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(chromosomePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                )
            )
        );
    }

    private static ViewElement createPointsElement( SingleSampleDrillDownModel model, String name, boolean isCN ) {
		// Without probes there are no points to plot, so an empty element stands in and the scene
		// is still built.
		if( model.probes == null )
		{
			return new EmptyViewElement();
		}
		// Points are looked up by chromosome index in the plot data, while calls and segments are
		// looked up by chromosome name.
		int chromInd = model.organism.getChromosomeIndex( name );
		SamplePlotData.GenomeValues vals = isCN ? model.plotData.getCnValues() : model.plotData.getSnpValues();
		int[] locations = vals.getPositions( chromInd );
		float[]	values = vals.getValues( chromInd );
		
		// Every point gets the same Probe_color, repeated once per value.
		return new VerticalChromosomeScatterElement( values, locations, Array.create(DisplayOptions.getInstance().getDrillDownColor("Probe_color"), values.length), true, false, 1 );
	}

    private static ViewElement createSegmentsElement( ValuedGenome<Double> segments, String name )
	{
        if( segments == null )
        {
            return new EmptyViewElement();
        }

        Color segColor = DisplayOptions.getInstance().getDrillDownColor("Segment_color");

        ValuedRegionList<Double> regs = segments.get(name);
        List<ViewElement> elements = new ArrayList<ViewElement>(regs.size());
        for (ValuedRegion<Double> r : regs) {
            // Each segment becomes a vertical line at x equal to its value, running from its start
            // to its end position, so a run of constant value shows as a bar beside the points.
            elements.add(new BoundedLineElement( r.getValue(), r.start(), r.getValue(), r.end(), segColor, 2 ));
        }

        return new SceneElement( elements );
    }

    // Variables declaration - do not modify
    private JLabel chromosomeName;
    /**
     * Declared as JPanel but always created as a ViewerPanel in initComponents, which the casts in
     * setViews and setCalls depend on.
     */
    private JPanel chromosomePanel;
    private JPanel scatterPanel;
    // End of variables declaration
}
