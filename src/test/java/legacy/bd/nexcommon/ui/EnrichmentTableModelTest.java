package legacy.bd.nexcommon.ui;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.math.EnrichmentAnalysis;
import legacy.bd.nexcommon.annotations.FileAnnotationMap;
import legacy.bd.nexcommon.annotations.OntologyValueMaps;
import legacy.bd.util.Maps;

import org.junit.Test;

/**
 * Gene symbol enrichment of selected probes as GeneSymbolEnrichmentDialog computes it: the probes'
 * symbols from the ontology maps of the annotations, the Fisher test of each term over the symbols
 * of all probes, and the table of the terms present in the selection.
 */
public class EnrichmentTableModelTest {
	@Test
	public void selectedSymbolsEnrichedInTermGiveOneRowWithQBoundOverAllTerms() throws Exception {
		// p1 and p2 share symbol A; p9 has no symbol but a term, so it stands for itself; p10 has no term.
		String annotations = "Probe\tGene Symbol\tBiological Process\n" + "p1\tA\tcell cycle\n" + "p2\tA\tcell cycle\n"
				+ "p3\tB\tcell cycle\n" + "p4\tC\tcell cycle\n" + "p5\tD\tcell cycle, apoptosis\n" + "p6\tE\tapoptosis\n"
				+ "p7\tF\tapoptosis\n" + "p8\tG\tapoptosis\n" + "p9\t\ttransport\n" + "p10\tH\t\n";
		OntologyValueMaps maps = new OntologyValueMaps(new FileAnnotationMap(annotations, "Probe"), new AbsorbingProgressDone(), false);
		assertEquals("p9", maps.allGSAnnot().get("p9"));
		// Probes collapse to symbols: p1 and p2 give A only once.
		assertEquals(new HashSet<String>(Arrays.asList("A", "B", "C", "D")), maps.getTermToSetMap("Biological Process").get("cell cycle"));

		Set<String> universe = new HashSet<String>(maps.allGSAnnot().values());
		// Eight symbols, A to H, plus p9. H counts though p10 has no term.
		assertEquals(9, universe.size());
		Set<String> selected = new HashSet<String>();
		// p1 to p4 give three symbols: A, B and C.
		for (String probe : Arrays.asList("p1", "p2", "p3", "p4")) selected.add(maps.allGSAnnot().get(probe));
		Map<String, Set<String>> symbolTerms = Maps.setInvert(maps.getTermToSetMap("Biological Process"));
		EnrichmentAnalysis<String, String> analysis = new EnrichmentAnalysis<String, String>(symbolTerms, universe);
		// The test count covers all three terms, cell cycle, apoptosis and transport, though only
		// cell cycle is in the selection.
		EnrichmentTableModel model = new EnrichmentTableModel(analysis.analyze(selected), analysis.numberOfTests());

		// 3 of the 4 "cell cycle" symbols among 3 drawn from 9: C(4,3) / C(9,3) = 1/21; terms absent
		// from the selection are no rows but count as tests: q = 1/21 * 3.
		assertEquals(1, model.getRowCount());
		assertEquals("cell cycle", model.getValueAt(0, 0));
		assertEquals(1 / 21.0, (Double) model.getValueAt(0, EnrichmentTableModel.PVALUE), 1e-12);
		assertEquals(1 / 7.0, (Double) model.getValueAt(0, 2), 1e-12);
		// Three selected symbols and four in all carry the term.
		assertEquals(3, model.getValueAt(0, 3));
		assertEquals(4, model.getValueAt(0, 4));
	}
}
