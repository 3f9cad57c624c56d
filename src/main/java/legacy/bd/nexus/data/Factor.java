package legacy.bd.nexus.data;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import legacy.bd.nexcommon.FactorUtil;
import legacy.bd.nexcommon.Factored;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Describes a factor in the project. A factor represents an independent
 * variable in a study.
 */
public class Factor {

  // Clustering algorithm node kept with the factor.
  private Node clustering;
  // Attribute holding the name of the factor.
  private static final String NAME = "name";
  // Attribute holding the data type of the factor.
  private static final String DATA_TYPE = "data_type";
  /**
   * Tag names of the factor element and its optional clustering child.
   */
  private static final String CLUSTERING = "Clustering";
  private static final String FACTOR = "Factor";

  /**
   * A map contains the colors used for displaying different values for a
   * factor. The keys are the factor names. The value is a map between factor
   * value and the color used to display it in different plots.
   */
  private static Map<String, Map<String, Color>> valueColors;
  private String name;
  private Class dataType;

  public Factor(String name, Class dataType) {
    this.name = name;
    this.dataType = dataType;
  }

  public String getName() {
    return name;
  }

  public void setName(String n) {
    name = n;
  }

  public Class getDataType() {
    return dataType;
  }

  public void setDataType(Class type) {
    dataType = type;
  }

  public void setClusteringAlgo(Node clustering) {
    this.clustering = clustering;
  }

  public Node getClusteringAlgo() {
    return clustering;
  }

  /**
   * Checks if the provided factor value is type consistent with the data type
   * of this factor.
   * 
   * @param factorValue
   */
  public boolean isValueConsistent(String factorValue) {
    // An unknown or null data type makes every value inconsistent.
    if (Integer.class.equals(dataType)) {
      try {
        Integer.parseInt(factorValue);
        return true;
      } catch (NumberFormatException nfex) {
        /* not an integer. */
        return false;
      }
    } else if (Double.class.equals(dataType)) {
      try {
        Double.parseDouble(factorValue);
        return true;
      } catch (NumberFormatException nfex) {
        /* not a double. */
        return false;
      }
    } else if (Boolean.class.equals(dataType)) {
      // Only lower-case "true" and "false" are accepted.
      if (!"true".equals(factorValue) && !"false".equals(factorValue)) {
        return false;
      } else {
        return true;
      }
    } else if (String.class.equals(dataType)) {
      return true;
    } else {
      return false;
    }
  }

  public Element getNode(Document doc) {
    Element node = doc.createElement(FACTOR);
    node.setAttribute(NAME, name);
    node.setAttribute(DATA_TYPE, dataType.getName());
    if (clustering != null) {
      // The clustering node is imported deep because it may belong to another document.
      node.appendChild(doc.importNode(clustering, true));
    }
    return node;
  }

  public static Factor createFromElement(Element factorElem) {
    try {
      Factor factor = new Factor(factorElem.getAttribute(NAME),
                               Class.forName(factorElem.getAttribute(DATA_TYPE)));
      // Takes the first element child; text such as whitespace between elements is skipped.
      Node algoNode = factorElem.getFirstChild();
      while (algoNode != null && algoNode.getNodeType() != Node.ELEMENT_NODE) {
        algoNode = algoNode.getNextSibling();
      }
      if (algoNode != null) {
        factor.setClusteringAlgo(algoNode);
      }
      return factor;
    } catch (ClassNotFoundException ex) {
      // A data type class that cannot be loaded makes the whole factor file unreadable.
      throw new IllegalStateException(ex);
    }
  }

  /**
   * Partition the sampes into lists by value of this factor.
   * 
   * @param samples
   * @param allowEmpty
   */
  public <T extends Factored> Map<String, List<T>>  partitionSamples(Collection<T> samples, boolean allowEmpty) {
    Map<String, List<T>> result = new HashMap<String, List<T>>();
    for (T s: samples) {  
      String fv = s.getFactorValue(name);
      // With allowEmpty, samples without a value are grouped under the null or "" key.
      boolean shouldAdd = allowEmpty || (fv != null && !"".equals(fv));
      if (shouldAdd) {
        List<T> entries = result.get(fv);
        if (entries == null) {
            entries = new ArrayList<T>();
            result.put(fv, entries);
        }          
        entries.add(s);       
      }
    }    
    return result;
  }
  
  /**
   * Creates and returns the color mapping for the values in this factor. If the
   * color is already created, it reuses it.
   *
   * @param factorValues
   */
  public Map<String, Color> createColors(Set<String> factorValues) {
    return createColors(name, factorValues);
  }
  
  public static void clearColors() {
    valueColors = null;
  }

  public static Map<String, Map<String, Color>> getColors() {
    return valueColors;
  }

  /**
   * Creates the colors for the values of each given factor and keeps them as
   * the current colors.
   * 
   * @param factorValues map with the factor names as keys and their values
   * @return A map between the factor name and its value-color mapping.
   */
  public static Map<String, Map<String, Color>> createColors(Map<String, Set<String>> factorValues) {
    Map<String, Map<String, Color>> newColors = new HashMap<String, Map<String, Color>>();

    // make sure to create colors in the same order for a give
    // factor-values combination.
    for (String factor : new TreeSet<String>(factorValues.keySet())) {
      Set<String> vals = factorValues.get(factor);
      newColors.put(factor, createColors(factor, vals));
    }

    // make sure to keep a reference of the colors
    valueColors = newColors;
    return valueColors;
  }

  private static Map<String, Color> createColors(String factorName, Set<String> factorValues) {
    if (valueColors == null) {
      valueColors = new HashMap<String, Map<String, Color>>();
    }

    Map<String, Color> forFact = valueColors.get(factorName);
    // The existing colors are reused only when the value set is exactly the same; any added or
    // removed value rebuilds them.
    if (forFact == null || !forFact.keySet().equals(factorValues)) {
      forFact = FactorUtil.createColors(factorName, factorValues);
      valueColors.put(factorName, forFact);
    }

    return forFact;
  }

  @Override
  public String toString() {
    String cl = (dataType != null) ? "Clas='" + dataType + "', " : "";
    String algo = (clustering != null) ? "Algo='" + getClusteringAlgo() + "', " : "";
    return "Factor='" + getName() + "'," + cl + algo;
  }
}
