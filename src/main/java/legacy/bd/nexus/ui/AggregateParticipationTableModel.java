package legacy.bd.nexus.ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.framework.ProgressDone;
import legacy.bd.nexus.data.CallConstants;
import legacy.bd.nexus.data.Sample;
import legacy.bd.util.Array;
import legacy.bd.util.CompletionException;

/**
 * Table of all samples participating in a region, paired with
 * the region's aggregation.
 */
public class AggregateParticipationTableModel extends AbstractTableModel {

	public static final int REGION_COL = 0;
	private static final String[] columnNames =
		{"Region", "Event", "Sample", "Participation", "Probes Median"};
	
	private CGHDisplayModel displayModel;
	private boolean isValid;
	/**
	 * Rows sort by region, event, participation, then sample; see Participation.compareTo.
	 */
	private List<Participation> entries =
		new ArrayList<Participation>();

	/**
	 * True if probe medians have been computed.
	 */
	private boolean showMedians;
	
	public AggregateParticipationTableModel(CGHDisplayModel underlyingModel) {
		displayModel = underlyingModel;
		isValid = false;
	}

	public int getRowCount() {
		return entries.size();
	}

	/**
	 * Populates the internal list of entries based on
	 * data from the CGHDisplayModel (except for median
	 * probe values -- see populateMedians()).
	 * @returns true if no cancellation occurred
	 */
	public boolean populate(ProgressDone progr) {
		// Results are cached once built; nothing here resets isValid, so later calls return true
		// at once.
		if (!isValid) {
			progr.setProgress(0.0d);
			entries.clear();
			ValuedGenome<Double> allUps = displayModel.aggregateInfo().up();
			ValuedGenome<Double> allDowns = displayModel.aggregateInfo().down();
			ValuedGenome<Double> allAlleleUps = displayModel.aggregateInfo().alleleUp();
			ValuedGenome<Double> allAlleleDowns = displayModel.aggregateInfo().alleleDown();
			int totalDone = 0;
			// Progress is weighted by how many aggregate regions each chromosome holds, not by how
			// many chromosomes are done.
			int allCalls = allUps.size() + allDowns.size()
			+ allAlleleUps.size() + allAlleleDowns.size();
			for (int chrom = 0; chrom < displayModel.organism().chromosomeCount(); ++chrom) {
				ValuedRegionList<Double> ups = allUps.get(chrom);
				ValuedRegionList<Double> downs = allDowns.get(chrom);
				ValuedRegionList<Double> alleleUps = allAlleleUps.get(chrom);
				ValuedRegionList<Double> alleleDowns = allAlleleDowns.get(chrom);
				                
				int thisChromCalls = ups.size() + downs.size()
					+ alleleUps.size() + alleleDowns.size();
				progr.setText("" + thisChromCalls
						+ " aggregate regions on " + displayModel.organism().chromosomeNames()[chrom]);
					
				for (Sample s : displayModel.sortedSamples()) {
					// find the merged up regions
			    	List<ChromosomeRegion> upregions =
			    		extractRegions(displayModel.getCNCalls(s, chrom),
			    				new int[] { CallConstants.HIGH_GAIN, CallConstants.GAIN } );
			    	addEntries(ups, upregions, s, CallConstants.gainOrMeth());
			    	
			    	// find the merged down regions
			    	List<ChromosomeRegion> downregions =
			    		extractRegions(displayModel.getCNCalls(s, chrom),
			    				new int[] { CallConstants.LOSS, CallConstants.BIG_LOSS } );
			    	addEntries(downs, downregions, s, CallConstants.lossOrUnmeth());
			    	
					// look for the merged allelic up regions
					List<ChromosomeRegion> alleleUpRegions =
						extractRegions(displayModel.getZygosityCalls(s, chrom),
								new int[] { 3 } );
			    	addEntries(alleleUps, alleleUpRegions, s, "Allelic Imbalance");

					// look for the merged allelic down regions
					List<ChromosomeRegion> alleleDownRegions =
						extractRegions(displayModel.getZygosityCalls(s, chrom),
								new int[] { 0, 1 } );
			    	addEntries(alleleDowns, alleleDownRegions, s, "Allelic Loss");
				}
				// Cancellation is only checked between chromosomes, so the rows already added stay
				// and isValid stays false.
				if (progr.isCancelled())
					return false;
				totalDone += thisChromCalls;
				progr.setProgress((double) totalDone/allCalls);
			}
			Collections.sort(entries);
			isValid = true;
		}
		return true;
	}

	/**
	 * Computes the probe medians of all entries that are not allelic events.
	 * @return true if no cancellation occurred
	 */
	public boolean populateMedians(ProgressDone progr) {
		// Progress is updated and cancellation checked about 100 times over the list; adding 1
		// keeps step at 1 or more when the list is short.
		int step = entries.size() / 100 + 1;
		for (int i = 0; i < entries.size(); ++i) {
			Participation prt = entries.get(i);
			if (!("Allelic Imbalance".equals(prt.event))
				&& !("Allelic Loss".equals(prt.event))) {
				try {
					prt.medianProbeValue = medianProbeValue(prt.sample, prt.region);
				} catch (IOException ioe) {
					// An I/O failure stops the whole pass as an unchecked exception, and medians
					// already set are kept.
					throw new CompletionException(ioe);
				}
			}
			if (i % step == 0) {
				if (progr.isCancelled())
					return false;
				progr.setProgress((double) i / entries.size());
			}
		}
		// Makes the median column visible through getColumnCount; a cancelled pass leaves it
		// hidden.
		showMedians = true;
		return true;
	}

	/**
	 * @return null if there were no probes
	 */
	private Double medianProbeValue(Sample sample, ChromosomeRegion reg)
		throws IOException {
		ValuedRegionList<Double> probeValues = sample.getDoubleRegion("probes", reg);
		if ((probeValues == null) || probeValues.isEmpty()) {
			return null;
		} else {
			double[] vals = new double[probeValues.size()];
			int i = 0;
			for (ValuedRegion<Double> vr : probeValues)
				vals[i++] = vr.getValue();
			// Only finite values count towards the median.
			return Array.finiteMedian(vals);
		}
	}
		
	/**
	 * Adds to entries the participation of sample in the given event for the
	 * given aggregate regions (the merged participating subregions
	 * must be provided).
	 */
	private void addEntries(ValuedRegionList<Double> aggs,
			List<ChromosomeRegion> regions,
			Sample sample, String event) {
		// Both lists are walked in order, so aggs and regions must each be sorted by position on
		// one chromosome.
		int ri = 0;
		for (int ai = 0; ai < aggs.size(); ai++) {
			ChromosomeRegion ar = aggs.get(ai).getRegion();
			// Skips merged regions that end before this aggregate begins; one that ends exactly at
			// its start is skipped only if it has nonzero width, so a zero-width point there can
			// still match.
			while ((ri < regions.size())
					&& ((regions.get(ri).end() < ar.start())
							|| ((regions.get(ri).end() == ar.start())
									&& (regions.get(ri).width() > 0))))
				ri++;
			String participation;
			if (ri < regions.size()) {
				ChromosomeRegion r = regions.get(ri);
				// Only the first remaining merged region is tested against each aggregate, and
				// every aggregate gets a row, even when the result is "Absent".
				if (epsilonSpans(r, ar))
					participation = "Complete";
				else if (r.overlaps(ar))
					participation = "Partial";
				else
					participation = "Absent";
			} else {
				participation = "Absent";
			}
			entries.add(new Participation(ar, event, sample, participation, null));
		}
	}
	
    /**
     * Subroutine to find regions of cnCalls that contain certain calls
     */
    private List<ChromosomeRegion> extractRegions(ValuedRegionList<Integer> values, int[] kinds) {
        List<ChromosomeRegion> result = new ArrayList<ChromosomeRegion>(values.size());
        for (ValuedRegion<Integer> v : values) {
            if (Array.contains(kinds, v.getValue()))
                result.add(v.getRegion());
        }
        return merge(result);
    }

    /**
     * Merges a collection of regions into a connected, non-overlapping
     * succession. Abutting regions are merged. Assumes sorted.
     * @param regions regions to be merged
     * @return merged non-overlapping array
     */
    private List<ChromosomeRegion> merge(List<ChromosomeRegion> regions) {
        List<ChromosomeRegion> result = new ArrayList<ChromosomeRegion>();
        // Neighbouring regions on one chromosome merge when the next starts at or before the
        // current end; end takes the later region's end, so sorted input is needed for the result
        // to be right.
        for (int i = 0; i < regions.size(); ) {
            int chrom = regions.get(i).chromosome();
            double start = regions.get(i).start();
            double end = regions.get(i).end();
            int next = i + 1;
            while (next < regions.size() &&
                    chrom == regions.get(next).chromosome() &&
                    regions.get(next).start() <= end) {
                end = regions.get(next).end();
                next++;
            }
            result.add(new ChromosomeRegion(chrom, start, end));
            i = next;
        }
        return result;
    }

    /**
     * True for regions that are the same within an epsilon of 10^(-5), whether 
     * that is because they are the same within the epsilon, or because r2 fits 
     * fully inside r1.
     */
    private static boolean epsilonSpans(ChromosomeRegion r1, ChromosomeRegion r2) {
    	double epsilon = 0.00001;
    	// Only checks that r2 lies within r1 widened by epsilon on both sides; it does not check
    	// the reverse.
    	return (	   (r1.start() - epsilon <= r2.start())
    				&& (r2.end() <= r1.end() + epsilon)); 
    }

	public int getColumnCount() {
		// The median column is last, so hiding it is just reporting one column fewer.
		return showMedians? columnNames.length : columnNames.length - 1;
	}

	@Override
	public String getColumnName(int columnIndex) {
		return columnNames[columnIndex];
	}
	
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		if (columnIndex == REGION_COL)
			return ChromosomeRegion.class;
		else if (columnIndex == 4)
			return Double.class;
		else
			return String.class;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Participation p = entries.get(rowIndex);
		switch (columnIndex) {
		case 0:
			return p.region;
		case 1:
			return p.event;
		case 2:
			return p.sample.name();
		case 3:
			return p.participation;
		case 4:
			return p.medianProbeValue;
		default:
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Everything except the median is final; the median is filled in later by populateMedians.
	 */
	private class Participation implements Comparable<Participation> {
		final ChromosomeRegion region;
		final String event;
		final Sample sample;
		final String participation;
		Double medianProbeValue;

		public Participation(ChromosomeRegion r, String e, Sample c, String p, Double median) {
			region = r;
			event = e;
			sample = c;
			participation = p;
			medianProbeValue = median;
		}

		public int compareTo(Participation o) {
			int c = region.compareTo(o.region);
			if (c != 0)
				return c;
			c = event.compareTo(o.event);
			if (c != 0)
				return c;
			c = participation.compareTo(o.participation);
			if (c != 0)
				return c;
			return sample.compareTo(o.sample);
		}
	}
}
