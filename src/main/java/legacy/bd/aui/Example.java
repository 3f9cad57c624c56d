/*
 * Builds a three-column, four-row table model whose extra methods carry @ActionDesc and @AuiTest
 * annotations, wraps it in an AuiTable and shows it in a frame that ends the program when closed.
 * Each annotation gives a display name, named inputs listed in the same order as the method's
 * parameters, an applicability name and a ui placement string. The model keeps a click counter
 * next to its fixed string data.
 */
package legacy.bd.aui;

import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class Example
{

  public static void main(String[] args) throws Exception
  {
    TableModel tm = new AbstractTableModel()
    {
      String[] names = {"c1", "c2", "c3"};
      // Stored column-major: data[c] is column c, so getValueAt reads data[columnIndex][rowIndex]
      // and the row count (4) comes from the first column's length.
      String[][] data = {{"abc", "def", "ghi", "jkl"}, {"bcd", "efg", "hij", "klm"}, {"cde", "fgh", "ijk", "lmn"}};

      @Override
      public int getRowCount()
      {
        return data[0].length;
      }

      @Override
      public int getColumnCount()
      {
        return data.length;
      }

      @Override
      public String getColumnName(int col)
      {
        return names[col];
      }

      @Override
      public Object getValueAt(int rowIndex, int columnIndex)
      {
        return data[columnIndex][rowIndex];
      }


      @ActionDesc(name = "Print original", inputs = {"column"}, ui = "colHeaderMenu")
      public void printColumn(int column)
      {
        System.err.println(Arrays.asList(data[column]).toString());
      }

      @ActionDesc(name = "Print selected", inputs = {"column", "selectedRows"}, applicable = "anySelected", ui = "colHeaderMenu")
      public void printSelected(int col, int[] selectedRows)
      {
        // Each selected row index is looked up in the given column; an index outside 0..3 throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < selectedRows.length; i++)
          System.err.println(data[col][selectedRows[i]]);
      }


      // Counter read by even and printEven and changed by increment; it starts at 0, so even is
      // true until the first increment.
      private int count = 0;

      @AuiTest(name = "even")
      public boolean even()
      {
        return count % 2 == 0;
      }

      @ActionDesc(name = "Increment", applicable = "true", ui = "colHeaderMenu")
      public void increment()
      {
        count++;
        // AbstractTableModel tells its listeners that the data changed, so an attached view learns
        // the count moved, e.g. from 0 to 1.
        fireTableDataChanged();
      }

      // Its applicability name "even" matches the @AuiTest name above; with count 3, even returns
      // false.
      @ActionDesc(name = "Print Even", applicable = "even", ui = "colHeaderMenu")
      public void printEven()
      {
        System.err.println(count + " is even");
      }

      @ActionDesc(name = "Print Cell", inputs = {"row", "column"}, applicable = "true", ui = "cellMenu")
      public void printCell(int row, int col)
      {
        System.err.println(data[col][row]);
      }

      @AuiTest(name = "c1only", inputs = "column")
      public boolean c1Only(int col)
      {
        // The bounds check comes first, so an out-of-range column such as -1 gives false rather
        // than an exception; only column 0 is named "c1".
        return col >= 0 && col < names.length && names[col].equals("c1");
      }

      @ActionDesc(name = "C1 print twice", inputs = {"row", "column"}, applicable = "c1only", ui = "cellMenu")
      public void printTwice(int row, int col)
      {
        String s = data[col][row];
        System.err.println(s + s);
      }


      // Rows form the outer loop, so each selected row prints one line of tab-separated cells;
      // rows {0,1} with cols {0,2} print "abc ghi" then "bcd hij".
      @ActionDesc(name = "Print full selection", inputs = {"selectedRows", "selectedCols"}, applicable = "anySelected", ui = "buttonBar")
      public void printFullSelection(int[] rows, int[] cols)
      {
        for (int r : rows)
        {
          for (int c : cols)
            System.err.print(data[c][r] + "\t");
          System.err.println();
        }
      }
    };
    // Set before any component is created, so the frame and table use the system look and feel.
    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    JFrame f = new JFrame();
    f.getContentPane().add(new AuiTable(tm));
    f.setSize(500, 500);
    f.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    f.setVisible(true);
  }
}
