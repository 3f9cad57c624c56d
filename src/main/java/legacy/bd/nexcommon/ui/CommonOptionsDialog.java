package legacy.bd.nexcommon.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;

import legacy.bd.ui.DialogUtil;

/**
 * Generic dialog to allow users modify options
 *
 */
public class CommonOptionsDialog extends JDialog {
    private AbstractOptionsPanel panel;
    private CommonOptions options;
    private boolean modelUpdated;

    /**
     * Creates a new and unvisible options dialog. It allows you to view
     * and modify options based on a UI element and default values from
     * the passed options object, respectively.
     *
     * @param frame the owner of this dialog
     * @param panel the panel where option are modified/viewed
     * @param options the options model
     */
    public CommonOptionsDialog(Frame frame, AbstractOptionsPanel panel, CommonOptions options) {
        // Modal dialog: panel.getTitle() must work before the panel is populated.
        super(frame);
        setTitle(panel.getTitle());
        this.panel = panel;
        this.options = options;
        initComponents();
        setModal(true);
        setSize(DialogUtil.getHeightRelativeScreenSize(0.5, 0.5));
        setLocation(DialogUtil.getCenteredLocation(frame, this));
    }

    private void initComponents() {
        getContentPane().add(panel);
        Box buttonBox = Box.createHorizontalBox();

        /* Ok Button */
        JButton okButton = new JButton(new AbstractAction("Ok") {
            public void actionPerformed(ActionEvent evt) {
                // options.save() runs only when updateModel reports success; whether the dialog
                // then closes is decided separately by the panel's shouldExit.
                modelUpdated = CommonOptionsDialog.this.panel.updateModel();
                if (modelUpdated)
                    options.save();
                if (CommonOptionsDialog.this.panel.shouldExit())
                    exit();
            }
        });
        okButton.setPreferredSize(new Dimension(85, 25));

        /* Cancel Button */
        JButton cancelButton = new JButton(new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent evt) {
                // Cancel closes the dialog without calling updateModel, so modelUpdated stays
                // false unless an earlier Ok with shouldExit false had set it.
                exit();
            }
        });
        cancelButton.setPreferredSize(new Dimension(85, 25));

        buttonBox.add(Box.createHorizontalGlue());
        buttonBox.add(okButton);
        buttonBox.add(Box.createHorizontalStrut(5));
        buttonBox.add(cancelButton);
        buttonBox.add(Box.createHorizontalGlue());
        getContentPane().add(buttonBox, BorderLayout.SOUTH);
    }

    private void exit(){
        setVisible(false);
        dispose();
    }
    
    /**
     * @return true, if the model was modified successfully
     */
    public boolean modelUpdated() {
        // Read this after the modal dialog returns; it reflects the last Ok press only.
        return modelUpdated;
    }
}
