/*
 * Builds a four-tab panel over one shared CGHDisplayModel: genome and chromosome
 * insertion/deletion panels, a summary overview and an aggregate table. The summary's action and
 * the table's region actions both switch to the chromosome tab and point it at a chromosome or
 * region. saveViewState copies the selected tab, chromosome and both panels' view rectangles into
 * static fields. The next view constructed restores them once and clears them, so state passes
 * from a view to its replacement. Without saved state the first tab is selected.
 */
package legacy.bd.nexus.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JPanel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.nexus.ui.loader.ProjectTableModel;
import legacy.bd.ui.LinkedPane;

/**
 * Dispays copy number profile aggregates in tabbed view.
 * 
 * 
 */
public class CGHTabbedView extends JPanel {
	private static final String GENOME = "Genome";
	public static final String CHROMOSOME = "Chromosome";
	private static final String AGGREGATE_TABLE = "Aggregate";

	/**
	 * These static fields are shared by all instances: saveViewState fills them and the
	 * constructor consumes and resets them. Only a non-null selChrom triggers restoration.
	 */
	private static String selChrom = null;
	private static Rectangle2D chromViewRect = null;
	private static Rectangle2D genomeViewRect = null;
	private static String selectedTitle = null;

	private LinkedPane tabs;
	private CGHDisplayModel model;
	private GenomeInsertionDeletionPanel genomePanel;
	private ChromosomeInsertionDeletionPanel chromPanel;

	public CGHTabbedView(CGHDisplayModel displayModel,
			ProjectTableModel projectTableModel,
					Set<String> visibleFactors) {
		this.model = displayModel;
		model.setVisibleFactors(visibleFactors);
		
		tabs = new LinkedPane();

		genomePanel = new GenomeInsertionDeletionPanel(model, projectTableModel);
		tabs.add(GENOME, genomePanel);

		chromPanel = new ChromosomeInsertionDeletionPanel(model);
		tabs.add(CHROMOSOME, chromPanel);

		tabs.add("Summary", new AggregateOverviewPanel(model.organism(),
				model.sampleAggregate(), new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						// The summary panel's action command carries the chromosome name to show.
						chromPanel.setChromosome(e.getActionCommand());
						tabs.setSelectedComponent(CHROMOSOME);					}
				}, model.hasZygosity()));

		tabs.add(AGGREGATE_TABLE, new AggregateTableView(model,showChromosomeRegion()));
		setLayout(new BorderLayout());
		add(tabs, BorderLayout.CENTER);

		// After restoring, the fields are cleared so a later view that was not preceded by
		// saveViewState starts at the first tab.
		if (selChrom != null) {
			chromPanel.setChromosome(selChrom);
			chromPanel.aggreagatePanelView().setGlobalRect(chromViewRect);
			genomePanel.aggreagatePanelView().setGlobalRect(genomeViewRect);
			tabs.setSelectedComponent(selectedTitle);
			selChrom = null;
			chromViewRect = null;
			genomeViewRect = null;
			selectedTitle = null;
		} else {
			tabs.setSelectedIndex(0);
		}

	}

	/**
	 * Must run on the old view before its replacement is constructed, or the replacement opens
	 * with default state.
	 */
	public void saveViewState() {
		selectedTitle = tabs.getSelectedTitle();
		selChrom = chromPanel.selectedChromosome();
		chromViewRect = chromPanel.aggreagatePanelView().globalRect();
		genomeViewRect = genomePanel.aggreagatePanelView().globalRect();
	}

	/**
	 * Each action from this factory selects the chromosome tab and focuses it on the action's
	 * region, so the aggregate table can drive the chromosome panel.
	 */
	private RegionActionFactory showChromosomeRegion() {
		return new AbstractRegionActionFactory("Nexus") {
			protected void performAction(ChromosomeRegion region,
					ActionEvent e) {
				ChromosomeInsertionDeletionPanel chrInsDel = (ChromosomeInsertionDeletionPanel) showTab(CHROMOSOME);
				chrInsDel.setChromosomeRegion(region);
			}
		};
	}

	/**
	 * The result is cast to JPanel, and callers such as the region action cast it further, so the
	 * title must name a tab whose component has that type.
	 */
	public JPanel showTab(String tabTitle) {
		return (JPanel) tabs.setSelectedComponent(tabTitle);
	}

	public CGHDisplayModel getModel() {
		return model;
	}
}
