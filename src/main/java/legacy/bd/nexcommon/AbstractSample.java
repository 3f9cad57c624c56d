/*
 * Holds a named sample whose string factors live in a case-insensitive sorted map, and tells
 * registered listeners when a factor is set. Ordering, equality and hashing all use the name
 * alone, so two samples with the same name are equal whatever their factors.
 */
package legacy.bd.nexcommon;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeMap;

public abstract class AbstractSample implements Comparable<AbstractSample>, Factored {
	public static final String NAME = "Sample";

	/** Unique name of this AbstractSample */
	protected String name;
	/**
	 * Keys compare ignoring case, so "Dose" and "dose" address the same entry.
	 */
	private TreeMap<String, String> factors;
	private Set<FactoredListener> listeners = new LinkedHashSet<FactoredListener>();

	/**
	 * Constructs a new AbstractSample with the given name.
	 * 
	 * @param name
	 *            the unique name for this AbstractSample.
	 */
	public AbstractSample(String name) {
		this.name = name;
		this.factors = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	}

	public String getFactorValue(String factor) {
		return factors.get(factor);
	}

	public String name() {
		return name;
	}

	/** Renames this AbstractSample to newName */
	public void rename(String newName) {
		this.name = newName;
	}

	/**
	 * Returns the live map, so edits made through it reach no listener.
	 */
	public TreeMap<String, String> factors() {
		return factors;
	}

	protected void setFactors(TreeMap<String, String> factorValues) {
		Collection<String> vals = factorValues.values();
		for (String val : vals) {
			// A null value throws here, before the current map is replaced.
			val.length();
		}
		// The given map is used as it is, so its own comparator decides key matching from now on.
		this.factors = factorValues;
	}

	public int compareTo(AbstractSample o) {
		return name.compareTo(o.name());
	}

	public boolean equals(Object obj) {
		return obj instanceof AbstractSample && compareTo((AbstractSample) obj) == 0;
	}

	public int hashCode() {
		return name.hashCode();
	}

	public String toString() {
		return name;
	}

	public void setFactorValue(String factorName, String factorValue) {
		// A null value is ignored: nothing is stored and no listener is told.
		if (factorValue != null) {
			String oldValue = factors.get(factorName);
			factors.put(factorName, factorValue);
			// Listeners are called even when the new value equals the old one; oldValue is null
			// for a factor not set before.
			broadcast(factorName, oldValue, factorValue);
		}
	}

	private void broadcast(String factorName, String oldValue, String newValue) {
		for (FactoredListener l : listeners) {
			l.factorChanged(this, factorName, oldValue, newValue);
		}
	}

	public void addFactorListener(FactoredListener listener) {
		listeners.add(listener);
	}

	public void removeFactorListener(FactoredListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Removal is not broadcast to listeners.
	 */
	public void removeFactor(String factorName) {
		factors.remove(factorName);
	}
}
