/*
 * Modal chooser that lists a project's samples in a table and returns the one picked.
 * getSelectedSample shows the dialog and blocks until Ok, Cancel or closing the window disposes
 * it. It then returns the chosen sample, or null when none was chosen. Rows are sorted through the
 * TableSorter wrapped around the project table model, so Ok maps the view row back to a model row
 * before looking up the sample.
 */
package legacy.bd.nexus.solo;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.ui.loader.ProjectTableModel;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.table.TableSorter;
import legacy.bd.util.Comparators;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;

public class ProjectSampleChooser extends JDialog
{
  private ProjectTableModel projectTableModel;
  private Project project;
  private TableSorter sorter;
  private JXTable table;
  private Sample selectedSample;
  private Action okAction;

  public ProjectSampleChooser(Frame frame, Project project)
  {
    super(frame);
    setTitle("Select Sample");
    this.project = project;

    initComponents();
    setSize(DialogUtil.getHeightRelativeScreenSize(0.6, 0.5));
    setLocation(DialogUtil.getCenteredLocation(frame, this));
  }

  private void initComponents()
  {
    JPanel panel = new JPanel();
    projectTableModel = new ProjectTableModel(project);
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

    sorter = new TableSorter(projectTableModel);
    sorter.setColumnComparator(String.class, Comparators.ADAPTIVE_COMPARATOR);
    table = new JXTable(sorter);
    // JXTable's own sorting is off; the TableSorter is given the table header so it handles
    // sorting instead.
    table.setSortable(false);
    ((TableSorter)table.getModel()).setTableHeader(table.getTableHeader());
    // Hides the table's first column from view while it stays in the model.
    table.getColumnExt(0).setVisible(false);
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    panel.add(new JScrollPane(table));
    getContentPane().add(panel);

    JPanel buttonPanel = UIUtil.createActionPanel(
      new Action[]{
        okAction = new AbstractAction("Ok")
        {
          public void actionPerformed(ActionEvent evt)
          {
            int index = table.getSelectedRow();
            // Ok is disabled without a selection, but a -1 row still maps to null here.
            if (index == -1)
              selectedSample = null;
            else
            {
              // Once sorted, a view row can differ from its model row; view row 0 may show model
              // row 4, so the sample is fetched by model index.
              int modelIndex = sorter.modelIndex(index);
              selectedSample = projectTableModel.getSampleAt(modelIndex);
            }
            exit();
          }
        },
        new AbstractAction("Cancel")
        {
          public void actionPerformed(ActionEvent evt)
          {
            selectedSample = null;
            exit();
          }
        }
      }, true, 5
    );
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    table.getSelectionModel().addListSelectionListener(
      new ListSelectionListener()
      {
        public void valueChanged(ListSelectionEvent e)
        {
          okAction.setEnabled(table.getSelectedRowCount() > 0);
        }
      }
    );
    table.addHighlighter(HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER));
    // Starts disabled; the selection listener enables it as soon as a row is chosen.
    okAction.setEnabled(false);
  }

  public Sample getSelectedSample()
  {
    setModal(true);
    setVisible(true);
    // Null after Cancel, and also after the window is closed, since only the buttons set
    // selectedSample.
    return selectedSample;
  }

  private void exit()
  {
    dispose();
  }
}
