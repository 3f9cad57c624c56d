package legacy.bd.nexcommon.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import legacy.bd.ui.BrowserControl;

/**
 * Creates a popup menu for displaying various external web DBs such as
 * Genecards, Entrez, etc. by utilizing the defaultBase property to generate the
 * web address.
 */
public class SymbolDrillDown implements ActionListener {

  public static final String DEFAULT = "default";

  private String geneSymbol;
  private JPopupMenu popup;
  private Properties symbolBases;// list of web address bases which will be
  // searched based on the display list
  private static String defaultBase;

  /**
   * @param bases the web address base provided clearly in a Properties file
   */
  public SymbolDrillDown(Properties bases, String value) {
    geneSymbol = value;
    symbolBases = bases;
    // Only fills in a base when none was set yet; keySet order of Properties is a hash order, so
    // "first key" is not a predictable entry.
    if (defaultBase == null) {
      // takes the first key of the properties as the default base
      Set<Object> keys = symbolBases.keySet();
      Iterator iterator = keys.iterator();
      if (iterator.hasNext()) {
        Object key = iterator.next();
        defaultBase = key.toString();
      }
    }
  }

  /**
   * Generates the popup menu
   */
  public void showMenu(JComponent comp, int x, int y) {
    String[] bases = getGeneBaseKeys();
    popup = new JPopupMenu();
    for (String base : bases) {
      JMenuItem item = new JMenuItem(base);
      item.addActionListener(this);
      popup.add(item);
    }
    popup.show(comp, x, y);
  }

  public void showMenu(JComponent comp, int x, int y, Action additional) {
    // Wraps the single action; a null action still makes a one-element array, so the null check in
    // the overload does not skip it.
    showMenu(comp, x, y, new Action[] { additional });
  }

  public void showMenu(JComponent comp, int x, int y, Action[] additionalActions) {
    String[] bases = getGeneBaseKeys();
    popup = new JPopupMenu();
    if (additionalActions != null) {
      for (Action action : additionalActions) {
        popup.add(action);
      }
      // The separator sits between the extra actions and the bases, and appears even for an empty
      // array.
      popup.addSeparator();
    }
    for (String base : bases) {
      JMenuItem item = new JMenuItem(base);
      item.addActionListener(this);
      popup.add(item);
    }
    popup.show(comp, x, y);
  }

  private String[] getGeneBaseKeys() {
    Set propNames = new TreeSet();
    propNames.addAll(symbolBases.keySet());
    // The "default" entry is not offered as a menu item; TreeSet sorts the remaining names.
    propNames.remove(DEFAULT);
    return (String[]) propNames.toArray(new String[0]);
  }

  public void displaySearch() {
    if (defaultBase != null) {
      String url = symbolBases.getProperty(defaultBase);
      if (url != null) {
        // The gene symbol is appended as-is to the base, so each base value must end where the
        // symbol belongs.
        BrowserControl.displayURL(url + geneSymbol);
      }
    }
  }

  public void displaySearchWithBase(String base) {
    // Picking a base also makes it the default for all later searches.
    defaultBase = base;
    displaySearch();
  }

  /**
   * The actionPerformed method of the SymbolDrillDown class will search a
   * default base with a gene symbol upon option selection of a menu item
   * through the right click pop-up menu
   */
  public void actionPerformed(ActionEvent ae) {
    // The menu item text is the property key, as set in showMenu.
    String base = ((JMenuItem) ae.getSource()).getText();
    displaySearchWithBase(base);
  }

  public static String getDefaultBase() {
    return defaultBase;
  }

  public static void setDefaultBase(String base) {
    defaultBase = base;
  }
}
