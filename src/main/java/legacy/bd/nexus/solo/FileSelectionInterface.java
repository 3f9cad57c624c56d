package legacy.bd.nexus.solo;

/**
 * A simple interface for file selection panels.
 */
public interface FileSelectionInterface {
	/**
	 * True when enough files are chosen to continue.
	 */
	public boolean isInputValid();
	public String[] getFilenames();
}
