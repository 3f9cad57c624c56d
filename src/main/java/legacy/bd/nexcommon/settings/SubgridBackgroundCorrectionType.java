/*
 * Background correction operation type with one restricted "Type" parameter (Mean, Median or Mode,
 * Median by default), building a SubgridBackgroundCorrection from the chosen value.
 */
package legacy.bd.nexcommon.settings;

import legacy.bd.nexcommon.operations.BackgroundCorrection;
import legacy.bd.nexcommon.operations.SubgridBackgroundCorrection;

public class SubgridBackgroundCorrectionType extends AbstractOperationType<BackgroundCorrection> {

    public SubgridBackgroundCorrectionType(String name) {
        super(name);
        paramValues.addRestrictedParam("Type", new String[]{"Mean", "Median", "Mode"}, "Median");
    }

    @Override
    public BackgroundCorrection getOperation() {
        return new SubgridBackgroundCorrection(paramValues.getStringValue("Type"));
    }
}
