package legacy.bd.nexus.process;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.Gender;
import legacy.bd.nexus.data.organsim.OrganismFolder;

/**
 * The call threshold rules: the thresholds that apply to a segment follow its chromosome and the
 * genders of sample and reference, and a value is called by where it falls among them. Thresholds
 * given as NaN are derived from the loss threshold.
 */
public class SimpleSegmentCallerTest {
	@Rule public OrganismFolder orgFolder = new OrganismFolder("TprocCaller");
	/**
	 * High gain 0.6, gain 0.2, loss -0.3 and big loss -1.0, as the threshold table reads them
	 * back. The NaN ones are derived from the loss threshold.
	 */
	private final SimpleSegmentCaller caller =
		new SimpleSegmentCaller(0.6, 0.2, -0.3, -1.0, -1.5, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN);

	@Before
	public void organism() {
		ChromosomeRegion.setOrganism(orgFolder.organism());
	}

	private int call(double v, String chr, Gender sample, Gender control) {
		// Only the chromosome matters here. Every call uses the same 1000–2000 span.
		return caller.call(v, ChromosomeRegion.create(chr + ":1000-2000"), sample, control, null);
	}

	@Test
	public void autosomeValuesAreCalledBetweenThresholds() {
		assertEquals(-2, call(-1.2, "chr1", null, null));
		// Below the unchanged state a value on a threshold goes up; above it, it stays down.
		assertEquals(-1, call(-1.0, "chr1", null, null));
		assertEquals(0, call(-0.3, "chr1", null, null));
		assertEquals(0, call(0.2, "chr1", null, null));
		// On an autosome, the genders given do not change the call.
		assertEquals(1, call(0.21, "chr1", Gender.Female, null));
		assertEquals(2, call(0.61, "chr1", Gender.Male, Gender.Female));
		// NaN is called unchanged, never a gain or a loss.
		assertEquals(0, call(Double.NaN, "chr1", null, null));
	}

	@Test
	public void sexChromosomesFollowTheGenders() {
		// Male sample against the two-copy X of the pooled reference: one copy is unchanged.
		assertEquals(0, call(-0.9, "chrX", Gender.Male, null));
		// -1.1 lies below the big loss threshold of -1.0.
		assertEquals(-2, call(-1.1, "chrX", Gender.Male, null));
		// On the male X the gain threshold is -0.3, so 0.0 is a gain.
		assertEquals(1, call(0.0, "chrX", Gender.Male, null));
		// Male against male: the gain threshold is the derived 2:1 threshold, minus the loss (0.3).
		assertEquals(0, call(0.3, "chrX", Gender.Male, Gender.Male));
		assertEquals(1, call(0.4, "chrX", Gender.Male, Gender.Male));
		// A female has no chrY: no thresholds, nothing is called.
		assertEquals(0, call(-3.0, "chrY", Gender.Female, null));
	}

	@Test
	public void thresholdTableNamesEachLevel() {
		List<Map<String, String>> table = caller.callThresholds(orgFolder.organism(), Gender.Male, null);
		// Rows follow chromosome order: index 0 is chr1 and index 3 is chrX.
		assertEquals(5, table.size());
		Map<String, String> chr1 = table.get(0);
		assertEquals("chr1", chr1.get("Chromosome"));
		assertEquals("0.6", chr1.get("High Gain"));
		assertEquals("-1.0", chr1.get("Big Loss"));
		Map<String, String> chrX = table.get(3);
		assertEquals("-0.3", chrX.get(AbstractSegmentCaller.GAIN_LBL));
		// Without a one-copy loss level on the male X, Loss reads as the Big Loss threshold.
		assertEquals("-1.0", chrX.get(AbstractSegmentCaller.LOSS_LBL));
	}
}
