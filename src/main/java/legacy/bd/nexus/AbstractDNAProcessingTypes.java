package legacy.bd.nexus;

import legacy.bd.nexcommon.settings.AbstractProcessingTypes;
import legacy.bd.nexus.settings.DNAProcessingType;
import legacy.bd.nexus.settings.DNAProcessingTypes;
import legacy.bd.nexus.settings.bluefuse.BluefuseProcessingType;
import legacy.bd.nexus.settings.custom.CustomDataTypes;
import legacy.bd.nexus.settings.custom.CustomProcessingType;
import legacy.bd.nexus.settings.fe.FEProcessingType;
import legacy.bd.nexus.settings.gp.GenepixProcessingType;
import legacy.bd.nexus.settings.ig.ImaGeneProcessingType;
import legacy.bd.nexus.settings.nimbl.NimblegenNormalizedCGHProcessType;
import legacy.bd.nexus.settings.nimbl.NimblegenSegtableCGHProcessType;
import legacy.bd.util.CompletionException;

/**
 * Base of the processing type sets of the DNA programs, holding the log-ratio types they share.
 */
public abstract class AbstractDNAProcessingTypes extends AbstractProcessingTypes<DNAProcessingType>
	implements DNAProcessingTypes
{
	/**
	 * The user's custom data types, then the two-channel and log-ratio array types.
	 */
	protected void addGeneralProcessingTypes() {
		// The user's custom types are added before the built-in array types.
		for (CustomProcessingType pt : CustomDataTypes.getCustomDataTypes()) {
			addProcType(pt);
		}
		addProcType(new GenepixProcessingType());
		addProcType(new BluefuseProcessingType());
		addProcType(new ImaGeneProcessingType());
		addProcType(new FEProcessingType());
		addProcType(new NimblegenNormalizedCGHProcessType());
		addProcType(new NimblegenSegtableCGHProcessType());
	}

	/**
	 * The processing types of the current program with the user's settings loaded over the
	 * defaults; an unknown name throws CompletionException.
	 */
	public static DNAProcessingType getDefaultProcessingType(String procName) {
		// A fresh set is built on every call, and saved user settings are loaded before the
		// lookup.
		DNAProcessingTypes pts = ProgramSpecificBehaviors.current().createProcessingTypes();
		pts.loadUserProcessingSettings();
		DNAProcessingType result = pts.getIfThere(procName);
		if (result == null) {
			// The "" + makes a null name print as "null". The message lists every valid name.
			throw new CompletionException("" + procName +
				" is not a valid Data Type specification.\n" +
				"Valid values are:\n" + pts.validPtNames());
		}
		return result;
	}
}
