package legacy.bd.io;

import java.io.File;
import java.io.Reader;

/** 
 * A reader of tab-delimited input that returns the specified columns
 * of each line as arrays of strings.
 */
public class TabbedStringArrayInputStream extends DelimitedStringArrayInputStream
{							
  /**
   * Reads all columns of the file; remark exclusion is set after construction.
   */
  public TabbedStringArrayInputStream(File file, boolean excludeRemarks)
  {
    super(file);
    setExcludeRemarks(excludeRemarks);
  }

  /**
   * Same as the column-selecting reader constructor, with remark lines optionally excluded.
   */
  public TabbedStringArrayInputStream(Reader reader, int[] orderedColumns, boolean excludeRemarks)
  {
    super(reader, orderedColumns);
    setExcludeRemarks(excludeRemarks);
  }

  /** 
   * @param orderedColumns indices of columns of data file for which strings 
      are desired, e.g., if int[] = {3, 0, 11, 66}, then array of entries
      used in next() will be {cols[3], cols[0], cols[11], cols[66]}.
   */
  public TabbedStringArrayInputStream(Reader reader, int[] orderedColumns)
  {
    super(reader, orderedColumns);
  }

   /** 
   * @param orderedColumns indices of columns of data file for which strings 
      are desired, e.g., if int[] = {3, 0, 11, 66}, then array of entries
      used in next() will be {cols[3], cols[0], cols[11], cols[66]}.
   */
  public TabbedStringArrayInputStream(File inputFile, int[] orderedColumns)
  {
    super(inputFile, orderedColumns);
  }
}
