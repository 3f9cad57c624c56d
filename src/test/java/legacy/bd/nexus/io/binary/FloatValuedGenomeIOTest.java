/*
 * Tests the legacy binary genome files. Single- and multi-channel genomes are written with
 * FloatValuedGenomeIO and read back. A missing binary is built from the text file with the same
 * base name on first read. Files with another format tag or a missing end are rejected. A proxy
 * organism of two chromosomes, installed once for the class, serves the lookups the readers make.
 */
package legacy.bd.nexus.io.binary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.util.DataCheckException;

/**
 * A sample's legacy binary genome files: written, read back, and built from the text file on first
 * read.
 */
public class FloatValuedGenomeIOTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Two chromosomes of 100 kb; only the lookups the readers use. */
	@BeforeClass
	public static void organism() throws Exception {
		// The cytoband rows are parsed from an in-memory reader, so no organism folder is needed.
		final ChromosomeInfo[] chroms = ChromosomeInfo.loadChromosomeInfo(new StringReader(
			"chr1\t0\t100000\tp1\tgneg\nchr2\t0\t100000\tp1\tgneg\n"));
		final String[] names = { "chr1", "chr2" };
		// The proxy answers six methods by name, with index 0 as chr1. Any other call throws
		// UnsupportedOperationException, so a reader that needs more lookups fails visibly.
		ChromosomeRegion.setOrganism((OrganismInfo)Proxy.newProxyInstance(OrganismInfo.class.getClassLoader(),
			new Class<?>[] { OrganismInfo.class }, (p, m, a) -> {
				switch (m.getName()) {
					case "chromosomes": return chroms;
					case "chromosomeNames": return names;
					case "getChromosome": return chroms[(Integer)a[0]];
					case "getChromosomeIndex": return Arrays.asList(names).indexOf(a[0]);
					case "isValidChromosomeName": return Arrays.asList(names).contains(a[0]);
					case "getChromosomeByNumber": return names[(Integer)a[0]];
					default: throw new UnsupportedOperationException(m.getName());
				}
			}));
	}

	/**
	 * Regions go through a list builder, and the extracted list becomes the genome.
	 */
	private static <T> ValuedGenome<T> genome(ValuedRegion<T>... regions) {
		ValuedRegionListBuilder<T> b = ValuedRegionLists.create();
		for (ValuedRegion<T> r : regions)
			b.add(r);
		return new ValuedGenome<T>(b.extract());
	}

	@Test
	public void singleChannelRoundTrip() {
		File f = new File(folder.getRoot(), "probes.bin");
		// The regions are given out of chromosome order. They come back grouped by chromosome
		// index, with 10-20 before 30-40 on index 0.
		FloatValuedGenomeIO.writeSingleChannel(f, genome(ValuedRegions.create(1, 50, 60, 0.25d),
			ValuedRegions.create(0, 10, 20, -1.5d), ValuedRegions.create(0, 30, 40, 0.1d)));

		ValuedGenome<Double> back = FloatValuedGenomeIO.readSingleChannel(f);

		assertEquals(2, back.availableChromosomes().size());
		assertEquals(2, back.get(0).size());
		ValuedRegion<Double> r = back.get(0).get(0);
		assertEquals(10, r.start(), 0);
		assertEquals(20, r.end(), 0);
		assertEquals(-1.5, r.getValue(), 0);
		// Values are stored as float, so 0.1d returns as 0.1f, while -1.5 and 0.25 are exact in
		// float.
		assertEquals(0.1f, back.get(0).get(1).getValue(), 0);
		assertEquals(0.25, back.get(1).get(0).getValue(), 0);
	}

	@Test
	public void multiChannelKeepsTheChannel() {
		File f = new File(folder.getRoot(), "channels.bin");
		// Each ChannelVal holds its value and then its channel, and both must come back unchanged.
		FloatValuedGenomeIO.writeMultiChannel(f, genome(ValuedRegions.create(0, 10, 20, new ChannelVal(2.5, 1)),
			ValuedRegions.create(1, 5, 6, new ChannelVal(-0.5, 0))));

		ValuedGenome<ChannelVal> back = FloatValuedGenomeIO.readMultiChannel(f);

		assertEquals(1, back.get(0).get(0).getValue().channel);
		assertEquals(2.5, back.get(0).get(0).getValue().val, 0);
		assertEquals(0, back.get(1).get(0).getValue().channel);
		assertEquals(-0.5, back.get(1).get(0).getValue().val, 0);
	}

	@Test
	public void missingBinaryIsBuiltFromTheTextFile() throws Exception {
		File bin = new File(folder.getRoot(), "segments.bin");
		// Only segments.txt exists, and it lists chr2 before chr1. The read sorts them, so
		// chromosome 0 is chr1 with -0.5.
		Files.write(new File(folder.getRoot(), "segments.txt").toPath(),
			"Chromosome\tStart\tEnd\tValue\nchr2\t100\t900\t0.75\nchr1\t0\t500\t-0.5\n".getBytes("UTF-8"));

		ValuedGenome<Double> first = FloatValuedGenomeIO.readSingleChannel(bin);

		// The first read wrote the binary, so the second read comes from it and must give the same
		// values.
		assertTrue(bin.exists());
		ValuedGenome<Double> again = FloatValuedGenomeIO.readSingleChannel(bin);
		for (ValuedGenome<Double> g : Arrays.asList(first, again)) {
			assertEquals(-0.5, g.get(0).get(0).getValue(), 0);
			assertEquals(900, g.get(1).get(0).end(), 0);
			assertEquals(0.75, g.get(1).get(0).getValue(), 0);
		}
	}

	@Test
	public void foreignOrTruncatedFilesAreRejected() throws Exception {
		File f = new File(folder.getRoot(), "probes.bin");
		// A writer with a different format tag produces a file of the same layout, which the
		// reader must refuse.
		new SingleChannelValuedGenomeWriter("OTHER-FORMAT").writeValuedGenome(f,
			genome(ValuedRegions.create(0, 10, 20, 1d)));
		assertRejected(f);

		FloatValuedGenomeIO.writeSingleChannel(f, genome(ValuedRegions.create(0, 10, 20, 1d)));
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			raf.setLength(raf.length() - 4); // drop the end marker
		}
		assertRejected(f);
	}

	/**
	 * The reader reports a bad file as a RuntimeException whose cause is a DataCheckException.
	 */
	private static void assertRejected(File f) {
		try {
			FloatValuedGenomeIO.readSingleChannel(f);
			fail("read " + f);
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof DataCheckException);
		}
	}
}
