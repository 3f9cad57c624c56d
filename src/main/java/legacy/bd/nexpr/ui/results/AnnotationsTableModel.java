/*
 * Table model with one row per probe name. The first columns are the project's annotation names.
 * For miRNA projects, one extra column follows for each miRNA gene-symbol map. Values in a map
 * column are found by reading the row's symbol column and passing it to that map.
 */
package legacy.bd.nexpr.ui.results;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

import legacy.bd.nexcommon.annotations.AnnotationMap;
import legacy.bd.nexpr.NexprProject;
import legacy.bd.nexpr.model.MIRnaGSMap;
import legacy.bd.util.Lists;

public class AnnotationsTableModel extends AbstractTableModel
{
    private String[] headers;
    private List<String> probes;
    private AnnotationMap annotations;
    private List<MIRnaGSMap> miRNAGSMapList;

    public AnnotationsTableModel(final List<String> probeList)
    {
        probes = probeList;
        annotations = NexprProject.currentProject().annotations();
        headers = annotations.getAnnotationNames();
        // Non-miRNA projects drop the "Target Description" header and get no map columns.
        if( ! "miRNA".equals( NexprProject.currentProject().getProjectType() ) )
        {
            List<String> headersList = new ArrayList<String>( Lists.create( headers ));
            headersList.remove( "Target Description" );
            headers = headersList.toArray( new String[ 0 ] );
            miRNAGSMapList = Collections.EMPTY_LIST;
        }
        else
        {
            miRNAGSMapList = NexprProject.currentProject().getMIRNAGSMapList();
        }
    }

    @Override
    public int getRowCount()
    {
        return probes.size();
    }

    @Override
    public int getColumnCount()
    {
        // For example, 5 headers and 2 maps give 7 columns, with indexes 5 and 6 served by maps 0
        // and 1.
        return headers.length + miRNAGSMapList.size();
    }

    @Override
    public Class getColumnClass(int columnIndex) {
        return String.class;
    }

    @Override
    public String getColumnName( int columnIndex )
    {
        if( columnIndex < headers.length )
        {
            return headers[ columnIndex ];
        }
        else if( ( columnIndex >= headers.length ) && ( columnIndex < getColumnCount() ) )
        {
            return miRNAGSMapList.get( columnIndex - headers.length ).name();
        }
        else
        {
            throw new IndexOutOfBoundsException( "ColumnIndex " + columnIndex + " could not be found." );
        }
    }

    @Override
    public Object getValueAt( int rowIndex, int columnIndex )
    {
        if( columnIndex < headers.length )
        {
            return annotations.getValue( probes.get( rowIndex ), headers[ columnIndex ] );
        }
        else if( ( columnIndex >= headers.length ) && (columnIndex < getColumnCount()) )
        {
            // This calls getValueAt recursively on the same row, at the annotation column named by
            // symbolColumn, and passes that value to the map.
            return miRNAGSMapList.get( columnIndex - headers.length ).getGeneSymbols( (String)getValueAt( rowIndex, indexOf(symbolColumn()) ) ) ;
        }
        else
        {
            return null;
        }
    }

    public void updateProbeList(final List<String> probeList)
    {
        // Replaces the row list only; no table event is fired here.
        probes = probeList;
    }

    public int indexOf(String columnName)
    {
        // Searches only the annotation headers and returns -1 when the name is absent.
        return Arrays.asList(headers).indexOf( columnName );
    }
    
    public Set<String> getGeneTargets(int rowIndex )
    {
        // Only the last column is consulted. When there are no map columns, that index is below
        // headers.length and the empty set is returned.
        int columnIndex = getColumnCount()-1;
        if( ( columnIndex >= headers.length ) && ( columnIndex < getColumnCount() ) )
        {
            return miRNAGSMapList.get( columnIndex - headers.length ).getGeneSymbolSet( (String)getValueAt( rowIndex, indexOf(symbolColumn()) ) ) ;
        }
        else
        {
            return Collections.EMPTY_SET;
        }
    }

    private String symbolColumn()
    {
        // miRNA projects key their rows on the "miRNA" column; all others use "Gene Symbol".
        return "miRNA".equals( NexprProject.currentProject().getProjectType() ) ? "miRNA" : "Gene Symbol";
    }
}
