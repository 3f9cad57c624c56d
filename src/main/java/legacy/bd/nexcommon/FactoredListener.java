/*
 * Callback told which sample's factor changed, with its old and new values.
 */
package legacy.bd.nexcommon;

public interface FactoredListener {
	public void factorChanged(Factored sample, String factorName, String oldValue, String newValue);
}
