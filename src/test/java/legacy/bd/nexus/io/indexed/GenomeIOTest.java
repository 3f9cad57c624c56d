/*
 * Writes named genome entries into one temporary file through GenomeIO and checks what comes back
 * whole, by region, as sampled sections and as summary bins. Tests that build chromosome regions
 * first set the rule's organism on ChromosomeRegion. Entries that share a file stay readable by
 * name, and an entry written with channels can be read back as plain doubles.
 */
package legacy.bd.nexus.io.indexed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ChannelValRegion;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.data.organsim.OrganismFolder;

/**
 * A sample's result file holds several entries, each with an index of file positions every 100 kb,
 * so a region is read without reading the whole entry.
 */
public class GenomeIOTest {
	/**
	 * Gives each test a fresh directory that JUnit deletes afterwards, so the fixed file names
	 * never meet a file from another test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	@Rule public OrganismFolder orgFolder = new OrganismFolder("TprocGenomeIO");

	@Test
	public void entriesAreWrittenIndexedAndReadBackByRegion() throws Exception {
		ChromosomeRegion.setOrganism(orgFolder.organism());
		// 250 probes 40 kb apart on each of chr1-3, alternating between two channels.
		ValuedRegionListBuilder<ChannelVal> probes = ValuedRegionLists.create();
		for (int c = 0; c < 3; c++)
			for (int i = 0; i < 250; i++)
				probes.add(new ChannelValRegion(ChromosomeRegion.create("chr" + (c + 1), i * 40000, i * 40000 + 60),
					c + i / 1000.0, i % 2));
		ValuedRegionListBuilder<Double> segments = ValuedRegionLists.create();
		// The first argument is a zero-based chromosome index: 1 and 2 come back as chr2 and chr3
		// below.
		segments.add(ValuedRegions.create(1, 0, 4000000, 0.5));
		segments.add(ValuedRegions.create(2, 2000000, 9000000, -0.7));

		File f = new File(tmp.getRoot(), "results.ivg");
		GenomeIO.writeChannelVal(f, "probes", new ValuedGenome<ChannelVal>(probes.extract()));
		// Writes a second entry into the same file; reading the probes back below shows the first
		// entry is still there.
		GenomeIO.writeDouble(f, "segments", new ValuedGenome<Double>(segments.extract()));

		ValuedRegionList<ChannelVal> all = GenomeIO.readChannelVal(f, "probes").allRegions();
		assertEquals(750, all.size());
		// With 250 probes per chromosome, index 251 is c = 1, i = 1: start 40000, value 1 + 1/1000
		// = 1.001, channel 1 % 2 = 1.
		ValuedRegion<ChannelVal> p = all.get(251);
		assertEquals("chr2:40000-40060", p.getRegion().toString());
		assertEquals(1.001, p.getValue().val, 1e-6);
		assertEquals(1, p.getValue().channel);
		// Double entries keep only float precision: -0.7 comes back as the float nearest it,
		// -0.699999988079071.
		assertEquals("ValuedRegion(2){chr2:0-4000000=0.5, chr3:2000000-9000000=-0.699999988079071}",
			GenomeIO.readDouble(f, "segments").allRegions().toString());

		// Probes of chr2 with midpoints from 1 Mb up to 2 Mb, read as doubles through the index.
		ValuedRegionList<Double> region = GenomeIO.readDoubleRegion(f, "probes", ChromosomeRegion.create("chr2:1000000-2000000"));
		// Midpoints are i*40000+30, so i = 25 (1000030) through i = 49 (1960030) fall in the
		// region and i = 50 (2000030) does not; the first value is 1 + 25/1000 = 1.025.
		assertEquals(25, region.size());
		assertEquals("chr2:1000000-1000060", region.get(0).getRegion().toString());
		assertEquals(1.025, region.get(0).getValue(), 1e-6);
		assertEquals("chr2:1960000-1960060", region.get(24).getRegion().toString());
	}

	@Test
	public void probeWithMidpointOnAnIndexBoundaryIsReadByARegionStartingThere() throws Exception {
		ChromosomeRegion.setOrganism(orgFolder.organism());
		ValuedRegionListBuilder<Double> probes = ValuedRegionLists.create();
		for (int i = 1; i <= 3; i++)
			probes.add(ValuedRegions.create(0, i * 50000 - 10, i * 50000 + 10, (double) i));
		File f = new File(tmp.getRoot(), "results.ivg");
		GenomeIO.writeDouble(f, "probes", new ValuedGenome<Double>(probes.extract()));
		// The midpoints are 50000, 100000 and 150000; the region from 100000 must include the
		// probe whose midpoint sits exactly on the 100 kb boundary and leave out the one at 50000.
		assertEquals("ValuedRegion(2){chr1:99990-100010=2.0, chr1:149990-150010=3.0}",
			GenomeIO.readDoubleRegion(f, "probes", ChromosomeRegion.create("chr1:100000-200000")).toString());
	}

	@Test
	public void sampledSectionStartingPastTheEndOfItsChromosomeIsEmpty() throws Exception {
		File f = new File(tmp.getRoot(), "summary.ivg");
		GenomeIO.writeSampledGenome(f, "s", new SampledGenome(100, new float[][]{{1, 2, 3}, {4, 5}}));
		SampledGenomeIndex ind = GenomeIO.getSampledGenomeIndex(f, "s");
		// At a step of 100 the three values of chromosome 0 cover 300 bp, so a section starting at
		// 500 lies past them and its first array is empty.
		assertEquals(0, ind.readSection(0, 500, 0, 600).second[0].length);
	}

	@Test
	public void summaryBinEndingInsideAnEntryTakesThatEntryPartly() throws Exception {
		orgFolder.organism();
		File f = new File(tmp.getRoot(), "summary.ivg");
		// Each value covers 100 bp, so a bin averages by overlap: (1*100 + 2*50)/150 = 4/3 and
		// (2*50 + 3*100)/150 = 8/3.
		GenomeIO.writeSampledGenome(f, "p:summary:1000", new SampledGenome(100, new float[][]{{1, 2, 3}}));
		// 300 bp in two bins of 150 bp: the first takes entry 0 whole and half of entry 1.
		assertArrayEquals(new float[]{4f / 3, 8f / 3}, new ProbeSummarizer(f, "p").summarize(0, 0, 0, 300, 2), 1e-5f);
	}
}
