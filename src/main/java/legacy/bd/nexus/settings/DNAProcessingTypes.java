package legacy.bd.nexus.settings;

import legacy.bd.nexcommon.settings.ProcessingTypes;

/**
 * The set of copy number processing types of a program.
 */
public interface DNAProcessingTypes extends ProcessingTypes<DNAProcessingType> {
}
