/*
 * Callback for project changes, receiving a single boolean flag named opening.
 */
package legacy.bd.nexus.ui.loader;

public interface ProjectListener {
	public void projectChanged(boolean opening);
}
