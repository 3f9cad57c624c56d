/*
 * Lets an object read and replace its settings as one raw Map.
 */
package legacy.bd.io;

import java.util.Map;

public interface HierarchicalSettable
{
   public Map getSettings();
   public void setSettings(Map settings);
}
