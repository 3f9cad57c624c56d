/*
 * Background correction choice with no parameters whose getOperation returns a new
 * NoBackgroundCorrection each time.
 */
package legacy.bd.nexcommon.settings;

import legacy.bd.nexcommon.operations.BackgroundCorrection;
import legacy.bd.nexcommon.process.NoBackgroundCorrection;

import org.w3c.dom.Element;

public class NoBackgroundCorrectionType extends AbstractOperationType<BackgroundCorrection> {
    public NoBackgroundCorrectionType(String name) {
        super(name);
    }

    @Override
    public BackgroundCorrection getOperation() {
        return new NoBackgroundCorrection();
    }
    
    /**
     * Same check as the local type: any parameter left after restoring throws
     * IllegalStateException with the count after "L:".
     */
    @Override
    public String restoreParameters(Element el) {
        String result = super.restoreParameters(el);
        String[] pns = getParamNames();
        if (pns.length > 0) throw new IllegalStateException("L:" + pns.length);
        return result;
    }
}
