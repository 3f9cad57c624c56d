/*
 * Shows a project's samples in a sortable table with a checked flag in column 0, a sample-name
 * column and one column per factor, plus a toolbar, column-header actions and a count line. The
 * table model comes from the project's sample data model and is wrapped by a TableSorter, which is
 * also the JXTable's model, so each view row must be mapped through sorter.modelIndex before a
 * sample is read or written. Factor edits such as add, delete, load, paste, set value and distance
 * factors go to the sample data model or table model. Structural changes are followed by a save,
 * fireTableStructureChanged and doLayout. A model listener keeps the count labels, the View action
 * and the per-column header actions in step with every model change.
 */
package legacy.bd.nexpr.ui;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.text.JTextComponent;

import legacy.bd.math.datamatrix.DataMatrix;
import legacy.bd.math.datamatrix.DefaultDataMatrix;
import legacy.bd.nexcommon.annotations.AnnotationMap;
import legacy.bd.nexcommon.enrichment.FactorEnrichment;
import legacy.bd.nexcommon.enrichment.FactorEnrichmentClusterEntry;
import legacy.bd.nexcommon.ui.FactorEnrichmentDialog;
import legacy.bd.nexcommon.ui.FactorEnrichmentState;
import legacy.bd.nexcommon.ui.KaplanMeierPlot;
import legacy.bd.nexpr.NexprProject;
import legacy.bd.nexpr.NexusExpPane;
import legacy.bd.nexpr.data.NexprFactoredSamples;
import legacy.bd.nexpr.model.Sample;
import legacy.bd.nexpr.model.SampleTableModel;
import legacy.bd.nexpr.settings.NexprSettings;
import legacy.bd.nexpr.ui.results.computedcolumns.ComputedColumn;
import legacy.bd.nexpr.ui.results.computedcolumns.CoxRegressionColumnDescriptor;
import legacy.bd.ui.BdColumnControl;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.FileUtil;
import legacy.bd.ui.JXTableState;
import legacy.bd.ui.ScrollablePopup;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.ui.UIClient;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.table.TableSorter;
import legacy.bd.util.Array;
import legacy.bd.util.Comparators;
import legacy.bd.util.CompletionException;
import legacy.bd.util.IntList;
import legacy.bd.util.Pair;
import legacy.bd.util.StringUtil;
import legacy.bd.util.TabbedReader;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.table.TableColumnExt;

public class SampleDataPanel extends JPanel
{
  /**
   * Label prefixes; the count is appended as a number, giving text such as "No. of samples: 12".
   */
  private static final String SAMPLE_COUNT_STR = "No. of samples: ";
  private static final String SEL_SAMPLE_COUNT_STR = "No. of selected samples: ";

  private JXTable table;
  private SampleTableModel tableModel;

  /**
   * Sits between tableModel and the JXTable, so view row indexes are not model row indexes and
   * must go through modelIndex.
   */
  private TableSorter sorter;

  private NexprProject currentProject;

  private JLabel sampleCountLabel, selSampleCountLabel;

  private JScrollPane scrollPane;

  /**
   * The list of column-specific actions.
   */
  private List<Action> colActionList;

  /**
   * One instance is handed to every FactorEnrichmentDialog opened from this panel, instead of a
   * new state per dialog.
   */
  private FactorEnrichmentState feState;

  /**
   * Set by the first doLayout so the columns are packed only once; later layout passes leave
   * column widths alone.
   */
  private boolean rescaled;

  /**
   * The object that controls persistent table configurations.
   */
  private JXTableState tableColumnsState;

  /**
   * feState and tableColumnsState must be assigned before initComponents, which applies the stored
   * column state to the table it creates.
   */
  public SampleDataPanel(NexprProject currentProject)
  {
    this.currentProject = currentProject;
    this.feState = new FactorEnrichmentState();
    this.tableColumnsState = currentProject.settings().getSamplesTableState();
    initComponents();
  }

  /**
   * Builds the toolbar, table, column control, listeners and count labels. The model listener uses
   * the count labels, which are only created near the end of this method, so the model must not
   * fire events while this method is still running.
   */
  private void initComponents()
  {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    Action loadAction = new AbstractAction("Load Factors")
    {
      public void actionPerformed(ActionEvent evt)
      {
        loadFactors();
      }
    };

    final Action viewAction = new AbstractAction("View")
    {
      public void actionPerformed(ActionEvent evt)
      {
        // Passes the checked samples in current sort order, not the rows highlighted in the table.
        NexusExpPane.currentInstance().showHeatMap(getCheckedSamples());
      }
    };

    Action selectAction = new AbstractAction("Select")
    {
      public void actionPerformed(ActionEvent evt)
      {
        peformSelect();
      }
    };

    Action addFactorAction = new AbstractAction("Add Factor")
    {
      public void actionPerformed(ActionEvent evt)
      {
        addFactor();
      }
    };
    
    Action calcDistancesAction = new AbstractAction("Calc Distances")
    {
      public void actionPerformed(ActionEvent evt)
      {
        calcDistances();
      }
    };

    add(UIUtil.createActionPanel(new Action[] { loadAction, viewAction,
        selectAction, addFactorAction,calcDistancesAction }, false, 4));

    // The table model belongs to the project's sample data model and is shared with it, not
    // created here.
    tableModel = currentProject.getSampleDataModel().tableModel();
    sorter = new TableSorter(tableModel);
    sorter.setColumnComparator(String.class, Comparators.ADAPTIVE_COMPARATOR);
    // Sort order changes are reported back to the sample data model.
    sorter.addSortOrderChangeListener(currentProject.getSampleDataModel().getSortOrderChangeListener());

    colActionList = new ArrayList<Action>();
    // These action fields are set by field initializers, which Java runs before the constructor
    // body, so they are non-null at this point.
    colActionList.add(deleteFactorAction);
    colActionList.add(renameFactorAction);
    colActionList.add(feAction);
    colActionList.add(kmPlotAction);
    colActionList.add(selectFromFileUsingFactorAction);

    table = new JXTable(sorter);

    // Double columns get an editor that returns the typed text, so setValueAt on the model
    // receives a String for those cells.
    FlexibleNumberEditor ed = new FlexibleNumberEditor();
    table.setDefaultEditor(Double.class, ed);

    table.setAutoResizeMode(JXTable.AUTO_RESIZE_OFF);
    // JXTable's own sorting is turned off because sorting is done by the TableSorter, which is
    // attached to the header on the next line.
    table.setSortable(false);
    ((TableSorter) table.getModel()).setTableHeader(table.getTableHeader());

    table.setHighlighters(new Highlighter[] { HighlighterFactory
        .createSimpleStriping(HighlighterFactory.QUICKSILVER) });

    // The listener is on the sorter, the table's model, so it runs after every change the sorter
    // passes on, including structure changes.
    table.getModel().addTableModelListener(new TableModelListener()
    {
      public void tableChanged(TableModelEvent e)
      {
        sampleCountLabel.setText(SAMPLE_COUNT_STR + tableModel.getRowCount());
        // Counts the samples flagged as selected in the model, which is the checkbox state and not
        // the table's row selection.
        int selSampleCnt = tableModel.getSelectedSamples().size();
        selSampleCountLabel.setText(SEL_SAMPLE_COUNT_STR + selSampleCnt);
        viewAction.setEnabled(selSampleCnt > 0);
        updateColumnActions();
      }
    });

    // Restores the stored column configuration onto the new table before any column control or
    // listeners are added.
    tableColumnsState.applyStateToTable(table, null);

    // Accepts only file lists. Each dropped file is loaded as a factor file, one after another in
    // list order.
    table.setDropTarget(new DropTarget()
    {
      public void drop(DropTargetDropEvent dtde)
      {
        try
        {
          Transferable t = dtde.getTransferable();
          if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
          {
            dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
            List<File> fileList = (List<File>) t
                .getTransferData(DataFlavor.javaFileListFlavor);
            // The drop is marked complete before any file is loaded, so an exception from
            // loadFactors does not turn into a rejected drop.
            dtde.getDropTargetContext().dropComplete(true);

            for (File f : fileList)
            {
              System.out.println("Loading sample descriptor file: "
                  + f.getName());
              loadFactors(f);
            }
          } else
          {
            dtde.rejectDrop();
          }

        } catch (UnsupportedFlavorException ex)
        {
          // Unsupported flavor and I/O errors while reading the transfer both reject the drop.
          dtde.rejectDrop();
        } catch (IOException ex)
        {
          dtde.rejectDrop();
        }
      }
    });

    BdColumnControl colCnt = new BdColumnControl(table)
    {
      // Filled by getColumnVisibilityActions and read by the Factor Visibility action. It stays
      // null until that method has split the actions at least once.
      private List<ColumnVisibilityAction> factorVisibilities;

      @Override
      protected List<CheckedAction> userStateActions()
      {
        CheckedAction allowSel = new CheckedAction(
            "Allow Column Selection")
        {
          @Override
          public void selectionChanged(boolean selected)
          {
            table.setColumnSelectionAllowed(selected);
          }
        };

        ArrayList<CheckedAction> actions = new ArrayList<CheckedAction>();
        actions.add(allowSel);
        return actions;
      }

      @Override
      protected List<ColumnVisibilityAction> getColumnVisibilityActions()
      {
        List<ColumnVisibilityAction> orig = super
            .getColumnVisibilityActions();
        // When the base control offers fewer visibility actions than the model has columns, its
        // list is returned as is and factorVisibilities keeps its previous contents.
        if (orig.size() < tableModel.getColumnCount()) return orig;

        int factCount = currentProject.getSampleDataModel().getFactorCount();
        factorVisibilities = new ArrayList<ColumnVisibilityAction>(factCount);

        List<ColumnVisibilityAction> returned = new ArrayList<ColumnVisibilityAction>(orig
            .size()
            - factCount);
        // Factor columns move to the separate popup and the other columns stay in the normal menu.
        // For example, if hasFactor is true only for Age and Stage, the menu lists the checkbox
        // and sample columns while Age and Stage go into factorVisibilities.
        for (ColumnVisibilityAction action : orig)
        {
          if (currentProject.getSampleDataModel().hasFactor(action.getName()))
          {
            factorVisibilities.add(action);
          } else
          {
            returned.add(action);
          }
        }
        return returned;
      }

      @Override
      protected List<Action> userStatelessActions()
      {
        ArrayList<Action> act = new ArrayList<Action>(1);

        Action sortFactors = new AbstractAction("Order Factor Columns")
        {
          public void actionPerformed(ActionEvent e)
          {
            // The argument 2 lines up with updateColumnActions, which also treats the first two
            // columns as non-factor columns. updateFromTable then stores the new order.
            tableColumnsState.orderFactorColumns(2);
            tableColumnsState.updateFromTable();
          }
        };

        Action factorVisAction = new AbstractAction("Factor Visibility")
        {
          public void actionPerformed(ActionEvent e)
          {
            // Nothing is shown until getColumnVisibilityActions has run and found at least one
            // factor column.
            if (factorVisibilities == null || factorVisibilities.isEmpty())
              return;

            final ArrayList<BdColumnControl.VisibilityWrapper> wrappers = new ArrayList<BdColumnControl.VisibilityWrapper>(
                factorVisibilities.size());
            ScrollablePopup popup = new ScrollablePopup()
            {
              // Checked items in the popup are copied to the column visibility wrappers only when
              // the popup is closed with done set; otherwise every column keeps its visibility.
              public void closed(boolean done)
              {
                if (done)
                {
                  for (BdColumnControl.VisibilityWrapper wrapper : wrappers)
                    wrapper.setSelected(isScrollableItemSelected(wrapper));
                }
                super.closed(done);
              }
            };

            popup.setSortable(true);
            for (ColumnVisibilityAction action : factorVisibilities)
            {
              BdColumnControl.VisibilityWrapper wrapper = new BdColumnControl.VisibilityWrapper(
                  action);
              popup.addScrollableItem(wrapper, action.isSelected());
              wrappers.add(wrapper);
            }

            popup.showSelection(table.getColumnControl(), "Factor Visibility");
            tableColumnsState.updateFromTable();
          }
        };

        act.add(sortFactors);
        act.add(factorVisAction);

        return act;
      }
    };

    table.setColumnControlVisible(true);
    table.setColumnControl(colCnt);

    table.addKeyListener(new KeyAdapter()
    {
      @Override
      public void keyPressed(KeyEvent e)
      {
        // Ctrl+V pastes clipboard lines into the selected factor column.
        if (e.VK_V == e.getKeyCode() && e.isControlDown())
          pasteColumnData();
      }
    });

    table.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        // The factor value menu needs column selection turned on through the Allow Column
        // Selection item, exactly one selected column, at least one selected row and a right
        // click.
        if (table.getColumnSelectionAllowed()
            && table.getSelectedColumnCount() == 1
            && table.getSelectedRowCount() > 0 && UIUtil.isRightClick(e))
        {
          int selCol = table.getSelectedColumn();
          String columnName = table.getColumnExt(selCol).getIdentifier()
              .toString();
          // Columns that are not factors get no popup.
          if (!tableModel.isFactor(columnName)) return;

          JPopupMenu pMenu = new JPopupMenu();
          pMenu.add(new AbstractAction("Set Value")
          {
            public void actionPerformed(ActionEvent evt)
            {
              // Asks for a value; clearing writes an empty string instead.
              setFactorValue(false);
            }
          });
          pMenu.add(new AbstractAction("Clear Value")
          {
            public void actionPerformed(ActionEvent evt)
            {
              setFactorValue(true);
            }
          });

          pMenu.show(e.getComponent(), e.getX(), e.getY());
        }
      }
    });

    List<Action> actions = new ArrayList<Action>();
    actions.add(new AbstractAction("Export Selected Samples")
    {
      public void actionPerformed(ActionEvent evt)
      {
        exportSelectionToFile();
      }
    });
    actions.add(new AbstractAction("Select From File")
    {
      public void actionPerformed(ActionEvent evt)
      {
        setSelectionFromFile();
      }
    });
    // Header actions for column 0, the checkbox column, export or set the checked samples through
    // files.
    sorter.addColumnActions(0, actions, null);

    scrollPane = new JScrollPane(table);
    add(scrollPane);

    Box hbox = Box.createHorizontalBox();
    selSampleCountLabel = new JLabel(SEL_SAMPLE_COUNT_STR
        + tableModel.getRowCount());
    hbox.add(selSampleCountLabel);
    hbox.add(Box.createHorizontalGlue());
    sampleCountLabel = new JLabel(SAMPLE_COUNT_STR + tableModel.getRowCount());
    hbox.add(sampleCountLabel);
    add(hbox);

    // Attaches the header actions once at startup, since the model listener only does this when a
    // model event arrives.
    updateColumnActions();
  }

  @Override
  public void doLayout()
  {
    // Packs the columns on the first layout pass only, once the table has content to measure.
    if (!rescaled)
    {
      strictRescaleColumns();
      rescaled = true;
    }
    super.doLayout();
  }

  /**
   * Scrolling-free column width pack.
   */
  private void strictRescaleColumns()
  {
    // Horizontal scrolling is turned off during the pack and turned back on afterwards.
    table.setHorizontalScrollEnabled(false);
    table.packAll();
    table.setHorizontalScrollEnabled(true);
  }

  /**
   * @param clear Set this to <code>true</code> to clear the value.
   */
  private void setFactorValue(boolean clear)
  {
    // An empty string marks a cleared value; a user-entered value that is blank after trimming
    // cancels the whole operation.
    String factorValue = "";
    if (!clear)
    {
      factorValue = UIClient.getInstance().inputDialog("Factor Value", null);
      if (factorValue == null || "".equals(factorValue.trim())) return;
    }

    // Selected view rows are turned into model rows before the samples are looked up.
    int[] selModelRowInds = getSelectedModelIndexes();

    List<Sample> selected = new ArrayList<Sample>(selModelRowInds.length);
    for (int i = 0; i < selModelRowInds.length; i++)
      selected.add(tableModel.getSample(selModelRowInds[i]));

    // The mouse listener only offers this menu when exactly one column is selected. Its view
    // position is converted to a model column index before the factor name is looked up.
    int columnIndex = table.getColumnExt(table.getSelectedColumn())
        .getModelIndex();
    String factorName = tableModel.getColumnName(columnIndex);

    tableModel.setFactorValue(selected, factorName, factorValue);
  }

  private void loadFactors()
  {
    // Cancelling the file chooser does nothing. Otherwise the file's folder becomes the current
    // directory for later choosers.
    File file = FileUtil.specifyFile(SwingxUIClient.getFrame());
    if (file == null) return;
    FileUtil.setCurrentDir(file.getParentFile());
    loadFactors(file);
  }

  /**
   * Adds an empty factor to the factors list.
   */
  private void addFactor()
  {
    String retval = JOptionPane.showInputDialog(SwingxUIClient.getFrame(), "Factor Name");
    // The name is trimmed. A null or blank result cancels, and the trimmed text becomes the factor
    // name.
    if (retval == null || (retval = retval.trim()).length() == 0) return;

    // A duplicate name raises a CompletionException and the model is left unchanged.
    if (currentProject.getSampleDataModel().hasFactor(retval))
      throw new CompletionException("Factor \"" + retval + "\" already exists.");

    currentProject.getSampleDataModel().addFactor(retval);
    saveSampleData();
    // Rebuilds the table columns so the new factor column appears. The following doLayout does not
    // repack, because rescaled is already true.
    tableModel.fireTableStructureChanged();
    doLayout();
  }

  private void loadFactors(File file)
  {
    tableModel.loadFactors(file);
    // Loading goes only through the table model. No save is done here, unlike addFactor.
    validate();
  }

  /**
   * Performs the select action.
   */
  private void peformSelect()
  {
    // Marks the rows highlighted in the table as selected samples in the model.
    tableModel.setSelected(getSelectedModelIndexes());
  }

  private void saveSampleData()
  {
    currentProject.getSampleDataModel().save();
  }

  /**
   * Returns the selected model indexes.
   */
  private int[] getSelectedModelIndexes()
  {
    // Keeps the order of the view selection. For example, if view rows 0 and 2 map to model rows 5
    // and 1, the result is [5, 1].
    int[] selectedRows = table.getSelectedRows();
    int[] modelIndexes = new int[selectedRows.length];
    int i = 0;
    for (int row : selectedRows)
    {
      modelIndexes[i++] = sorter.modelIndex(row);
    }
    return modelIndexes;
  }

  /**
   * Walks the rows in view order, so the list follows the current sort rather than model order.
   */
  public List<Sample> getCheckedSamples()
  {
    List<Sample> result = new ArrayList<Sample>();
    for (int i = 0; i < sorter.getRowCount(); i++)
    {
      int mi = sorter.modelIndex(i);
      Sample s= tableModel.getSample(mi);
      if(s.isSelected())
        result.add(s);
    }
    return result;
  }

  /**
   * Returns the sample table model.
   */
  public SampleTableModel getSampleTableModel()
  {
    return tableModel;
  }

  // =============Actions for the table's column headers ==================

  private Action deleteFactorAction = new AbstractAction("Delete")
  {
    public void actionPerformed(ActionEvent evt)
    {
      int retval = UIClient.getInstance().displayChoice(
          "Are you sure, you want to delete this factor?", "Question",
          new String[] { "Yes", "No" });
      // displayChoice returns the index of the chosen option. Only 0, the Yes button, goes on; any
      // other value aborts.
      if (retval != 0) return;
      // The column index is read from the action's "ColumnIndex" value and used as a model column
      // index.
      int columnIndex = (Integer) this.getValue("ColumnIndex");
      // The column is dropped from the sorter's sort keys before the factor and its column are
      // removed.
      sorter.removeSortingColumn(columnIndex);

      // The name must be read before removeFactor, because afterwards this index no longer refers
      // to the same column.
      String columnName = tableModel.getColumnName(columnIndex);
      currentProject.getSampleDataModel().removeFactor(columnName);
      saveSampleData();
      tableModel.fireTableStructureChanged();
      doLayout();
    }
  };

  private Action renameFactorAction = new AbstractAction("Rename")
  {
    public void actionPerformed(ActionEvent e)
    {
      int columnIndex = (Integer) this.getValue("ColumnIndex");
      String oldFactorName = tableModel.getColumnName(columnIndex);

      String newFactorName = UIClient.getInstance().inputDialog("Specify factor name", oldFactorName);

      // A null, blank or unchanged name cancels. A non-blank name is passed on without trimming.
      if (newFactorName == null || "".equals(newFactorName.trim())
        || oldFactorName.equals(newFactorName))
      {
        return;
      }
      currentProject.getSampleDataModel().renameFactor(oldFactorName, newFactorName);
    }
  };

  /**
   * Performs the kaplan-meier plot.
   */
  private Action kmPlotAction = new AbstractAction("KM-Plot")
  {
    public void actionPerformed(ActionEvent evt)
    {
      int colIndex = (Integer) this.getValue("ColumnIndex");
      performKMPlot(colIndex);
    }
  };

  /**
   * Performs the Cox regression.
   */
  private Action coxRegressionAction = new  AbstractAction("Cox Regression")
  {
    public void actionPerformed(ActionEvent evt)
    {
      int colIndex = (Integer) this.getValue("ColumnIndex");
      performCoxRegression(colIndex);
    }
  };

  private void performCoxRegression(int colIndex)
  {
    String factorName = tableModel.getColumnName(colIndex);

    // The calculation yields two computed columns, and both are added to the project.
    Pair<ComputedColumn, ComputedColumn> coxColumns = CoxRegressionColumnDescriptor
      .calculate(factorName);

    currentProject.computedColumns().addColumn(coxColumns.first);
    currentProject.computedColumns().addColumn(coxColumns.second);
  }

  /**
   * Performs the KM-plot.
   *
   * @param colIndex The column index, on which to perform the KM-plot.
   */
  private void performKMPlot(int colIndex)
  {
    String factorName = tableModel.getColumnName(colIndex);

    // Collects the names of checked samples in view order; model column 0 holds the Boolean
    // checked flag.
    ArrayList<String> selectedSortedSamples = new ArrayList<String>();
    for (int i = 0; i < sorter.getRowCount(); i++)
    {
      // if the sample is checked
      if ((Boolean) sorter.getValueAt(i, 0))
      {
        selectedSortedSamples.add(((String) sorter.getValueAt(i, SampleTableModel.SAMPLE_COL_IND)));
      }
    }

    // With no checked samples, no plot is made.
    if (selectedSortedSamples.isEmpty()) return;

    NexprFactoredSamples factoredSamples = new NexprFactoredSamples(
      currentProject, factorName, selectedSortedSamples);

    // The plot opens only if testEventFactor accepts the factor; otherwise nothing is shown.
    if (KaplanMeierPlot.testEventFactor(factoredSamples, "KM-Plot"))
    {
      KaplanMeierPlot plot = new KaplanMeierPlot(factoredSamples,
        NexprSettings.currentSettings().imageSavingOptions(), NexprSettings
          .currentSettings());
      plot.setSize(500, 500);
      plot.setLocation(DialogUtil.getCenteredDialogLocation(plot));
      plot.setVisible(true);
    }
  }

  /**
   * Factor enrichment analysis.
   */
  private Action feAction = new AbstractAction("Factor Enrichment")
  {
    public void actionPerformed(ActionEvent e)
    {
      int colIndex = (Integer) this.getValue("ColumnIndex");
      performFactorEnrichment(colIndex);
    }
  };

  /**
   * Performs the factor enrichment.
   *
   * @param colIndex The column index.
   */
  private void performFactorEnrichment(int colIndex)
  {
    String factorName = tableModel.getColumnName(colIndex);

    // Passes null instead of a sample list, unlike the KM plot, which passes only the checked
    // samples.
    NexprFactoredSamples factoredSamples = new NexprFactoredSamples(
      currentProject, factorName, null);

    FactorEnrichment fe = new FactorEnrichment(factoredSamples);

    Map<String, List<FactorEnrichmentClusterEntry>> map = fe.execute();

    FactorEnrichmentDialog dialog = new FactorEnrichmentDialog(factoredSamples,
      map, fe.getSampleCountMap(), feState);
    // The cast requires the panel's top-level ancestor to be a JFrame; any other window type would
    // throw ClassCastException.
    dialog
      .buildDialog((JFrame) getTopLevelAncestor(), 500.0);
    dialog.showDialog(true);
  }

  /**
   * Updates the actions for this column.
   */
  private void updateColumnActions()
  {
    // Rebuilds the header actions for every factor column. Mostly numeric columns get the shared
    // list plus Cox Regression and an orange tint (250, 200, 150); the others get only the shared
    // list.
    int columnCount = sorter.getColumnCount();
    List<Action> numericColumnsAction = new ArrayList<Action>();
    numericColumnsAction.addAll(colActionList);
    numericColumnsAction.add(coxRegressionAction);

    // The factor name is empty here because this object is only used to test each column through
    // mostlyNumericFactor, over all sample names.
    NexprFactoredSamples factoredSamples = new NexprFactoredSamples(
      currentProject, "", currentProject.getSampleDataModel().getSampleNames());
    // Starts at 2 to skip the checkbox column and the sample-name column.
    for (int i = 2; i < columnCount; i++)
    {
      if (factoredSamples.mostlyNumericFactor(sorter.getColumnName(i)))
        sorter.addColumnActions(i, numericColumnsAction, new Color(250, 200,
          150));
      else
        sorter.addColumnActions(i, colActionList, null);
    }
  }

  /**
   * Pastes the clipboard content into the currently selected column of the
   * table.
   */
  private void pasteColumnData()
  {
    // Each clipboard line is one cell value. The number of lines must equal the number of selected
    // rows. For example, "a\nb\n" gives two lines, so exactly two rows must be selected, and they
    // receive "a" and "b" in view selection order.
    Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
    Transferable transferable = cb.getContents(null);
    if (!transferable.isDataFlavorSupported(DataFlavor.stringFlavor))
    {
      throw new CompletionException(
        "Clipboard contents are not text and cannot be pasted in the table.");
    }

    try
    {
      TableColumnExt tc = table.getColumnExt(table.getSelectedColumn());
      String id = (String) tc.getIdentifier();
      // The column identifier must be a factor name. Otherwise the paste is refused before the
      // clipboard text is read.
      if (!currentProject.getSampleDataModel().hasFactor(id))
        throw new CompletionException(
          "Clipboard data can only be pasted into a factor column.");

      String str = (String) transferable
        .getTransferData(DataFlavor.stringFlavor);

      BufferedReader reader = new BufferedReader(new StringReader(str));

      String line = null;
      ArrayList<String> lines = new ArrayList<String>();
      while ((line = reader.readLine()) != null)
      {
        lines.add(line);
      }
      reader.close();

      int[] selRows = table.getSelectedRows();
      if (lines.size() != selRows.length)
        throw new CompletionException(
          "Clipboard data does not match the number of cells selected.\nClipboard contains "
            + lines.size()
            + " value(s) while number of cells selected is "
            + selRows.length + ".");
      int i = 0;
      for (int row : selRows)
        tableModel.setValueAt(lines.get(i++), sorter.modelIndex(row),
          tc.getModelIndex());

      // A single data-changed event after all writes refreshes the table and the counts.
      tableModel.fireTableDataChanged();

    } catch (UnsupportedFlavorException ex)
    {
      // Both clipboard read failures are reported to the user as a CompletionException with the
      // same message.
      throw new CompletionException(ex,
        "Clipboard contents could not be pasted in the table.");
    } catch (IOException ex)
    {
      throw new CompletionException(ex,
        "Clipboard contents could not be pasted in the table.");
    }
  }

  /**
   * Reads the entries from the file, selected by the user. That would be the
   * first column of a matrix file. Empty entries and lines starting with '#'
   * are skipped.
   *
   * @param toLowerCase Set this to <code>true</code> to convert the entries
   *                    to lower case.
   * @return The parsed entries.
   */
  private ArrayList<String> selectFromFileEntries(boolean toLowerCase)
  {
    ArrayList<String> entries = new ArrayList<String>();

    // A cancelled chooser yields an empty list, which every caller treats as nothing to do.
    File file = FileUtil.specifyFile(SwingxUIClient.getFrame(), true);
    if (file == null) return entries;

    try
    {
      TabbedReader reader = new TabbedReader(new FileReader(file));
      String[] line;
      while ((line = reader.getLine()) != null)
      {
        // Lines with no fields, a null or blank first field, or a first field starting with '#'
        // are skipped; only the first field of each line is kept.
        if (line.length == 0 || line[0] == null || "".equals(line[0].trim())
          || line[0].startsWith("#"))
          continue;

        // Lower-casing lets the factor-based selection compare values without regard to case.
        entries.add(toLowerCase ? line[0].toLowerCase() : line[0]);
      }

    } catch (IOException ex)
    {
      throw new CompletionException(ex);
    }

    return entries;
  }

  /**
   * Selects items using file.
   */
  private void setSelectionFromFile()
  {
    // Names are kept as written in the file, without lower-casing, before being matched against
    // the samples.
    ArrayList<String> sampleNames = selectFromFileEntries(false);
    if (sampleNames.isEmpty()) return;

    tableModel.setSelected(sampleNames);
  }

  /**
   * Exports the selected rows to a file.
   */
  private void exportSelectionToFile()
  {
    // Exports the samples flagged as selected in the model, writing one sample name per line.
    List<Sample> selectedSamples = tableModel.getSelectedSamples();
    if (selectedSamples.isEmpty())
    {
      UIClient.getInstance().displayErrorMessage("No samples have been selected.");
      return;
    }

    File file = FileUtil.checkSaveFile(SwingxUIClient.getFrame(), ".txt",
      FileUtil.TEXT_FILE_FILTER);
    if (file == null) return;

    List<String> sampleNames = new ArrayList<String>();
    for (Sample sample : selectedSamples) sampleNames.add(sample.name());

    try
    {
      FileUtil.writeLines(file, sampleNames);
    } catch (IOException ioe)
    {
      throw new CompletionException(ioe);
    }
  }

  /**
   * Selects rows, using tabbed file. Takes the first entry in the line to
   * check for equality.
   */
  private Action selectFromFileUsingFactorAction = new AbstractAction(
    "Select From File")
  {
    public void actionPerformed(ActionEvent evt)
    {
      // File values are lower-cased, and each cell's text is lower-cased before comparison. For
      // example, the file entry "Stage II" matches cells holding "STAGE II" or "stage ii".
      ArrayList<String> factorValues = selectFromFileEntries(true);
      if (factorValues.isEmpty()) return;

      int columnIndex = ((Integer) getValue("ColumnIndex")).intValue();
      String factor = tableModel.getColumnName(columnIndex);
      if (factor == null) return;
      HashSet<String> found = new HashSet<String>();
      List<String> sampleNames = new ArrayList<String>();
      for (int rowIndex = 0; rowIndex < tableModel.getRowCount(); rowIndex++)
      {
        Object value = tableModel.getValueAt(rowIndex, columnIndex);
        // Rows with no value in this factor are skipped.
        if (value == null) continue;

        int index = factorValues.indexOf(value.toString().toLowerCase());
        if (index != -1)
        {
          sampleNames.add(((String) tableModel.getValueAt(rowIndex, SampleTableModel.SAMPLE_COL_IND)));
          // Records which file values matched at least one row, so that only unmatched values are
          // reported.
          found.add(factorValues.get(index));
        }
      }

      // All matching samples are passed to setSelected in a single call.
      tableModel.setSelected(sampleNames);

      // removeAll drops every occurrence of a matched value, so a value listed twice in the file
      // and found once is not reported.
      factorValues.removeAll(found);
      if (!factorValues.isEmpty())
      {
        DialogUtil.displayMessageDialog(SwingxUIClient.getFrame(),
            "Following values were not found in the \""
          + tableModel.getColumnName(columnIndex) + "\" column.",
          StringUtil.separate(factorValues, "\n"), "Warning");
      }
      factorValues.clear();
    }
  };

  /**
   * A cell editor that returns the entered text as the cell value.
   */
  private class FlexibleNumberEditor extends DefaultCellEditor
  {
    public FlexibleNumberEditor()
    {
      super(new JTextField());
    }

    /**
     * Returns the text as typed, so cells edited with this editor receive a String value.
     */
    public Object getCellEditorValue()
    {
      JTextComponent comp = (JTextComponent) getComponent();
      return comp.getText();
    }

  }
  
  
  
  
/**
 * Asks for a signature file and parses it into names mapped to weights. When the signature is
 * keyed by probe, the sample results are compared directly; when it is keyed by gene symbol, the
 * data is first collapsed to one row per symbol. One distance per sample is then stored as a new
 * factor named after the file, and the sample data is saved.
 */
private void calcDistances()
{

  File signatureFile = FileUtil.specifyFile(this, true, "Select a signature file");
  // A cancelled chooser leaves the project unchanged.
  if(signatureFile != null)
  {
    
    Pair<Boolean, Map<String, Double>> signatureInfo = parseSignatureFile(signatureFile);
    
    Map<String, Double> signature = signatureInfo.second;
    boolean useProbes = signatureInfo.first.booleanValue();
    
    DataMatrix<String, Sample> data = 
      NexprProject.currentProject().getSampleDataModel().createSampleResultsData();
    
    double[] distances = null;
    
    if(useProbes)
    {
      distances = NexprSettings.currentSettings().clustering().distanceToSamples(data, signature);
    }
    else
    {
      DataMatrix<String, Sample> geneSymbolData = toGeneSymbolData(data, signature.keySet());
      distances = NexprSettings.currentSettings().clustering().distanceToSamples(geneSymbolData, signature);
    }
    
    
    Map<String, String> valueMap= new HashMap<String, String>();
    // distances[i] belongs to data column i. The gene-symbol matrix reuses data's column headers,
    // so index i names the same sample on both paths.
    for(int i=0; i < distances.length; i++)
    {
      // Values are stored as text keyed by sample name; for example, a distance of 0.25 becomes
      // "0.25".
      valueMap.put(data.colHeaders().get(i).name(), Double.toString(distances[i]));
    }
    
    String factorName = "Distance to Signature " + signatureFile.getName();
    
    currentProject.getSampleDataModel().addFactorAndValues(factorName, valueMap);
    saveSampleData();
    doLayout();
    
    
  }
}


/**
 * Builds one row per requested gene symbol, in the set's iteration order. Each cell is
 * Array.finiteMean over the rows of the probes annotated with that symbol for that sample; for
 * example, probes p1 and p3 with values 2.0 and 4.0 in a sample give their mean there. Annotated
 * probes that are absent from the data are ignored.
 */
private DataMatrix<String, Sample>  toGeneSymbolData(DataMatrix<String, Sample> data, Set<String> symbols)
{
  // Maps each probe row header to its row index; if a header appears twice, the later row wins.
  Map<String, Integer> locs = new HashMap<String, Integer>(data.rows());
  for(int i=0; i < data.rows(); i++)
    locs.put(data.rowHeaders().get(i), i);
  
  double[][] values = new double[symbols.size()][data.cols()];
  AnnotationMap annotations = NexprProject.currentProject().annotations();
  
  List<String> geneSymbols = new ArrayList<String>(symbols);
  for(int r = 0; r < geneSymbols.size(); r++)
  {
    // Probes are found through the annotation column "Gene Symbol".
    List<String> probes = annotations.getProbesWithValue("Gene Symbol", geneSymbols.get(r));
    IntList inds = new IntList();
    for(String p : probes)
    {
      Integer ind = locs.get(p);
      if(ind != null)
      {
        inds.add(ind.intValue());
      }
    }
    
    double[] row = new double[data.cols()];
    
    for(int c=0; c < data.cols(); c++)
    {
      double[] vals = new double[inds.size()];
      for(int j=0; j < vals.length; j++)
      {
        vals[j] = data.value(inds.get(j), c);
      }
      values[r][c] = Array.finiteMean(vals);
    }
  }
  
  // The sample column headers are reused unchanged, so the columns line up with the source matrix.
  return new DefaultDataMatrix<String, Sample>(geneSymbols, data.colHeaders(), values);
  
}



/**
 * Parses a signature file.
 *
 * @param f The signature file.
 * @return A {hasProbes, signature} -- hasProbes specifies whether the signature 
 * has probe names or gene symbols.
 */
private Pair<Boolean, Map<String, Double>> parseSignatureFile(File f)
{
  String[][] columns = null;
  try
  {
    // The file is read column by column; columns[i][0] is the header of column i and the following
    // entries are its data rows.
    columns = TabbedReader.getAllByColumns(f.getPath());
  } catch (IOException ioe)
  {
    // Read errors are rethrown as an unchecked RuntimeException rather than a CompletionException.
    throw new RuntimeException(ioe);
  }
  
  int valueInd = -1;
  int genesymbolInd = -1;
  int probeInd = -1;
  
  if(columns.length == 0 || columns[0].length == 0 )
  {
    throw new CompletionException("Bad signature file: " + f.getPath() + ".\nExpected Value column with either Probe or GeneSymbol column but found none.");
  }
  
  // Headers are matched ignoring case. If a header appears more than once, the last matching
  // column wins.
  for(int i=0; i < columns.length; i++)
  {
    String c = columns[i][0];
    
    if("Value".equalsIgnoreCase(c))
      valueInd = i;
    
    if("GeneSymbol".equalsIgnoreCase(c) || "Gene Symbol".equalsIgnoreCase(c))
      genesymbolInd = i;
    
    if("Probe".equalsIgnoreCase(c))
      probeInd = i;    
  }
  
  if(valueInd == -1)
  {
    throw new CompletionException("Bad signature file: " + f.getPath() + ".\nMissing Value column.");
  }
  
  if(genesymbolInd == -1 && probeInd == -1)
  {
    throw new CompletionException("Bad signature file: " + f.getPath() + ".\nExpected either Probe or GeneSymbol column but found neither.");
  }
  
  // When both a probe column and a gene symbol column exist, the probe column is used.
  boolean useProbes = probeInd >= 0;
  
  int symCol = useProbes ? probeInd : genesymbolInd;
  
  Map<String, Double> result = new HashMap<String, Double>();
  
  // Every row, the header row included, is tried. A value that does not parse as a double, such as
  // the "Value" header, is skipped; for example, a row "TP53 / 1.5" maps TP53 to 1.5. A repeated
  // name keeps its last value.
  for(int i=0; i < columns[0].length; i++)
  {
    try
    {
      result.put(columns[symCol][i], Double.parseDouble(columns[valueInd][i]));
    }
    catch(NumberFormatException nfe)
    {
      // skip non-numeric values, such as the header
    }
  }
  
  // The flag tells calcDistances whether the keys are probe names or gene symbols.
  return Pair.create(useProbes, result);
  
}

}
