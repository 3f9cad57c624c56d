package legacy.bd.nexus.settings;

import legacy.bd.nexcommon.settings.AbstractOperationType;
import legacy.bd.nexus.process.NormalizationSelector;
import legacy.bd.nexus.process.PointToCallProcess;

/**
 * An analysis operation that turns probe values into calls. The expected normalization decides
 * which log ratio a segment is called against; null means the standard one.
 */
public abstract class PointToCallOperationType extends AbstractOperationType<PointToCallProcess> {

	/**
	 * Null until set, which means the standard log ratio; subclasses pass it to their callers as
	 * it is.
	 */
	protected NormalizationSelector expectedNormalization;

	public PointToCallOperationType(String name) {
		super(name);
	}

	public void setExpectedNormalization(NormalizationSelector selector) {
		expectedNormalization = selector;
	}
}
