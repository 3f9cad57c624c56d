/*
 * Read access to a named item's string factors and their values.
 */
package legacy.bd.nexcommon;

import java.util.Map;

public interface Factored {
	public Map<String, String> factors();

	public String getFactorValue(String factor);

	public String name();
}
