/*
 * Swing panel that edits the shared methylation up/down extension. The text field starts from the
 * value in the OptionsData singleton, and updateModel writes the edited value back into that same
 * parameters object.
 */
package legacy.bd.nexmeth.ui;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import legacy.bd.nexcommon.ui.AbstractOptionsPanel;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.ui.IntModel;
import legacy.bd.ui.IntTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Options panel for methylation options
 */
public class MethylationOptionsPanel extends AbstractOptionsPanel {

    /**
     * The panel holds the live parameters object from the singleton, so any update here is visible
     * to every other holder of it.
     */
    private MethylationParameters parameters=OptionsData.getInstance().getMethylationParameters();
    /**
     * Accepts only integers from 0 to Integer.MAX_VALUE, starting at the current extension.
     */
    private IntTextField upDownField = new IntTextField(new IntModel(parameters.getUpDownExtend(),0,Integer.MAX_VALUE));

    public MethylationOptionsPanel() {
        super();

		// Two columns: labels stay left and the field grows to fill the width.
		setLayout(new MigLayout("fillx", "[left]rel[grow, fill]", "[]10[]"));
		setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

        add(new JLabel("Extend regions up and down by"));
        add(upDownField);
        add(new JLabel("Kb"),"wrap");
    }

    public boolean updateModel() {
        // Always reports success, because the model's range already bounds the value.
        parameters.setUpDownExtend(upDownField.getModel().getValue());
        return true;
    }

    public String getTitle() {
		return "Methylation ";
	}
}
