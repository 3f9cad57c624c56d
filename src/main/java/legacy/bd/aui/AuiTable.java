/*
 * Wraps a TableModel in a JXTable sorted by a TableSorter and builds an evaluation context for the
 * model's annotated methods. initializeContext registers nodes for the selection, row and column
 * order and the last right-clicked cell, and each is invalidated by a matching Swing listener. The
 * model's tests sit in a child context. The model's actions are grouped by ui key into the button
 * bar, the cell popup and the column-header popup, with their enabled state following their
 * applicability nodes. Left clicks go to the CellClickListener matched by the column header text.
 */
package legacy.bd.aui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import legacy.bd.ui.BdColumnControl;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.table.TableSorter;
import legacy.bd.util.Array;
import legacy.bd.util.Fun;
import legacy.bd.util.Literals;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.table.TableColumnExt;

public class AuiTable extends JPanel {

  /**
   * These are the context keys under which this table publishes its nodes; action and test methods
   * name them in inputs or applicable.
   */
  public final static String COL = "column";

  public final static String ROW = "row";

  public final static String SELECTED_ROWS = "selectedRows";

  public final static String SELECTED_COLS = "selectedCols";

  public final static String ORDERED_ROWS = "orderedRows";

  public final static String ORDERED_COLS = "orderedCols";

  public final static String ANY_SELECTED = "anySelected";

  public final static String ONE_SELECTED = "oneSelected";

  /**
   * These are the ui values that AuiUtil.createActions groups actions by, and each one selects a
   * place where its actions appear.
   */
  public final static String COL_HEADER_MENU = "colHeaderMenu";

  public final static String CELL_MENU = "cellMenu";

  public final static String BUTTON_BAR = "buttonBar";

  private TableModel underlyingModel;

  private TableSorter sorter;

  protected JXTable table;

  /**
   * Holds the model's actions keyed by ActionDesc.ui; a key missing from the map means that place
   * has no actions.
   */
  private Map<String, List<AuiAction>> actions;

  /**
   * Holds the built-in nodes and the "true" constant, and is the parent of fullContext.
   */
  private AuiContext standardContext;

  /**
   * A child of standardContext that adds the model's tests; actions resolve keys here, so a test
   * name shadows a built-in key of the same name.
   */
  private AuiContext fullContext;

  /**
   * Listeners are checked in the order added, and only the first whose column name matches the
   * clicked header is notified.
   */
  private ArrayList<CellClickListener> cellClickListeners;

  /**
   * The rest of the class converts rows through the given sorter, so an override should build its
   * table on that sorter.
   */
  protected JXTable createTable(TableSorter sorter) {
    JXTable table = new JXTable(sorter);
    table.addHighlighter(HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER));
    return table;
  }

  public AuiTable(TableModel model) {
    this(model, new JComponent[0]);
  }

  public AuiTable(TableModel model, JComponent[] accessories) {
    super();
    underlyingModel = model;
    sorter = new TableSorter(underlyingModel);
    table = createTable(sorter);
    table.setAutoResizeMode(JXTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
    // JXTable's own sorting is off, so view rows map to model rows only through sorter.modelIndex,
    // and the sorter is handed the table header.
    table.setSortable(false);
    sorter.setTableHeader(table.getTableHeader());
    // The context must exist before createActions, because each action's setContext looks up its
    // applicable key in fullContext, and an unknown key throws.
    initializeContext();
    actions = AuiUtil.createActions(model, fullContext);
    cellClickListeners = new ArrayList<CellClickListener>(2);
    table.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        int viewColumn = table.getColumnModel().getColumnIndexAtX(e.getX());
        int viewRow = table.rowAtPoint(e.getPoint());
        // getColumnIndexAtX and rowAtPoint return -1 outside the cells, so a click in empty space
        // below the rows does nothing.
        if (viewRow >= 0 && viewColumn >= 0) {
          if (UIUtil.isRightClick(e)) {
            // The clicked cell is stored first, so the popup actions' applicability and inputs see
            // this cell.
            updateClickVars(viewRow, viewColumn);
            List<AuiAction> cellActions = actions.get(CELL_MENU);
            showContextMenu(cellActions, e);
          } else {
            // e.getX() is in table coordinates; notifyCelClick turns it into a position within the
            // clicked column.
            notifyCelClick(viewColumn, viewRow, e.getX());
          }
        }
      }

    });
    table.getTableHeader().addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        JTableHeader h = (JTableHeader) e.getSource();
        TableColumnModel columnModel = h.getColumnModel();
        int viewColumn = columnModel.getColumnIndexAtX(e.getX());
        if (viewColumn != -1) {
          if (UIUtil.isRightClick(e)) {
            // Row -1 marks a header click, so row-based tests can tell it apart from a cell click.
            updateClickVars(-1, viewColumn);
            List<AuiAction> columnActions = actions.get(COL_HEADER_MENU);
            showContextMenu(columnActions, e);
          }
        }

      }
    });
    // A very large preferred viewport makes the scroll pane ask for as much room as its container
    // gives.
    table.setPreferredScrollableViewportSize(new Dimension(10000, 10000));
    table.setColumnControl(getColumnControl());
    table.setColumnControlVisible(true);
    setLayout(new BorderLayout());
    add(new JScrollPane(table), BorderLayout.CENTER);
    List<AuiAction> buttonActions = actions.get(BUTTON_BAR);
    // The list is null when the model declares no buttonBar actions; then neither the buttons nor
    // the accessories are added.
    if (buttonActions != null) {
      addListeners(buttonActions);
      JPanel buttons = UIUtil.createActionPanel(buttonActions.toArray(new Action[] {}), accessories, false, 4);
      buttons.setOpaque(false);
      add(buttons, BorderLayout.NORTH);
    }
    table.requestFocus();
  }

  /**
   * Maps a view row through the sorter; for example, if sorting puts model row 3 first, view row 0
   * gives 3.
   */
  public int viewToModel(int selRow) {
    return sorter.modelIndex(selRow);
  }

  /**
   * Pins the column at exactly width pixels by giving it the same min, preferred and max width and
   * turning resizing off; column is a view index.
   */
  public static void setFixedColumnWidth(JXTable table, int column, int width) {
    TableColumnExt tc = table.getColumnExt(column);
    tc.setMinWidth(width);
    tc.setPreferredWidth(width);
    tc.setMaxWidth(width);
    tc.setResizable(false);
  }

  public void setFixedColumnWidth(int column, int width) {
    TableColumnExt tc = table.getColumnExt(column);
    tc.setMinWidth(width);
    tc.setPreferredWidth(width);
    tc.setMaxWidth(width);
    tc.setResizable(false);
  }

  protected BdColumnControl getColumnControl() {
    return new BdColumnControl(table);
  }

  /**
   * Looks up each applicable key other than "true" and discards the result, so an unknown key
   * throws IllegalArgumentException here.
   */
  private void addListeners(List<AuiAction> actions) {
    for (AuiAction action : actions) {
      if (!action.info().applicable().equals(ActionDesc.TRUE)) {
        fullContext.get(action.info().applicable());
      }
    }
  }

  /**
   * The order matters here. createTests resolves each test's inputs at once through fullContext,
   * so it only sees keys already in standardContext. The tests are defined last, so no test can
   * name another test as an input.
   */
  private void initializeContext() {
    standardContext = new AuiContext(null);
    // This key backs the default applicable value, so isApplicable works for actions that are
    // always applicable.
    standardContext.define(Literals.map(Literals.t(ActionDesc.TRUE, EvaluationNode.constant(Boolean.TRUE))));
    standardContext.define(createRowItems());
    standardContext.define(createColumnItems());
    standardContext.define(createMouseItems());
    fullContext = new AuiContext(standardContext);
    final Map<String, EvaluationNode> tests = AuiUtil.createTests(underlyingModel, fullContext);
    // Any model event invalidates every test together, whichever rows or columns changed.
    underlyingModel.addTableModelListener(new TableModelListener() {
      public void tableChanged(TableModelEvent e) {
        EvaluationNode.invalidate(tests.values());
      }
    });
    fullContext.define(tests);
  }

  private Map<String, EvaluationNode> createRowItems() {
    // Each node reads the table only when evaluated. The selection listener below invalidates the
    // three selection nodes on every change, and orderedRows is invalidated on every event the
    // sorter fires.
    SFun anySelectedF = new SFun() {
      protected Object value() {
        return Boolean.valueOf(table.getSelectedRowCount() > 0);
      }
    };
    final EvaluationNode anySelected = EvaluationNode.fun(anySelectedF);

    SFun oneSelectedF = new SFun() {
      protected Object value() {
        return Boolean.valueOf(table.getSelectedRowCount() == 1);
      }
    };
    final EvaluationNode oneSelected = EvaluationNode.fun(oneSelectedF);
    SFun selectedRowsF = new SFun() {
      protected Object value() {
        // Gives the model indices of the selected view rows; for example, view rows {0,2} with
        // sorted model order [3,1,0] give {3,0}.
        return viewToModelRows(table.getSelectedRows());
      }
    };
    final EvaluationNode selectedRows = EvaluationNode.fun(selectedRowsF);
    table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        invalidate(anySelected, oneSelected, selectedRows);
      }
    });
    SFun orderedRowsF = new SFun() {
      protected Object value() {
        // Gives the model rows in displayed order, built from an index array of the sorter's row
        // count passed through the sorter.
        return viewToModelRows(Array.indArray(sorter.getRowCount()));
      }
    };
    final EvaluationNode orderedRows = EvaluationNode.fun(orderedRowsF);
    sorter.addTableModelListener((new TableModelListener() {
      public void tableChanged(TableModelEvent e) {
        invalidate(orderedRows);
      }
    }));
    return Literals.map(Literals.t(ANY_SELECTED, anySelected), Literals.t(ONE_SELECTED, oneSelected),
        Literals.t(SELECTED_ROWS, selectedRows), Literals.t(ORDERED_ROWS, orderedRows));
  }

  private Map<String, EvaluationNode> createColumnItems() {
    // orderedColumns maps the view columns to model columns and is invalidated when columns are
    // added, moved or removed; margin changes leave the order unchanged.
    SFun orderedColsF = new SFun() {
      protected Object value() {
        return viewToModelCols(Array.indArray(table.getColumnCount()));
      }
    };
    final EvaluationNode orderedColumns = EvaluationNode.fun(orderedColsF);
    Fun<Object[], Object> selectedColsF = new Fun<Object[], Object>() {
      public Object eval(Object[] input) {
        // With cell selection on, the result is the selected columns as model indices. Otherwise
        // the result is input[0], the value of orderedColumns, so every column counts as selected.
        if (table.getCellSelectionEnabled()) {
          return viewToModelCols(table.getSelectedColumns());
        } else {
          return input[0];
        }
      }
    };
    final EvaluationNode selectedColumns = EvaluationNode.fun(selectedColsF,
        Literals.list(new EvaluationNode[] { orderedColumns }));
    table.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
      public void columnAdded(TableColumnModelEvent e) {
        invalidate(orderedColumns);
      }

      public void columnMarginChanged(ChangeEvent e) {
      }

      public void columnMoved(TableColumnModelEvent e) {
        invalidate(orderedColumns);
      }

      public void columnRemoved(TableColumnModelEvent e) {
        invalidate(orderedColumns);
      }

      public void columnSelectionChanged(ListSelectionEvent e) {
        invalidate(selectedColumns);
      }
    });

    return Literals.map(Literals.t(ORDERED_COLS, orderedColumns), Literals.t(SELECTED_COLS, selectedColumns));
  }

  private Map<String, EvaluationNode> createMouseItems() {
    // Integer.MIN_VALUE differs from -1 and from every valid index, so it can be told apart from
    // any stored click.
    EvaluationNode rowNode = EvaluationNode.var(new Integer(Integer.MIN_VALUE));
    EvaluationNode colNode = EvaluationNode.var(new Integer(Integer.MIN_VALUE));
    return Literals.map(Literals.t(ROW, rowNode), Literals.t(COL, colNode));
  }

  /**
   * Stores the model row and column of the clicked cell (-1 when not
   * applicable) in the row and column variables.
   */
  private void updateClickVars(int viewRow, int viewCol) {
    // Converts to model indices through the column model and the sorter, and -1 passes through
    // unchanged.
    int column = viewCol == -1 ? -1 : table.getColumnModel().getColumn(viewCol).getModelIndex();
    int row = viewRow == -1 ? -1 : sorter.modelIndex(viewRow);
    // The casts need these keys to stay var nodes; a test named "row" or "column" in fullContext
    // would shadow them and the cast would throw.
    EvaluationNode colNode = fullContext.get(COL);
    EvaluationNode rowNode = fullContext.get(ROW);
    ((EvaluationNode.VarNode) colNode).setNextValue(column);
    ((EvaluationNode.VarNode) rowNode).setNextValue(row);
    // Both nodes are invalidated in one call after both values are set.
    EvaluationNode.invalidate(Literals.set(new EvaluationNode[] { rowNode, colNode }));
  }

  private void invalidate(EvaluationNode... nodes) {
    EvaluationNode.invalidate(Arrays.asList(nodes));
  }

  public int[] viewToModelCols(int[] vals) {
    int[] result = new int[vals.length];
    for (int i = 0; i < result.length; i++) {
      result[i] = table.convertColumnIndexToModel(vals[i]);
    }
    return result;
  }

  public int[] viewToModelRows(int[] vals) {
    int[] result = new int[vals.length];
    for (int i = 0; i < result.length; i++) {
      result[i] = sorter.modelIndex(vals[i]);
    }
    return result;
  }

  /**
   * Adapts a no-argument value() to Fun by ignoring the inputs, for nodes built without children.
   */
  private abstract static class SFun implements Fun<Object[], Object> {
    protected abstract Object value();

    public Object eval(Object[] input) {
      return value();
    }
  }

  /**
   * Rebinds each action to fullContext on every show and adds only those that are currently
   * applicable; the menu is shown even if none qualify. A null list, meaning no actions for that
   * ui key, shows nothing.
   */
  private void showContextMenu(List<AuiAction> contextActions, MouseEvent evt) {
    if (contextActions != null) {
      JPopupMenu popup = new JPopupMenu();
      for (AuiAction action : contextActions) {
        action.setContext(fullContext);
        if (action.isApplicable()) {
          JMenuItem item = new JMenuItem(action);
          popup.add(item);
        }
      }

      popup.setBorderPainted(true);
      popup.show((Component) evt.getSource(), evt.getX(), evt.getY());
    }
  }

  public void setCellRenderer(Class cl, TableCellRenderer renderer) {
    table.setDefaultRenderer(cl, renderer);
  }

  /**
   * columnListened is compared case-insensitively with the clicked column's header text. clickedAt
   * receives the model row and the click's fraction of the column width, counted from its left
   * edge.
   */
  public static abstract class CellClickListener {
    private String columnListened;

    public CellClickListener(String columnListened) {
      this.columnListened = columnListened;
    }

    public abstract void clickedAt(int row, float percentWidth);
  }

  /**
   * Gives clients direct access to the underlying JXTable, e.g. to install
   * custom renderers on specific columns.
   */
  public JXTable getTable() {
    return table;
  }

  public void addCellClickListener(CellClickListener listener) {
    this.cellClickListeners.add(listener);
  }

  /**
   * Sums the widths of the view columns left of the clicked one to find its left edge. For
   * example, widths 100 and 80 and a click at x 150 in column 1 give start 100, colPos 50 and
   * fraction 50/80 = 0.625.
   */
  private void notifyCelClick(int viewColumn, int viewRow, int tablePos) {
    TableColumnModel colModel = table.getColumnModel();
    String modelColumn = colModel.getColumn(viewColumn).getHeaderValue().toString();
    CellClickListener matched = null;
    for (CellClickListener listener : cellClickListeners) {
      if (listener.columnListened.equalsIgnoreCase(modelColumn)) {
        matched = listener;
        break;
      }
    }
    if (matched != null) {
      int start = 0;
      for (int i = 0; i < viewColumn; i++) {
        start += colModel.getColumn(i).getWidth();
      }
      int colPos = tablePos - start;
      int width = colModel.getColumn(viewColumn).getWidth();
      matched.clickedAt(sorter.modelIndex(viewRow), ((float) colPos) / width);
    }
  }
}
