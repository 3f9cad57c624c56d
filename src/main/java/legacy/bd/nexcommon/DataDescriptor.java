/*
 * Describes a named dataset with factors, a processing type, parameters and extra columns, copying
 * each input map so later changes to the caller's maps do not reach it. The name has '/', '\\' and
 * ':' replaced on construction. Equality covers every field but extraColumns, while the hash uses
 * the name only.
 */
package legacy.bd.nexcommon;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

public class DataDescriptor {
	public final String name;
	public final TreeMap<String, String> factors;
	public final String processingType;
	public final Map<String, String> auxilliaryInfo;
	public Map<String, String> extraColumns;
	public final Map<String, String> parameters;
	

	public DataDescriptor(String dName, Map<String, String> dFactors, String processingTypeName,
			Map<String, String> auxilliaryTopLineInfo, Map<String, String> processingParameters,
			Map<String, String> extraColumns) {
		this.name = correctedName(dName);
		this.factors = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		this.factors.putAll(dFactors);
		this.processingType = processingTypeName;
		
		this.parameters = new HashMap<String, String>(processingParameters);
		// Wrapped unmodifiable, unlike parameters and extraColumns, which stay editable.
		this.auxilliaryInfo = Collections.unmodifiableMap(new HashMap<String, String>(auxilliaryTopLineInfo));
		this.extraColumns = new HashMap<String, String>();
		// A null extraColumns map leaves the copy empty; the other maps must not be null, since
		// copying them would throw.
		if (extraColumns != null) {
			this.extraColumns.putAll(extraColumns);
		}
	}

	public DataDescriptor(String dName, String procType, Map<String, String> auxillaryInfo,
			Map<String, String> procParams) {
		this(dName, new HashMap(), procType, auxillaryInfo, procParams, new HashMap());
	}

	private static final HashSet<Character> FORBIDDEN = new HashSet<Character>(Arrays.asList('/', '\\', ':'));

	/**
	 * Replaces each forbidden character with '_', e.g. "run/1:a" becomes "run_1_a"; when nothing
	 * matched, the original string instance is returned.
	 */
	public static String correctedName(String originalName) {
		StringBuilder b = new StringBuilder(originalName.length());
		boolean changed = false;
		for (int i = 0; i < originalName.length(); i++) {
			char ch = originalName.charAt(i);
			if (FORBIDDEN.contains(ch)) {
				b.append('_');
				changed = true;
			} else {
				b.append(ch);
			}
		}
		if (changed) {
			return b.toString();
		} else {
			return originalName;
		}
	}

	public int hashCode() {
		return name.hashCode();
	}

	public boolean equals(Object obj) {
		if (obj instanceof DataDescriptor) {
			DataDescriptor other = (DataDescriptor) obj;
			return name.equals(other.name) && factors.equals(other.factors) && processingType.equals(other.processingType)
					&& auxilliaryInfo.equals(other.auxilliaryInfo) && parameters.equals(other.parameters);
		}
		return false;
	}

	public DataDescriptor clone() {
		// Rebuilds through the main constructor, so every map is copied again and the name passes
		// through correctedName once more, which leaves it unchanged.
		return new DataDescriptor(name, (Map<String, String>) factors.clone(), processingType, new HashMap<String, String>(auxilliaryInfo),
				new HashMap(parameters), new HashMap<String, String>(extraColumns));
	}
}
