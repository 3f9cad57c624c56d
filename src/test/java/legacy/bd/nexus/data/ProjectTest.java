/*
 * Tests creating a project, giving it a sample with an old-format segments file, and loading it
 * again, using a second JVM. The test writes a minimal organism under the temporary folder and
 * starts this class's main there with "proj" as the project path. main does the project work and
 * prints key=value lines. The parent then checks that output and the files left under proj/. main
 * then rewrites the organism file twice, with a legacy value and then an unknown species, and
 * reports how loading treats each.
 */
package legacy.bd.nexus.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.framework.AppInfo;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexus.CNBehaviors;
import legacy.bd.nexus.NexusAppInfo;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.options.OptionsData;

/**
 * A project created, given a sample with old-format segments, and loaded again. Organism data is
 * looked up under Organisms/ in the working directory, so the project work runs in a second JVM
 * started in a folder that holds a small human organism.
 */
public class ProjectTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void createdProjectLoadsWithItsSampleAndMigratedSegments() throws Exception {
		File work = folder.getRoot();
		// The species and build in this path must match the ones main passes to the Project
		// constructor ("Human", "NCBI Build 36.1).
		File org = new File(work, "Organisms/Human/NCBI Build 36.1");
		org.mkdirs();
		// Builds one cytoband row for each of the 24 chromosomes, from 0 to 1,000,000 with a
		// single band.
		StringBuilder bands = new StringBuilder();
		for (String c : "1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16 17 18 19 20 21 22 X Y".split(" "))
			bands.append("chr").append(c).append("\t0\t1000000\tp1\tgneg\n");
		Files.write(new File(org, "cytoband.txt").toPath(), bands.toString().getBytes("UTF-8"));
		// The genes file holds only its header row, so the organism has no genes.
		Files.write(new File(org, "genes.txt").toPath(), ("name\ttx\tchrom\tstrand\tstart\tend\n").getBytes("UTF-8"));

		// The child uses the same java executable and class path as this JVM. Headless mode means
		// no display is needed, and the working directory is the temporary root, so "proj"
		// resolves inside it.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), getClass().getName(), "proj")
			.directory(work).redirectErrorStream(true).start();
		// stderr is merged into this stream, so any stack trace from the child is part of out. All
		// output is read before waitFor so the child cannot block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
		// An uncaught exception in main gives a non-zero exit, and out, passed as the message,
		// then shows why.
		assertEquals(out, 0, p.waitFor());

		assertTrue(out, out.contains("organism=Human/NCBI Build 36.1"));
		assertTrue(out, out.contains("samples=[S1]"));
		assertTrue(out, out.contains("grade=II"));
		assertTrue(out, out.contains("segments=chr2:100-900=0.75"));
		// Loading the project replaced the text segments file with segments.ivg, as these two
		// checks require.
		assertFalse(new File(work, "proj/Samples/S1/segments.txt").exists());
		assertTrue(new File(work, "proj/Samples/S1/segments.ivg").exists());
		assertTrue(out, out.contains("legacy=Human/NCBI Build 36.1 rewritten=true"));
		assertTrue(out, out.contains("unknown=Unrecognized Organism: Yeast"));
	}

	/** Runs in the second JVM, with the working directory set by the test. */
	public static void main(String[] args) throws Exception {
		// Process-wide instances are set before any Project is built, in the same order the
		// program uses at start.
		AppInfo.setInstance(new NexusAppInfo());
		ProgramSpecificBehaviors.setBehavior(new CNBehaviors());
		OptionsData.setInstance(new OptionsData());
		Project created = new Project(args[0], "Human", "NCBI Build 36.1");
		Map<String, String> factors = new HashMap<String, String>();
		factors.put("Grade", "II");
		Map<String, String> none = Collections.emptyMap();
		// Sample S1 has one factor (Grade=II), process type "Custom" and three empty maps.
		created.addSample(new DataDescriptor("S1", factors, "Custom", none, none, none));
		// segments.txt is written after addSample, into the sample's folder, in the text layout: a
		// header and one row, chr2 100-900 with value 0.75.
		Files.write(new File(created.samplesDir(), "S1/segments.txt").toPath(),
			"Chromosome\tStart\tEnd\tValue\nchr2\t100\t900\t0.75\n".getBytes("UTF-8"));

		// This constructor loads the existing project rather than creating one.
		Project loaded = new Project(args[0], new AbsorbingProgressDone());
		Organism o = loaded.getOrganism();
		System.out.println("organism=" + o.species() + "/" + o.build());
		List<Sample> samples = loaded.getSamples();
		System.out.println("samples=" + samples);
		Sample s = samples.get(0);
		System.out.println("grade=" + s.factors().get("Grade"));
		// Each region holds a chromosome index, which getChromosomeByNumber turns back into a
		// name. Start and end are cast to int, so the line reads "chr2:100-900=0.75".
		for (legacy.bd.cgh.ValuedRegion<Double> r : s.loadDoubleGenomeValues(Sample.SEGMENTS).allRegions())
			System.out.println("segments=" + o.getChromosomeByNumber(r.chromosome()) + ":" + (int)r.start() + "-"
				+ (int)r.end() + "=" + r.getValue());

		File orgFile = new File(args[0], Project.ORGANISM_FILE);
		// This legacy single-key form must load as Human/NCBI Build 36.1, and the parent also
		// expects the file to be rewritten with a species= key.
		Files.write(orgFile.toPath(), "organism=Human Build 18\n".getBytes("UTF-8"));
		Organism legacy = new Project(args[0], new AbsorbingProgressDone()).getOrganism();
		System.out.println("legacy=" + legacy.species() + "/" + legacy.build() + " rewritten="
			+ new String(Files.readAllBytes(orgFile.toPath()), "UTF-8").contains("species=Human"));
		Files.write(orgFile.toPath(), "organism=Yeast\n".getBytes("UTF-8"));
		// Only the caught exception prints an "unknown=" line, so if loading succeeds the parent's
		// last assertion fails.
		try {
			new Project(args[0], new AbsorbingProgressDone());
		} catch (RuntimeException e) {
			System.out.println("unknown=" + e.getMessage());
		}
	}
}
