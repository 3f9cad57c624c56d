package legacy.bd.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

/**
 * TextField that validates its text against a model value on focus lost or on action and then
 * populates text with current valid value.
 * <p>
 * Subclasses must implement: {@link #getModelValue()} and {@link #setModelValue(String)}. On get, the subclass must
 * return a valid string. On set, the subclass must throw an {@link IllegalArgumentException} if the text is invalid.
 */
public abstract class ValidatingTextField extends JTextField {

    public ValidatingTextField() {
        addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {}

            public void focusLost(FocusEvent e) {
                // Validation runs when focus is lost and when the user presses Enter.
                updateModel();
            }
        });
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateModel();
            }
        });
    }


    public void updateModel() {
        // If setModelValue throws IllegalArgumentException, the invalid text is discarded and
        // the field is reset to the model's current valid value.
        try {
            setModelValue(getText());
        } catch (IllegalArgumentException ex) {
            // The model keeps its previous valid value.
        }
        // The text is rewritten with the model's value so that it always shows the accepted value
        // in its normalized form.
        updateText();
    }


    public void updateText() {
        setText(getModelValue());
    }


    /**
     * Returns model value as text.
     * 
     * @return validated text from model
     */
    protected abstract String getModelValue();


    /**
     * Sets model based on text. If text is invalid, a validation exception should be thrown.
     * 
     * @param text to be modelled
     * @throws IllegalArgumentException when {@param text} is invalid.
     */
    protected abstract void setModelValue(String text) throws IllegalArgumentException;

}
