package legacy.bd.nexcommon.data;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.io.Directory;
import legacy.bd.nexcommon.Factored;
import legacy.bd.util.Pair;
import legacy.bd.util.XMLDocumentSaver;
import legacy.bd.util.XmlParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Defines a comparison between groups of samples based on the combination of 
 *  factor values. 
 * 
 */
public class Comparison {
    public static final int AVG_OF_ALL = 0;
    public static final int SEQUENTIAL = 1;
    public static final int PAIRED = 2;
    public static final int SELECTED = 3;
    public static final int CUSTOM = 4;
    
    public static final String COMPARISON = "comparison";
    public static final String NAME = "name";
    
    // XML Tags
    private static final String TYPE = "type";
    private static final String LEFT_SIDE = "left-side";
    private static final String RIGHT_SIDE = "right-side";
    private static final String SEL_ATTR = "selected";
    
    private static final String COMP_FN = "comparisons.xml";
    private static final String COMPARISONS = "comparisons";
    
    private static final int MAX_SIDE = 40;
    public static final String VS = " vs. ";
    
    private String name;
    private ArrayList<FactorValueSet> leftSide;
    private ArrayList<FactorValueSet> rightSide;
    private int type;
    private boolean isSelected;
    
    protected Comparison() {        
    }
    
    /** Creates comparison object
     *  @param left fixed number of factor values on the left side
     *  @param right fixed number of factor values on the right side
     *  @param ctype the desired type of the comparison
     */
    public Comparison(List<FactorValueSet> left, 
        List<FactorValueSet> right, int ctype) {
        // ArrayList instances are kept as given, not copied; any other List type is copied
        // into a new ArrayList.
        leftSide = (left instanceof ArrayList) ? (ArrayList<FactorValueSet>)left
            : new ArrayList<FactorValueSet>(left);
        rightSide = (right instanceof ArrayList) ? (ArrayList<FactorValueSet>)right
            : new ArrayList<FactorValueSet>(right);
        type = ctype;
    }
    
    public Comparison(FactorValueSet left, FactorValueSet right, int ctype) {
       this(toArrayList(left), toArrayList(right), ctype);
    }
    
    /** Creates a list with one element 
     */
    private static <T> ArrayList<T> toArrayList(T val) {
        ArrayList<T> result = new ArrayList<T>(1);
        result.add(val);
        return result;
    }
    
    /** Gets (preferred) name to use for referencing this comparison
     *  when displaying results */
    public String getName() {
        if(name == null) {
            name = asString(false);
        }
        return name;
    }
    
    /** Gets the (optional) shortname to use for referencing this 
     *  comparison when displaying results. If shortname is not
     *  defined, null is returned. */
    public String getShortName() {
        return null;
    }
    
    /** Gets the (preferred) name to use for referencing the left side
     *  of this comparison when displaying results.
     */
    public String getLeftName() {
        return getLeftString();
    }
    
    /** Gets the (preferred) name to use for referencing the right side
     *  of this comparison when displaying results.
     */
    public String getRightName() {
        return getRightString();
    }
    
    public void setName(String name) {
        this.name = name;
    }
    public void setSelected(boolean value) {
        isSelected = value;
    }
    public boolean isSelected() {
        return isSelected;
    }
    
    /** Takes all the samples that are included in both sides of the comparison
     *  and creates pair of sample lists for running comparison.
     *  
     *  @param selectedSamples samples that are already selected for analysis,
     *  out of which left and right group of samples will be created.
     */
    public <T extends Factored> Pair<List<T>,List<T>> createSamplesPair(
            List<T> selectedSamples) {
        Iterator<FactorValueSet> leftIter = null;
        Iterator<FactorValueSet> rightIter = null;
        Set<T> leftSideSamples = new HashSet<T>();
        Set<T> rightSideSamples = new HashSet<T>();
        
        Iterator<T> sampleIter = selectedSamples.iterator();
        
        // For each sample check whether a match exists between the factor value
        // and left/right side of comparison.
        Set<T> pairSetSamples = new HashSet<T>();
        while(sampleIter.hasNext()) {
            T sample = sampleIter.next();
            // Match factor values on left side of comparison
            leftIter = leftSide.iterator();
            Map<String,String> sampleFactorValueMap = sample.factors();
            while(leftIter.hasNext()) {
                FactorValueSet factorValueSet = leftIter.next();
                Iterator<FactorValue> factorValIter = 
                    factorValueSet.getFactorValues().iterator();
                // pairSetSamples is reused per factor value set, so it is cleared first; a sample
                // joins a side only when every factor value in the set matches, since any mismatch
                // removes it and stops the loop. A set with no factor values adds nothing.
                pairSetSamples.clear();
                while(factorValIter.hasNext()) {
                    FactorValue factorValue = factorValIter.next();
                    if(!factorValue.getValue().equals(sampleFactorValueMap
                            .get(factorValue.getFactor()))){
                        pairSetSamples.remove(sample);
                        break;
                    }else {
                        pairSetSamples.add(sample);
                    }
                }
                // A sample can land on both sides if it matches a set on each; the two sets are
                // filled independently and overlap is not removed.
                leftSideSamples.addAll(pairSetSamples);
            } 
            
            // Match factor values on right side of comparison
            rightIter = rightSide.iterator();
            while(rightIter.hasNext()) {
                FactorValueSet factorValueSet = rightIter.next();
                Iterator<FactorValue> factorValIter = 
                    factorValueSet.getFactorValues().iterator();
                pairSetSamples.clear();
                while(factorValIter.hasNext()) {
                    FactorValue factorValue = factorValIter.next();
                    if(!factorValue.getValue().equals(sampleFactorValueMap
                            .get(factorValue.getFactor()))){
                        pairSetSamples.remove(sample);
                        break;
                    }else {
                        pairSetSamples.add(sample);
                    }
                }
                rightSideSamples.addAll(pairSetSamples);
            } 
        }
        // Results come from HashSets, so the order of selectedSamples is not kept and duplicates
        // collapse.
        List<T> leftSideList = new ArrayList<T>(leftSideSamples);
        List<T> rightSideList = new ArrayList<T>(rightSideSamples);
        return Pair.create(leftSideList, rightSideList);
    }    
    
    /** Assigns sample to a side of a comparison
     *  @return 1 for left side, -1 for right side 0 for neither   
     */
    public int getSampleSide(Factored sample) {
        Map<String,String> sampleFactorValueMap = sample.factors();
        
        // Match factor values on left side of comparison
        Iterator<FactorValueSet> leftIter = leftSide.iterator();
        while(leftIter.hasNext()) {
            FactorValueSet factorValueSet = leftIter.next();
            Iterator<FactorValue> factorValIter = 
                factorValueSet.getFactorValues().iterator();
            // Counts matches across all factor values; the set matches only when every one
            // matched, e.g. 3 of 3. An empty set gives 0 == 0 and so matches any sample.
            int found = 0;
            while(factorValIter.hasNext()) {
                FactorValue factorValue = factorValIter.next();
                if(factorValue.getValue().equals(sampleFactorValueMap
                        .get(factorValue.getFactor()))){
                    found++;
                }
            }
            // Left side is checked first, so a sample matching both sides is reported as left (1).
            if(found == factorValueSet.getFactorValues().size()) {
                return 1;
            }
        } 
        
        // Match factor values on right side of comparison
        Iterator<FactorValueSet> rightIter = rightSide.iterator();
        while(rightIter.hasNext()) {
            FactorValueSet factorValueSet = rightIter.next();
            Iterator<FactorValue> factorValIter = 
                factorValueSet.getFactorValues().iterator();
            int found = 0;
            while(factorValIter.hasNext()) {
                FactorValue factorValue = factorValIter.next();
                if(factorValue.getValue().equals(sampleFactorValueMap
                        .get(factorValue.getFactor()))){
                    found++;
                }
            }
            if(found == factorValueSet.getFactorValues().size()) {
                return -1;
            }
        } 
        return 0;
    }
    
    /** String full representation of a comparison
     *  */
    public String toString() {
        return asString(true);
    }
    
    public String asString(boolean full) {
        StringBuffer sb = new StringBuffer();
        sb.append(getLeftString());
        sb.append(VS);
        String right = getRightString();
        // The short form replaces a right side longer than 40 characters, e.g. a 55 character
        // label becomes "Average of others"; toString always gives the full text.
        if(!full && right.length() > MAX_SIDE) {
            sb.append("Average of others");
        }else {
            sb.append(right);
        }
        return sb.toString();
    }
    
    /** Gets the string representation of the left side of the comparison */
    private String getLeftString() {
        return convertSideToString(leftSide);
    }
    
    /** Gets the string representation of the right side of the comparison */
    private String getRightString() {
        // AVG_OF_ALL and CUSTOM prefix the right side with "Avg of"; the other types show it as
        // is.
        if(type== AVG_OF_ALL || type == CUSTOM) {
            return "Avg of " + convertSideToString(rightSide);
        }else {
            return convertSideToString(rightSide);
        }
    }
    
    private String convertSideToString(List<FactorValueSet> side) {
        StringBuffer sb = new StringBuffer();
        // Braces wrap a side only when it holds more than one set; sets are joined with no
        // separator, e.g. "{<a><b>}".
        if(side.size() > 1) {
            sb.append("{");
        }
        for(FactorValueSet set: side) {
            sb.append(set.toString());
        }
        if(side.size() > 1) {
            sb.append("}");
        }
        return sb.toString();
    }
    
    public Element getAsElement(Document doc) {
        Element thisComparison = doc.createElement(COMPARISON);
        // name is written via getName, so a comparison without an explicit name stores the
        // generated one.
        thisComparison.setAttribute(NAME, getName());
        thisComparison.setAttribute(SEL_ATTR, "" + isSelected);
        thisComparison.setAttribute(TYPE, "" + type);
        thisComparison.appendChild(getSideElement(doc, LEFT_SIDE, leftSide));
        thisComparison.appendChild(getSideElement(doc, RIGHT_SIDE, rightSide));
        return thisComparison;
    }
    
    private Element getSideElement(Document doc, String side, 
        ArrayList<FactorValueSet> values) {
        Element sideElement = doc.createElement(side);
        for(FactorValueSet fvs: values) {
            sideElement.appendChild(fvs.getAsElement(doc));
        }
        return sideElement;
    }
    
    private static ArrayList<FactorValueSet> createSide(Element compElem, 
        String side) {
        // Takes the first element with this tag anywhere below compElem; each comparison is
        // expected to hold exactly one left-side and one right-side.
        Element sideElem = (Element)compElem.getElementsByTagName(side).item(0);
        NodeList fvsNodes = sideElem.getChildNodes();
        int fvsCnt = fvsNodes.getLength();
        ArrayList<FactorValueSet> result = new ArrayList<FactorValueSet>(fvsCnt);
        // Every child node is cast to Element, so whitespace text nodes between elements in the
        // file would cause a ClassCastException; the writer must produce no such nodes.
        for(int i=0; i < fvsCnt; i++) {
            FactorValueSet fvs = 
                FactorValueSet.createFromElem((Element)fvsNodes.item(i));
            result.add(fvs);
        } 
        return result;
    }
    
    /** Creates a Comparison from an Element. */
    public static Comparison createFromElement(Element compElem) {
        Comparison result = new Comparison();
        result.name = compElem.getAttribute(NAME);
        // Any attribute text other than "true" (ignoring case) reads as false.
        result.isSelected = new Boolean(compElem.getAttribute(SEL_ATTR));
        // A missing or non-numeric type attribute throws NumberFormatException.
        result.type = (new Integer(compElem.getAttribute(TYPE))).intValue();
        result.leftSide = createSide(compElem, LEFT_SIDE);
        result.rightSide = createSide(compElem, RIGHT_SIDE);
        return result;
    }
    
    /** Loads comparison from results directory */
    public static Comparison loadComparison(Directory dir) {
        File compDesc = new File(dir.getPath(), "descriptor.xml");
        Document doc = (new XmlParser()).parseDomFile(compDesc, null);
        Node rootNode =  doc.getElementsByTagName("descriptor").item(0);
        NodeList children = rootNode.getChildNodes();
        // The comparison is taken as the first child of the descriptor root, matching what
        // saveComparisonDescriptor writes.
        Element compElem = (Element)children.item(0);
        return createFromElement(compElem);
    }
    
    public void saveComparisonDescriptor(Directory dir) {
        File compDesc = new File(dir.getPath(), "descriptor.xml");
        Document doc = XMLDocumentSaver.createTypelessDocument(
            "descriptor");
        Element rootElement = doc.getDocumentElement();
        rootElement.appendChild(getAsElement(doc));
        XMLDocumentSaver.save(doc, compDesc);
    }
    
    /** Stores set of comparisons into file */
    public static void saveComparisons(File dir, List<Comparison> comparisons) {
        File compFile = new File(dir, COMP_FN);
        // The old file is removed first so that an empty or null list leaves no comparisons file,
        // and loadComparisons then returns an empty list.
        if(compFile.exists()) {
            compFile.delete();
        }
        if(comparisons != null && comparisons.size() > 0)  {
            Document doc = XMLDocumentSaver.createTypelessDocument(
                COMPARISONS);
            Element rootElement = doc.getDocumentElement();
            
            for(Comparison comp : comparisons) {
                rootElement.appendChild(comp.getAsElement(doc));
            }
            XMLDocumentSaver.save(doc, compFile);
        }
    }
    
    /** Loads in a set of comparisons from "comparisons.xml" in directory dir */
    public static ArrayList<Comparison> loadComparisons(File dir) {
        // A missing file yields an empty list rather than null.
        ArrayList<Comparison> comparisons = new ArrayList<Comparison>();
        File compFile = new File(dir, COMP_FN);
        Document doc = null;
        if(compFile.exists()) {
            doc =  (new XmlParser()).parseDomFile(compFile, null);
            Node rootNode =  doc.getElementsByTagName(COMPARISONS).
                item(0);
            NodeList compNodes = rootNode.getChildNodes();
            Element compElem;
            for(int i=0; i< compNodes.getLength(); i++) {
                compElem = (Element)compNodes.item(i);
                comparisons.add(createFromElement(compElem));
            }
        }
        return comparisons;
    } 

}
