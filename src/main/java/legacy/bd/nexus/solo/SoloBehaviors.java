/*
 * Plugs the Solo processing types into the shared copy-number behaviors: each
 * createProcessingTypes call builds a new SoloProcessingTypes, and default types come from its
 * static lookup by sample type.
 */
package legacy.bd.nexus.solo;

import legacy.bd.nexus.AbstractCNBehaviors;
import legacy.bd.nexus.settings.DNAProcessingType;
import legacy.bd.nexus.settings.DNAProcessingTypes;

public class SoloBehaviors extends AbstractCNBehaviors {

    public SoloBehaviors() {
        super();
    }
    
    @Override
    public DNAProcessingTypes createProcessingTypes() {
        return new SoloProcessingTypes();
    }

    @Override
    public DNAProcessingType getDefaultProcessingType(String sampleType) {
        return SoloProcessingTypes.getDefaultProcessingType(sampleType);
    }
    
}
