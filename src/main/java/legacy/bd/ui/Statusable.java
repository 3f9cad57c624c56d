/*
 * Lets a component expose the BdStatusBar it reports status through.
 */
package legacy.bd.ui;

public interface Statusable
{
    public BdStatusBar getStatusBar();
}
