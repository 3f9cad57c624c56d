/*
 * Flagged-spot removal choice for IGRemoveFlaggedSpots with one parameter keyed by
 * RemoveFlaggedSpotsType.FLAGS. getOperation splits its value at commas, so "A,B" gives the flag
 * list ["A","B"].
 */
package legacy.bd.nexcommon.settings;

import java.util.Arrays;

import legacy.bd.nexcommon.operations.IGRemoveFlaggedSpots;
import legacy.bd.util.StringUtil;

import org.w3c.dom.Element;

public class IGRemoveFlaggedSpotsType extends AbstractOperationType<IGRemoveFlaggedSpots> {
	public IGRemoveFlaggedSpotsType(String name, String defaultValue) {
		super(name);
		addParamValue(RemoveFlaggedSpotsType.FLAGS, defaultValue);
	}

	@Override
	public IGRemoveFlaggedSpots getOperation() {
		IGRemoveFlaggedSpots rfs = new IGRemoveFlaggedSpots();
		String flagStr = (String) valueOf(RemoveFlaggedSpotsType.FLAGS);
		String[] flags = StringUtil.split(flagStr, ',');
		rfs.setFlags(Arrays.asList(flags));
		return rfs;
	}
	

	/**
	 * Restoring must leave exactly one parameter, Flags; any other set of parameters throws
	 * IllegalStateException.
	 */
	@Override
	public String restoreParameters(Element el) {
		String result = super.restoreParameters(el);
		String[] pns = getParamNames();
		if (pns.length == 1 && pns[0].equals(RemoveFlaggedSpotsType.FLAGS)) 
			return result;
		throw new IllegalStateException();
	}
}
