package legacy.bd.nexpr;

import java.util.HashSet;
import java.util.Set;

import legacy.bd.framework.SwallowException;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.SwingxUIClient;

/**
 * A singleton which validates probe annotations of an array type.
 * The singleton validates annotations of an array type only once until
 * it is reset.
 *
 */
public class ProbeAnnotationValidator {
	private Set<String> annotProbeSet;
	private Set<String> validatedArrayTypes = new HashSet<String>();
	private Set<String> absentProbeSet;
	
	private static ProbeAnnotationValidator validator;
	
	/**
	 * Returns singleton instance.
	 * @return
	 */
	public static ProbeAnnotationValidator getInstance() {
		if(validator == null) {
			validator = new ProbeAnnotationValidator();
		}
		return validator;
	}
	
	private ProbeAnnotationValidator() {
		// Singleton
	}
	
	/**
	 * Reset the validator so it can validate an already
	 * validated array type.
	 */
	public void reset() {
		validatedArrayTypes.clear();
	}

	/**
	 * Validates the probes with array type's annotations.
	 * @param arrayType
	 * @param probes
	 */
	public void validateProbes(ExpArrayType arrayType, String[] probes) {
		// Do not validate if the array type is already validated
		if (validatedArrayTypes.contains(arrayType.name())) {
			return;
		}
		
		annotProbeSet = arrayType.annotations().allKeys();
		absentProbeSet = new HashSet<String>();
		StringBuffer sb = new StringBuffer();
		for (String probe : probes) {
			if (!annotProbeSet.contains(probe)) {
				absentProbeSet.add(probe);
			}
		}
		// Ignore empty probes
		absentProbeSet.remove("");

		// The type is marked as validated before the warning is shown, so it stays marked even if
		// the user cancels.
		validatedArrayTypes.add(arrayType.name());

		reportAbsent(sb);
	}
	
	private void reportAbsent(StringBuffer sb) {
		for (String probe : absentProbeSet) {
			sb.append(probe);
			sb.append("\n");
		}

		int absentProbeCount = absentProbeSet.size();
		int totalProbeCount = annotProbeSet.size();
		// The working sets are released once their counts are read.
		annotProbeSet = null;
		absentProbeSet = null;
		if (sb.length() != 0) {
			boolean cont = DialogUtil.displayWarningDialog(
					SwingxUIClient.getFrame(),
					"<html> <p style=\"font-size:110%\">Annotations for the following "
							+ absentProbeCount
							+ " of "
							+ (absentProbeCount + totalProbeCount)
							+ " probes could not be found."
							+ "<br>Please correct annotations file associated with the array type."
							+ "<br>Click \"Continue\" to process anyway or \"Cancel\" to terminate processing.</p></html>", sb.toString(), "Warning");
			if (!cont) {
				// Cancelling stops processing by throwing a SwallowException.
				throw new SwallowException();
			}
		}
	}
}
