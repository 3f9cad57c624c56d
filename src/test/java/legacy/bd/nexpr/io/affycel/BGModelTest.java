/*
 * Builds a synthetic text CEL file and two copies of one probe sequence file, one in reverse
 * order, and runs the background correction on each. The CEL file has two columns. Column 0 holds
 * each probe's perfect match cell and the mismatch cell below it, and every column 1 cell is 1.
 * The two results are then compared probe by probe, using the same affinity weights and the same
 * CEL file for both runs.
 */
package legacy.bd.nexpr.io.affycel;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import legacy.bd.nexus.io.affycel.CelData;

/**
 * The background correction of the expression CEL process: each probe's corrected value comes from
 * the lowess fit of mismatch intensity on affinity, so it cannot depend on the order of the probes
 * in the chip's sequence file.
 */
public class BGModelTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void correctionDoesNotDependOnProbeOrder() throws Exception {
		Random random = new Random(7);
		// Each probe takes two rows: its perfect match at y = 2i and its mismatch at y = 2i + 1.
		// So 60 probes need 120 rows and 240 cells.
		int probes = 60, cols = 2, rows = 2 * probes;
		// One weight per sequence position and base, matching the 25-base sequences built below.
		// The fixed seed 7 makes the weights, sequences and noise the same on every run.
		double[][] weights = new double[25][4];
		for (double[] w : weights)
			for (int b = 0; b < 4; b++)
				w[b] = random.nextGaussian() * 0.3;
		StringBuilder cel = new StringBuilder("[CEL]\nVersion=3\n\n[HEADER]\nCols=" + cols + "\nRows=" + rows
			+ "\nDatHeader=[0..46221]  Chip:CLS=2 RWS=2 XIN=3  YIN=3  VE=17 \u0014 Chip.1sq \u0014 6\n\n[INTENSITY]\nNumberCells="
			+ cols * rows + "\nCellHeader=X\tY\tMEAN\tSTDV\tNPIXELS\n");
		String header = "Probe Set ID\tProbe Sequence\tProbe X\tProbe Y\n";
		String[] lines = new String[probes];
		for (int i = 0; i < probes; i++) {
			StringBuilder seq = new StringBuilder();
			for (int k = 0; k < 25; k++)
				seq.append("ACGT".charAt(random.nextInt(4)));
			lines[i] = "ps" + i + "\t" + seq + "\t0\t" + 2 * i + "\n";
			// The mismatch intensity grows with the square of the model's mismatch affinity for
			// the probe's sequence, with small log-normal noise. This gives the lowess fit a real
			// trend to follow.
			double mm = Math.exp(4 + Math.pow(new AffinityModel(weights).mmAffinity(seq.toString()), 2) + 0.1 * random.nextGaussian());
			// The perfect match is exactly three times its mismatch, so every probe carries signal
			// above background.
			cel.append("0\t" + 2 * i + "\t" + (3 * mm) + "\t1\t25\n0\t" + (2 * i + 1) + "\t" + mm + "\t1\t25\n");
			cel.append("1\t" + 2 * i + "\t1\t1\t25\n1\t" + (2 * i + 1) + "\t1\t1\t25\n");
		}
		File celFile = folder.newFile("a.CEL");
		Files.write(celFile.toPath(), cel.toString().getBytes("ISO-8859-1"));
		StringBuilder forward = new StringBuilder(header), backward = new StringBuilder(header);
		for (int i = 0; i < probes; i++) {
			forward.append(lines[i]);
			backward.append(lines[probes - 1 - i]);
		}
		float[] inOrder = correct(weights, celFile, forward.toString());
		float[] reversed = correct(weights, celFile, backward.toString());
		// Results follow the order of the sequence lines, so probe i of the forward file is entry
		// probes - 1 - i of the backward one.
		for (int i = 0; i < probes; i++)
			assertEquals("probe " + i, inOrder[i], reversed[probes - 1 - i], 1e-4);
	}

	/**
	 * Writes the sequence text to a new unnamed temporary file, so the two calls never share a
	 * file, then loads it and corrects the same CEL data against it.
	 */
	private float[] correct(double[][] weights, File celFile, String sequences) throws Exception {
		File f = folder.newFile();
		Files.write(f.toPath(), sequences.getBytes("ISO-8859-1"));
		List<SequenceInfo> infos = SequenceInfo.load(f);
		return BGModel.correct(new AffinityModel(weights), new CelData(celFile), infos);
	}
}
