package legacy.bd.nexcommon.annotations;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;

import legacy.bd.nexus.data.organsim.OrganismFolder;

/**
 * The organism's gene annotations (annotations.txt) are loaded with the organism and looked up by
 * the gene and enrichment screens: values per gene, genes per term, the terms' inverse and aliases.
 */
public class ExplicitAnnotationMapTest {
	@Rule public OrganismFolder orgFolder = new OrganismFolder("TopsAnnot");

	@Test
	public void organismAnnotationsAreLookedUpByGeneTermAndAlias() throws IOException {
		PrintWriter w = new PrintWriter(new File(orgFolder.dir(), "annotations.txt"));
		// Header cases differ from the names the screens ask for.
		w.println("SYMBOL\tLocusLink ID\tbiological process\tOther Aliases\tName");
		w.println("PB1\t55193\tcell cycle, DNA repair\tBAF180\tpolybromo 1");
		// The space before the comma is trimmed away: the terms read back are "DNA repair" and
		// "transcription".
		w.println("GABPB1\t2553\tDNA repair ,transcription\tE4TF1, nrf2b\tGA binding protein");
		w.println("GENEC\t9\t\t\tno process");
		w.close();
		ExplicitAnnotationMap<String> map = orgFolder.organism().getExternalAnnotationMap();

		// The names come back in this order, not the header's. The SYMBOL key column is not among
		// them, and "biological process" is given as "Biological Process".
		assertEquals("[Name, Biological Process, Other Aliases, LocusLink ID]", Arrays.toString(map.getAnnotationNames()));
		assertEquals("polybromo 1", map.getValue("PB1", "Name"));
		// An unknown gene gives null.
		assertNull(map.getValue("NOGENE", "Name"));
		// A substring of another gene's tag is no match.
		assertEquals(new HashSet<String>(Arrays.asList("PB1")),
			map.getKeysWithAnnotation(ExplicitAnnotationMap.BIOL_PROC, "cell cycle"));
		assertEquals(new HashSet<String>(Arrays.asList("GABPB1")), map.getKeysWithAnnotation("Name", "GA binding protein"));
		Map<String, Set<String>> terms = map.termToSymbol(ExplicitAnnotationMap.BIOL_PROC, new HashSet<String>(Arrays.asList("PB1", "GABPB1")));
		assertEquals("[DNA repair, cell cycle, transcription]", new TreeSet<String>(terms.keySet()).toString());
		assertEquals(new HashSet<String>(Arrays.asList("PB1", "GABPB1")), terms.get("DNA repair"));
		// Alias lookup ignores case. The file holds "nrf2b", split from "E4TF1, nrf2b".
		assertEquals(new HashSet<String>(Arrays.asList("GABPB1")), map.searchAlias("NRF2B"));
		assertEquals(new HashSet<String>(Arrays.asList("GABPB1")), map.searchAlias("nrf2b"));
		// A gene's own symbol is no alias, and a miss gives null rather than an empty set.
		assertNull(map.searchAlias("GABPB1"));
	}
}
