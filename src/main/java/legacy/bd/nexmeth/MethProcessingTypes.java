/*
 * Processing-type set whose defaults are the general types plus a GFF log-ratio type; clearTypes
 * runs first so repeated resets never add duplicates.
 */
package legacy.bd.nexmeth;

import legacy.bd.nexus.AbstractDNAProcessingTypes;
import legacy.bd.nexus.settings.GFFLogRatioProcessType;

public class MethProcessingTypes extends AbstractDNAProcessingTypes {
    public MethProcessingTypes() {
        resetToDefaults();
    }

    public void resetToDefaults() {
        clearTypes();
        addGeneralProcessingTypes();
        addProcType(new GFFLogRatioProcessType());
    }
}
