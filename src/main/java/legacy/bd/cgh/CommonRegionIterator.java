package legacy.bd.cgh;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.TreeSet;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.util.Pair;

/**
 * Walks two genomes together over the common refinement of their regions: every piece between two
 * consecutive region boundaries of either genome, in chromosome and position order, valued with the
 * pair of the values that cover it (null for a genome with no region there). Pieces covered by
 * neither genome are skipped. The regions of each chromosome are taken to be sorted and not to
 * overlap one another.
 */
public class CommonRegionIterator<A, B> implements Iterator<ValuedRegion<Pair<A, B>>> {

	private final ValuedGenome<A> first;
	private final ValuedGenome<B> second;
	private final OrganismInfo organism;
	private final Iterator<Integer> chromosomes;
	private final List<ValuedRegion<Pair<A, B>>> pending = new ArrayList<ValuedRegion<Pair<A, B>>>();
	private int pendingIndex = 0;

	public CommonRegionIterator(ValuedGenome<A> first, ValuedGenome<B> second) {
		this.first = first;
		this.second = second;
		// Taken from the first genome, or from the second when the first has none.
		this.organism = first.getOrganism() != null ? first.getOrganism() : second.getOrganism();
		TreeSet<Integer> chroms = new TreeSet<Integer>(first.availableChromosomes());
		chroms.addAll(second.availableChromosomes());
		this.chromosomes = chroms.iterator();
	}

	public boolean hasNext() {
		// Loops because a chromosome can yield no pieces; the next one is filled until something
		// is pending or none remain.
		while (pendingIndex >= pending.size() && chromosomes.hasNext()) {
			fill(chromosomes.next());
		}
		return pendingIndex < pending.size();
	}

	public ValuedRegion<Pair<A, B>> next() {
		if (!hasNext())
			throw new NoSuchElementException();
		return pending.get(pendingIndex++);
	}

	/**
	 * E.g. first [0,10] and second [5,20] give bounds 0, 5, 10, 20 and the pieces [0,5] (a, null),
	 * [5,10] (a, b) and [10,20] (null, b).
	 */
	private void fill(int chrom) {
		pending.clear();
		pendingIndex = 0;
		ValuedRegionList<A> as = first.get(chrom);
		ValuedRegionList<B> bs = second.get(chrom);
		// Shared bounds are kept once, so touching regions make no empty piece. A region with
		// start == end adds a bound but never covers a piece.
		TreeSet<Double> bounds = new TreeSet<Double>();
		for (ValuedRegion<A> r : as) { bounds.add(r.start()); bounds.add(r.end()); }
		for (ValuedRegion<B> r : bs) { bounds.add(r.start()); bounds.add(r.end()); }
		int ai = 0, bi = 0;
		Double lo = null;
		for (Double hi : bounds) {
			if (lo != null) {
				while (ai < as.size() && as.get(ai).end() <= lo) ai++;
				while (bi < bs.size() && bs.get(bi).end() <= lo) bi++;
				// Regions ending at or before lo are passed over. The current region covers the
				// piece only if it starts at or before lo; otherwise the piece lies in a gap.
				A a = (ai < as.size() && covers(as.get(ai), lo, hi)) ? as.get(ai).getValue() : null;
				B b = (bi < bs.size() && covers(bs.get(bi), lo, hi)) ? bs.get(bi).getValue() : null;
				// A covering region whose value is null counts as no value, so the piece is
				// dropped when both are null.
				if (a != null || b != null)
					pending.add(new ObjectValuedRegion<Pair<A, B>>(organism, chrom, lo, hi, Pair.create(a, b)));
			}
			lo = hi;
		}
	}

	private static boolean covers(ValuedRegion<?> r, double lo, double hi) {
		return r.start() <= lo && hi <= r.end();
	}
}
