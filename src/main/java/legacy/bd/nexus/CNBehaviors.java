/*
 * Variant whose processing types come from CGHProcessingTypes; every other behaviour is inherited
 * from AbstractCNBehaviors.
 */
package legacy.bd.nexus;

import legacy.bd.nexus.settings.CGHProcessingTypes;
import legacy.bd.nexus.settings.DNAProcessingType;
import legacy.bd.nexus.settings.DNAProcessingTypes;

public class CNBehaviors extends AbstractCNBehaviors {
    public DNAProcessingTypes createProcessingTypes() {
        return new CGHProcessingTypes();
    }
    public DNAProcessingType getDefaultProcessingType(String procName) {
        return CGHProcessingTypes.getDefaultProcessingType(procName);
    }
}
