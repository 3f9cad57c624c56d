/*
 * Shows the genes behind one enrichment term for a comparison. Opening a term brings up a
 * non-modal table dialog that joins the term's drill-down rows with the comparison's participation
 * columns for those regions. Gene info columns are appended only when the external data manager
 * supplies a table. The table highlights the included symbols, links in column 0 and formats
 * doubles to one decimal, and a mouse listener handles drill-down on the "Gene" column.
 */
package legacy.bd.nexus.ui.comparison;

import java.util.Set;

import javax.swing.JFrame;
import javax.swing.table.TableModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.ui.AbstractEnrichmentTab;
import legacy.bd.ui.table.HorizontalConcatTableModel;
import legacy.bd.ui.table.TableViewer;
import legacy.bd.ui.util.JXUtil;

public class ComparisonEnrichmentTab extends AbstractEnrichmentTab {
	private ComparisonResult compRes;

	public ComparisonEnrichmentTab(ComparisonResult result, ChromosomeRegion[] regions) {
		super(result.organism, regions);
		this.compRes = result;
	}

	@Override
	protected void showTerm(String kind, String term, Set<String> includedSymbols) {
		DrillDownTableModel baseTm = getBaseTableModel(kind, term);
		
		TableModel vtm = ProgramSpecificBehaviors.current().comparisonParticipationTable(compRes, extend(baseTm.getRegions()));
		TableModel tm = new HorizontalConcatTableModel(baseTm, vtm);
		TableModel es = Project.currentProject().externalDataManager().geneInfoTableModel(baseTm.getGenes());
		// A null gene info model leaves the table with only the base and participation columns.
		if (es != null) tm = new HorizontalConcatTableModel(tm, es);
		TableViewer tv = new TableViewer(kind + " : " + term, tm);
		tv.table().addHighlighter(new ContainsHighlighter(includedSymbols));
		tv.table().addHighlighter(linkHighlighter(0));
		tv.table().setDefaultRenderer(Double.TYPE, JXUtil.getDoubleRenderer("0.0"));
		tv.table().addMouseListener(geneDrillDownListener("Gene"));
		// The dialog owner must be a JFrame, or this cast throws.
		JFrame f = (JFrame)dialog.getOwner();
		tv.showDialog(f, false, .5);
	}
}
