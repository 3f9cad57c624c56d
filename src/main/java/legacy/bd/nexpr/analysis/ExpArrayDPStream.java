package legacy.bd.nexpr.analysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import legacy.bd.io.TabbedKeyValueStream;
import legacy.bd.nexpr.ExpArray;
import legacy.bd.util.Lists;
import legacy.bd.util.PushBackIterator;
import legacy.bd.util.Triple;

/**
 * Returns probe entries for an array, with all values for a probe with double
 * precision.
 */
public class ExpArrayDPStream implements Iterable<ArrayProbeEntry> {

	private final boolean combineProbes;
	private final ExpArray array;


	/**
	 * Loads the values of every probe entry of the array, without combining
	 * same-named probes, and adds the array's channel means to the values of
	 * each channel.
	 * @param expArray source array
	 */
	public static Triple<String[], float[], float[]> loadOriginalValues(ExpArray expArray) {
		// means has one entry per channel; a one-channel array has no third array, so its loop
		// should stop after channel 0.
		double[] means = expArray.means();
		// does a standard load, does not perform probe averaging
		Triple<String[], float[], float[]> values = load(expArray, false);

		// The arrays are changed in place by adding each channel mean to every value, e.g. 1.5
		// plus a mean of 8.0 gives 9.5.
		float[][] channels = { values.second, values.third };
		for (int channel = 0; channel < means.length; channel++) {
			float meanValue = (float) means[channel];
			float[] channelValues = channels[channel];
			for (int i = 0; i < channelValues.length; i++) {
				channelValues[i] += meanValue;
			}
		}
		return values;
	}


	/**
	 * Loads the probe names and channel values of the array.
	 * @param expArray source array
	 * @param combine if true, then values of consecutive same-named probes
	 * are averaged (arithmetic mean)
	 */
	private static Triple<String[], float[], float[]> load(ExpArray expArray,
			boolean combine) {
		List<ArrayProbeEntry> vals =
				Lists.collect(new ExpArrayDPStream(expArray, combine));

		String[] probes = new String[vals.size()];
		float[] ch1values = new float[vals.size()];
		float[] ch2values = expArray.hasChannel2()? new float[vals.size()] : null;

		for (int i = 0; i < vals.size(); i++) {
			ArrayProbeEntry entry = vals.get(i);
			// Clears each list slot after copying it so the entries can be freed while the arrays
			// are filled.
			vals.set(i, null);
			probes[i] = entry.probe;
			ch1values[i] = (float) entry.ch1Value();
			if (ch2values != null) {
				ch2values[i] = (float) entry.ch2Value();
			}
		}
		return Triple.create(probes, ch1values, ch2values);
	}


	/**
	 * Creates the {@code Iterable} over probe results.
	 */
	public ExpArrayDPStream(ExpArray expArray) {
		this(expArray, true);
	}


	/**
	 * Creates the {@code Iterable} over probe results.
	 * @param combined true if the results for the same named probes are
	 * given with a single {@code ArrayProbeEntry} for each probe name (the
	 * channel values for each probe are averaged). If false, then each value
	 * for a probe is returned in a different {@code ArrayProbeEntry} instance.
	 */
	private ExpArrayDPStream(ExpArray expArray, boolean combined) {
		this.array = expArray;
		this.combineProbes = combined;
	}


	/**
	 * Returns an iterator over information for probes in the array.
	 */
	public Iterator<ArrayProbeEntry> iterator() {
		return new EAIterator(array, combineProbes);
	}


	/**
	 * An {@code Iterator} over {@code ArrayProbeEntry}s. Reads values from the
	 * given {@code ExpArray}. Probes are always in the same order as they are
	 * in the results file.
	 */
	private static class EAIterator implements Iterator<ArrayProbeEntry> {


		ArrayProbeEntry next;
		/** true if there are both channel 1 and channel 2 values. */
		boolean has2channels;
		/** true if the values for the same probe should be averaged. */
		boolean combineProbes;
		PushBackIterator<Map<String, String>> reader;


		private EAIterator(ExpArray array, boolean combined) {
			this.combineProbes = combined;
			TabbedKeyValueStream stream = new TabbedKeyValueStream(array.dpResultsFile());
			// Channel 2 is present exactly when the results file has that column.
			has2channels = stream.keys().contains("Channel 2");
			reader = new PushBackIterator<Map<String, String>>(stream.iterator());
		}


		public boolean hasNext() {
			ensureNext();
			return next != null;
		}


		public ArrayProbeEntry next() {
			ensureNext();
			ArrayProbeEntry result = next;
			next = null;
			return result;
		}

		
		/** Buffer to prevent constant re-allocation. */
		private ArrayList<String> ch1Entries = new ArrayList<String>();
		/** Buffer to prevent constant re-allocation. */
		private ArrayList<String> ch2Entries = new ArrayList<String>();
		/** Map to preserve object identity of values. */
		private HashMap<String, String> canonicalName = new HashMap<String, String>();


		/**
		 * Ensures that the {@code next} field is non-null unless there are no
		 * more results.
		 */
		private void ensureNext() {
			if (next == null) {
				// The pushback iterator returns null at the end, so null means the input is
				// finished.
				Map<String, String> row = reader.next();
				if (row != null) {
					String probe = canonical(row.get("probes"));
					ch1Entries.clear();		// clear old entries
					ch2Entries.clear();
					// At least one row is always taken. With combining on, later rows with the
					// same probe name are added to this entry.
					do {
						ch1Entries.add(row.get("Channel 1"));
						if (has2channels) {
							ch2Entries.add(row.get("Channel 2"));
						}
						row = reader.next();
					} while (combineProbes && ((row != null) && (probe.equals(row.get("probes")))));   // if values to combine
					// The first row of the next probe, or null at the end, is put back so the next
					// call starts from it.
					reader.pushBack(row);

					double[] ch1Values = Lists.stringToDoubleArray(ch1Entries);
					double[] ch2Values = has2channels? Lists.stringToDoubleArray(ch2Entries) : null;

					next = new ArrayProbeEntry(probe, ch1Values, ch2Values);
				}
			}
		}


		/**
		 * Returns a canonical value for the given {@code String}. If not
		 * encountered previously, adds the given {@code String} as the
		 * canonical object.
		 */
		private String canonical(String name) {
			String canonicalValue = canonicalName.get(name);
			if (canonicalValue == null) {
				canonicalValue = name;
				canonicalName.put(name, name);
			}
			return canonicalValue;
		}


		public void remove() {
			throw new UnsupportedOperationException();
		}


	}


}
