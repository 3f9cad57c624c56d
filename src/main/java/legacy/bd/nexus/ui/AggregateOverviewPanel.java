/*
 * Builds a two-row grid of per-chromosome aggregate plots. Each cell stacks a chromosome drawing
 * with an up plot mirrored to its right and a down plot mirrored to its left, and all cells share
 * one world rectangle sized to the longest chromosome. The copy-number grid is the first card of a
 * CardLayout, and when zygosity data is present a second card of allelic plots is built the same
 * way. Clicking a cell reports the chromosome index and name to the caller's action, while
 * actionPerformed on this panel switches cards by name, so the two event paths stay separate.
 */
package legacy.bd.nexus.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.framework.AppInfo;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.model.ProfileAggregate;
import legacy.bd.nexus.ui.vis.ValuedGenomeBarsElement;
import legacy.bd.ui.continuous.ConnectedPointsElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.TransformedElement;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewerPanel;

public class AggregateOverviewPanel extends JPanel implements ActionListener {

	/**
	 * Holds the cards; actionPerformed casts its layout to CardLayout, so the layout must be set
	 * before any card switch.
	 */
	private JPanel mainPanel;

	public AggregateOverviewPanel(Organism organism, ProfileAggregate agg,
			Action action, boolean hasZygosity) {
		this(organism.chromosomes(), agg, action, hasZygosity);
	}

	public AggregateOverviewPanel(ChromosomeInfo[] chromosomes, ProfileAggregate agg, Action action, boolean hasZygosity) {
		// Chromosomes fill two rows, so 24 chromosomes give 12 columns and 23 give ceil(11.5) =
		// 12, leaving one cell empty.
		int cols = (int) Math.ceil(chromosomes.length/2.0);
		int rows = 2;
		
		setLayout(new BorderLayout());
		
		mainPanel = new JPanel();
		
		// Length of the longest chromosome, found in the first loop so every cell can share one
		// vertical scale.
		int maxSize = 0;
			
		JPanel cnvPanel = new JPanel();
		cnvPanel.setLayout(new GridLayout(rows, cols, 0, 0));
		cnvPanel.setBackground(Color.WHITE);
		
		ViewerPanel[] cnvPanels = new ViewerPanel[chromosomes.length];
		ViewElement[] cnvElements = new ViewElement[chromosomes.length];
		
		Border emptyborder = BorderFactory.createEmptyBorder(10, 0, 0, 0);
		for (int i = 0; i < chromosomes.length; i++) {
			maxSize = Math.max(maxSize, chromosomes[i].size);
			cnvElements[i] = createView(chromosomes[i], agg);
			cnvPanels[i] = new ViewerPanel(cnvElements[i]);
			TitledBorder border = BorderFactory.createTitledBorder(
					emptyborder, chromosomes[i].name,
					TitledBorder.CENTER, TitledBorder.BELOW_TOP);
			cnvPanels[i].setBorder(border);
			cnvPanels[i].setBackground(Color.WHITE);
			cnvPanel.add(cnvPanels[i]);
		}
		// Shared world rectangle: x runs from -2 to 3 to cover the mirrored down plot (-0.25 to
		// -2) and up plot (1.25 to 3), and y pads 2% at each end, so maxSize 100 gives -2 to 102.
		Rectangle2D rect = new Rectangle2D.Double(-2, -0.02 * maxSize, 5, 1.04 * maxSize);
		// Second pass because the rectangle depends on maxSize, which is known only after every
		// chromosome is seen.
		for (int i = 0; i < chromosomes.length; i++) {
			cnvPanels[i].getView().setGlobalRect(rect);
			if (action != null)
				addMouseListener(cnvPanels[i], action, i, chromosomes[i].name,
						rect);
		}
		mainPanel.setLayout(new CardLayout());
		// The card name must match the action command later passed to actionPerformed.
		mainPanel.add(cnvPanel, "CN Abberations");
		add(mainPanel, BorderLayout.CENTER);

		// The allelic card reuses the copy-number rows, columns and rectangle, so both cards line
		// up cell for cell.
		if (hasZygosity) {
			addSNPPanel(agg, chromosomes, rows, cols, action, rect);
			new JRadioButtonMenuItem("Allelic Events");
			
		}
	}

	/**
	 * Builds the allelic card in the same grid layout; unlike the copy-number loop, it attaches
	 * click listeners without checking for a null action first.
	 */
	private void addSNPPanel(ProfileAggregate agg, ChromosomeInfo[] chromosomes, int rows, int cols, Action action, Rectangle2D rect) {
		JPanel snpPanel = new JPanel();
		snpPanel.setLayout(new GridLayout(rows, cols, 0, 0));
		snpPanel.setBackground(Color.WHITE);	
		
		ViewerPanel[] snpPanels = new ViewerPanel[chromosomes.length];
		ViewElement[] snpElements = new ViewElement[chromosomes.length];
		
		Border emptyborder = BorderFactory.createEmptyBorder(10, 0, 0, 0);
		int maxSize = 0;
		for(int i = 0; i < chromosomes.length; i++) {
			maxSize = Math.max(maxSize, chromosomes[i].size);
			TitledBorder border = BorderFactory.createTitledBorder(
					emptyborder, chromosomes[i].name,
					TitledBorder.CENTER, TitledBorder.BELOW_TOP);
			snpElements[i] = createSnpView(chromosomes[i], agg);
			snpPanels[i] = new ViewerPanel(snpElements[i]);
			snpPanels[i].setBorder(border);
			snpPanels[i].setBackground(Color.WHITE);	
			snpPanel.add(snpPanels[i]);
			addMouseListener(snpPanels[i], action, i, chromosomes[i].name, rect);			
		}
		mainPanel.add(snpPanel, "Allelic Events");		
	}

	/**
	 * Applies the shared rectangle, then forwards clicks as an ActionEvent whose source is this
	 * panel, whose id is the chromosome index and whose command is the chromosome name.
	 */
	private void addMouseListener(ViewerPanel vp, final ActionListener action, final int ind, final String name, Rectangle2D rect) {
		vp.getView().setGlobalRect(rect);
		vp.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// the allelic panels are wired even when no action was given
				if (action != null)
					action.actionPerformed(new ActionEvent(AggregateOverviewPanel.this, ind, name));
			}
		});
	}
		
	@Override
	public void actionPerformed(ActionEvent e) {
		// Switches cards by action command, so the command must be "CN Abberations" or "Allelic
		// Events" exactly as registered.
		CardLayout cl = (CardLayout)(mainPanel.getLayout());
		cl.show(mainPanel, e.getActionCommand());
	}
	
	/**
	 * Combines the chromosome drawing with two copy-number plots; both come from createPlot and
	 * differ only in the genomes and colors passed.
	 */
	private static ViewElement createView(ChromosomeInfo chromInfo, ProfileAggregate aggregate) {
		ViewElement chrom = new ChromosomeVisualElement(chromInfo, false);
		ViewElement upPlot;
		ViewElement downPlot;
		upPlot =
				createPlot(aggregate.organism, chromInfo.name,
						aggregate.up, aggregate.lowUp, aggregate.count,
						chromInfo.size,
						ColorViewSettings.getInstance().highUp,
						ColorViewSettings.getInstance().up);
		downPlot =
				createPlot(aggregate.organism, chromInfo.name,
						aggregate.down, aggregate.lowDown, aggregate.count,
						chromInfo.size,
						ColorViewSettings.getInstance().highDown,
						ColorViewSettings.getInstance().down);
		// Concatenation applies the scale first, so x maps to 1.25 + 1.75x and a bar of length 1
		// ends at 3.0, the right edge of the shared rectangle.
		AffineTransform upTransform = AffineTransform.getTranslateInstance(1.25, 0);
		upTransform.concatenate(AffineTransform.getScaleInstance(1.75, 1.0));
		// The negative scale mirrors the down plot: x maps to -0.25 - 1.75x, so length 1 reaches
		// -2.0, the left edge.
		AffineTransform downTransform = AffineTransform.getTranslateInstance(-0.25, 0);
		downTransform.concatenate(AffineTransform.getScaleInstance(-1.75, 1.0));
		
		ViewElement transformedUpPlot = new TransformedElement(upPlot, upTransform);
		ViewElement transformedDownPlot = new TransformedElement(downPlot, downTransform);
		ViewElement[] sceneElements;
		// With product code "NM" the down plot is left out of the scene, so the left side of each
		// cell stays empty.
		if ("NM".equals(AppInfo.productCode()))
			sceneElements = new ViewElement[] { 
					chrom, transformedUpPlot };
		else
			sceneElements = new ViewElement[] { 
					chrom, transformedUpPlot,  transformedDownPlot};
		return new SceneElement(sceneElements);
	}
		
		/**
		 * Scene of an axis plus two bar layers for one chromosome, both drawn with the same
		 * per-sample scale.
		 */
		private static ViewElement createPlot(OrganismInfo org, String chromosome,  ValuedGenome<Integer> full,
				ValuedGenome<Integer> small, int count, int size, Color dark, Color regular) {
			List<ViewElement> elems = new ArrayList<ViewElement>();
			// Axis points (1,0), (0,0), (0,size) form a unit-length line along the top and a line
			// down the chromosome's full length.
			ViewElement axis = new ConnectedPointsElement(
					new double[] {1, 0, 0},
					new double[] {0, 0, size},
					new Color(220, 220, 220));
			elems.add(axis);
			// Bars are normalized by sample count: with 20 samples a value of 5 draws at length
			// 0.25, and a value equal to count reaches 1.
			double scale = (1.0 / count);
			ValuedGenomeBarsElement<Integer> fullBar = new ValuedGenomeBarsElement<Integer>(org,
					full, scale, dark, Color.WHITE, true);
			fullBar.setChromosome(chromosome);
			elems.add(fullBar);
			// Second layer, added after the first, uses the regular color where the first used the
			// dark one.
			ValuedGenomeBarsElement<Integer> smallBar = new ValuedGenomeBarsElement<Integer>(org,
					small, scale, regular, Color.WHITE, true);
			smallBar.setChromosome(chromosome);
			
			elems.add(smallBar);
			return new SceneElement(elems);
		}
	
	
	
	/**
	 * Allelic counterpart of createView; it takes the organism from Organism.current() rather than
	 * the aggregate, and every scene includes the down plot regardless of product code.
	 */
	private ViewElement createSnpView(ChromosomeInfo chromInfo,
			ProfileAggregate aggregate) {
		ViewElement chrom = new ChromosomeVisualElement(chromInfo, false);
		ViewElement upPlot;
		ViewElement downPlot;
		upPlot =
				createSnpUpPlot(Organism.current(), chromInfo.name,
						aggregate.imbalance, aggregate.count,
						chromInfo.size);
		downPlot =
				createSnpDownPlot(Organism.current(), chromInfo.name,
						aggregate.anyLoss, aggregate.homozygous, aggregate.count,
						chromInfo.size);

		// Same mirroring as createView, so allelic cells align with copy-number cells.
		AffineTransform upTransform = AffineTransform.getTranslateInstance(1.25, 0);
		upTransform.concatenate(AffineTransform.getScaleInstance(1.75, 1.0));
		AffineTransform downTransform = AffineTransform.getTranslateInstance(-0.25, 0);
		downTransform.concatenate(AffineTransform.getScaleInstance(-1.75, 1.0));

		ViewElement transformedUpPlot = new TransformedElement(upPlot,
				upTransform);
		ViewElement transformedDownPlot = new TransformedElement(downPlot,
				downTransform);

		return new SceneElement(chrom, transformedUpPlot, transformedDownPlot);
	}

	/**
	 * Right-side allelic plot: one bar layer for the imbalance counts, scaled by sample count like
	 * the copy-number plots.
	 */
	private ViewElement createSnpUpPlot(Organism org, String chromosome,
			ValuedGenome<Integer> imbalance, int count, int size) {
		List<ViewElement> elems = new ArrayList<ViewElement>();
		ViewElement axis = new ConnectedPointsElement(new double[] { 1, 0, 0 },
				new double[] { 0, 0, size }, new Color(220, 220, 220));
		elems.add(axis);
		double scale = (1.0 / count);
		ValuedGenomeBarsElement<Integer> barElement = new ValuedGenomeBarsElement<Integer>(
				org, imbalance, scale, UIConstants.ALLELE_IMBALANCE_COLOR,
				UIConstants.MISSING_COLOR, true);
		barElement.setChromosome(chromosome);
		elems.add(barElement);
		return new SceneElement(elems);
	}

	/**
	 * Left-side allelic plot: two bar layers, any-loss then homozygous, sharing one scale.
	 */
	private ViewElement createSnpDownPlot(Organism org, String chromosome,
			ValuedGenome<Integer> anyLoss, ValuedGenome<Integer> homozygous,
			int count, int size) {
		List<ViewElement> elems = new ArrayList<ViewElement>();
		ViewElement axis = new ConnectedPointsElement(new double[] { 1, 0, 0 },
				new double[] { 0, 0, size }, new Color(220, 220, 220));
		elems.add(axis);
		double scale = (1.0 / count);
		// could use "average" color for de-emphasis of plot.
		ValuedGenomeBarsElement<Integer> b1 = new ValuedGenomeBarsElement<Integer>(
				org, anyLoss, scale, UIConstants.MISSING_COLOR,
				UIConstants.ALLELE_IMBALANCE_COLOR, true);
		ValuedGenomeBarsElement<Integer> b2 = new ValuedGenomeBarsElement<Integer>(
				org, homozygous, scale, UIConstants.HOMOZYGOUS_COLOR,
				UIConstants.ALLELE_IMBALANCE_COLOR, true);
		b1.setChromosome(chromosome);
		b2.setChromosome(chromosome);
		elems.add(b1);
		elems.add(b2);
		return new SceneElement(elems);
	}
}
