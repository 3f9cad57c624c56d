package legacy.bd.nexpr.ui.results;

import java.awt.event.ActionEvent;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

import legacy.bd.ui.BrowserControl;

/**
 * Web links for the id annotations of a probe. The bases map an annotation name, such as an
 * accession column, to the web address the id is appended to.
 */
public class IdAnnotationLinks
{
    private Properties idBases;

    public IdAnnotationLinks(Properties bases)
    {
        idBases = bases;
    }

    /**
     * Names of the annotations that hold ids with a web base.
     */
    public Set<String> getIdNames()
    {
        Set<String> result = new TreeSet<String>();
        // Going through a TreeSet puts the annotation names, and so the popup entries, in name
        // order.
        for (Object key : idBases.keySet())
        {
            result.add(key.toString());
        }
        return result;
    }

    /**
     * A popup with the given action first, then one item per id found in the annotation values;
     * a cell holding several ids gives a submenu. Returns null when there is nothing to offer.
     */
    public JPopupMenu getPopup(Map<String, String> annotationValues, Action additional)
    {
        JPopupMenu popup = new JPopupMenu();
        if (additional != null)
        {
            popup.add(additional);
        }
        boolean separated = false;
        if (annotationValues != null)
        {
            for (String idName : getIdNames())
            {
                String value = annotationValues.get(idName);
                if (value == null || value.trim().length() == 0) continue;
                // Ids may be separated by "///", "," or ";" with any spaces around them; "A1 ///
                // B2,C3" gives A1, B2 and C3. Leading spaces and empty pieces can remain, hence
                // the trims and the empty check below.
                String[] ids = value.split("\\s*(///|,|;)\\s*");
                final String base = idBases.getProperty(idName);
                // One separator only, between the extra action and the first link, and only when
                // that action was added.
                if (!separated && popup.getComponentCount() > 0)
                {
                    popup.addSeparator();
                }
                separated = true;
                if (ids.length == 1)
                {
                    popup.add(linkAction(idName + ": " + ids[0].trim(), base, ids[0].trim()));
                }
                else
                {
                    JMenu menu = new JMenu(idName);
                    for (String id : ids)
                    {
                        if (id.trim().length() > 0) menu.add(linkAction(id.trim(), base, id.trim()));
                    }
                    popup.add(menu);
                }
            }
        }
        // An empty popup is reported as null.
        return popup.getComponentCount() == 0 ? null : popup;
    }

    private Action linkAction(String text, final String base, final String id)
    {
        return new AbstractAction(text)
        {
            public void actionPerformed(ActionEvent e)
            {
                BrowserControl.displayURL(base + id);
            }
        };
    }
}
