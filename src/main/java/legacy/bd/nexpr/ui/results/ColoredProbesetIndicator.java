/*
 * Abstract multifield cell value holding one regulation byte per field. It offers a comparator per
 * field and a compact text form; subclasses supply their preferred UI state.
 */
package legacy.bd.nexpr.ui.results;

import java.util.Comparator;

import legacy.bd.ui.table.groupable.MultifieldValue;

public abstract class ColoredProbesetIndicator implements MultifieldValue
{
    private byte[] regulation;

    /**
     * Creates count widths of 16 with empty headers. The renderer reads a first width above 1 as
     * pixels, so each box is 16 pixels wide.
     */
    public static MultifieldValue.GroupUIState createUIState(int count)
    {
        GroupUIState result = new GroupUIState();
        result.widths = new float[count];
        result.headers = new String[count];
        for( int i=0;i<count;i++)
        {
            result.widths[i] = 16f;
            result.headers[i] = "";
        }
        return result;
    }

    public ColoredProbesetIndicator()
    {
    }

    public ColoredProbesetIndicator( byte[] values )
    {
        regulation = values;
    }

    public int getFieldCount()
    {
        return regulation.length;
    }

    /**
     * Returns a boxed Byte; callers such as the comparator unbox it.
     */
    public Byte getFieldValue(int index)
    {
        return new Byte(regulation[index]);
    }

    /**
     * Subtracting two bytes cannot overflow an int, so fields sort in ascending value order; for
     * example, 0 comes before 1, and 1 before 2.
     */
    public Comparator<MultifieldValue> comparator(final int i)
    {
        return new Comparator<MultifieldValue>()
        {
            public int compare(MultifieldValue o1, MultifieldValue o2)
            {
                byte b1 = ((ColoredProbesetIndicator)o1).getFieldValue(i);
                byte b2 = ((ColoredProbesetIndicator)o2).getFieldValue(i);
                return b1 - b2;
            }
        };
    }

    public abstract GroupUIState getPreferredUIState();

    public String toString()
    {
        StringBuffer sb = new StringBuffer( "[" );
        for( int i = 0; i < regulation.length; i++ )
        {
            byte fv = getFieldValue( i );
            // 0 becomes "-", 1 becomes "U" and any other value "D", so {0, 1, 2} prints as
            // "[-,U,D]".
            String symb = ( fv == 0 ? "-" : ( fv == 1 ? "U" : "D" ) );
            sb.append( symb );
            if( i != regulation.length - 1 )
            {
                sb.append( "," );
            }
        }
        sb.append( "]" );
        return sb.toString();
    }


}
