package legacy.bd.nexus.ui.profiles;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.organsim.OrganismFolder;
import legacy.bd.nexus.process.DNAProcess;
import legacy.bd.nexus.settings.fe.FEProcessingType;
import legacy.bd.nexus.significance.Gistic;
import legacy.bd.nexus.ui.sampledrilldown.SampleDrillDownTest;
import legacy.bd.nexus.ui.vis.AggregateBarsPaintTest;
import legacy.bd.ui.DoubleModel;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The profiles (GISTIC) job as GenerateProfileAction runs it: five Agilent FE samples processed
 * as the program does, four with the gain on chr2 and loss on chr3 of SampleDrillDownTest and
 * one flat, scored by Gistic and shown in the profiles table with the window's thresholds and in
 * the window's Genome and Chromosome views.
 */
public class ProfilesTableModelTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	@Rule public OrganismFolder folder = new OrganismFolder("Tprofiles");

	/**
	 * Each row is column 2 then column 0, which the expected strings show as the event and its
	 * region, in table order.
	 */
	private static List<String> rows(ProfilesTableModel table) {
		List<String> rows = new ArrayList<String>();
		for (int r = 0; r < table.getRowCount(); r++) rows.add(table.getValueAt(r, 2) + " " + table.getValueAt(r, 0));
		return rows;
	}

	@After
	public void closeProject() {
		// Clears the current project this test set, so a later test does not start with it open.
		Project.setCurrentProject(null, new AbsorbingProgressDone());
	}

	/**
	 * Five samples are processed and scored; the timeout makes a hang fail after 60 seconds.
	 */
	@Test(timeout = 60000)
	public void recurrentGainAndLossAreTheRegionsOfInterest() throws Exception {
		Organism org = folder.organism();
		ChromosomeRegion.setOrganism(org);
		Project.setCurrentProject(new Project(tmp.newFolder("p").getPath(), "Tprofiles", OrganismFolder.BUILD),
				new AbsorbingProgressDone());
		File dir = tmp.newFolder("samples");
		List<Sample> samples = new ArrayList<Sample>();
		for (int i = 0; i < 5; i++) {
			File fe = tmp.newFile("s" + i + ".txt");
			// Samples s0-s3 carry the gain and loss and s4 is noise only, so both regions recur in
			// four of five samples.
			SampleDrillDownTest.writeFE(fe, i < 4);
			Map<String, String> params = new HashMap<String, String>();
			params.put(DNAProcess.EXP_CHANNEL, fe.getPath());
			Sample s = new Sample(dir, new DataDescriptor("s" + i, new HashMap<String, String>(), FEProcessingType.NAME,
					new HashMap<String, String>(), params, new HashMap<String, String>()), org);
			new FEProcessingType().getDefinedProcess(org).run(s, new AbsorbingProgressDone());
			samples.add(s);
		}
		Gistic gistic = new Gistic(samples, -0.01, 0.01, new AbsorbingProgressDone());
		// The table holds both models, and later the panels do too, so setting one re-filters the
		// rows, as the G-score change below shows.
		DoubleModel qBound = new DoubleModel(0.50, 0, 1.0), gScore = new DoubleModel(1.0);
		ProfilesTableModel table = new ProfilesTableModel(gistic.gainResult.rois, gistic.lossResult.rois, qBound, gScore);

		// The bounds equal the single sample's call bounds in SampleDrillDownTest.
		assertEquals("[Gain chr2:2390030-5590029, Loss chr3:3990030-7970060]", rows(table).toString());
		// G-scores sum the four changed samples' log2 ratios: about 4 * 0.5 and 4 * 0.7.
		assertEquals(2.0, (Double) table.getValueAt(0, 4), 0.1);
		assertEquals(2.8, (Double) table.getValueAt(1, 4), 0.1);
		assertTrue((Double) table.getValueAt(0, 3) < 0.25);
		// Raising the G-score threshold in the window drops the gain from the table.
		gScore.setValue(2.5);
		// The gain's G-score of about 2.0 is under 2.5; the loss's 2.8 is above it, so the loss
		// stays.
		assertEquals("[Loss chr3:3990030-7970060]", rows(table).toString());

		// The window's Genome and Chromosome tabs draw their gene track over a whole genome and chr1.
		AggregateBarsPaintTest.startUp();
		Set<String> factors = new HashSet<String>();
		CGHResults results = new CGHResults(samples, null, new AbsorbingProgressDone());
		assertTrue(AggregateBarsPaintTest.geneInk(new GenomeProfileViewPanel(gistic, results, qBound, gScore, factors)) > 0);
		assertTrue(AggregateBarsPaintTest.geneInk(new ChromosomeProfileViewPanel(gistic, results, qBound, gScore, factors)) > 0);
	}
}
