/*
 * Tests AffyCNATFileReader on small tab files with comment lines before the column header. It
 * checks the regions built from good rows and the exceptions for files missing the CNState column
 * or any header.
 */
package legacy.bd.nexus.io;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.nexus.data.organsim.OrganismFolder;
import legacy.bd.util.CompletionException;

/**
 * A CNAT text file (read through AffyCNKeyValueStream) gives each probe set's copy number state
 * as a call, the change from two copies.
 */
public class AffyCNATFileReaderTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	@Rule public OrganismFolder orgFolder = new OrganismFolder("TprocCnat");

	private File write(String... lines) throws IOException {
		File f = tmp.newFile();
		PrintWriter w = new PrintWriter(f);
		for (String l : lines) w.println(l);
		w.close();
		return f;
	}

	@Test
	public void statesBecomeCallsAndBadRowsAreLeftOut() throws IOException {
		// Chromosome names are resolved against the fixture organism (chr1-3, X, Y).
		ChromosomeRegion.setOrganism(orgFolder.organism());
		// States 2, 3 and 1.0 give calls 0, 1 and -1, and each probe becomes a one-base region at
		// its position. SNP_4 (chromosome 9, not in the organism) and SNP_5 (empty state) are
		// dropped.
		File f = write("#GenomicVersion=hg18", "#", "",
			"ProbeSet\tChromosome\tPosition\tCNState\tLog2Ratio",
			"SNP_1\t1\t1000\t2\t0.01",
			"SNP_2\t2\t5000\t3\t0.5",
			"SNP_3\t3\t7000\t1.0\t-0.6",
			"SNP_4\t9\t100\t3\t0.5",
			"SNP_5\t1\t2000\t\t0.0");
		assertEquals("ValuedRegion(3){chr1:1000-1000=0, chr2:5000-5000=1, chr3:7000-7000=-1}",
			new AffyCNATFileReader().load(f).toString());
	}

	@Test
	public void filesWithoutTheNeededColumnsAreRefused() throws IOException {
		try {
			// A header without CNState gives an IOException naming the column. A file with only
			// comment lines gives a CompletionException instead.
			new AffyCNATFileReader().load(write("#only", "ProbeSet\tChromosome\tPosition\tLog2Ratio", "SNP_1\t1\t1000\t0.1"));
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("CNState"));
		}
		try {
			new AffyCNATFileReader().load(write("#only a header", "#"));
			fail();
		} catch (CompletionException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("no column header"));
		}
	}
}
