/*
 * Checks that bounded number models accept only values inside their bounds and that the text
 * fields bound to them pass typed numbers on, showing the model's value again after refused input.
 * The counter helper lets each test assert exactly how many change events a model broadcast.
 */
package legacy.bd.ui;

import static org.junit.Assert.assertEquals;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.junit.Test;

/**
 * Numbers typed into the option screens' fields, held by bounded models.
 */
public class BoundedValueFieldsTest {

    /**
     * Returns a one-element array rather than an int so the anonymous listener can increment it
     * and the caller can read count[0] after acting on the model.
     */
    private static int[] counter(DoubleModel model) {
        final int[] count = { 0 };
        model.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                count[0]++;
            }
        });
        return count;
    }

    @Test
    public void typedNumbersWithinTheBoundsReachTheModel() {
        // As the image saving options hold the resolution.
        DoubleModel resolution = new DoubleModel(300, 72, 600);
        int[] changes = counter(resolution);
        // The field shows the model's value as soon as it is built, in double form.
        DoubleTextField field = new DoubleTextField(resolution);
        assertEquals("300.0", field.getText());

        field.setText("150");
        // The typed text reaches the model only on the action event, as pressing Enter would fire
        // it.
        field.postActionEvent();
        assertEquals(150, resolution.getValue(), 0);
        assertEquals("150.0", field.getText());
        // 9000 is above the bound of 600 and "high" is not a number, so both are refused and the
        // field shows 150.0 again; the count stays at 1 because only 150 changed the model.
        field.setText("9000");
        field.postActionEvent();
        field.setText("high");
        field.postActionEvent();
        assertEquals(150, resolution.getValue(), 0);
        assertEquals("150.0", field.getText());
        assertEquals(1, changes[0]);

        // Values set on the model also flow back into the field's text.
        resolution.setValue(96);
        assertEquals("96.0", field.getText());

        IntModel extend = new IntModel(5, 0, Integer.MAX_VALUE);
        IntTextField intField = new IntTextField(extend);
        // -1 is below the lower bound of 0, so the field shows the old 5 again.
        intField.setText("-1");
        intField.postActionEvent();
        assertEquals("5", intField.getText());
        intField.setText("12");
        intField.postActionEvent();
        assertEquals(12, extend.getValue());
    }

    @Test
    public void modelsRefuseValuesOutsideTheirBounds() {
        DoubleModel model = new DoubleModel(0.05, 0, 1);
        int[] changes = counter(model);
        try {
            model.setValue(1.5);
            throw new AssertionError("1.5 was taken");
        } catch (IllegalArgumentException expected) {
        }
        try {
            model.setValue(Double.NaN);
            throw new AssertionError("NaN was taken");
        } catch (IllegalArgumentException expected) {
        }
        // Setting the value already held fires no event, while forceChangeBroadcast fires one
        // regardless.
        model.setValue(0.05);
        assertEquals(0, changes[0]);
        model.forceChangeBroadcast();
        assertEquals(1, changes[0]);
        try {
            // The constructor checks the initial value against the bounds as setValue does.
            new IntModel(10, 0, 5);
            throw new AssertionError("a value above the bounds was taken");
        } catch (IllegalArgumentException expected) {
        }
    }
}
