/*
 * Background correction choice with no parameters that returns a new LocalBackgroundCorrection on
 * each getOperation call.
 */
package legacy.bd.nexcommon.settings;

import legacy.bd.nexcommon.operations.BackgroundCorrection;
import legacy.bd.nexcommon.operations.LocalBackgroundCorrection;

import org.w3c.dom.Element;

public class LocalBackgroundCorrectionType extends AbstractOperationType<BackgroundCorrection> {
    public LocalBackgroundCorrectionType(String name) {
        super(name);

    }

    @Override
	public BackgroundCorrection getOperation() {
        return new LocalBackgroundCorrection();
    }
    
    /**
     * Restored settings must add no parameters; otherwise IllegalStateException reports the count
     * as "L:" followed by the number.
     */
    @Override
    public String restoreParameters(Element el) {
        String result = super.restoreParameters(el);
        String[] pns = getParamNames();
        if (pns.length > 0) throw new IllegalStateException("L:" + pns.length);
        return result;
    }
}
