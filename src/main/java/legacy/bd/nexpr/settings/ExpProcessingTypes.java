/*
 * Keeps the registry of expression data types available to the user. Which built-in types are
 * registered depends on the capability flags, and user-defined custom types are added as well.
 * Static helpers look up a type by name after loading the user's saved settings, or create the
 * settings file when none exists. A legacy manufacturer name is mapped to its current type name in
 * two places: the constructor and getCorrectedType.
 */
package legacy.bd.nexpr.settings;

import java.io.File;

import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.nexcommon.settings.AbstractProcessingTypes;
import legacy.bd.nexcommon.settings.ProcessingTypeStorage;
import legacy.bd.nexpr.settings.custom.CustomDataTypes;
import legacy.bd.nexpr.settings.fe.AgilentFESingleChannelProcessingType;
import legacy.bd.nexpr.settings.fe.AgilentFeExpProcessingType;
import legacy.bd.nexpr.settings.gp.GenepixExpProcessingType;
import legacy.bd.nexpr.settings.gp.GenepixSingleChannelProcessingType;
import legacy.bd.nexpr.settings.ig.ImaGeneExpProcessingType;
import legacy.bd.nexpr.settings.ig.ImaGeneExpSingleChannelProcessingType;
import legacy.bd.nexpr.settings.ig.ImaGeneExpSingleFileProcessingType;
import legacy.bd.util.CompletionException;

public class ExpProcessingTypes
	extends AbstractProcessingTypes<ExpProcessingType>
{

	public ExpProcessingTypes()
	{
		// Registers the longer name as a replacement for the bare AFFYMETRIX constant. The
		// constructor then fills the registry.
		addReplacementName(ExpProcessingType.AFFYMETRIX, "Affymetrix CHP");
		resetToDefaults();
	}

	public void resetToDefaults()
	{
		// Clears the registry first, so calling this again rebuilds the list instead of adding
		// duplicates.
		clearTypes();
		// The custom and main built-in types need data capability without the IG-only restriction.
		// With IG-only set, this block is skipped and only the last three types below are added.
		// With both flags false, the registry stays empty.
		if(!CapabilityManager.isIGOnly() && CapabilityManager.isAnyData()) {
			for (ExpProcessingType pt : CustomDataTypes.getCustomDataTypes()) {
				addProcType(pt);
			}
	
			addProcType(new GenepixExpProcessingType());
			addProcType(new GenepixSingleChannelProcessingType());
			addProcType(new AgilentFeExpProcessingType());
			addProcType(new AgilentFESingleChannelProcessingType());
			addProcType(new AffyCelExpProcessingType());
			addProcType(new AffyExpProcessingType());
			addProcType(new NimblegenExpProcType());
			addProcType(new IlluminaExpProcessingType());
			addProcType(new IlluminaMethProcessingType());
			addProcType(new TCGARMAProcessingType());
			addProcType(new RMAExpressProcessingType());
		}
		// This block runs when either flag is set, so these three types are present in both
		// licensed modes.
		if(CapabilityManager.isIGOnly() || CapabilityManager.isAnyData()) {
			addProcType(new ImaGeneExpProcessingType());
			addProcType(new ImaGeneExpSingleFileProcessingType());
			addProcType(new ImaGeneExpSingleChannelProcessingType());
		}
	}

	public static ExpProcessingType getDefaultProcessingType(String procName)
	{
		// Uses a fresh instance, so the result reflects the defaults plus the user's saved
		// settings rather than any other registry's edits.
		ExpProcessingTypes pts = new ExpProcessingTypes();
		pts.loadUserProcessingSettings();
		ExpProcessingType result = pts.get(procName);
		if(result == null) {
			// The "" + procName concatenation lets a null name appear as "null" in the message
			// instead of failing. The message lists every name that would have been accepted.
			throw new CompletionException("" + procName +
					" is not a valid Data Type specification.\n" +
					"Valid values are:\n" + pts.validPtNames());
		}
		return result;
	}

	public static void verifySettings()
	{
		ExpProcessingTypes p = new ExpProcessingTypes();
		File settings = p.settingsFile();
		// Writes the defaults only when the file is missing. An existing file is never
		// overwritten.
		if(! settings.exists()) {
			ProcessingTypeStorage.createSettings(p, settings);
		}
	}

	@Override
	public String getCorrectedType(String type) {
		// Applies the same legacy-name mapping as the constructor before the superclass
		// correction. Any other string is passed through unchanged.
		if(ExpProcessingType.AFFYMETRIX.equals(type)) {
			type = "Affymetrix CHP";
		}
		return super.getCorrectedType(type);
	}
}
