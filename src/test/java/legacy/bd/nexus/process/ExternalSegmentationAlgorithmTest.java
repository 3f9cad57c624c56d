/*
 * Checks how a failed external segmentation program is reported. The test writes a shell script
 * that only exits with status 1 into a folder named after the algorithm under segmentationDir. It
 * runs the algorithm on a sample with one probe region and expects a CompletionException with the
 * fixed message prefix. No segments file may be left behind.
 */
package legacy.bd.nexus.process;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.organsim.OrganismFolder;
import legacy.bd.util.CompletionException;

/**
 * An external segmentation program, found under ExternalOperations/Segmentation in the working
 * directory, is given the sample folder and leaves its segments in the sample's segments file.
 */
public class ExternalSegmentationAlgorithmTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	@Rule public OrganismFolder orgFolder = new OrganismFolder("TprocExtSeg");
	/**
	 * The folder name must match the name passed to ExternalSegmentationAlgorithm. Resolving it to
	 * an absolute path fixes the location before the test runs.
	 */
	private final File programDir = new File(ExternalSegmentationAlgorithm.segmentationDir(), "TfailingSeg").getAbsoluteFile();

	@After
	public void removeProgram() {
		// The script goes first, then the folders from the innermost up. File.delete does not
		// remove a folder that still has contents, so a parent holding anything else stays.
		new File(programDir, "segment").delete();
		programDir.delete();
		programDir.getParentFile().delete();
		programDir.getParentFile().getParentFile().delete();
	}

	/** A program that ends without writing segments is reported as failed, not as a sample with no segments. */
	@Test
	public void programThatWritesNoSegmentsIsReportedAsFailed() throws Exception {
		Organism org = orgFolder.organism();
		ChromosomeRegion.setOrganism(org);
		programDir.mkdirs();
		File exe = new File(programDir, "segment");
		// The script needs /bin/sh and writes nothing, so no segments can appear.
		Files.write(exe.toPath(), "#!/bin/sh\nexit 1\n".getBytes("UTF-8"));
		exe.setExecutable(true);
		Sample sample = new Sample(tmp.getRoot(), new DataDescriptor("S1", "Custom", new HashMap<String, String>(),
				new HashMap<String, String>()), org);
		ValuedRegionListBuilder<Double> probes = ValuedRegionLists.create(org);
		// A single region is enough input for the program to be started.
		probes.add(ValuedRegions.create(org, 0, 1000, 2000, 0.5));
		try {
			new ExternalSegmentationAlgorithm("TfailingSeg").segment(sample, probes.extract(), new AbsorbingProgressDone());
			// This is reached only if segment returns normally, which counts as a failure of the
			// test.
			fail();
		} catch (CompletionException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().startsWith("External operation TfailingSeg did not complete successfully."));
		}
		// A failed run must not leave a segments file that would look like an empty result.
		assertFalse(sample.getBinaryFile("segments").exists());
	}
}
