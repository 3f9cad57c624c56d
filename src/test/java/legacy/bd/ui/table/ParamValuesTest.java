/*
 * Checks ParamValues as the model of a settings table: entered text converted to each parameter's
 * type, old values kept when the text does not fit, a read-only view mode, change tracking, copies
 * and the table's cell editors. params() adds five parameters of different kinds in a fixed order,
 * so table row i is the i-th one added.
 */
package legacy.bd.ui.table;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JTable;

import org.junit.Test;

/**
 * The parameters of an operation as its settings screen edits them: typed values set from the
 * text the user enters in the table.
 */
public class ParamValuesTest {

    private static ParamValues params() {
        ParamValues pv = new ParamValues();
        // The interval 0..1 is what refuses 1.5 in the second test, and the group shows before the
        // label in column 0.
        pv.addParamValue("threshold", "Threshold", 0.5, "Calls").setInterval(0, 1);
        pv.addParamValue("minProbes", 5);
        pv.addParamValue("smooth", Boolean.TRUE);
        // Only the listed choices are accepted, so "Median" is refused.
        pv.addRestrictedParam("method", new String[] { "Rank", "Quantile" }, "Rank");
        // Declared by type with no value yet.
        pv.addParam("output", File.class);
        return pv;
    }

    @Test
    public void tableEditsConvertTextToTheParameterTypes() {
        ParamValues pv = params();
        JTable table = new JTable(pv);
        assertEquals("Calls: Threshold", table.getValueAt(0, 0));

        table.setValueAt("0.25", 0, 1);
        // Surrounding spaces are trimmed before parsing.
        table.setValueAt(" 12 ", 1, 1);
        table.setValueAt("false", 2, 1);
        table.setValueAt("Quantile", 3, 1);
        // A path string becomes a File for a File parameter.
        table.setValueAt("/tmp/out.txt", 4, 1);

        assertEquals(0.25, pv.getDoubleValue("threshold"), 0);
        assertEquals(12, pv.getIntValue("minProbes"));
        assertFalse(pv.getBooleanValue("smooth"));
        assertEquals("Quantile", pv.getStringValue("method"));
        assertEquals(new File("/tmp/out.txt"), pv.getValue("output"));
        // Names come back in the order the parameters were added.
        assertArrayEquals(new String[] { "threshold", "minProbes", "smooth", "method", "output" }, pv.getParamNames());
    }

    @Test
    public void inputThatDoesNotFitLeavesTheValue() {
        ParamValues pv = params();
        // Calling setValueAt on the model directly behaves as the table edit does.
        pv.setValueAt("1.5", 0, 1);
        pv.setValueAt("many", 1, 1);
        pv.setValueAt("Median", 3, 1);
        assertEquals(0.5, pv.getValue("threshold"));
        assertEquals(5, pv.getValue("minProbes"));
        assertEquals("Rank", pv.getValue("method"));
        // Empty text clears a typed value.
        pv.setValueAt("", 1, 1);
        assertNull(pv.getValue("minProbes"));
        try {
            pv.setValue("minProbes", 2.0);
            throw new AssertionError("a Double was taken by an Integer parameter");
        } catch (IllegalArgumentException expected) {
        }
        // An unknown name gives null rather than an exception.
        assertNull(pv.getValue("missing"));
    }

    @Test
    public void viewModeChangeStatesAndCopies() {
        ParamValues pv = params();
        assertTrue(pv.isCellEditable(0, 1));
        pv.setViewMode(true);
        assertFalse(pv.isCellEditable(0, 1));

        // After clearing, only parameters set afterwards count as changed.
        pv.clearChangeStates();
        pv.setValue("minProbes", "7");
        assertArrayEquals(new String[] { "threshold", "smooth", "method", "output" }, pv.getUnchangedParamNames());

        // The copy is equal to the original, yet a value set on the copy leaves the original
        // untouched.
        ParamValues copy = (ParamValues) pv.clone();
        assertEquals(pv, copy);
        copy.setValue("minProbes", "8");
        assertEquals(7, pv.getIntValue("minProbes"));
        assertFalse(pv.equals(copy));

        // A parameter added again under its name replaces the old one in place.
        pv.addParamValue("minProbes", 3);
        // The replacement keeps row 1 and the row count stays at 5.
        assertEquals(3, pv.getValueAt(1, 1));
        assertEquals(5, pv.getRowCount());
    }

    @Test
    public void cellEditorsHandOnTheChosenValue() {
        ParamValues pv = params();
        ParamValueTable table = new ParamValueTable(pv);
        // A cancelled check box edit leaves nothing behind for the choice edited next.
        table.editCellAt(2, 1);
        table.getCellEditor().cancelCellEditing();
        table.editCellAt(3, 1);
        ((JComboBox) table.getEditorComponent()).setSelectedItem("Quantile");
        assertEquals("Quantile", pv.getStringValue("method"));
        // The file chooser takes the focus from the file cell; the edit waits for its choice.
        pv.setValue("output", new File("/tmp/out.txt"));
        table.editCellAt(4, 1);
        // The editor's own focus listeners receive a temporary focus loss, as when the file
        // chooser opens.
        for (FocusListener l : table.getEditorComponent().getFocusListeners()) {
            l.focusLost(new FocusEvent(table.getEditorComponent(), FocusEvent.FOCUS_LOST, true));
        }
        assertTrue(table.isEditing());
    }
}
