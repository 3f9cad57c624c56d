package legacy.bd.nexpr.ui.results.computedcolumns;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One computed value per probe, with the descriptor of the computation.
 */
public class ComputedColumn implements Serializable {

	private static final long serialVersionUID = 1L;

	private ComputedColumnDescriptor descriptor;
	private String[] probes;
	private double[] values;
	/** Built on demand; not stored. */
	private transient Map<String, Integer> probeInds;

	public ComputedColumn(ComputedColumnDescriptor desc, List<String> probeList, double[] vals) {
		descriptor = desc;
		// values must match probeList in length and order; value i belongs to probe i.
		probes = probeList.toArray(new String[0]);
		values = vals;
	}

	public ComputedColumnDescriptor descriptor() {
		return descriptor;
	}

	void configureProbeInds() {
		if (probeInds == null) {
			Map<String, Integer> inds = new HashMap<String, Integer>(2 * probes.length);
			for (int i = 0; i < probes.length; i++) {
				// A probe listed twice maps to its last index.
				inds.put(probes[i], i);
			}
			probeInds = inds;
		}
	}

	/**
	 * NaN for a probe the column was not computed for.
	 */
	public double getValue(String probe) {
		// Also needed after loading, when the transient map is null.
		configureProbeInds();
		Integer ind = probeInds.get(probe);
		return ind == null ? Double.NaN : values[ind];
	}
}
