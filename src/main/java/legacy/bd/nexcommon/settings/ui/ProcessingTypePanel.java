/*
 * Lays out one processing type as collapsible panes inside a scroll pane. A "Parameters" pane
 * appears for its own table only when that table has rows, followed by one StepDefinitionPanel per
 * step. A single listener is shared by the type's table and every step adapter and marks the panel
 * as changed. In edit mode the container gets a green border, which turns red after the first
 * reported edit and stays red.
 */
package legacy.bd.nexcommon.settings.ui;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import legacy.bd.nexcommon.settings.ProcessingType;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.ui.table.ParamValueTable;
import legacy.bd.ui.table.ParamValues;

import org.jdesktop.swingx.JXTaskPane;
import org.jdesktop.swingx.JXTaskPaneContainer;

public class ProcessingTypePanel extends JPanel {

    private ProcessingType procType;
    private JXTaskPaneContainer taskPaneContainer;
    private boolean view;
    private boolean changed;

    public ProcessingTypePanel(ProcessingType pt, boolean view) {
        procType = pt;
        this.view = view;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        initComponents();
    }

    public void setDisabled() {
        view = true;
    }

    private void initComponents() {
        taskPaneContainer = new JXTaskPaneContainer();
        add(new JScrollPane(taskPaneContainer));
        ParamValues tm = procType.getParamTableModel(view);
        // Once any table fires an event, changed stays true; nothing here resets it.
        TableModelListener commonListener = new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                changed = true;
                adjustChangeState();
            }
        };
        if (tm.getRowCount() > 0) {
            tm.addTableModelListener(commonListener);
            JXTaskPane paramsPane = new JXTaskPane();
            paramsPane.setSpecial(true);
            paramsPane.setTitle("Parameters");
            ParamValueTable paramTable = new ParamValueTable(tm);
            paramsPane.add(paramTable);
            taskPaneContainer.add(paramsPane);
        }
        String[] stepNames = procType.getStepNames();
        // If the step names are null, they are fetched once more.
        if (stepNames == null) {
            stepNames = procType.getStepNames();
        }

        for (String sn : stepNames) {
            StepAdapter adapter = procType.getStepAdapter(sn);
            // Registered before the view mode is set, so the adapter also carries this listener to
            // operations it selects later.
            adapter.addAccumulatedTableModelListener(commonListener);
            adapter.setViewMode(view);
            JXTaskPane stepPane = new StepDefinitionPanel(sn, adapter);
            taskPaneContainer.add(stepPane);
        }
        if(!view) {
            taskPaneContainer.setBorder(BorderFactory.createLineBorder(Color.GREEN, 1));
        }
    }

    private void adjustChangeState() {
        if(valuesChanged())
            taskPaneContainer.setBorder(BorderFactory.createLineBorder(Color.RED, 1));
    }
 
    protected boolean valuesChanged() {
        return changed;
    }
}
