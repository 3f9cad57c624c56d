/*
 * Saves and restores the sample table's column layout through the JXTableState base, and also
 * carries the names of selected samples across a save and restore. setTable puts a listener on the
 * optional statistic columns, so showing or hiding one of them writes the matching flag into the
 * shared post-processing view options. It also subscribes to those options, so any change to them
 * calls refreshVisibility, which pushes the flags back onto the columns. The selection is
 * one-shot: setSampleSelection or restoreState fills selectedSamples, createDocNode writes it out
 * as a comma-joined attribute, and getSampleSelection hands it out once and then clears it.
 */
package legacy.bd.nexus.ui.loader;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import legacy.bd.framework.AppInfo;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.nexus.options.PostProcessingViewOptions;
import legacy.bd.ui.JXTableState;
import legacy.bd.util.StringUtil;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.table.TableColumnExt;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * JXTableState compliant state storage for the sample table.
 * 
 * Besides the column states, it keeps the names of the selected samples:
 * 1) call setSampleSelection(List samples) - which collects all the sample
 *    names into private variable, selectedSamples.
 * 2) restoreState() / createDocNode() read and write that selection.
 * 3) call getSampleSelection() - which returns private var
 *    selectedSamples and null's it.  
 */
public class SampleTableState extends JXTableState implements ChangeListener {
    /**
     * Root element name given to the base state; the selection is saved in a SAMPLE_SELECTION
     * child element, under the VALUE attribute.
     */
    private static final String SAMPLE_TABLE = "sample_table";
    private static final String SAMPLE_SELECTION = "sample_selection";
    private static final String VALUE = "value";
    /**
     * Sample names waiting to be handed out; null before any selection is set or restored, and
     * again once getSampleSelection has taken them.
     */
    private String[] selectedSamples;
    
    public SampleTableState() {
        super(SAMPLE_TABLE);
    }
    
    /**
     * Captures the names of the given samples into an array; then
     * when getSampleSelection() is called, returns it.  If called
     * again, returns null - implementing a one-shot for this selection.
     * @param selected selected samples
     */
    public void setSampleSelection(List<Sample> selected) {
        // Only the names are kept, in list order; an empty list gives an empty array rather than
        // null.
        selectedSamples = new String[selected.size()];
        for (int i = 0; i < selected.size(); i++) {
            selectedSamples[i] = selected.get(i).name();
        }
    }
    
    /**
     * Returns gathered selected sample names, and then clears them out.
     * Implements one-shot gathering of selected sample names. 
     * @return String[]
     */
    public String[] getSampleSelection() {
        String[] result = selectedSamples;
        // Clearing the field makes a second call return null until a new selection is set or
        // restored.
        selectedSamples = null;
        return result;
    } 
    
    public void setTable(JXTable table) {
    	// The table must be stored first because refreshVisibility and changeColumnVisibility look
    	// columns up through this field.
    	this.table = table;  
    
        // Passing true includes hidden columns, so columns that start out invisible also get the
        // listener.
        List<TableColumn> columns = table.getColumns(true);
        for (TableColumn col : columns) {
        	TableColumnExt tce = (TableColumnExt) col;
        	String s = (String) col.getHeaderValue();
            // Only these eleven optional statistic columns are tied to options, and the header
            // text must match exactly the names used in refreshVisibility and
            // setPostProcessingOption.
            if (s.equals("Quality") || s.equals("One copy gain") || s.equals("Two or more copy gain") ||
            		s.equals("One copy loss") || s.equals("Two copy loss") || s.equals("Total CN aberrations") ||
            		s.equals("LOH") || s.equals("Ploidy") || s.equals("Contamination %") || s.equals("% LOH") ||
            		s.equals("Discarded %")){
            	tce.addPropertyChangeListener(colExtListener);
            }
        }
        
        // After subscribing, any edit to the options calls stateChanged, and the immediate refresh
        // makes the columns match the current options straight away.
        OptionsData.getInstance().getPostProcessingViewOptions()
                            .addChangeListner(this);
        this.refreshVisibility();
    }   
    
    public void stateChanged(ChangeEvent e) {
        this.refreshVisibility();
    }
    
    /**
     * Builds a shown-column state with only the header and visible flag set; every other field
     * keeps its ColumnState default.
     */
    private JXTableState.ColumnState buildVisibleState(String header) {
        JXTableState.ColumnState result = new JXTableState.ColumnState();
        result.header = header;
        result.visible = true;
        return result;
    }
    
    public boolean restoreState(Element el) {
        // The selection is read and the states are patched only when the base accepted the
        // element; otherwise false is returned and nothing changes here.
        if (super.restoreState(el)) {
            NodeList selState = el.getElementsByTagName(SAMPLE_SELECTION);
            // getElementsByTagName searches all descendants, and exactly one match is required;
            // with zero or several matches, selectedSamples keeps its previous value.
            if (selState.getLength() == 1) {
                String listValues 
                        = ((Element) selState.item(0)).getAttribute(VALUE);
                // A blank attribute, such as the one written for a null selection, leaves
                // selectedSamples unchanged instead of setting it to an empty split.
                if (listValues != null && !("".equals(listValues.trim()))) {
                    selectedSamples 
                            = StringUtil.split(listValues, ',');
                }
            }
            
            // Add Discarded column state in case of the table settings were saved when the column was not present
            boolean found = false;
            List<ColumnState> states = this.getColumnsStates();
            for(ColumnState state : states){
            	if("Discarded %".equals(state.header)){
            		found = true;
            		break;
            	}
            }
            // A saved layout without "Discarded %" is treated as one that lacks both added
            // columns, so both are inserted.
            if(!found){
            	// insert the % LOH and Discarded % column states right after the Quality column
            	int qcInd = 0;
            	// Example: states [Name, Quality, LOH] stop at qcInd 1, then "% LOH" goes in at 2
            	// and "Discarded %" at 3, giving [Name, Quality, % LOH, Discarded %, LOH]; without
            	// a Quality state nothing is inserted.
            	while(qcInd < states.size() && !"Quality".equals(states.get(qcInd).header)){
            		qcInd++;
            	}
            	
            	if(qcInd < states.size()){
            		states.add(++qcInd, this.buildVisibleState("% LOH"));
            		states.add(++qcInd, this.buildVisibleState("Discarded %"));
            	}
            }
            
            return true;
        }
        else {
            return false;
        }
    }
    
    
    private void refreshVisibility() {
        // Under the NM product code the columns keep whatever visibility they already have.
        if (!"NM".equals(AppInfo.productCode())) {      // visibility options are not applied for NM
            PostProcessingViewOptions options = OptionsData.getInstance()
                    .getPostProcessingViewOptions();
            
            // Each setVisible fires colExtListener, which writes the same value back into the
            // options; columns absent from the table are skipped.
            changeColumnVisibility("Discarded %", options.isShowDiscarded());
            changeColumnVisibility("Quality", options.isShowQC());
            changeColumnVisibility("One copy gain", options.isShowOneCopyGains());
            changeColumnVisibility("Two or more copy gain", options.isShowTwoCopyGains());
            changeColumnVisibility("One copy loss", options.isShowOneCopyLosses());
            changeColumnVisibility("Two copy loss", options.isShowTwoCopyLosses());
            changeColumnVisibility("Total CN aberrations", options.isShowTotalAberration());
            changeColumnVisibility("LOH", options.showLOH());
            changeColumnVisibility("% LOH", options.showPctLOH());
            changeColumnVisibility("Ploidy", options.showAscatPloidy());
            changeColumnVisibility("Contamination %", options.showPctAscatContamination());
        }
    }
    
    /**
     * Debug dump: for each header the base knows, it prints the model index, the view index and
     * the visibility.
     */
    public void printColumnStates() {
        String[] identifiers = super.getAllHeaders();
        TableColumnModel tcm = table.getColumnModel();
        
        int colCnt = table.getColumnCount(true);
        out("col = " + colCnt + " inds = " + identifiers.length);
        
        for (int i = 0; i < identifiers.length; i++) {
            Object id = identifiers[i]; 
            TableColumnExt tce = table.getColumnExt(id);
            int modelIndex = tce.getModelIndex();
            int viewIndex = tcm.getColumnIndex(id);
            boolean vis = tce.isVisible();
            out("id=" + id + " model=" + modelIndex + " view=" 
                    + viewIndex + " vis=" + vis);
        }
    }
    
    
    public void orderFactorColumns(boolean projSubmitted) {
        // Number of leading columns that are not factor columns
    	int notFactors = projSubmitted ? 13 : 11;
        if ("NM".equals(AppInfo.productCode())) {
            notFactors -= 7;
        }
        super.orderFactorColumns(notFactors);
    }
    
    // Ensure that column is there before accessing it
    private void changeColumnVisibility(String id, boolean value) {
    	// getColumnExt returns null for an unknown identifier, so options for columns this table
    	// lacks are ignored.
    	TableColumnExt tce = table.getColumnExt(id);
    	if (tce != null) {
    		tce.setVisible(value);
    	}    	
    }

    private PropertyChangeListener colExtListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            // Only visibility changes are synced; other column property changes are ignored.
            if ("visible".equalsIgnoreCase(evt.getPropertyName())) {
            	TableColumnExt tce = (TableColumnExt) evt.getSource();
            	// Swing's getIdentifier falls back to the header value when no identifier is set,
            	// so this name matches the header strings checked in setTable.
            	String colName = (String) tce.getIdentifier();
                boolean value = (Boolean) evt.getNewValue();
                SampleTableState.this.setPostProcessingOption(colName, value);
            }
        }
    };
    
    /**
     * Maps a column name to its option setter; a name with no branch here changes nothing.
     */
    private void setPostProcessingOption(String colName, boolean value) {
        PostProcessingViewOptions ppvOpt = OptionsData.getInstance().getPostProcessingViewOptions();
        if ("Quality".equals(colName)) {
            ppvOpt.setShowQC(value);
        }
        else if ("One copy gain".equals(colName)) {
            ppvOpt.setShowOneCopyGains(value);
        }
        else if ("Two or more copy gain".equals(colName)) {
            ppvOpt.setShowTwoCopyGains(value);
        }
        else if ("One copy loss".equals(colName)) {
            ppvOpt.setShowOneCopyLosses(value);
        }
        else if ("Two copy loss".equals(colName)) {
            ppvOpt.setShowTwoCopyLosses(value);
        }
        else if ("Total CN aberrations".equals(colName)) {
            ppvOpt.setShowTotalAberration(value);
        }
        else if ("LOH".equals(colName)) {
            ppvOpt.setShowLOH(value);
        }
        else if ("Ploidy".equals(colName)) {
            ppvOpt.setShowAscatPloidy(value);
        }
        else if ("Contamination %".equals(colName)) {
            ppvOpt.setShowPctAscatContamination(value);
        }
        else if ("Discarded %".equals(colName)) {
        	ppvOpt.setShowDiscarded(value);
        } 
    }
    
    public Element createDocNode(Document doc) {
        Element tableElem = super.createDocNode(doc);
        Element selElem = doc.createElement(SAMPLE_SELECTION);
        StringBuilder sb = new StringBuilder();
        // Each name is prefixed with a comma, so ["A","B"] is written as ",A,B"; a null selection
        // writes an empty value.
        if (selectedSamples != null) {
            for (String sn : selectedSamples) {
                sb.append(",");
                sb.append(sn);
            }
        }
        selElem.setAttribute(VALUE, sb.toString());
        // The selection element is always appended, even when it is empty, so the saved form
        // always has one SAMPLE_SELECTION child.
        tableElem.appendChild(selElem);
        return tableElem;
    }
    
    private void out(Object s) {
        System.out.println("STS: " + s);
    }
}
