/*
 * Shows one small plot per chromosome for a sample, arranged in a grid under a toolbar for
 * printing and saving the image. Two grids are built as cards: copy-number plots whose horizontal
 * range follows the caller's shared bound models, and allelic plots fixed to 0..1. The allelic
 * card and the View menu that switches cards exist only when the model has zygosity calls. Menu
 * selections reach actionPerformed, which flips the card. applySelection pushes new calls into
 * both grids, and clicks on any chromosome plot go to the supplied listener.
 */
package legacy.bd.nexus.ui.sampledrilldown;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToolBar;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.Gender;
import legacy.bd.nexus.data.SingleSampleDrillDownModel;
import legacy.bd.nexus.ui.PrintablePanel;
import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.ResourceLoader;

class AllCGHScatters extends JPanel implements ActionListener
{
	/**
	 * Card names double as menu item labels; a JRadioButtonMenuItem's action command defaults to
	 * its text, which is how actionPerformed finds the card to show.
	 */
	private final static String CN = "CN Abberations";
	private final static String ALLELIC = "Allelic Events";
	
	private JPanel cardPanel;

    SummaryDisplay cnScatters;
    SummaryDisplay snpScatters;

	public AllCGHScatters( SingleSampleDrillDownModel  model, DoubleModel lowerPlotBound, DoubleModel upperPlotBound, ActionListener action )
	{
        cnScatters = new SummaryDisplay( model, lowerPlotBound, upperPlotBound, true, action );
        // Allelic values span 0 to 1, so this grid gets its own fixed bound models instead of the
        // shared ones.
        snpScatters = new SummaryDisplay( model, new DoubleModel( 0 ), new DoubleModel( 1 ), false, action );

		cardPanel = new JPanel();
        cardPanel.setLayout( new CardLayout() );
		cardPanel.add( cnScatters, CN );
        
        JToolBar toolBar = new JToolBar();
        JMenuBar menuBar = new JMenuBar();

		// Without zygosity calls only the copy-number card is added and no View menu appears,
		// though snpScatters is still built and still receives calls.
		if( model.hasZygosityCalls() ) {
			cardPanel.add( snpScatters, ALLELIC );
			
			JMenu viewMenu = new JMenu("View");
		    ButtonGroup group = new ButtonGroup();
            JRadioButtonMenuItem cnvMenuItem = new JRadioButtonMenuItem(CN);
			cnvMenuItem.addActionListener(this);
			viewMenu.add(cnvMenuItem);
			group.add(cnvMenuItem);
			cnvMenuItem.setSelected(true);
			JRadioButtonMenuItem zygozityMenuItem =
				new JRadioButtonMenuItem(ALLELIC);
			zygozityMenuItem.addActionListener(this);
			viewMenu.add(zygozityMenuItem);
			group.add(zygozityMenuItem);
			menuBar.add(viewMenu);
		}

        // Printing and saving act on this wrapper, so they capture whichever card is currently
        // showing.
        final PrintablePanel printablePane = new PrintablePanel( "Sample: " + model.sample.alias() );
        printablePane.setBackground(Color.white);
        printablePane.add(cardPanel);
        printablePane.addFootageLabel();

		setLayout(new BorderLayout());
		add(printablePane, BorderLayout.CENTER);
				
        toolBar.setFloatable(false);
        toolBar.addSeparator(new Dimension(50,1));

        toolBar.addSeparator();

        // Add a Print Button
        JButton printButton = new JButton(ResourceLoader.loadIcon("plot_print.gif"));
        printButton.setToolTipText("Print Image");
        printButton.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                printablePane.doPrint();
            }
        });
        toolBar.add(printButton);

        toolBar.addSeparator();

        toolBar.add( printablePane.saveImageButton() );

        toolBar.addSeparator();

        // The toolbar sits inside the menu bar, to the right of the View menu when one exists.
        menuBar.add( toolBar );

		add(menuBar, BorderLayout.NORTH);
	}
	
	public void actionPerformed(ActionEvent e) {
		CardLayout cl = (CardLayout)(cardPanel.getLayout());
		cl.show(cardPanel, e.getActionCommand());
	}
	
	/**
	 * Both grids match calls to their elements by chromosome position, in the order the elements
	 * were created.
	 */
	public void applySelection( ValuedGenome<Integer> cnCalls, ValuedGenome<Integer> zCalls ) {
        cnScatters.setCalls( cnCalls );
        snpScatters.setCalls( zCalls );
	}
	
	/**
	 * Holds one AllCGHScattersElement per chromosome in three rows, with each row's height
	 * weighted by its longest chromosome.
	 */
	private static class SummaryDisplay extends JPanel
	{
        private AllCGHScattersElement[] elements;

		public SummaryDisplay( SingleSampleDrillDownModel model, DoubleModel lowerPlotBound, DoubleModel upperPlotBound, boolean isCN, ActionListener action )
		{
            ChromosomeInfo[] chromosomes;
            Gender sampleGender = model.sample.gender();
            // Female samples drop chrY, so the grid holds one chromosome fewer.
            if (sampleGender != null && sampleGender == Gender.Female)
                chromosomes = model.organism.chromosomesExceptFor( Arrays.asList( "chrY" ) );
            else
                chromosomes = model.organism.chromosomes();
            int rows = 3;
            // Rows fill left to right: with 23 chromosomes, cols = ceil(23 / 3) = 8, so the rows
            // hold indices 0-7, 8-15 and 16-22.
            int cols = (int) Math.ceil( (double)chromosomes.length / (double) rows );

			setLayout(new BorderLayout());

            final PrintablePanel printablePane = new PrintablePanel( "Sample: " + model.sample.alias() );
            printablePane.setBackground(Color.white);

			setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
			setBackground( Color.white );
			setLayout( new GridBagLayout() );

            double maxLength= 0;

            for (int i = 0; i < chromosomes.length; i++) {
                if (chromosomes[i].size > maxLength)
                    maxLength = chromosomes[i].size;
            }

            // chromSize[r] is the largest chromosome in row r; it becomes the vertical extent of
            // every element in that row, so chromosomes in one row share a scale.
            double[] chromSize = new double[ rows ];
            for (int i = 0; i < chromosomes.length; i++) {
                int r = i / cols;
                if (chromosomes[i].size > chromSize[r]) {
                    chromSize[r] = chromosomes[i].size;                    
                }
            }

            // rowSum normalizes the row weights below: a row whose longest chromosome is 250 out
            // of a total of 500 gets weighty 0.5 and so half of any extra height.
            double rowSum = 0;
            for (int i = 0; i < chromSize.length; i++) {
                rowSum += chromSize[i];
            }

			elements = new AllCGHScattersElement[ chromosomes.length ];
			for( int i = 0; i < chromosomes.length; ++i )
			{
                int r = i / cols;
                int c = i % cols;
                // The event id carries the chromosome index i, letting the shared listener tell
                // which plot was clicked.
                ActionEvent event = new ActionEvent(this, i, "");
				elements[i] = new AllCGHScattersElement( model, i, isCN, lowerPlotBound, upperPlotBound, chromSize[ r ], action, event );
				elements[i].setBackground( Color.white );
				// weightx 1 shares width evenly across columns, and the 30-pixel right inset
				// spaces them apart.
				GridBagConstraints gbs = new GridBagConstraints( c, r, 1, 1, 1, chromSize[ r ] / rowSum, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,30), 0, 0 );
				add( elements[i], gbs );
			}
       }
		
		private void setCalls( ValuedGenome<Integer> calls )
		{
			for( int i = 0; i < elements.length; ++i )
			{
				// Element i takes the calls at position i, so elements and calls must follow the
				// same chromosome order.
				elements[i].setCalls( calls.get(i) );				
			}
		}
	}
}
