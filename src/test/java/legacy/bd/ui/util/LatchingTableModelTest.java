package legacy.bd.ui.util;

import static org.junit.Assert.assertEquals;

import javax.swing.table.DefaultTableModel;

import org.junit.Test;

/**
 * The loader screen sorts a LatchingTableModel over its live model: the values shown are a copy
 * that is renewed each time the live model tells of a change.
 */
public class LatchingTableModelTest {

    @Test
    public void showsACopyRenewedOnEachChange() {
        final Object[][] live = { { "a.cel", 10 }, { "b.cel", 20 } };
        // The wrapped model reads the array directly. A change written straight to it is not seen
        // until an event fires.
        DefaultTableModel quiet = new DefaultTableModel(2, 2) {
            public Object getValueAt(int r, int c) {
                return live[r][c];
            }

            public void setValueAt(Object v, int r, int c) {
                live[r][c] = v;
                fireTableCellUpdated(r, c);
            }
        };
        LatchingTableModel latched = new LatchingTableModel(quiet);

        live[0][1] = 11;
        assertEquals(10, latched.getValueAt(0, 1));
        latched.setValueAt(12, 1, 1);
        // The event from this write renews the whole copy, so the earlier 11 shows now as well.
        assertEquals(11, latched.getValueAt(0, 1));
        assertEquals(12, latched.getValueAt(1, 1));
    }
}
