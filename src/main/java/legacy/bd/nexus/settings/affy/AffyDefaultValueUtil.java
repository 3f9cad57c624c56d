package legacy.bd.nexus.settings.affy;

import legacy.bd.nexcommon.settings.OperationType;
import legacy.bd.nexcommon.settings.StepAdapter;

/**
 *         Responsible for setting analysis step default values.
 */
public class AffyDefaultValueUtil {

    /**
     * Sets the homozygous frequency threshold default to 0.85 on every operation type of the step that has it.
     */
    public static void setHomozygousFreqThresh(StepAdapter analysisStep) {

        // Every operation type of the step is visited, not only the selected one, so the default
        // still holds if the user switches operation.
        OperationType[] operationTypes = analysisStep.getAllOperationTypes();
        for (OperationType opType : operationTypes) {
            // A null value means this operation type has no such parameter, and it is left
            // untouched.
            if (opType.valueOf("Homozygous Frequency Threshold") != null) {
                opType.setValue("Homozygous Frequency Threshold", 0.85);
            }
        }

    }
}
