/*
 * Keeps a case-insensitive map from factor name to Factor, inferring each factor's data type from
 * the values seen. updateFactorMap is called directly or through the listener from factorListener
 * whenever a sample's factor value changes. A value that does not fit the current type can widen
 * the factor to Double or String, replacing the Factor object and dropping its clustering node.
 * saveFactors writes every factor as an element under a Factors root, and loadFactors reads them
 * back, skipping names that match a reserved project column.
 */
package legacy.bd.nexus.data;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import legacy.bd.nexcommon.Factored;
import legacy.bd.nexcommon.FactoredListener;
import legacy.bd.nexus.ui.loader.ProjectTableModel;
import legacy.bd.util.CompletionException;
import legacy.bd.util.XMLDocumentSaver;
import legacy.bd.util.XmlParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FactorData
{
    private static final String FACTORS = "Factors";

    /** A map between a factor name and it's factor object. */
    private TreeMap<String, Factor> factorMap = new TreeMap<String, Factor>(String.CASE_INSENSITIVE_ORDER);

    // listens to factor value changes
    private FactoredListener listener = new FactoredListener()
    {
        @Override
        public void factorChanged(Factored item, String factor, String oldValue, String newValue)
        {
            // Only the factor name and the new value are used; the item and old value are ignored.
            updateFactorMap(factor, newValue);
        }
    };

    public FactoredListener factorListener()
    {
        return listener;
    }

    /**
     * Tries Integer, then Double, then the exact lowercase words true or false; so "3" gives
     * Integer, "3.5" Double and "True" String.
     */
    private Class getDataType(String value)
    {
        try
        {
            Integer.parseInt(value);
            return Integer.class;
        }
        catch (NumberFormatException e)
        {
            try
            {
                Double.parseDouble(value);
                return Double.class;
            }
            catch (NumberFormatException e1)
            {
                if ("true".equals(value) || "false".equals(value))
                {
                    return Boolean.class;
                } else
                {
                    return String.class;    // All others could be strings
                }
            }
        }
    }
    
    public Class getFactorDataType(String factorName)
    {
      Factor factor = factorMap.get(factorName);
      if (factor != null) {
          return factor.getDataType();
      }
      
      // Unknown factor names default to String.
      return String.class;
      
    }
    
    public Factor getFactor(String factorName)
    {
      return factorMap.get(factorName);
    }
    
    /**
     * Returns true only when a new factor was created; null or "null" values change nothing.
     */
    public boolean updateFactorMap(String factorName, String factorValue)
    {
        if (factorValue == null || "null".equals(factorValue))
        {
            return false;
        }

        Factor factor = factorMap.get(factorName);
        if (factor == null)
        {
            factor = new Factor(factorName, getDataType(factorValue));
            factorMap.put(factorName, factor);
            return true;
        }

        // The case-insensitive map finds a factor spelled differently, so stored "Age" updated
        // with "age" is renamed to "age" and re-keyed.
        if (!factor.getName().equals(factorName))
        {
            // the factor case has been changed, update the key
            factorMap.remove(factorName);
            factor.setName(factorName);
            factorMap.put(factorName, factor);
        }
        
        // An Integer factor given "2.5" becomes Double and one given "abc" becomes String, but a
        // Double factor given "true" or a Boolean factor given "1" throws CompletionException.
        if (!factor.isValueConsistent(factorValue)) {
            if (String.class.equals(getDataType(factorValue))) {
                factor = new Factor(factorName, String.class);
                factorMap.put(factorName, factor);                
            } else if (Double.class.equals(getDataType(factorValue))) {
                factor = new Factor(factorName, Double.class);
                factorMap.put(factorName, factor);  
            } else {
                throw new CompletionException("Inconsistent data type for factor " + factorName + ":" + factorValue);
            }
        }
        return false;
    }
    
    public void removeFactor(String factorName) {
        factorMap.remove(factorName);
    }
    
    public Set<String> getFactorNames()
    {
        return factorMap.keySet();
    }

    public void saveFactors(List<Sample> samples, File factorFile)
    {
        Document doc = null;
        try
        {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        }
        catch (ParserConfigurationException ex)
        {
            throw new IllegalStateException(ex);
        }
        Element root = doc.createElement(FACTORS);
        doc.appendChild(root);

        // Factors are written in the map's case-insensitive name order.
        for (String factorName : factorMap.keySet())
        {
            Factor factor = factorMap.get(factorName);
            root.appendChild(factor.getNode(doc));
        }

        XMLDocumentSaver.save(doc, factorFile);
    }

    public void loadFactors(File factorFile)
    {
        {
            Document doc = null;
            // A missing file changes nothing, and loaded factors replace entries with the same
            // name while others stay.
            if (factorFile.exists())
            {
                doc = new XmlParser().parseDomFile(factorFile, null);
                Node rootNode = doc.getElementsByTagName(FACTORS).item(0);
                NodeList factorNodes = rootNode.getChildNodes();
                String[] reservedCols = ProjectTableModel.reservedColumnNames();

                for (int i = 0; i < factorNodes.getLength(); i++)
                {
                    // Node type 1 is the DOM element node, so whitespace text between factor
                    // elements is skipped.
                    if (factorNodes.item(i).getNodeType() == 1)
                    {
                        Element factorElem = (Element) factorNodes.item(i);
                        Factor factor = Factor.createFromElement(factorElem);
                        // skip factors named like a reserved column
                        boolean reserved = false;
                        for (String s : reservedCols)
                        {
                            if (s.equalsIgnoreCase(factor.getName()))
                            {
                                reserved = true;
                                break;
                            }
                        }
                        if (!reserved)
                        {
                            factorMap.put(factor.getName(), factor);
                        }
                    }
                }
            }
        }
    }
}
