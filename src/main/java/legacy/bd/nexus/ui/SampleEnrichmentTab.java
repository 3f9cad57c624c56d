/*
 * Opens a gene enrichment dialog for given regions of a sample set, building it through a
 * background worker and showing it on the event thread. When a term is picked, showTerm joins that
 * term's gene rows with each sample's participation in the extended regions and, when external
 * data supplies it, gene information, all in one table viewer.
 */
package legacy.bd.nexus.ui;

import java.util.Set;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.framework.ProgressDone;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.Project;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.table.HorizontalConcatTableModel;
import legacy.bd.ui.table.TableViewer;
import legacy.bd.ui.util.JXUtil;

/**
 * Enrichment of the genes in regions of a set of samples; a term's genes are shown with the
 * samples that have events on them.
 */
public class SampleEnrichmentTab extends AbstractEnrichmentTab {
	private final CGHResults results;

	private SampleEnrichmentTab(CGHResults results, ChromosomeRegion[] regions) {
		super(results.organism(), regions);
		this.results = results;
	}

	/**
	 * Builds the tab and its dialog, owned by the frame, without showing it.
	 */
	public static SampleEnrichmentTab getEnrichmentTab(JFrame frame, CGHResults results, ChromosomeRegion[] regions) {
		SampleEnrichmentTab tab = new SampleEnrichmentTab(results, regions);
		tab.buildDialog(frame, 0.7);
		return tab;
	}

	public static void showEnrichment(JFrame frame, CGHDisplayModel displayModel, ChromosomeRegion[] regions) {
		showEnrichment(frame, displayModel.cghResults(), regions);
	}

	/**
	 * Computes the enrichment in the background and then shows it.
	 */
	public static void showEnrichment(final JFrame frame, final CGHResults results, final ChromosomeRegion[] regions) {
		BdSwingxWorker<SampleEnrichmentTab, Object> worker = new BdSwingxWorker<SampleEnrichmentTab, Object>(frame, false) {
			protected SampleEnrichmentTab compute(ProgressDone progress) {
				return getEnrichmentTab(frame, results, regions);
			}

			protected void finishUp(boolean cancelled) {
				// finishUp posts to the event thread so the dialog is shown there, and a null tab
				// from bdGet shows nothing.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						SampleEnrichmentTab tab = bdGet();
						if (tab != null) {
							tab.showDialog(false);
						}
					}
				});
			}
		};
		worker.start(false);
	}

	@Override
	protected void showTerm(String kind, String term, Set<String> includedSymbols) {
		DrillDownTableModel baseTm = getBaseTableModel(kind, term);
		// Column blocks are joined left to right: the term's drill-down rows, then sample
		// participation over their regions after extend, then optional gene info for the same
		// genes.
		TableModel vtm = ProgramSpecificBehaviors.current().sampleParticipationTable(results, extend(baseTm.getRegions()));
		TableModel tm = new HorizontalConcatTableModel(baseTm, vtm);
		TableModel es = Project.currentProject().externalDataManager().geneInfoTableModel(baseTm.getGenes());
		if (es != null) tm = new HorizontalConcatTableModel(tm, es);
		TableViewer tv = new TableViewer(kind + " : " + term, tm);
		// Rows with a gene in includedSymbols are highlighted, column 0 is drawn as a link,
		// doubles show one decimal, and clicks drill down on the Gene column.
		tv.table().addHighlighter(new ContainsHighlighter(includedSymbols));
		tv.table().addHighlighter(linkHighlighter(0));
		tv.table().setDefaultRenderer(Double.TYPE, JXUtil.getDoubleRenderer("0.0"));
		tv.table().addMouseListener(geneDrillDownListener("Gene"));
		// The viewer is owned by the same frame as the enrichment dialog and does not block it.
		tv.showDialog((JFrame) dialog.getOwner(), false, .5);
	}
}
