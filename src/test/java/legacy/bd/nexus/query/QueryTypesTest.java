package legacy.bd.nexus.query;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.data.organsim.OrganismFolder;

/**
 * Query entries are located on the genome of the current project's organism: gene symbols by the
 * organism's genes, regions by their text; what cannot be located is listed as missing.
 */
public class QueryTypesTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	@Rule public OrganismFolder orgFolder = new OrganismFolder("TprocQuery",
		"GENEB\tNM_2\tchr2\t-\t1000\t2000\t1000\t2000\t1\t1000,\t2000,",
		"GENEB\tNM_3\tchr2\t-\t1500\t3000\t1500\t3000\t1\t1500,\t3000,");

	@Before
	public void project() throws Exception {
		// Called for its effect: the organism must exist before the project that names it.
		orgFolder.organism();
		Project p = new Project(tmp.newFolder("proj").getPath(), "TprocQuery", OrganismFolder.BUILD);
		Project.setCurrentProject(p, new AbsorbingProgressDone());
	}

	@After
	public void closeProject() {
		Project.setCurrentProject(null, new AbsorbingProgressDone());
	}

	@Test
	public void genesAreFoundWithoutRegardToCase() {
		// Case is ignored and surrounding spaces are trimmed. The keys come back as the organism's
		// symbols, and what is not found keeps the text as given.
		QueryInfo info = new GeneSymbolQueryType().getLocations(Arrays.asList("geneb", " GeneA ", "NOPE"));
		// A gene with two transcripts is located on the span of both.
		assertEquals("{GENEB=chr2:1000-3000, GENEA=chr1:100-500}", info.locations.toString());
		assertEquals(Arrays.asList("NOPE"), info.missing);
	}

	@Test
	public void regionsOnUnknownChromosomesAreMissing() {
		// "CHR2:" and "chr2:" give the same region, so the two entries collapse into one key. chr9
		// is not in the organism and is listed as missing, like unparsable text.
		QueryInfo info = new ChromosomeRegionQueryType().getLocations(
			Arrays.asList("CHR2:1000-2000", "chr2:1000-2000", "chr9:1-2", "not a region"));
		assertEquals("{chr2:1000-2000=chr2:1000-2000}", info.locations.toString());
		assertEquals(Arrays.asList("chr9:1-2", "not a region"), info.missing);
	}
}
