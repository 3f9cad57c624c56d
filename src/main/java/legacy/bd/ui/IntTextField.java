package legacy.bd.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Text field bound to a IntModel; edits that fail to parse or fall outside the model's bounds
 * leave the model as it was.
 */
public class IntTextField extends ValidatingTextField {
    private IntModel model;
	public IntTextField() {
        this(new IntModel());
    }
	public IntTextField(IntModel model) {
		// Field initializers, the listener included, have already run at this point, so setModel
		// registers a non-null listener.
		this.setModel(model);
	}
	/**
	 * Reacts only to events whose source is the current model, so a model replaced by setModel no
	 * longer rewrites the text.
	 */
	private ChangeListener listener = new ChangeListener() {
       public void stateChanged(ChangeEvent evt) {
            if(evt.getSource().equals(model)) {
                updateText();
            }
        }
    };
	@Override
    protected String getModelValue() {
        return Integer.toString(model.getValue());
    }
	@Override
    protected void setModelValue(String str) throws IllegalArgumentException {
        int val;
        try {
            // Blank text, decimals and numbers beyond the int range all throw
            // NumberFormatException here.
            val = Integer.parseInt(str);
            // out-of-range values are silently ignored
            if(val>=model.lowerBound() && val<=model.upperBound()) {
                model.setValue(val);
            }
        } catch (NumberFormatException e) {
            // unparsable input leaves the model unchanged
        }
    }
	public int getValue() {
        return model.getValue();
    }
	public IntModel getModel() {
        return model;
    }
    public void setModel(IntModel newModel) {
        // Checked before assigning, so the field never holds null.
        if(newModel==null) {
            throw new IllegalArgumentException("Model cannot be null");
        }
        model = newModel;
        // Wrapped in a WeakChangeListener before the model holds it; the previous model is not
        // unregistered.
        model.addChangeListener(new WeakChangeListener(listener));
        updateText();
    }
}
