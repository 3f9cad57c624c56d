/*
 * Copies the rows of a key/value stream into several delimited output files, each holding the
 * shared common columns followed by one base column per suffix. split first checks that every
 * common column exists in the stream header. It then lets each SplitDef validate its own columns
 * and open its writers, writes every stream row to every valid definition, and finally closes all
 * writers. A definition with missing columns is skipped rather than failing the run, and its
 * missing names, along with any file-open errors, collect in the absent list.
 */
package legacy.bd.nexcommon.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.framework.Progress;
import legacy.bd.io.KeyValueStream;
import legacy.bd.util.StringUtil;

public class ColumnBasedFileSplitter {
  private final char delimiter;
  private final String delimStr;
  /**
   * Keys are stream column names and values are the header names written out; its iteration order
   * fixes the order of the common columns in every output file.
   */
  private Map<String, String> commonColumnNameMap;
  /**
   * Maps a suffix to the header text written for the column formed by the base column plus that
   * suffix.
   */
  private Map<String, String> suffixToColumn;
  /**
   * Collects missing column names and writer-open error messages from every split call on this
   * instance; nothing here clears it.
   */
  private ArrayList<String> absent = new ArrayList<String>();

  public ColumnBasedFileSplitter(Map<String, String> commonColumnNaming, Map<String, String> suffixToColumnName, char delim) {
    delimiter = delim;
    delimStr = new String(new char[]{delimiter});
    commonColumnNameMap = commonColumnNaming;
    suffixToColumn = suffixToColumnName;
  }

  public void split(KeyValueStream stream, Collection<SplitDef> outputs, Progress progr) throws IOException {
    try {
      Set<String> headerCols = stream.keys();
      ArrayList<String> absentCommons = new ArrayList<String>(commonColumnNameMap.size());
      for (String commonCol: commonColumnNameMap.keySet()) {
        if (!headerCols.contains(commonCol)) absentCommons.add(commonCol);
      }
      // A missing common column aborts the split before any definition validates or opens files.
      if (!absentCommons.isEmpty()) {
        throw new IOException(stream.getSource() + " doesn't contain columns\n" + StringUtil.separate(absentCommons.toArray(new String[0]), ", "));
      }
      for (SplitDef def: outputs) absent.addAll(def.validate(headerCols));
      StringBuilder headerBuilder = new StringBuilder();
      for (String origHeader: commonColumnNameMap.keySet()) {
        headerBuilder.append(delimStr).append(commonColumnNameMap.get(origHeader));
      }
      // substring(1) drops the leading delimiter, so there must be at least one common column;
      // e.g. {ID→Gene, Name→Label} with a tab delimiter gives "Gene\tLabel", and a row with ID=42,
      // Name=abc gives "42\tabc".
      String headersCommonPart = headerBuilder.toString().substring(1);
      for (SplitDef def: outputs) absent.addAll(def.buildWriters(this, headersCommonPart));
      for (Map<String, String> line: stream) {
        StringBuilder lineBuilder = new StringBuilder();
        for (String comHdr: commonColumnNameMap.keySet()) {
          lineBuilder.append(delimStr).append(line.get(comHdr));
        }
        String commonLine = lineBuilder.toString().substring(1);
        for (SplitDef def: outputs) {
          def.writerLine(commonLine, line);
        }
        // After a cancel the loop stops and the files keep the rows written so far.
        progr.setProgress(stream.getProgress());
        if (progr.isCancelled()) break;
      }
    } finally {
      for (SplitDef def: outputs) def.close();
    }
    // Close errors are raised only after every definition has been closed, and only the first one
    // found is thrown.
    for (SplitDef def: outputs) {
      if (def.closeError != null) throw def.closeError;
    }
  }

  public List<String> getAbsentCols() {
    return absent;
  }

  /**
   * Describes one family of outputs around a base column: each suffix list is one column layout,
   * and every file registered under an equal list receives identical content.
   */
  public static class SplitDef {
    protected String baseCol;
    protected Map<List<String>, List<File>> outputFiles;
    private boolean valid = true;
    private Map<List<String>, List<BufferedWriter>> writers;
    private String delimeter;
    private IOException closeError;

    protected SplitDef(String base) {
      baseCol = base;
      outputFiles = new LinkedHashMap<List<String>, List<File>>();
    }

    /**
     * Files added with an equal suffix list share one layout; e.g. base "Signal" with ["_R", "_G"]
     * reads the stream columns "Signal_R" and "Signal_G".
     */
    protected void addFile(List<String> suffixes, File file) {
      List<File> forSuff = outputFiles.get(suffixes);
      if (forSuff == null) {
        forSuff = new ArrayList<File>();
        outputFiles.put(suffixes, forSuff);
      }
      forSuff.add(file);
    }

    /**
     * Any missing base+suffix column marks the definition invalid, so it later opens no writers
     * and writes no rows.
     */
    private List<String> validate(Set<String> columns) {
      ArrayList<String> absCols = new ArrayList<String>(outputFiles.size());
      for (List<String> suffixess: outputFiles.keySet()) {
        for (String suff: suffixess) {
          String column = baseCol + suff;
          if (!columns.contains(column)) {
            absCols.add(column);
            valid = false;
          }
        }
      }
      return absCols;
    }

    /**
     * Each layout's header is the common header plus the mapped name of each suffix. A file that
     * cannot be opened is left out and its message returned, while the remaining files still open.
     */
    private List<String> buildWriters(ColumnBasedFileSplitter splitter, String commonHeader) {
      List<String> errs = new ArrayList<String>();
      delimeter = splitter.delimStr;
      if (valid) {
        writers = new LinkedHashMap<List<String>, List<BufferedWriter>>();
        for (List<String> suffixes: outputFiles.keySet()) {
          StringBuilder headerBuilder = new StringBuilder(commonHeader);
          for (String suff: suffixes) {
            headerBuilder.append(delimeter).append(splitter.suffixToColumn.get(suff));
          }
          String headerStr = headerBuilder.toString();
          ArrayList<BufferedWriter> suffWriters = new ArrayList<BufferedWriter>(outputFiles.get(suffixes).size());
          writers.put(suffixes, suffWriters);
          for (File file: outputFiles.get(suffixes)) {
            try {
              BufferedWriter writer = new BufferedWriter(new FileWriter(file));
              writer.write(headerStr);
              writer.newLine();
              suffWriters.add(writer);
            } catch (IOException ioe) {
              errs.add(ioe.getMessage());
            }
          }
        }
      }
      return errs;
    }

    /**
     * Builds each layout's row once and writes that same text to all files of the layout.
     */
    private void writerLine(String commonCols, Map<String, String> line) throws IOException {
      if (valid) {
        for (List<String> suffixes: writers.keySet()) {
          StringBuilder lineBuilder = new StringBuilder(commonCols);
          for (String suffix: suffixes) {
            lineBuilder.append(delimeter).append(line.get(baseCol + suffix));
          }
          String lineStr = lineBuilder.toString();
          for (BufferedWriter writer: writers.get(suffixes)) {
            writer.write(lineStr);
            writer.newLine();
          }
        }
      }
    }

    private void close() {
      // writers are only built for valid definitions after the header checks passed
      closeError = null;
      if (writers == null) return;
      for (List<String> suff: writers.keySet()) {
        for (BufferedWriter writer: writers.get(suff)) {
          try {
            writer.close();
          } catch (IOException ioe) {
            // Close failures are recorded, so the remaining writers still get closed.
            System.out.println("Close failed in Splitter");
            if (closeError == null) closeError = ioe;
          }
        }
      }

    }
  }
}
