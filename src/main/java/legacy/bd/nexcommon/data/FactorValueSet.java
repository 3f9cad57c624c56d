/*
 * Maps a fixed, ordered list of factor names to at most one value each, and renders, compares and
 * serializes that mapping. The name array sets the order used by getFactorValues, which toString,
 * getAsElement and Comparison's sample matching all build on. Equality, ordering and hashing all
 * go through toString, which joins only the values, so two sets with the same values in the same
 * order are equal even when their factor names differ. createFromElem reverses getAsElement,
 * taking the factor names from the order of the child elements.
 */
package legacy.bd.nexcommon.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FactorValueSet implements Comparable<FactorValueSet>{
    private static final String FACTOR_VALUES = "factor-values";
    private static final String FACTOR = "factor";
    private static final String VALUE = "value";
    private static final String FACTOR_VALUE = "factor-value";
    
    private String[] names;
    private HashMap<String, String> values;
    
    /**
     * The array is kept as given, not copied, so later changes to it change this set's factor list
     * and order.
     */
    public FactorValueSet(String[] factorNames) {
        names = factorNames;
        values = new HashMap<String, String>(factorNames.length);
    }
    
    public void addFactorValue(FactorValue fv) {
        // A second value for the same factor throws, with the factor name as message; a factor
        // absent from names is still stored but never returned by getFactorValues.
        if(values.get(fv.getFactor()) != null) {
            throw new IllegalArgumentException(fv.getFactor());
        }
        values.put(fv.getFactor(), fv.getValue());
    }
    
    /* Returns true if for all factors values are set. */
    public boolean isComplete() {
        // Checks every factor in names, so factors that were never given a value make the set
        // incomplete.
        for(String key : names) {
            if(values.get(key) == null) {
                return false;
            }
        }
        return true;
    }
    
    /** Returns the factors and their values as a list, in the order of the factor names */
    public List<FactorValue> getFactorValues() {
        ArrayList<FactorValue> result = new ArrayList<FactorValue>(names.length);
        for(String name : names) {
            // A factor that was never given a value yields a FactorValue whose value is null.
            result.add(new FactorValue(name,values.get(name)));
        }
        return result;
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        List<FactorValue> fValues = getFactorValues();
        boolean notEmpty = false;
        // Example: names [sex, age] with values male and 25 give "<male | 25>"; an empty name list
        // gives "<>".
        sb.append("<");
        for(FactorValue fv : fValues) {
            if(notEmpty) {
                sb.append(" | ");
            }
            sb.append(fv.getValue());
            notEmpty = true;
        }
        sb.append(">");
        return sb.toString();
    }
    
    public int compareTo(FactorValueSet o) {
        return toString().compareTo(o.toString());
    }
    
    public boolean equals(Object o) {
        return (o instanceof FactorValueSet) && (compareTo((FactorValueSet)o)==0);
    }
    public int hashCode() {
        return toString().hashCode();
    }
    
    /** Output example
     * <factor-values>
     *      <factor-value factor="age" value="25" />
     *      <factor-value factor="sex" value="male" />
     *      <factor-value factor="glucose" value="75" />
     * </factor-values>
     */
    Element getAsElement(Document doc) {
        Element node = doc.createElement(FACTOR_VALUES);
        List<FactorValue> factorValues = getFactorValues();
        for(FactorValue fv : factorValues) {
            Element fvNode = doc.createElement(FACTOR_VALUE);
            fvNode.setAttribute(FACTOR, fv.getFactor());
            fvNode.setAttribute(VALUE, fv.getValue());
            node.appendChild(fvNode);
        }
        return node;
    }

    static FactorValueSet createFromElem(Element element) {
        // Every child node is cast to Element, so the element must hold only factor-value
        // children, with no text or whitespace nodes between them, or a ClassCastException
        // results.
        NodeList factorValueNodes = element.getChildNodes();
        int fvCnt = factorValueNodes.getLength();
        List<FactorValue> fvList = new ArrayList<FactorValue>(fvCnt);
        List<String> factorNames = new ArrayList<String>(fvCnt);

        for(int i=0; i < fvCnt; i++) {
            Element fvElement = (Element)factorValueNodes.item(i);
            String factor = fvElement.getAttribute(FACTOR);
            String value = fvElement.getAttribute(VALUE);
            FactorValue fv = new FactorValue(factor, value);
            factorNames.add(factor);
            fvList.add(fv);
        }

        // Names are taken in document order, so a saved set reloads with the same factor order; a
        // factor repeated in the XML makes addFactorValue throw, since getAttribute never returns
        // null.
        FactorValueSet result =
               new FactorValueSet(factorNames.toArray(new String[0]));
        for(FactorValue fv : fvList) {
            result.addFactorValue(fv);
        }
        return result;
    }

}
