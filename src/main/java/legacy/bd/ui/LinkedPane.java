package legacy.bd.ui;

import java.awt.Component;

import javax.swing.JTabbedPane;

/**
 * Tabbed pane whose tabs are found again by their titles.
 */
public class LinkedPane extends JTabbedPane {

    /**
     * Selects the tab with the given title and returns its component, or null when there is no
     * such tab (the selection then stays).
     */
    public Component setSelectedComponent(String title) {
        // indexOfTab gives the first tab with an equal title, or -1, so with duplicate titles only
        // the first can be selected.
        int index = indexOfTab(title);
        if (index < 0) {
            return null;
        }
        setSelectedIndex(index);
        return getComponentAt(index);
    }

    /**
     * The title of the selected tab, or null when no tab is selected.
     */
    public String getSelectedTitle() {
        int index = getSelectedIndex();
        return index < 0 ? null : getTitleAt(index);
    }
}
