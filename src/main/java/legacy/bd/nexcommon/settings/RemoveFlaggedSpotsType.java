/*
 * Flagged-spot removal choice holding a Flags parameter. getOperation splits its value at commas
 * into the flag list of a new RemoveFlaggedSpots.
 */
package legacy.bd.nexcommon.settings;

import java.util.Arrays;

import legacy.bd.nexcommon.operations.RemoveFlaggedSpots;
import legacy.bd.util.StringUtil;

import org.w3c.dom.Element;

public class RemoveFlaggedSpotsType extends AbstractOperationType<RemoveFlaggedSpots> {
	public static final String FLAGS = "Flags";

	public RemoveFlaggedSpotsType(String name, String defaultValue) {
		super(name);
		addParamValue(FLAGS, defaultValue);
	}

	/**
	 * Adds one parameter per flag name, with the value at the same index; defaultValues must be at
	 * least as long as flagNames.
	 */
	public RemoveFlaggedSpotsType(String name, String[] flagNames, String[] defaultValues) {
		super(name);
		for (int i = 0; i < flagNames.length; i++) {
			addParamValue(flagNames[i], defaultValues[i]);
		}
	}

	@Override
	public RemoveFlaggedSpots getOperation() {
		RemoveFlaggedSpots rfs = new RemoveFlaggedSpots();
		String flagStr = (String) valueOf(FLAGS);
		String[] flags = StringUtil.split(flagStr, ',');
		rfs.setFlags(Arrays.asList(flags));
		return rfs;
	}

	/**
	 * Restoring must leave exactly the single Flags parameter; otherwise it throws
	 * IllegalStateException.
	 */
	@Override
	public String restoreParameters(Element el) {
		String result = super.restoreParameters(el);
		String[] pns = getParamNames();
		if (pns.length == 1 && pns[0].equals(FLAGS))
			return result;
		throw new IllegalStateException();
	}

}
