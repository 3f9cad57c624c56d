/*
 * Lets the user edit a list of name/value factor pairs that is loaded from and saved to the
 * OptionsData singleton. The factors list is shared state: the inner table model reads and changes
 * it, and the buttons add or remove rows through it. populate swaps in the stored list, and
 * updateModel drops rows with blank names before saving.
 */
package legacy.bd.nexus.ui.options;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import legacy.bd.nexcommon.ui.AbstractOptionsPanel;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.table.TableSorter;
import legacy.bd.util.Pair;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;

public class FactorOptionsPane extends AbstractOptionsPanel {
  private JXTable table;
  private TableSorter sorter;
  private FactorTableModel tablemodel;
  /**
   * Replaced wholesale by populate; the table model always reads this field, so it sees the new
   * list once the change is fired.
   */
  private ArrayList<Pair<String, String>> factors = new ArrayList<Pair<String, String>>();
  private JButton removeFactorButton;
  
  public FactorOptionsPane() {
    initComponents();
    populate();
  }

  
  private void initComponents() {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    
    Box hbox = Box.createHorizontalBox();
    // add returns the label. Adding it to hbox then moves it out of this panel, so it ends up only
    // in hbox.
    hbox.add(add(new JLabel("Default Factors")));
    hbox.add(Box.createHorizontalGlue());
    add(hbox);
    add(Box.createRigidArea(new Dimension(1, 10)));
    
    JButton addFactorButton = new JButton(new AbstractAction("Add Factor"){
      public void actionPerformed(ActionEvent evt) {
        addFactor();  
      }
    });
    
    removeFactorButton = new JButton(new AbstractAction("Remove Factor"){
      public void actionPerformed(ActionEvent evt) {
        removeFactor();  
      }
    });

    removeFactorButton.setEnabled(false);
    add(UIUtil.createButtonPanel(new JButton[]{addFactorButton, removeFactorButton}, false, 5));
    add(Box.createRigidArea(new Dimension(1, 10)));
    
    tablemodel = new FactorTableModel();
    sorter = new TableSorter(tablemodel);
    table = new JXTable(sorter);
    // JXTable's own sorting is turned off; the TableSorter it is wrapped in is given the header
    // instead.
    table.setSortable(false);
    table.addHighlighter(HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER));
    sorter.setTableHeader(table.getTableHeader());
    
    table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        ListSelectionModel lsm = (ListSelectionModel)e.getSource();
        // Remove is enabled only while at least one row is selected.
        removeFactorButton.setEnabled(!lsm.isSelectionEmpty());    
      }
    });
    
    add(new JScrollPane(table));
  }
    
  
  @Override  
  public void populate() {
    factors = OptionsData.getInstance().getFactorOptions().getFactors();
    tablemodel.fireTableDataChanged();
  }
  
  
  @Override  
  public boolean updateModel() {
    Iterator<Pair<String, String>> iter = factors.iterator();
    while (iter.hasNext()) {
      String name = iter.next().first;
      // Rows whose name is null or only whitespace are dropped whatever their value; for example
      // ("  ", "x") is discarded. Using the iterator's remove avoids a
      // ConcurrentModificationException.
      if (name == null || "".equals(name.trim())) {
        iter.remove();
      }
    }
    OptionsData.getInstance().setFactorOptions(factors);
    return true;
  }


  @Override
  public String getTitle() {
    return "Factor Options";
  }
  
  
  
  private void addFactor() {
    // Passing a row equal to the size takes the append branch of setValueAt; for example, with 3
    // factors this adds row 3 as ("", ""). The row count is then 4, so the second call writes ""
    // to column 1 of row 3.
    tablemodel.setValueAt("", tablemodel.getRowCount(), 0);
    tablemodel.setValueAt("", tablemodel.getRowCount()-1, 1);
  }

  private void removeFactor() {
    int [] selRows = table.getSelectedRows();
    ArrayList<Pair<String, String>> items = new ArrayList<Pair<String, String>>();
    for (int i = 0; i < selRows.length; i++) {
      // Selected view rows are mapped to model rows through the sorter. All pairs are gathered
      // before any are removed, so removing one does not shift the indices still to be read.
      items.add(factors.get(sorter.modelIndex(selRows[i])));
    }
    factors.removeAll(items);
    tablemodel.fireTableDataChanged();
  }

  
  private class FactorTableModel extends AbstractTableModel {
    static final String NAME = "Name";
    static final String VALUE = "Value";
    
    public int getRowCount() {
      return factors.size();
    }

    public int getColumnCount() {
      return 2;
    }

    public String getColumnName(int columnIndex) {
      return columnIndex == 0 ? NAME : VALUE;
    } 
     
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      return true;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
      switch (columnIndex) {
        case 0: return factors.get(rowIndex).first;
        case 1: return factors.get(rowIndex).second;
        default: return null;
      }
    }

    public void setValueAt(Object value, int rowIndex, int columnIndex) {
      // A null edit is ignored and fires no change.
      if (value == null) {
        return;
      }
      if (columnIndex == 0) {
        if (rowIndex < factors.size()) {
          factors.set(rowIndex, Pair.create((String)value, factors.get(rowIndex).second));  
        } else {
          factors.add(Pair.create((String)value, ""));
        }         
      } else {
        factors.set(rowIndex, Pair.create(factors.get(rowIndex).first, (String)value));
      }
      // Each edit fires a full data change rather than a single-cell update.
      fireTableDataChanged();
    }
  }
}
