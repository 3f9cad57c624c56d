/*
 * Shows the annotation values of one selected row of another table model. The constructor maps the
 * requested annotation names to that model's column indexes. The inner OneLineModel then exposes
 * only those columns of the selected row. select and unselect change the row and refresh the
 * table, which has zero rows while nothing is selected. Cells are drawn as word-wrapped text
 * areas.
 */
package legacy.bd.nexpr.ui.results;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import legacy.bd.util.Lists;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.table.TableColumnExt;

public class AnnotationPanel extends JPanel
{
    /**
     * Source-model column indexes, in the order of the requested annotation names.
     */
    private int[] columns;
    private JXTable table;
    private TableModel model;
    /**
     * A row index of the source model, with -1 meaning no selection.
     */
    private int selectedRow;

    private OneLineModel tm;

    public AnnotationPanel(TableModel model, String[] annotationNames)
    {
        this.model = model;
        columns = getAnnotationColumns( model, annotationNames );
        setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
        selectedRow = -1;

        tm = new OneLineModel();
        table = new JXTable( tm );
        table.setRowHeight( 400 );
        table.setDefaultRenderer( String.class, new MultilineRenderer() );
        table.setRowHeight( 500 );

        table.setPreferredScrollableViewportSize( new Dimension( 100, 100) );

        table.setColumnControlVisible( false );

        table.setSortable( false );



        add( new JScrollPane( table ) );
    }

    /**
     * Names the model lacks are skipped, and a repeated column name resolves to its first index.
     * For example, names {"A","X","C"} against columns A, B, C give [0, 2].
     */
    private static int[] getAnnotationColumns( TableModel m, String[] annotationNames )
    {
        ArrayList<Integer> inds = new ArrayList<Integer>();
        List<String> columnNames = new ArrayList<String>();
        for( int i = 0; i < m.getColumnCount(); i++ )
        {
            columnNames.add( m.getColumnName( i ) );
        }
        for( String annotation : annotationNames )
        {
            int ind = columnNames.indexOf( annotation );
            if( ind >= 0 )
            {
                inds.add( ind );
            }
        }
        return Lists.toInt( inds );
    }

    /**
     * Firing a data change makes the table re-read the row count and the cell values for the new
     * row.
     */
    public void select( int row )
    {
        selectedRow = row;
        tm.fireTableDataChanged();
    }

    public void unselect()
    {
        selectedRow = -1;
        tm.fireTableDataChanged();
    }

    /**
     * An identifier that matches no column does nothing; otherwise the column's visibility is
     * flipped.
     */
    public void toggleAnnotationColumn( String ident )
    {
        TableColumnExt tce = table.getColumnExt( ident );
        if( tce != null )
        {
            tce.setVisible( ! tce.isVisible() );
        }
    }

    private class OneLineModel extends AbstractTableModel
    {
        public int getRowCount()
        {
            // Either one row, the selected source row, or none.
            return selectedRow == -1 ? 0 : 1;
        }

        public int getColumnCount()
        {
            return columns.length;
        }

        public String getColumnName( int col )
        {
            return model.getColumnName( columns[ col ] );
        }

        public Class getColumnClass( int col )
        {
            return String.class;
        }

        public Object getValueAt( int rowIndex, int columnIndex )
        {
            // rowIndex is ignored because the only row shown is selectedRow of the source model.
            return model.getValueAt( selectedRow, columns[ columnIndex ] );
        }

        public boolean isCellEditable( int row, int column )
        {
            return false;
        }

    }

    private class MultilineRenderer extends DefaultTableCellRenderer
    {
        @Override
        public Component getTableCellRendererComponent( JTable table, Object oValue, boolean isSelected, boolean hasFocus, int row, int column )
        {
            // A new text area is made for each cell, wrapping at word boundaries. The value is
            // cast to String, matching the declared column class.
            JTextArea component = new JTextArea();
            component.setText( (String) oValue );
            component.setWrapStyleWord( true );
            component.setLineWrap( true );
            return component;
        }
    }

}
