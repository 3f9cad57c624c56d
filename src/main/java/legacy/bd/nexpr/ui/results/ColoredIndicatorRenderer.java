/*
 * Table cell renderer that draws a ColoredProbesetIndicator as a row of colored boxes.
 * getTableCellRendererComponent stores the column's group UI state, the column, the value and the
 * row height in fields, then returns the renderer itself. paint then draws from those fields, so
 * it relies on that call having come first. The table must be a GroupableTable and the value a
 * ColoredProbesetIndicator, or the casts fail.
 */
package legacy.bd.nexpr.ui.results;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import legacy.bd.ui.table.groupable.GroupableTable;
import legacy.bd.ui.table.groupable.MultifieldValue;

import org.jdesktop.swingx.table.TableColumnExt;

public class ColoredIndicatorRenderer extends DefaultTableCellRenderer
{
    private MultifieldValue.GroupUIState uiState;
    private ColoredProbesetIndicator value;
    private TableColumnExt col;
    int rowHeight;
    int columnWidth = 0;
    public Component getTableCellRendererComponent(JTable table,
         Object oValue, boolean isSelected, boolean hasFocus,int row, int column)
    {
        JLabel thisLabel = this;
        uiState = ((GroupableTable)table).getUIState( column );
        col = ((GroupableTable)table).getColumnExt( column);
        value = (ColoredProbesetIndicator)oValue;

        if (isSelected)
        {
            thisLabel.setBackground(table.getSelectionBackground());
            thisLabel.setForeground(table.getSelectionForeground());
        }
        else
        {
            thisLabel.setBackground(table.getBackground());
            thisLabel.setForeground(table.getForeground());
        }
        // Saved because paint has no access to the table.
        rowHeight = table.getRowHeight();
        return thisLabel;
    }
    public void paint(Graphics g)
    {
        // The label background is painted first, and the boxes are drawn over it.
        super.paint(g);
        int width = col.getWidth();
        float[] widths = uiState.widths;
        Color[] colors = uiState.colors;

        int currx = 0;
        int vert = 0;

        // Every box gets the same width: widths[0] in pixels when above 1, else that fraction of
        // the column width. For example, 0.25 in a 200 px column gives 50 px, and 16 gives 16 px.
        // With no widths, one box spans the whole column.
        int fixedWidth = widths.length > 0 ? (int)(widths[0] > 1 ? widths[0] : widths[0]*width) : width;

        // For each field, vert moves one box width to the right. A light gray divider is drawn
        // there, and the box is filled between currx and vert with a 2-pixel inset on each side.
        // With 16-pixel boxes, field 0 fills x 2 to 14 and the divider sits at 16.
        for( int i=0;i<value.getFieldCount();i++)
        {
            vert = vert+fixedWidth;
            g.setColor(Color.lightGray);
            g.drawLine(vert,0,vert,rowHeight);
            byte reg = value.getFieldValue(i);
            // 0 is white, 1 is red, and any other value is green.
            Color color = (reg==0) ? Color.WHITE : ((reg==1) ? Color.RED : Color.GREEN);
            g.setColor(color);
            g.fillRect(currx+2,2,fixedWidth-4,rowHeight-4);
            currx = vert;
        }
    }
}
