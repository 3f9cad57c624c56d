package legacy.bd.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import legacy.bd.util.CompletionException;
import legacy.bd.util.DataCheckException;
import legacy.bd.util.Maps;

/** This class defines an <code>Iterable</code> of key-value pairs read from
    a tab-delimited input file.  Each row is returned as a map from the
    header names onto the row's values.

    Unless a header is supplied, the first line (after any skipped
    remark lines starting with "#") is taken as the header.
 */
public class TabbedKeyValueStream implements KeyValueStream
{
  /** Constructs a stream of key values from the specified file.
   */
  public TabbedKeyValueStream(File file)
  {
    this(file, false);
  }

  public TabbedKeyValueStream(File file, boolean excludeRemarks)
  {
    this.file = file;
    // Progress is bytesRead divided by this length; characters read are counted while the file
    // size is in bytes, and line terminators are not counted at all.
    fileSize = file.length();
    try
      {
	in = new LineNumberReader(new FileReader(file));

	String line = in.readLine();
	if (line != null)
	    bytesRead += line.length();
	// With remark exclusion, every leading line starting with "#" is skipped before the header;
	// the first non-remark line becomes the header.
	if (excludeRemarks)
	  {
	    while (line.startsWith("#"))
	      {
		line = in.readLine();
		bytesRead += line.length();
	      }
	  }
	// The header line maps each column name onto its column position; later rows are composed
	// against this map.
	index = Maps.indexMap(TabbedIO.split(line));
      }
    catch (FileNotFoundException nfe)
      {
	throw new CompletionException("File not found: " + file.getPath());
      }
    catch (IOException ioe)
      {
	throw new CompletionException(ioe);
      }
  }

  /**
   * Fails with a CompletionException naming the file when any of the needed columns is absent from
   * the header.
   */
  public TabbedKeyValueStream(File file, String[] neededColumns)
  {
    this(file);
    try
      {
	TabbedIO.verifyHeader(index, neededColumns);
      }
    catch (DataCheckException dce)
      {
	throw new CompletionException
	  ("Damaged header of file \"" + file + "\".\n" + dce.getMessage());
      }
  }
  
  public TabbedKeyValueStream(File file, Map<String, Integer> header)
  {
    this(file, header, false);
  }

  public TabbedKeyValueStream(File file, Map<String, Integer> header,
      boolean excludeRemarks)
  {
    try
      {
        init(file.length(), new FileReader(file), header, excludeRemarks);
      }
    catch (FileNotFoundException nfe)
      {
        throw new CompletionException("File not found: " + file.getPath());
      } 
  }

  public TabbedKeyValueStream(long fileSize, Reader reader,
      Map<String, Integer> header, boolean excludeRemarks)
  {
    init(fileSize, reader, header, excludeRemarks);
  }

  /**
   * With a supplied header and remark exclusion, the first non-remark line is already a data row,
   * so it is stored in next and returned first by the iterator. Without remark exclusion, nothing
   * is read here and every line is data.
   */
  void init(long fileSize, Reader reader, 
      Map<String, Integer> header, boolean excludeRemarks)
  {
    this.fileSize = fileSize;
    try
      {
        in = new LineNumberReader(reader);
        index = header;
        if (excludeRemarks)
          {
            String line = in.readLine();
            if (line != null)
              bytesRead += line.length();
            while (line != null && line.startsWith("#"))
              {
                line = in.readLine();
                bytesRead += line.length();
              }
            String[] elements = TabbedIO.split(line);
            if (header == null)
              index = Maps.indexMap(elements);
            else
              next = Maps.compose(index, elements, "");
          }
      }
    catch (IOException ioe)
      { 
        throw new CompletionException(ioe); 
      } 
  }

  /** 
   * Unifies the cases on the headers.  Any header that matches one of the
   * given strings ignoring case is renamed to the given capitalization.
   */
  public void unifyHeaderCases(String[] canonized)
  {
    // Each canonical name renames at most one header; the inner loop breaks right after changing
    // the key set, so iteration never continues over a modified map.
    for (String canHead : canonized)
      for (String hd : index.keySet())
        if (hd.equalsIgnoreCase(canHead))
        {
          Integer val = index.remove(hd);
          index.put(canHead, val);
          break;
        }
  }

  public void close()
  { 
    try { in.close(); } catch (IOException ex) { ex.printStackTrace(); }
  }
  public Set<String> keys() { return index.keySet(); }

  /** Returns the number of lines read so far from the underlying reader.
   */
  public int getLineNumber()
    { return in.getLineNumber(); }

  /**
   * Reads one row ahead into next unless a row is already buffered; at end of input the reader is
   * closed and streamClosed stops further reads.
   */
  private void getNext()
  {
    if (next == null && !streamClosed)
      {
	try
	  {
	    String line = in.readLine();
	    if (line != null)
	      {
		bytesRead += line.length();
		String[] elements = TabbedIO.split(line);
		next = Maps.compose(index, elements, "");
	      }
	    else
	      {
		in.close();
		streamClosed = true;
	      }
	  }
	catch (IOException ioe)
	  { throw new CompletionException(ioe); }
      }
  }

  public Iterator<Map<String, String>> iterator() 
    { return new LocalIterator(); }

  /**
   * All iterators share the one reader and the one buffered row, so the rows can be walked only
   * once in total.
   */
  private class LocalIterator implements Iterator<Map<String, String>>
  {
    public boolean hasNext() 
    {
      if (next == null) 
        getNext();
      return next != null;
    }

    /**
     * A row buffered by hasNext is kept, since getNext reads only when next is null; past the end
     * this returns null rather than throwing.
     */
    public Map<String, String> next() 
      { getNext(); Map<String, String> result = next; next = null; return result; }

    public void remove() 
      { throw new UnsupportedOperationException(); }
  }

  public String getSource()
    { return "File " + file.getPath(); }
  
  public String getPosition()
    { return "at line " + in.getLineNumber(); }

  /** 
      Returns the header name of the column at the given index, or null
      if no column has that index.
   */
  public String getColumnAt(int ind) 
  {
    // Returns the first name found when several names share the index; the comparison unboxes the
    // Integer.
    for (Map.Entry<String, Integer> entry : index.entrySet())
      if (entry.getValue() == ind)
        return entry.getKey();
    return null;
  }

  /**
   * For example, 500 counted characters of a 1000 byte file give 0.5; a file length of zero gives
   * NaN or infinity.
   */
  public double getProgress() { return bytesRead / fileSize; }

  LineNumberReader in;
  Map<String, Integer> index;
  Map<String, String> next;
  File file; 
  boolean streamClosed;
  private double fileSize, bytesRead;
}
