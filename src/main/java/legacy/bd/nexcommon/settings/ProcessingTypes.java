/*
 * Registry contract for processing types: lookup by name, replacement, corrected-name mapping,
 * loading from a file or from user settings, reset to defaults and validation.
 */
package legacy.bd.nexcommon.settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.Set;

import legacy.bd.util.CompletionException;

import org.xml.sax.SAXException;

public
interface ProcessingTypes<T extends ProcessingType> {
  void clearAllParamValues();

  /**
   * ProcessingTypeStorage.loadSingle restores the instance returned here in place.
   */
  T get(String name) throws CompletionException;

  void set(T npt);

  String getCorrectedType(String existingType);

  Map<String,String> getCorrectedTypeMapping();

  T getIfThere(String name);

  String getLastSelectedType();

  public String[] getProcessingTypeNames();

  public String loadProcessingSettings(File f) throws FileNotFoundException, SAXException;

  public String loadUserProcessingSettings();

  void resetToDefaults();

  Set<String> validPtNames();

  File settingsFile();

  void validateAllTypeSettings();
}
