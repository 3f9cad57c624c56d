/*
 * Reads and writes sample descriptor tables: tab-separated text whose first line holds the data
 * type and optional key/value pairs, whose second line names the columns, and whose remaining
 * lines describe one sample each. Loading normalizes the type through the corrected-type mapping
 * and sorts header columns into factors (Factor: prefix), extra columns (Extra: prefix) and
 * processing parameters. It then checks factor names, resolves file-path parameters against the
 * descriptor's directory and builds one DataDescriptor per row. Saving writes the same layout back
 * from one or many descriptors, and protected hooks let subclasses supply reserved names, existing
 * factor names and extra-column renaming.
 */
package legacy.bd.nexcommon.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import legacy.bd.framework.SwallowException;
import legacy.bd.io.TabbedIO;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexcommon.settings.ProcessingType;
import legacy.bd.nexcommon.settings.ProcessingTypes;
import legacy.bd.nexpr.settings.ExpProcessingTypes;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.ui.UIClient;
import legacy.bd.util.CompletionException;
import legacy.bd.util.HtmlUtil;
import legacy.bd.util.Maps;
import legacy.bd.util.StringUtil;

public class DataDescriptorLoader {
  public static final String SAMPLE_NAME = "Sample Name";
  public static final String ARRAY_NAME = "Array";
  public static final String FILE_TYPE = "File Type:";
  public static final String DATA_TYPE = "Data Type:";
  public static final String BAD_FILE_FORMAT = "Bad formatted descriptor in directory ";
  public static final String FACTOR_PREFIX = "Factor:";
  public static final String EXTRA_PREFIX = "Extra:";
  public static final String PSI_FILE = "PSI File";
  private Map<String, String> correctedTypesMapping;
  private ProcessingTypes cghOrExpTypes;
  /**
   * Lower-cased reserved factor names already reported, so the rename message appears once per
   * name for this loader.
   */
  private HashSet<String> mappedFactorNames = new HashSet<String>();
  /**
   * Duplicate-sample notes gathered across every load done by this instance.
   */
  private ArrayList<String> warnings = new ArrayList<String>();

  private DataDescriptorLoader() {
  }

  public DataDescriptorLoader(ProcessingTypes pts) {
    correctedTypesMapping = pts.getCorrectedTypeMapping();
    cghOrExpTypes = pts;
  }

  /**
   * Used when only a name mapping is given; descriptors are then checked against
   * ExpProcessingTypes.
   */
  public DataDescriptorLoader(Map<String, String> correctedTypes) {
    correctedTypesMapping = correctedTypes;
    cghOrExpTypes = new ExpProcessingTypes();
  }

  public List<String> getWarnings() {
    return warnings;
  }

  /**
   * Relative file paths in the table are resolved against the file's parent directory, and the
   * reader is closed even when parsing throws.
   */
  public List<DataDescriptor> loadDataDescriptors(File file, String nameColumn, boolean ignoreInvalidDataTypes) throws IOException {
    LineNumberReader reader = new LineNumberReader(new FileReader(file));
    try {
      return loadDataDescriptors(reader, file.getParentFile(), nameColumn, ignoreInvalidDataTypes);
    } finally {
      reader.close();
    }
  }

  /**
   * Keeps only the names isFileTag accepts, such as "File2" or "-File2".
   */
  public static Set<String> getFileTags(Set<String> vals) {
    Set<String> tags = new HashSet<String>();
    for (String s: vals) {
      if (isFileTag(s)) tags.add(s);
    }
    return tags;
  }

  /**
   * With no existing factor names, the case-alignment pass in validateFactorNames changes nothing
   * unless a subclass overrides this.
   */
  protected Set<String> getExistingFactorNames() {
    return Collections.EMPTY_SET;
  }

  /**
   * With no reserved names, no factor is renamed unless a subclass overrides this.
   */
  protected String[] getReservedColumnNames() {
    return new String[0];
  }

  /**
   * Accepts a core name followed only by digits, with an optional leading minus; e.g. "File12"
   * passes and "Filename" fails. "Control File" and the PSI file name must match exactly.
   */
  public static boolean isFileTag(String s) {
    return isFileTag(s, "File") || isFileTag(s, "Exp Channel") ||
            isFileTag(s, "Channel 1") || isFileTag(s, "Cnt Channel") ||
            isFileTag(s, "Channel 2") ||
            "Control File".equals(s) || PSI_FILE.equals(s) ||
            isFileTag(s, "Reference") || isFileTag(s, "Matched File");
  }

  private static boolean isFileTag(String s, String core) {
    if (s == null) return false;
    if (s.startsWith("-")) s = s.substring(1);
    return s.startsWith(core) && StringUtil.allDigits(s.substring(core.length()));
  }

  public static void saveDataDescriptors(File file, List<DataDescriptor> descs, String nameColumn) throws IOException {
    PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
    try {
      // descs must be non-empty. All entries must share the first entry's processing type and
      // auxiliary info, which are written once on the first line; otherwise
      // IllegalArgumentException is thrown.
      DataDescriptor firstDesc = descs.get(0);
      Set<String> paramKeySet = new HashSet<String>();
      Set<String> extraKeySet = new HashSet<String>();
      Set<String> factorKeySet = new HashSet<String>();
      for (DataDescriptor desc: descs) {
        if (!firstDesc.processingType.equals(desc.processingType) ||
                !firstDesc.auxilliaryInfo.equals(desc.auxilliaryInfo)) {
          throw new IllegalArgumentException("Incompatible entries");
        }
        paramKeySet.addAll(desc.parameters.keySet());
        extraKeySet.addAll(desc.extraColumns.keySet());
        factorKeySet.addAll(desc.factors.keySet());
      }
      // Columns are the sorted union of keys over all descriptors, so a descriptor lacking a key
      // gets an empty cell through stringVal.
      List<String> paramKeys = new ArrayList<String>(paramKeySet);
      Collections.sort(paramKeys);
      List<String> extraKeys = new ArrayList<String>(extraKeySet);
      Collections.sort(extraKeys);
      List<String> factorKeys = new ArrayList<String>(factorKeySet);
      Collections.sort(factorKeys);
      // First line is the type tag, the type, then auxiliary pairs alternating key and value, the
      // layout the loader's pair parsing reads back.
      pw.print(DATA_TYPE);
      pw.print('\t');
      pw.print(firstDesc.processingType);
      for (Map.Entry<String, String> e: firstDesc.auxilliaryInfo.entrySet()) {
        pw.print('\t');
        pw.print(e.getKey());
        pw.print('\t');
        pw.print(e.getValue());
      }
      pw.println();
      pw.print(nameColumn);
      for (String pk: paramKeys) {
        pw.print('\t');
        pw.print(pk);
      }
      for (String ek: extraKeys) {
        pw.print('\t');
        pw.print(EXTRA_PREFIX);
        pw.print(ek);
      }
      for (String fk: factorKeys) {
        pw.print('\t');
        pw.print(FACTOR_PREFIX);
        pw.print(fk);
      }
      pw.println();
      for (DataDescriptor desc: descs) {
        pw.print(desc.name);
        for (String pk: paramKeys) {
          pw.print('\t');
          pw.print(stringVal(desc.parameters.get(pk)));
        }
        for (String ek: extraKeys) {
          pw.print('\t');
          pw.print(stringVal(desc.extraColumns.get(ek)));
        }
        for (String fk: factorKeys) {
          pw.print('\t');
          pw.print(stringVal(desc.factors.get(fk)));
        }
        pw.println();
      }
    } finally {
      pw.close();
    }
  }

  private static String stringVal(String s) {
    if (s == null) return "";
    return s;
  }

  public static void saveDataDescriptor(File file, DataDescriptor desc, String nameColumn) throws IOException {
    saveDataDescriptor(file, desc, nameColumn, null);
  }

  /**
   * Writes a one-row table; a non-null newName replaces the descriptor's name in the data row
   * only.
   */
  public static void saveDataDescriptor(File file, DataDescriptor desc, String nameColumn, String newName) throws IOException {
    PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
    try {
      pw.print(DATA_TYPE);
      pw.print('\t');
      pw.print(desc.processingType);
      for (Map.Entry<String, String> e: desc.auxilliaryInfo.entrySet()) {
        pw.print('\t');
        pw.print(e.getKey());
        pw.print('\t');
        pw.print(e.getValue());
      }
      pw.println();
      pw.print(nameColumn);
      // Extra columns keep the map's iteration order while parameters and factors are sorted;
      // header and row use the same lists, so they stay aligned.
      List<String> extraKeys = new ArrayList<String>(desc.extraColumns.keySet());
      List<String> paramKeys = new ArrayList<String>(desc.parameters.keySet());
      Collections.sort(paramKeys);
      List<String> factorKeys = new ArrayList<String>(desc.factors.keySet());
      Collections.sort(factorKeys);
      for (String pk: paramKeys) {
        pw.print('\t');
        pw.print(pk);
      }
      for (String ek: extraKeys) {
        pw.print('\t');
        pw.print(EXTRA_PREFIX);
        pw.print(ek);
      }
      for (String fk: factorKeys) {
        pw.print('\t');
        pw.print(FACTOR_PREFIX);
        pw.print(fk);
      }
      pw.println();
      pw.print(newName == null ? desc.name : newName);
      for (String pk: paramKeys) {
        pw.print('\t');
        pw.print(desc.parameters.get(pk));
      }
      for (String ek: extraKeys) {
        pw.print('\t');
        String val = desc.extraColumns.get(ek);
        pw.print(val != null ? val : "");
      }
      for (String fk: factorKeys) {
        pw.print('\t');
        pw.print(desc.factors.get(fk));
      }
      pw.println();
    } finally {
      pw.close();
    }
  }

  /**
   * An empty file, or a first line without the type tag and a value, is rejected as bad format
   * naming the directory.
   */
  private List<DataDescriptor> loadDataDescriptors(LineNumberReader reader, File baseFile, String nameColumn, boolean ignoreInvalidDataTypes) throws IOException {
    String line = reader.readLine();
    if (line == null) {
      throw new CompletionException(BAD_FILE_FORMAT + baseFile.getPath());
    }
    String[] entries = TabbedIO.split(line);
    if (entries.length < 2 || !(FILE_TYPE.equals(entries[0]) || DATA_TYPE.equals(entries[0]))) {
      throw new CompletionException(BAD_FILE_FORMAT + baseFile.getPath());
    }
    String pt = entries[1];
    String processingType = correctedTypesMapping.get(pt); // normalize the type name
    // An unknown type either stops loading with SwallowException after a dialog lists the valid
    // names sorted, or, when invalid types are ignored, is kept as written.
    if (processingType == null) {
      if (!ignoreInvalidDataTypes) {
        String message = "'" + pt + "' is not a valid " + DATA_TYPE +
                "\nValid types are:<br>" + HtmlUtil.getHtmlList(new TreeSet(correctedTypesMapping.values()));
        SwingxUIClient.getInstance().displayHtmlMessageDialog(HtmlUtil.wrap(message), null, false);
        throw new SwallowException();
      } else {
        processingType = pt;
      }
    }
    // remaining header entries are key/value pairs
    Map<String, String> aux = new HashMap<String, String>();
    // Pairs start at index 2: ["Data Type:", "T", "k1", "v1", "k2", "v2"] gives {k1=v1, k2=v2},
    // and an unpaired trailing key is dropped.
    for (int i = 3; i < entries.length; i += 2) {
      aux.put(entries[i - 1], entries[i]);
    }
    // procType is used only for row validation, which runs only when invalid types are not
    // ignored.
    ProcessingType procType = ignoreInvalidDataTypes ? cghOrExpTypes.getIfThere(processingType) : cghOrExpTypes.get(processingType);
    line = reader.readLine();
    if (line == null) {
      throw new CompletionException(BAD_FILE_FORMAT + baseFile.getPath());
    }
    entries = TabbedIO.split(line);
    Map<String, Integer> index = Maps.indexMap(entries);
    if (!index.containsKey(nameColumn)) {
      throw new CompletionException("Expected Column named " + nameColumn);
    }
    // dataLoc is the name column's position; removing it from index keeps the name out of every
    // other category.
    int dataLoc = index.get(nameColumn);
    index.remove(nameColumn);

    Map<String, Integer> factorIndex = new HashMap<String, Integer>();
    Map<String, Integer> processingParametersIndex = new HashMap<String, Integer>();
    Map<String, Integer> extraParamIndex = new HashMap<String, Integer>();
    // Empty header cells are skipped. Prefixes are stripped from factor and extra keys, and extra
    // keys also pass through getNewExtraColKey. For ImaGene data an "Exp Channel" column is stored
    // as the "File" parameter.
    for (String key: index.keySet()) {
      if (key.length() > 0) {
        if (key.startsWith(FACTOR_PREFIX)) {
          String shortKey = key.substring(FACTOR_PREFIX.length());
          factorIndex.put(shortKey, index.get(key));
        } else if (key.startsWith(EXTRA_PREFIX)) {
          String shortKey = key.substring(EXTRA_PREFIX.length());
          extraParamIndex.put(getNewExtraColKey(shortKey), index.get(key));
        } else {
          if (processingType.equals("ImaGene") && "Exp Channel".equals(key)) {
            processingParametersIndex.put("File", index.get(key));
            continue;
          }
          processingParametersIndex.put(key, index.get(key));
        }
      }
    }
    // May re-key factor entries, so it must run before any row is composed.
    validateFactorNames(factorIndex);
    List<DataDescriptor> descs = new ArrayList<DataDescriptor>();
    // Only parameter columns recognized as file tags get path resolution.
    Set<String> includedFileKeys = getFileTags(processingParametersIndex.keySet());
    HashSet<String> sampleNames = new HashSet<String>();
    line = reader.readLine();
    while (line != null) {
      String[] values = TabbedIO.split(line);
      // Blank lines and rows with an empty name cell are skipped; a repeated name keeps the first
      // row and adds a warning with the current line number.
      if(values.length != 0 && values[dataLoc].length() != 0) {
        if (sampleNames.contains(values[dataLoc])) {
          warnings.add("Line: " + reader.getLineNumber() + " duplicate sample name: " + values[dataLoc]);
        } else {
          // Factor and parameter values are composed with "" and extra values with "0" as the last
          // argument, and file-tag parameters are then rewritten to resolved paths.
          DataDescriptor dd = new DataDescriptor(values[dataLoc], Maps.compose(factorIndex, values, ""),
                  processingType, aux,
                  checkFiles(includedFileKeys, Maps.compose(processingParametersIndex, values, ""), baseFile), Maps.compose(extraParamIndex, values, "0"));
          if (!ignoreInvalidDataTypes) procType.validateDescriptor(dd);
          descs.add(dd);
          sampleNames.add(values[dataLoc]);
        }
      }
      line = reader.readLine();
    }
    return descs;
  }

  /**
   * Rejects case-only factor name clashes, renames factors that collide with reserved column
   * names, then adopts the spelling of existing factor names that differ only in case. Each pass
   * iterates a copy of the keys because it removes and re-adds entries in factorIndex.
   */
  private void validateFactorNames(Map<String, Integer> factorIndex) {
    Set<String> factorNames = new HashSet<String>(factorIndex.keySet());
    for (String fn: factorNames) {
      for (String other: factorNames) {
        // Keys in the index are distinct, so a match means two spellings differing only in case,
        // e.g. "Dose" at column 3 and "dose" at column 5, which is rejected.
        if (fn.equalsIgnoreCase(other) && !factorIndex.get(fn).equals(factorIndex.get(other))) {
          throw new CompletionException("Descriptor contains similar factor names \"" + fn + "\" and \"" + other + "\".");
        }
      }
    }
    String[] reservedCols = getReservedColumnNames();
    for (String fn: factorNames) {
      String fnLow = fn.toLowerCase();
      for (String res: reservedCols) {
        if (fnLow.equalsIgnoreCase(res)) {
          // e.g. a factor "Array" matching a reserved "array" becomes "array(?)" and keeps its
          // column index.
          String ren = fnLow + "(?)";
          if (!mappedFactorNames.contains(fnLow)) {
            String msg = "Descriptor contains a factor named as \"" + fn +
                    "\", which is a reserved column name.\nThe factor will be renamed to " + ren;
            UIClient.getInstance().displayMessage(msg, "Renaming the Factor");
            mappedFactorNames.add(fnLow);
          }
          Integer ind = factorIndex.remove(fn);
          factorIndex.put(ren, ind);
        }
      }
    }
    factorNames = new HashSet<String>(factorIndex.keySet());
    Set<String> existingNames = getExistingFactorNames();
    for (String fn: factorNames) {
      for (String existing: existingNames) {
        // e.g. "dose" is re-keyed as an existing "Dose", so loaded factors match names already
        // known.
        if (!fn.equals(existing) && fn.equalsIgnoreCase(existing)) {
          Integer ind = factorIndex.remove(fn);
          factorIndex.put(existing, ind);
        }
      }
    }
  }

  /**
   * Updates and returns the same map it was given.
   */
  private static Map<String, String> checkFiles(Set<String> keys, Map<String, String> values, File baseFile) {
    for (String k: keys) {
      values.put(k, extractFile(values.get(k), baseFile));
    }
    return values;
  }

  /**
   * Empty and absolute values are returned as is; a relative value becomes the directory-based
   * path only when that file exists, otherwise it stays unchanged.
   */
  private static String extractFile(String value, File baseFile) {
    if (value.length() == 0) return value;
    if (new File(value).isAbsolute()) return value;
    File rel = new File(baseFile, value);
    if (rel.exists()) return rel.getPath();
    return value;
  }

  /**
   * Identity by default; subclasses may rename extra-column keys here.
   */
  protected String getNewExtraColKey(String key) {
    return key;
  }

}
