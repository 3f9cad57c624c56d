/*
 * Turns a fixed display name into Swing actions, one per call to createAction, each bound to the
 * region it was given and forwarding its event to performAction along with that region.
 */
package legacy.bd.nexus.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * Provides named actions for a given chromosome region.
 */
public abstract class AbstractRegionActionFactory implements RegionActionFactory
{

    private String name;

    public AbstractRegionActionFactory(String actionName)
    {
        name = actionName;
    }

    public Action createAction(final ChromosomeRegion region)
    {
        return new AbstractAction(name)
        {
            public void actionPerformed(ActionEvent e)
            {
                performAction(region, e);
            }
        };
    }

    protected abstract void performAction(ChromosomeRegion region, ActionEvent e);


}
