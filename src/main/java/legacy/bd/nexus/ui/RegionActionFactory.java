/*
 * Produces a Swing Action that acts on the given chromosome region.
 */
package legacy.bd.nexus.ui;

import javax.swing.Action;

import legacy.bd.cgh.ChromosomeRegion;

public interface RegionActionFactory {
	public Action createAction(ChromosomeRegion target);
}
