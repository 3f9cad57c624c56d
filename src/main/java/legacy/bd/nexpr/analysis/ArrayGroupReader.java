package legacy.bd.nexpr.analysis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import legacy.bd.nexpr.ExpArray;
import legacy.bd.util.Array;
import legacy.bd.util.Lists;
import legacy.bd.util.PushBackIterator;

public class ArrayGroupReader implements Iterable<ArrayGroupEntry> {

	/** the arrays being read */
	private List<ExpArray> arrays;
	/** one iterator for each array */
	private List<PushBackIterator<ArrayProbeEntry>> iters;
	/** double precision mean value of the channel means of all the arrays */
	private double dpMeanValue;


	public ArrayGroupReader(List<ExpArray> arrayList) {
		arrays = arrayList;

		iters = new ArrayList<PushBackIterator<ArrayProbeEntry>>();
		List<Double> means = new ArrayList<Double>();
		for (ExpArray array : arrays) {
			for (double mean : array.means()) {
				means.add(mean);
			}
			// Each array gets its own combined stream, so each probe name appears at most once in
			// a row of that array's stream.
			iters.add(new PushBackIterator(
					new ExpArrayDPStream(array).iterator()));
		}
		// finiteMean averages every channel mean from all arrays together, so one-channel and
		// two-channel arrays are mixed.
		dpMeanValue = Array.finiteMean(Lists.toDouble(means));
	}


	public double overallMeanValue() {
		return dpMeanValue;
	}


	public Iterator<ArrayGroupEntry> iterator() {
		return new ArrayGroupIterator();
	}


	private class ArrayGroupIterator implements Iterator<ArrayGroupEntry> {

		public ArrayGroupIterator() { }


		public boolean hasNext() {
			for (Iterator iter : iters) {
				if (iter.hasNext()) {
					return true;
				}
			}
			return false;
		}


		public ArrayGroupEntry next() {
			// Takes one entry from each array. An exhausted iterator is expected to give null,
			// which minimalProbe skips.
			List<ArrayProbeEntry> entries = new ArrayList<ArrayProbeEntry>(arrays.size());
			for (PushBackIterator<ArrayProbeEntry> iter : iters) {
				entries.add(iter.next());
			}

			// A merge step: this assumes every array's stream is sorted by probe name, so the
			// smallest name is the next probe to emit.
			String currentProbe = minimalProbe(entries);

			// arrays without the current probe get their entry pushed back and an empty one instead
			for (int i = 0; i < arrays.size(); i++) {
				ArrayProbeEntry entry = entries.get(i);
				// Example: arrays showing A, B and A give A; array 2 pushes B back and gets an
				// empty entry for A.
				if ((entry == null) || (!currentProbe.equals(entry.probe))) {
					iters.get(i).pushBack(entry);
					entries.set(i, new ArrayProbeEntry(currentProbe,
							arrays.get(i).hasChannel2()));
				}
			}

			return new ArrayGroupEntry(entries);
		}


		/**
		 * Returns the probe identifier that is minimal for the collection.
		 */
		private String minimalProbe(Collection<ArrayProbeEntry> entries) {
			String current = null;
			for (ArrayProbeEntry e : entries) {
				if ((e != null) && ((current == null) || (e.probe.compareTo(current) < 0))) {
					current = e.probe;
				}
			}
			return current;
		}


		public void remove() {
			// does nothing
		}


	}


}
