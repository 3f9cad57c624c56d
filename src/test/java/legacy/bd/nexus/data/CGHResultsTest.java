/*
 * Saves calls and zygosity regions for one sample and loads them through CGHResults, both with
 * default filter options and after setting the results view's filters, checking which regions
 * survive. A second test saves a call note and follows it into the CGHTableModel's Classification
 * and Notes columns. The @Before method sets the organism and sample that save and both tests
 * share, so save can run only after it.
 */
package legacy.bd.nexus.data;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.io.ValuedRegionIO;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexus.data.organsim.OrganismFolder;
import legacy.bd.nexus.options.FilterOptions;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.nexus.ui.CGHTableModel;
import legacy.bd.nexus.ui.sampledrilldown.CallInfo;

/**
 * Calls and zygosity saved as after processing are loaded through CGHResults as the results view
 * does, with the filter options the results view sets, and the saved call notes reach its table.
 */
public class CGHResultsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	@Rule public OrganismFolder folder = new OrganismFolder("TcghResults");
	private Organism org;
	private Sample sample;

	/** Regions as chrom index, start, end, value. */
	private void save(String result, int... r) throws Exception {
		// Every four ints form one region (chromosome index, start, end, value), read at offsets i
		// to i+3, so the argument count must be a multiple of four.
		ValuedRegionListBuilder<Integer> b = ValuedRegionLists.create(org);
		// For example, 0, 1000000, 1030000, 1 gives a value-1 gain over chr1 1000000-1030000.
		for (int i = 0; i < r.length; i += 4) b.add(ValuedRegions.create(org, r[i], r[i + 1], r[i + 2], r[i + 3]));
		sample.save(result, b.extract(), ValuedRegionIO.intColumnizer);
	}

	private static String str(ValuedGenome<Integer> g) {
		StringBuilder sb = new StringBuilder();
		// Each region prints as region=value followed by a space, and the final space is trimmed.
		for (ValuedRegion<Integer> r : g.allRegions()) sb.append(r.getRegion()).append('=').append(r.getValue()).append(' ');
		return sb.toString().trim();
	}

	@Before
	public void sample() throws Exception {
		org = folder.organism();
		ChromosomeRegion.setOrganism(org);
		sample = new Sample(tmp.newFolder(), new DataDescriptor("s1", "Agilent FE", new HashMap<String, String>(),
				new HashMap<String, String>()), org);
		// chr1: 30 kb gain; chr2: gain; chr3: unchanged then loss; chrX (index 3): high gain.
		save("calls", 0, 1000000, 1030000, 1, 1, 2000000, 5000000, 1, 2, 1000000, 3000000, 0, 2, 4000000, 8000000, -1,
				3, 1000000, 3000000, 2);
		// Zygosity: allelic imbalance (3) on chr1 and inside the chr2 gain, LOH (1) over the start of the chr3 loss.
		save("zygosity", 0, 5000000, 7000000, 3, 1, 3000000, 4000000, 3, 2, 2000000, 6000000, 1, 2, 7000000, 9000000, 2);
	}

	@Test
	public void resultsViewFiltersDropCallsAndTheAllelicEventsThatCNEventsExplain() {
		// Default options keep every call except chr3's value-0 region, and every zygosity region
		// except chr3's value-2 region at 7000000-9000000.
		CGHResults plain = new CGHResults(Collections.singletonList(sample), null, new AbsorbingProgressDone());
		assertEquals("chr1:1000000-1030000=1 chr2:2000000-5000000=1 chr3:4000000-8000000=-1 chrX:1000000-3000000=2",
				str(plain.getValues(sample)));
		assertEquals("chr1:5000000-7000000=3 chr2:3000000-4000000=3 chr3:2000000-6000000=1",
				str(plain.getHomozygousRegions(sample)));
		assertTrue(plain.hasZygosity());

		// This is the shared options instance, so each later CGHResults in this test sees every
		// setting made so far.
		FilterOptions f = OptionsData.getInstance().getFilterOptions();
		f.setFilterCNEventsBasedOnSize(true);
		// With a size of 50, the 30000-base chr1 gain is dropped while the 3 and 4 million-base
		// events stay; the sex-chromosome filter removes chrX.
		f.setCnEventSize(50);
		f.setFilterSexChrCalls(true);
		f.setFilterHomozygousWithCNLoss(true);
		f.setFilterAllelicImbalanceWithCNEvent(true);
		// The chr3 LOH region, 2000000-6000000, is cut back to 2000000-4000000 because the loss
		// starts at 4000000; the chr2 imbalance at 3000000-4000000 lies inside the chr2 gain,
		// 2000000-5000000.
		CGHResults r = new CGHResults(Collections.singletonList(sample), null, new AbsorbingProgressDone());
		assertEquals("chr2:2000000-5000000=1 chr3:4000000-8000000=-1", str(r.getValues(sample)));
		// LOH is kept only outside the loss; the imbalance inside the gain goes, the one on chr1 stays.
		assertEquals("chr1:5000000-7000000=3 chr3:2000000-4000000=1", str(r.getHomozygousRegions(sample)));

		f.setFilterCNEventsBasedOnSize(false);
		// The limit of 3500 lies between the 3 million-base chr2 gain, which is kept, and the 4
		// million-base chr3 loss, which is dropped; the chr1 gain returns now that the
		// minimum-size filter is off, and chrX stays filtered.
		f.setFilterCNEventsBasedOnMaxSize(true);
		f.setCnEventMaxSize(3500);
		// The LOH filter removes the remaining chr3 LOH, and the imbalance filter still removes
		// the chr2 one, leaving only chr1.
		f.setFilterLOHEvents(true);
		r = new CGHResults(Collections.singletonList(sample), null, new AbsorbingProgressDone());
		assertEquals("chr1:1000000-1030000=1 chr2:2000000-5000000=1", str(r.getValues(sample)));
		assertEquals("chr1:5000000-7000000=3", str(r.getHomozygousRegions(sample)));
	}

	@Test
	public void savedCallNotesReachTheResultsTable() throws Exception {
		ValuedRegionListBuilder<CallInfo> notes = ValuedRegionLists.create(org);
		// The note's region is taken from a valued region over chr2 2000000-5000000, the same span
		// as the saved chr2 gain; that region's value 1 is not used.
		notes.add(ValuedRegions.<CallInfo>create(ValuedRegions.create(org, 1, 2000000, 5000000, 1).getRegion(), new CallInfo("recheck", "Pathogenic")));
		sample.save("call notes", notes.extract(), CallInfo.Columnizer);
		List<Sample> samples = Collections.singletonList(sample);
		CGHResults r = new CGHResults(samples, null, new AbsorbingProgressDone());
		assertEquals("recheck", r.allCnCallInfo.get(sample).get(0).getValue().getNotes());

		CGHTableModel table = r.getCGHTableModel(new AbsorbingProgressDone(), samples, false);
		// Notes is the last column and Classification the one before it; column 2 holds the region
		// text that each row is matched on.
		int notesCol = table.getColumnCount() - 1;
		assertEquals("Notes", table.getColumnName(notesCol));
		assertEquals("Classification", table.getColumnName(notesCol - 1));
		// Every other row must have empty notes and classification, and exactly one row may be the
		// chr2 gain.
		int found = 0;
		for (int row = 0; row < table.getRowCount(); row++) {
			boolean gain2 = table.getValueAt(row, 2).toString().equals("chr2:2000000-5000000");
			assertEquals(gain2 ? "recheck" : "", table.getValueAt(row, notesCol));
			assertEquals(gain2 ? "Pathogenic" : "", table.getValueAt(row, notesCol - 1));
			if (gain2) found++;
		}
		assertEquals(1, found);
		assertEquals(7, table.getRowCount());
	}
}
