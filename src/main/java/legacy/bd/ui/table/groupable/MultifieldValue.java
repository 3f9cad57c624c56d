/*
 * Cell value made of several indexed fields, each sortable with its own comparator, plus a
 * GroupUIState describing its preferred headers, widths, alignment and colors.
 */
package legacy.bd.ui.table.groupable;

import java.awt.Color;
import java.util.Comparator;

public interface MultifieldValue {
	int getFieldCount();
	Object getFieldValue(int field);
	Comparator<MultifieldValue> comparator(int directoin);

    GroupUIState getPreferredUIState();

    class GroupUIState{
        public String headers[];
        public String headerTooltips[];
        public float widths[];
        public boolean rightAlligned[];
        public Color colors[];
        public boolean initDesc[];
    }

}
