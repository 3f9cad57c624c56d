/*
 * Builds the processing-type list from license capabilities. Unless the license is IG-only, any
 * data capability restores the CGHProcessingTypes defaults; an IG-only license keeps just the
 * ImaGene type; otherwise, the list is left unchanged.
 */
package legacy.bd.nexus.solo;

import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.nexus.settings.CGHProcessingTypes;
import legacy.bd.nexus.settings.ig.ImaGeneProcessingType;

public class SoloProcessingTypes extends CGHProcessingTypes
{
    
    public void resetToDefaults()
    {
        if( ! CapabilityManager.isIGOnly() && CapabilityManager.isAnyData() )
            super.resetToDefaults();
        else if( CapabilityManager.isIGOnly() )
        {
            clearTypes();
            addProcType( new ImaGeneProcessingType() );
        }
    }
}
