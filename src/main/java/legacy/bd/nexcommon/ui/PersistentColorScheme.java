/*
 * Assigns a color to each value of each factor and remembers it, so a value keeps its color.
 * Colors sit in a map from factor key to value to Color. load replaces that map from a settings
 * file. getColor fills it lazily: evenly spaced hues for the values the Factored items carry, then
 * a random color for any value seen later. convertToInt and convertToColor turn colors into packed
 * RGB integers and back for storage.
 */
package legacy.bd.nexcommon.ui;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.io.HierarchicalSettings;
import legacy.bd.nexcommon.Factored;
import legacy.bd.ui.ColorScheme;
import legacy.bd.util.Maps;

public class PersistentColorScheme implements ColorScheme {

  private Collection<Factored> factoreds;
  /**
   * Factor key to value to color; getFactorColrors returns this same map, so changes made through
   * it affect later getColor calls.
   */
  private Map<String, Map<String, Color>> colors;

  public PersistentColorScheme(Collection<Factored> factoreds) {
    this.factoreds = factoreds;
    colors = new HashMap<String, Map<String, Color>>();
  }

  @SuppressWarnings("unchecked")
  public void load(File file) {
    if (file != null && file.exists()) {
      // Only an existing file replaces the map; a null or absent file leaves the current colors in
      // place.
      colors = convertToColor(Maps.plainMap(HierarchicalSettings.loadFile(file)));
    }
  }

  public Map<String, Map<String, Color>> getFactorColrors() {
    return colors;
  }

  private Set<String> getFactorValues(String factor) {
    Set<String> result = new HashSet<String>();
    for (Factored factored : factoreds) {
      String val = factored.factors().get(factor);
      if (val != null && !val.equals("")) {
        result.add(val);
      }
    }
    return result;
  }

  public Color getColor(String key, String value) {
    // Null or empty values are shown white and never stored.
    if (value == null || value.equals("")) {
      return Color.WHITE;
    }
    Map<String, Color> c = colors.get(key);
    if (c == null) {
      // The first request for a factor colors every distinct non-empty value the Factored items
      // have for it, all at once.
      c = createColors(getFactorValues(key));
      colors.put(key, c);
    }
    Color result = c.get(value);
    if (result == null) {
      // A value missing when the factor's map was built gets a random hue, saturation between 0.5
      // and 1, and full brightness.
      result = Color.getHSBColor((float) Math.random(), (float) (0.5 + Math.random() / 2), 1);
      c.put(value, result);
    }
    return result;
  }

  private Map<String, Color> createColors(Set<String> values) {
    List<String> entries = new ArrayList<String>(values);
    Collections.sort(entries);
    Map<String, Color> result = new HashMap<String, Color>();
    float base = (float) Math.random();
    for (int i = 0; i < entries.size(); i++) {
      // Hues are spaced 1/n apart from a random start, and getHSBColor keeps only the fractional
      // part. With base 0.3 and four values the hues are 0.3, 0.55, 0.8 and 0.05.
      float hue = base + (float) i / (float) (entries.size());
      result.put(entries.get(i), Color.getHSBColor(hue, 1, 1));
    }
    return result;
  }

  private void save(File file) {
    HierarchicalSettings.saveFile(file, convertToInt());
  }

  private Map<String, Map<String, Integer>> convertToInt() {
    Map<String, Map<String, Integer>> result = new HashMap<String, Map<String, Integer>>();
    for (String factor : colors.keySet()) {
      Map<String, Color> factMap = colors.get(factor);
      Map<String, Integer> mapping = new HashMap<String, Integer>();
      for (String fv : factMap.keySet()) {
        mapping.put(fv, factMap.get(fv).getRGB());
      }
      result.put(factor, mapping);
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  private Map<String, Map<String, Color>> convertToColor(Map<String, Map<String, Integer>> intMap) {
    Map<String, Map<String, Color>> result = new HashMap<String, Map<String, Color>>();
    for (String factor : intMap.keySet()) {
      Map<String, Integer> factMap = intMap.get(factor);
      Map<String, Color> mapping = new HashMap<String, Color>();
      for (String fv : factMap.keySet()) {
        mapping.put(fv, new Color(factMap.get(fv)));
      }
      result.put(factor, mapping);
    }
    return result;
  }
}
