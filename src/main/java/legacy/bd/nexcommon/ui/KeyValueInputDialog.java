/*
 * Modal dialog that asks for two strings through a KeyValueInputPanel and hands them back from
 * getInput, which blocks while the dialog is shown. Ok closes the dialog only after isInputValid
 * passes and records that, so getInput returns the trimmed key and value. Cancel or closing the
 * window makes getInput return null.
 */
package legacy.bd.nexcommon.ui;

import java.awt.Frame;

import javax.swing.JDialog;

import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIClient;
import legacy.bd.util.Pair;

/**
 * A dialog for key value pair entering.
 */
public class KeyValueInputDialog extends JDialog {

	private String keyLabel;
	private String valueLabel;
	private KeyValueInputPanel panel;
	/**
	 * Set only when Ok is pressed with valid input; getInput returns null unless it is true.
	 */
	private boolean isOK = false;
 	
	// ==================================================
    // Constructor
    // ==================================================

	public KeyValueInputDialog(Frame frame, String title, String keyLabel, String valueLabel) {
		super(frame);
		this.keyLabel = keyLabel;
		this.valueLabel = valueLabel;
		
		setTitle(title);
		initComponents();
		setModal(true);
	}

	// ==================================================
    // Components
    // ==================================================

	private void initComponents() {
		panel = new KeyValueInputPanel(this.keyLabel, this.valueLabel) {

			protected void ok() {
				if(isInputValid(panel.getKey(), panel.getValue())) {
					isOK = true;
					exit();	
				}
			}

			protected void cancel() {
				KeyValueInputDialog.this.cancel();
			}
		};
		getContentPane().add(panel);
	}

	// ==================================================
    // Methods
    // ==================================================

	protected boolean isInputValid(String key, String value) {
		
		// Check for null must precede test for blanks.
		if (key == null || "".equals(key)) {
			// Values arrive trimmed from the panel, so input made only of spaces also counts as
			// missing; the message names the field by the label given to the constructor.
			UIClient.getInstance().displayMessage("Please specify " + keyLabel);
			return false;
		}
		
		if (value == null || "".equals(value)) {
			UIClient.getInstance().displayMessage("Please specify " + valueLabel);
			return false;
		}
		
		return true;
	}

	/**
	 * setVisible(true) blocks until the modal dialog closes, so isOK is read only after Ok or
	 * Cancel.
	 */
	public Pair<String, String> getInput() {
		setSize(DialogUtil.getScreenSize(0.2, 0.15));
		pack();
		setLocation(DialogUtil.getCenter(this));
		setVisible(true);

		if (isOK) {
			return Pair.create(this.panel.getKey(), this.panel.getValue());
		} else {
			return null;
		}
	}

	private void exit() {
		setVisible(false);
		dispose();
	}

	private void cancel() {
		exit();
	}
}
