/*
 * Modal dialog that wraps a filter options panel, chosen by product code, in a scroll pane with Ok
 * and Cancel buttons. Ok closes the dialog and applies the panel through updateModel. If that
 * succeeds, it saves OptionsData when persisting was asked for and marks the analysis to run.
 * performAnalysis shows the dialog, blocks until it closes, and reports that mark.
 */
package legacy.bd.nexus.ui.options;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import legacy.bd.framework.AppInfo;
import legacy.bd.nexcommon.ui.AbstractOptionsPanel;
import legacy.bd.nexmeth.ui.MethylationOptionsPanel;
import legacy.bd.nexus.options.FilterOptions;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIUtil;

public class FilterOptionsDialog extends JDialog {
  private AbstractOptionsPanel filterPane;
  private boolean performAnalysis;
  private boolean persist;

  public FilterOptionsDialog(Frame frame) {
    // Uses the stored filter options with no CNV text and saves them on Ok.
    this(frame, true, null, OptionsData.getInstance().getFilterOptions());
  }

  
  public FilterOptionsDialog(Frame frame, boolean persistOptions, String filterCNVText, FilterOptions filterOptions) {
    super(frame);
    setTitle("Filter Options");
    this.persist = persistOptions;
    initComponents(filterCNVText, filterOptions);
    setSize(DialogUtil.getHeightRelativeScreenSize(.5, .4));
    setLocation(DialogUtil.getCenteredDialogLocation(this));
    setModal(true);
  }
  
  
  private void initComponents(String filterCNVText, FilterOptions filterOptions) {
    if ("NM".equals(AppInfo.productCode())) {
      filterPane = new MethylationOptionsPanel();
      filterPane.populate();
    } else {
      filterPane = new FilterOptionsPane(filterCNVText, filterOptions);
      filterPane.populate();
    }
    add(new JScrollPane(filterPane));
    
    JPanel buttonPanel = UIUtil.createActionPanel(new Action[]{new AbstractAction("Ok") {
                public void actionPerformed(ActionEvent e) {
                  // Disposing first still leaves the rest of this handler to run on the event
                  // thread before the modal setVisible returns, so performAnalysis is already set
                  // when the caller reads it.
                  FilterOptionsDialog.this.dispose();
                  // If updateModel returns false, nothing is saved and performAnalysis stays
                  // false, the same result as Cancel.
                  if (filterPane.updateModel()) {
                    if (persist) {
                      OptionsData.getInstance().save();
                    }                      
                    performAnalysis = true;
                  }
                }
              },new AbstractAction("Cancel") {
                public void actionPerformed(ActionEvent e) {
                  FilterOptionsDialog.this.dispose();
                }
              }}, true, 5);
        add(buttonPanel, BorderLayout.SOUTH);  
  }


  public boolean performAnalysis() {
    setModal(true);
    // This call blocks while the modal dialog is open; the flag is read only after Ok or Cancel
    // has disposed it.
    setVisible(true);
    return performAnalysis;
  }
}
