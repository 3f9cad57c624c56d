/*
 * Keeps the copy number processing types that the current license allows, and maps the types that
 * have systematic correction files to their folder names. The constructor fills the list through
 * resetToDefaults, which can also be called again later. verifySettings builds a fresh instance
 * and writes its defaults to the settings file only when that file is absent.
 */
package legacy.bd.nexus.settings;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.nexcommon.settings.ProcessingTypeStorage;
import legacy.bd.nexus.AbstractDNAProcessingTypes;
import legacy.bd.nexus.settings.affy.AffyCNATCNProcessType;
import legacy.bd.nexus.settings.affy.AffyCNATLogRatioProcessType;
import legacy.bd.nexus.settings.affy.AffyCNCHPLogRatioProcessType;
import legacy.bd.nexus.settings.affy.AffyCNCHPProcessType;
import legacy.bd.nexus.settings.affy.AffyCYCHPProcessType;
import legacy.bd.nexus.settings.affy.AffyCelAscatProcessType;
import legacy.bd.nexus.settings.affy.AffyCelProcessType;
import legacy.bd.nexus.settings.affy.AffyMIPAscatProcessType;
import legacy.bd.nexus.settings.affy.AffyMIPProcessType;
import legacy.bd.nexus.settings.fe.FESNPProcessingType;
import legacy.bd.nexus.settings.ig.ImaGeneProcessingType;
import legacy.bd.nexus.settings.ig.ImaGeneSummaryProcessingType;
import legacy.bd.nexus.settings.illumina.IlluminaAscatProcessingType;
import legacy.bd.nexus.settings.illumina.IlluminaProcessingType;
import legacy.bd.nexus.settings.illumina.PennCNVIlluminaProcessingType;
import legacy.bd.nexus.settings.nimbl.NimblegenNormalizedSNPProcessType;
import legacy.bd.nexus.settings.nimbl.NimblegenSegtableSNPProcessType;

/**
 * The copy number processing types, chosen according to the license.
 */
public class CGHProcessingTypes extends AbstractDNAProcessingTypes {

	/**
	 * The types with systematic correction files, and the folder of the organism's correction
	 * directory that holds them.
	 */
	private static final Map<String, String> CORRECTION_FOLDERS = new HashMap<String, String>();
	static {
		// Keys must match the data type name exactly, case included, because lookup is a plain
		// hash map get; any name not listed here gets null.
		CORRECTION_FOLDERS.put("Affymetrix CEL", "Affymetrix_CEL");
		CORRECTION_FOLDERS.put("Affymetrix MIP", "Affymetrix_MIP");
		CORRECTION_FOLDERS.put("Illumina", "Illumina");
		CORRECTION_FOLDERS.put("Agilent FE", "Agilent_FE");
		CORRECTION_FOLDERS.put("Agilent SNP FE", "Agilent_SNP_FE");
		CORRECTION_FOLDERS.put("Nimblegen Normalized", "Nimblegen_Normalized");
	}

	public CGHProcessingTypes() {
		resetToDefaults();
	}

	/**
	 * With IG-only capability only ImaGene is offered; with any data every type is.
	 */
	public void resetToDefaults() {
		// Clearing first means a repeated reset replaces the list instead of adding duplicate
		// types.
		clearTypes();
		// The IG-only check decides first: when IG-only is set, only ImaGene is added even if
		// any-data also holds, and when neither flag holds the list stays empty.
		if (!CapabilityManager.isIGOnly() && CapabilityManager.isAnyData()) {
			addGeneralProcessingTypes();
			addProcType(new AffyCelProcessType());
			addProcType(new AffyCNCHPProcessType());
			addProcType(new AffyCNCHPLogRatioProcessType());
			addProcType(new AffyCYCHPProcessType());
			addProcType(new AffyCNATCNProcessType());
			addProcType(new AffyCNATLogRatioProcessType());
			addProcType(new AffyMIPProcessType());
			addProcType(new IlluminaProcessingType());
			addProcType(new PennCNVIlluminaProcessingType());
			addProcType(new AffyCelAscatProcessType());
			addProcType(new AffyMIPAscatProcessType());
			addProcType(new IlluminaAscatProcessingType());
			addProcType(new FESNPProcessingType());
			addProcType(new NimblegenNormalizedSNPProcessType());
			addProcType(new NimblegenSegtableSNPProcessType());
			addProcType(new ImaGeneSummaryProcessingType());
		}
		else if (CapabilityManager.isIGOnly()) {
			addProcType(new ImaGeneProcessingType());
		}
	}

	/**
	 * The folder of systematic correction files for the type, or null when it has none.
	 */
	public static String correctionFolderName(String dataType) {
		// Returns null both for a type that is not listed and for a null name.
		return CORRECTION_FOLDERS.get(dataType);
	}

	/**
	 * Writes the default settings file only when none exists.
	 */
	public static void verifySettings() {
		// A new instance evaluates the license now, so the defaults written reflect the current
		// capabilities.
		CGHProcessingTypes p = new CGHProcessingTypes();
		File settings = p.settingsFile();
		// An existing settings file is left exactly as it is, whatever types it holds.
		if (!settings.exists()) {
			ProcessingTypeStorage.createSettings(p, settings);
		}
	}
}
