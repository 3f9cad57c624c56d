package legacy.bd.nexus.externaldata;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.data.Organism;

/**
 * Places a comparison's differential genes on the genome: each gene's location carries +1 when it
 * is up and -1 when it is down.
 */
public class ExpressionComparisonIntervals {
	private final Organism organism;
	private final ValuedGenome<String> domain;

	public ExpressionComparisonIntervals(Organism organism, ValuedGenome<String> domain) {
		this.organism = organism;
		this.domain = domain;
	}

	public ValuedGenome<Double> values(ExternalComparison comp) {
		ValuedRegionListBuilder<Double> builder = ValuedRegionLists.create(organism);
		for (ValuedRegion<String> vr : domain.allRegions()) {
			// Only differential genes are placed; all others leave no region.
			if (comp.isDifferential(vr.getValue())) {
				double lr = comp.getDifferentialData(vr.getValue()).getLogRatio();
				// Only the sign is kept. A zero or missing log ratio gives +1.
				builder.add(ValuedRegions.create(vr.getRegion(), lr < 0 ? -1.0 : 1.0));
			}
		}
		return new ValuedGenome<Double>(organism, builder.extract());
	}

	/**
	 * The gene of the data set at position x of the chromosome, allowing pixelSize either side;
	 * null when there is none.
	 */
	public String getSymbol(String chromosome, double x, double pixelSize) {
		ValuedRegionList<String> genes = domain.get(chromosome);
		// A chromosome without data set genes gives null.
		if (genes == null) return null;
		// Example: x 1000 with pixelSize 5 searches 995 to 1005. When several genes overlap, the
		// first one is returned.
		ValuedRegionList<String> hits = genes.getOverlapping(x - pixelSize, x + pixelSize);
		return hits.isEmpty() ? null : hits.get(0).getValue();
	}
}
