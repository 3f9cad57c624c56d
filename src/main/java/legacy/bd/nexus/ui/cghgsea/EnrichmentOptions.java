/*
 * Holds the enrichment settings: whether sex chromosomes are left out of the analysis, which
 * result columns are shown, and the primary and secondary sort columns with their direction.
 * getNode writes them as an Enrichment XML element and load reads that shape back. The viewer
 * looks columns up by these names, so they must equal the table headers to take effect.
 */
package legacy.bd.nexus.ui.cghgsea;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import legacy.bd.nexcommon.OptionsNode;
import legacy.bd.util.Pair;
import legacy.bd.util.StringUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EnrichmentOptions implements OptionsNode {

    public static final String GAIN_SCORE = "Gain Score";
    public static final String GAIN_PVALUE = "Gain P-Value";
    public static final String LOSS_SCORE = "Loss Score";
    public static final String LOSS_PVALUE = "Loss P-Value";
    public static final String MAX_SCORE = "Max Score";
    public static final String MAX_PVALUE = "Max P-Value";
    public static final String SUM_SCORE = "Sum Score";
    public static final String SUM_PVALUE = "Sum P-Value";

    /**
     * Direction codes stored with a sort column; the viewer treats 0 as ascending and any other
     * value as descending.
     */
    public static final int ASC_INT = 0;
    public static final int DESC_INT = 1;
    private boolean ignoreSexChromosomes;
    /**
     * Handed out and changed in place, so a caller holding the list sees later loads and sets.
     */
    private List<String> selectedColumns;
    private Pair<String, Integer> primaryColumn;
    private Pair<String, Integer> secondaryColumn;

    /**
     * Defaults show five columns and sort by Max P-Value ascending, then Max Score descending; sex
     * chromosomes stay included.
     */
    public EnrichmentOptions() {
        selectedColumns = new ArrayList<String>();
        // Initialize the columns the table viewer shows
        selectedColumns.add(GAIN_PVALUE);
        selectedColumns.add(LOSS_PVALUE);
        selectedColumns.add(MAX_PVALUE);
        selectedColumns.add(MAX_SCORE);
        selectedColumns.add(SUM_PVALUE);

        // Initialize primary and secondary sort by maximum
        setPrimaryColumn(MAX_PVALUE, ASC_INT);
        setSecondaryColumn(MAX_SCORE, DESC_INT);
    }


    public List<String> getSelectedColumns() {
        return selectedColumns;
    }

    @Override
    public String nodeName() {
        return "Enrichment";
    }

    public void setSelectedColumns(Collection<String> cols) {
        selectedColumns.clear();
        selectedColumns.addAll(cols);
    }

    /**
     * A null column clears the sort; otherwise the name and state are stored as given, with no
     * check that the column exists.
     */
    public void setPrimaryColumn(String column, Integer state) {
        if ( column == null )
            this.primaryColumn = null;
        else
            this.primaryColumn = Pair.create(column, state);
    }

    public Pair<String, Integer> getPrimaryColumn() {
        return primaryColumn;
    }
    public void setSecondaryColumn(String column, Integer state) {
        if ( column == null )
            this.secondaryColumn = null;
        else
            this.secondaryColumn = Pair.create(column, state);
    }

    public Pair<String, Integer> getSecondaryColumn() {
        return secondaryColumn;
    }

    /**
     * if true, ignore sex chromosomes when doing GSEA
     */
    public void setIgnoreSexChromosomes(boolean value)
    {
        this.ignoreSexChromosomes = value;
    }

    public boolean getIgnoreSexChromosomes()
    {
        return this.ignoreSexChromosomes;
    }

    /**
     * With the defaults this writes IgnoreSexChromosomes value false, PrimarySort Max P-Value
     * state 0, SecondarySort Max Score state 1 and SelectedColumns with the five default names. A
     * cleared sort column writes no element.
     */
    public Node getNode(Document doc) {
        Element node = doc.createElement(nodeName());
        
        Element iscElement = doc.createElement("IgnoreSexChromosomes");
        iscElement.setAttribute("value", String.valueOf(this.ignoreSexChromosomes));
        node.appendChild(iscElement);

        if (primaryColumn != null) {
            Element psElement = doc.createElement("PrimarySort");
            psElement.setAttribute("column_name", primaryColumn.first);
            psElement.setAttribute("state", primaryColumn.second.toString());
            node.appendChild(psElement);
        }
        if (secondaryColumn != null) {
            Element ssElement = doc.createElement("SecondarySort");
            ssElement.setAttribute("column_name", secondaryColumn.first);
            ssElement.setAttribute("state", secondaryColumn.second.toString());
            node.appendChild(ssElement);
        }

        Element columnElement = doc.createElement("SelectedColumns");
        // Names are joined with commas and no trailing separator; load splits them on commas
        // again.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < selectedColumns.size(); i++) {
            sb.append(selectedColumns.get(i));
                if (i < selectedColumns.size() - 1) sb.append(",");
            
        }
        columnElement.setAttribute("names", sb.toString());

        node.appendChild(columnElement);
        return node;
    }

    @Override
    public void load(Node node) {
        // The selection is emptied first, so a node without SelectedColumns leaves no column
        // shown, while the sort columns and the sex chromosome flag keep their current values when
        // their elements are missing.
        selectedColumns.clear();
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node childNode = children.item(i);
            if ("IgnoreSexChromosomes".equals(childNode.getNodeName())) {
                // Boolean.valueOf gives true only for the text true in any letter case, and false
                // for anything else.
                this.ignoreSexChromosomes = Boolean.valueOf(childNode.getAttributes().getNamedItem("value").getNodeValue());
            } else if ("PrimarySort".equals(childNode.getNodeName())) {
                String name = childNode.getAttributes().getNamedItem("column_name").getNodeValue();
                // A state that is not an integer makes parseInt throw NumberFormatException, and a
                // missing attribute fails at getNodeValue.
                Integer value = Integer.parseInt(childNode.getAttributes().getNamedItem("state").getNodeValue());
                setPrimaryColumn(name, value);
            } else if ("SecondarySort".equals(childNode.getNodeName())) {
                String name = childNode.getAttributes().getNamedItem("column_name").getNodeValue();
                Integer value = Integer.parseInt(childNode.getAttributes().getNamedItem("state").getNodeValue());
                setSecondaryColumn(name, value);
            } else if ("SelectedColumns".equals(childNode.getNodeName())) {
                String colNamesStr = childNode.getAttributes().getNamedItem("names").getNodeValue();
                String[] colNames = StringUtil.split(colNamesStr, ',');
                // Clearing again means a later SelectedColumns element replaces an earlier one
                // instead of adding to it.
                selectedColumns.clear();
                for (int j = 0; j < colNames.length; j++) {
                    selectedColumns.add(colNames[j]);
                }
            }
        }
    }
}
