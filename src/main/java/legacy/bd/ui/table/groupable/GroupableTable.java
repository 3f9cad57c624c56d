/*
 * A JXTable over a MulticompareSortable model that attaches a GroupUIState to each column whose
 * class implements MultifieldValue, stored as a column client property under groupProp. The state
 * comes from the per-class defaults map or, when the map has no entry, from a fresh instance of
 * the column class. The states are attached again whenever the model reports a structure change.
 * Built-in JXTable sorting is switched off and a GroupableSortableHeaderRenderer is created on the
 * header and model. Other methods read a column's stored widths to fix or cap its width.
 */
package legacy.bd.ui.table.groupable;

import java.util.Map;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.table.TableColumnExt;

public class GroupableTable extends JXTable {

    public static final String groupProp = "GPROUP";
    Map<Class,MultifieldValue.GroupUIState> uiDefaults;

    public GroupableTable(MulticompareSortable model, Map<Class,MultifieldValue.GroupUIState> defaults){
        super(model);
        uiDefaults = defaults;
        // uiDefaults must already be assigned here, because adjustUIStates returns without doing
        // anything while the map is null.
        adjustUIStates();
        setSortable(false);
        new GroupableSortableHeaderRenderer(getTableHeader(), model);
    }

    public MultifieldValue.GroupUIState getUIState(int col) {
        return (MultifieldValue.GroupUIState)getColumnExt(col).getClientProperty(groupProp);
    }

    /**
     * Treats the stored widths as pixel sizes, each of which must exceed 1 or
     * IllegalStateException is thrown. Their sum becomes the preferred, min and max width, so
     * widths {40, 60} pin the column at 100. Each add truncates to int.
     */
    public void setColumnNotResizable(int column) {
        final float[] widths = getUIState(column).widths;
        int fixSize = 0;
        for (int i = 0; i < widths.length; i++) {
            if (widths[i] > 1) fixSize += widths[i];
            else throw new IllegalStateException();
        }
        TableColumnExt col = getColumnExt(column);
        col.setPreferredWidth(fixSize);
        col.setMaxWidth(fixSize);
        col.setMinWidth(fixSize);
        col.setResizable(false);
    }

    /**
     * Overwrites the widths with equal fractions, so three fields get 1/3 each. A nonzero
     * cellWidth caps the max width at fields times cellWidth, but never below totalMin: three
     * fields at 50 with totalMin 200 give 200.
     */
    public void setEqualFieldWidths(int column,int cellWidth,int totalMin) {
        final float[] widths = getUIState(column).widths;
        for (int i = 0; i < widths.length; i++) widths[i] = 1f / widths.length;
        if (cellWidth!=0) {
            TableColumnExt colExt = getColumnExt(column);
            int sumWidth = widths.length*cellWidth;
            colExt.setMaxWidth(Math.max(sumWidth,totalMin));
        }
    }

    private void adjustUIStates() {
        if (uiDefaults==null) return;
        final TableModel model = getModel();
        for (int i = 0; i<model.getColumnCount(); i++) {
            Class colCls = model.getColumnClass(i);
            // Only MultifieldValue columns get a state, so getUIState returns null for every other
            // column.
            if (MultifieldValue.class.isAssignableFrom(colCls)) {
                TableColumnExt colExt = getColumnExt(i);
                try{
                	MultifieldValue.GroupUIState uiState = uiDefaults.get(colCls);
                	if (uiState==null) {
                        // With no default for this class, the class is instantiated through its
                        // no-arg constructor and asked for its preferred state. A class that
                        // cannot be instantiated or accessed ends in IllegalStateException.
                        MultifieldValue value = (MultifieldValue)colCls.newInstance();
                        uiState = value.getPreferredUIState();
                	}
                    colExt.putClientProperty(groupProp,uiState);
                } catch (InstantiationException ie) {
                    System.err.println("Offending class: "+colCls);
                    throw new IllegalStateException(ie); 
                } catch (IllegalAccessException iae) {
                    throw new IllegalStateException(iae); 
                }
            }
        }
    }

    /**
     * Looks up the defaults map by model column class only, with no fallback to the class's
     * preferred state.
     */
    public MultifieldValue.GroupUIState getDefultUIState(int col) {
        final Class cc = getModel().getColumnClass(col);
        return uiDefaults.get(cc);
    }

	@Override
	public void tableChanged(TableModelEvent e) {
		super.tableChanged(e);
		// Columns rebuilt after a structure change carry no groupProp, so the states are attached
		// again.
		if (isStructureChanged(e)){
			adjustUIStates();
		}
	}
    
}
