/*
 * Shows a set of checkable items in a popup built on ScrollableJMenu, and keeps it open until OK,
 * Cancel or the owning window's closing. Callers register items with addItem or addScrollableItem,
 * may call setSortable, then call showSelection. Each item gets a TwoBooleans pair: the old value
 * seeds the checkbox and the new value follows clicks. Afterwards changed reports whether OK was
 * chosen with any item altered, and the is/was getters give per-item state.
 */
package legacy.bd.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class ScrollablePopup
{
    private boolean done;
    private boolean cancel;
    private boolean sortable;

    /**
     * Holds an item's selection as registered (oldValue) and as last set by its checkbox
     * (newValue); only buildItem's action writes newValue, and oldValue is never written after
     * construction.
     */
    private static class TwoBooleans
    {
        private boolean oldValue;
        private boolean newValue;

        private TwoBooleans(boolean init)
        {
            oldValue = init;
            newValue = init;
        }

        private boolean update()
        {
            return oldValue != newValue;
        }

        private boolean changed()
        {
            return oldValue != newValue;
        }
    }

    /**
     * Insertion order is the display order unless sortable is set; re-adding a present item
     * replaces its state but keeps its first position.
     */
    private LinkedHashMap<Object, TwoBooleans> scrollables = new LinkedHashMap<Object, TwoBooleans>();
    private LinkedHashMap<Object, TwoBooleans> unscrollables = new LinkedHashMap<Object, TwoBooleans>();
    private ArrayList<Action> actions = new ArrayList<Action>();
    JPopupMenu popup;

    public void setSortable(boolean val)
    {
        this.sortable = val;
    }

    public void addScrollableItem(Object item, boolean selected)
    {
        scrollables.put(item, new TwoBooleans(selected));
    }

    public void addItem(Object item, boolean selected)
    {
        unscrollables.put(item, new TwoBooleans(selected));
    }

    public void addAction(Action act)
    {
        actions.add(act);
    }

    /**
     * The item must have been added with addScrollableItem, otherwise get returns null and reading
     * the field throws NullPointerException.
     */
    public boolean isScrollableItemSelected(Object item)
    {
        return (scrollables.get(item)).newValue;
    }

    public boolean wasScrollableItemSelected(Object item)
    {
        return (scrollables.get(item)).oldValue;
    }

    public boolean isItemSelected(Object item)
    {
        return (unscrollables.get(item)).newValue;
    }

    public boolean wasItemSelected(Object item)
    {
        return (unscrollables.get(item)).oldValue;
    }

    /**
     * The checkbox starts from oldValue, and its listener copies each click's state into the
     * shared TwoBooleans, so the maps hold the user's choices without reading the menu back.
     */
    private JCheckBoxMenuItem buildItem(HashMap<Object, TwoBooleans> map,  final Object item)
    {
        final JCheckBoxMenuItem chkbx = new JCheckBoxMenuItem(item.toString());
        final TwoBooleans values = map.get(item);
        chkbx.setState(values.oldValue);
        AbstractAction act = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                values.newValue = chkbx.getState();
            }
        };
        chkbx.addActionListener(act);
        return chkbx;
    }

    /**
     * Visits every entry; true if any new value differs from its old one, false for an empty map.
     */
    private boolean changed(LinkedHashMap<Object, TwoBooleans> map)
    {
        boolean result = false;
        for (Object key : map.keySet())
        {
            TwoBooleans values = map.get(key);
            result |= values.newValue != values.oldValue;
        }
        return result;
    }

    /**
     * With sortable set, keys must be mutually Comparable or Arrays.sort throws
     * ClassCastException.
     */
    private Object[] order(Set<Object> keys)
    {
        Object[] ordered = keys.toArray();
        if (sortable) Arrays.sort(ordered);
        return ordered;
    }

    /**
     * Builds, top to bottom, separator, fixed items, scrollable items, separator, OK, separator,
     * Cancel. comp must sit inside a Window, since ensureClossing casts its top-level ancestor.
     */
    public void showSelection(final JComponent comp, String title)
    {
        final Color itemColor = new Color(230, 230, 230);
        ScrollableJMenu menu = new ScrollableJMenu(null);
        menu.setItemHeigth(18);
        menu.addSeparator();

        for (Object key : order(unscrollables.keySet()))
        {
            JCheckBoxMenuItem chkbx = buildItem(unscrollables, key);
            chkbx.setBackground(itemColor);
            menu.add(chkbx);
        }

        for (Object key : order(scrollables.keySet()))
        {
            JCheckBoxMenuItem chkbx = buildItem(scrollables, key);
            chkbx.setBackground(itemColor);
            menu.addScrollableItem(chkbx);
        }

        menu.addSeparator();
        JMenuItem doneItem = new JMenuItem(new AbstractAction("OK")
        {
            public void actionPerformed(ActionEvent e)
            {
                done = true;
                closed(true);
            }
        });
        doneItem.setBackground(Color.lightGray);
        menu.add(doneItem);
        menu.addSeparator();

        JMenuItem cancelItem = new JMenuItem(new AbstractAction("Cancel")
        {
            public void actionPerformed(ActionEvent e)
            {
                cancel = true;
                closed(false);
            }
        });
        cancelItem.setBackground(Color.lightGray);
        menu.add(cancelItem);
        menu.setMaxItemsToDisplay(25);
        popup = menu.getPopupMenu();
        popup.addPopupMenuListener(new PopupMenuListener()
        {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
                popup.getSelectionModel().setSelectedIndex(5);
            }

            // A checkbox click or outside click normally closes a Swing popup; calling
            // setVisible(true) on a later event-queue turn reopens it, so only the paths that set
            // done or cancel first end the selection.
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
            {
                // Keep the popup open until OK or Cancel is chosen
                SwingUtilities.invokeLater(new Runnable(){
                    public void run()
                    {
                        if (!done && !cancel)
                        {
                            popup.setVisible(true);
                        }
                    }
                });
            }

            public void popupMenuCanceled(PopupMenuEvent e)
            {
            }
        });
        // Measured before the title border is added; show puts the popup's left edge d.width
        // pixels left of comp, e.g. a 150-pixel menu at x = -150, so it ends at comp's left edge.
        Dimension d = popup.getPreferredSize();
        done = false;
        cancel = false;
        if (title != null && title.length() > 0)
        {
            popup.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEmptyBorder(),
                title, 2, 3, new Font("Dialog", Font.PLAIN, 14),
                new Color(56, 56, 6)));
        }
        // Asks Swing for a heavyweight popup window rather than one painted inside the owner's
        // layered pane.
        popup.setLightWeightPopupEnabled(false);
        popup.setBackground(new Color(200, 200, 250));
        popup.setBorderPainted(true);
        ensureClossing(comp, popup);
        popup.show(comp, -d.width, 0);
    }

    /**
     * False whenever the popup ended by Cancel or window closing; an item added selected and then
     * unchecked gives new false against old true, so this is true only after OK.
     */
    public boolean changed()
    {
        boolean changed = false;
        if (done)
        {
            changed |= changed(scrollables) || changed(unscrollables);
        }
        return changed;
    }

    /**
     * The OK and Cancel actions set done or cancel before calling this, which keeps the invisible
     * listener from reopening the popup.
     */
    public void closed(boolean done)
    {
        popup.setVisible(false);
    }

    /**
     * Closing the owning window sets cancel before hiding the popup, so the reopen step stops and
     * changed returns false; an undisplayed comp has no top-level ancestor, giving
     * NullPointerException.
     */
    private void ensureClossing(JComponent comp, final JPopupMenu popup)
    {
        Window wind = (Window) comp.getTopLevelAncestor();
        wind.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent wd)
            {
                cancel = true;
                popup.setVisible(false);
            }
        });
    }
}
