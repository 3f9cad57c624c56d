/*
 * Table model for query result samples, with columns in four consecutive blocks. They are the
 * fixed leading columns (selection checkbox, optional short id), the sample property names sorted
 * alphabetically, seven project columns present only once a project list is set, then the factor
 * names. setSamples sorts the samples by id, resets the selection and rebuilds the property and
 * factor blocks. setSamplesAndProjects also indexes the projects by id. getColumnName,
 * getColumnClass and getValueAt share the same block offsets, so a change to the block order must
 * be made in all three. The selection and shortIds arrays are parallel to the sorted samples list.
 */
package legacy.bd.client.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

import legacy.bd.net.cn.DBProjectAndInfo;
import legacy.bd.net.cn.DBSample;
import legacy.bd.net.cn.protocol.SampleAndProjectListResponse;

public class DBSampleTablemodel extends AbstractTableModel {
    protected static final String DESCR_TIT = "P.Description";
    protected static final String KWDS_TIT = "P.Keywords";

    /**
     * The order here matches the cases 0 to 6 in getProjectData.
     */
    private static final String[] pColumns={"P.Name",DESCR_TIT, KWDS_TIT, "P.Owner","P.Groups","P.Submitted",
            "P.Number of Samples" };
    /**
     * Index of "P.Submitted" in pColumns; the column after it holds the sample count.
     */
    private static int SUBM_POS = 5;
    private static final String ID ="Id";
    private String[] columns;
    /**
     * Position of "Quality" within the sorted properties, or -1 when no sample has that property.
     */
    private int qualPos;
    
    
    private static final String NAME_PROP = "samplename";
    private String[] factors;
    private String[] properties;
    private List<DBSample> samples;
    private List<DBProjectAndInfo> projectList;
    private Map<String,Integer> projIndex;
    
    /**
     * One entry per row of the sorted samples list, rebuilt with all FALSE on each setSamples.
     */
    Boolean[] selection;
    /**
     * Built only when the Id column is shown.
     */
    private String[] shortIds;
    
    public DBSampleTablemodel(boolean showSortIds){
        if (showSortIds){
            // The optional Id column shows the part of each sample id after its last underscore.
            columns = new String[]{" ",ID};
        }
        else{
            columns = new String[]{" "};
        }

        samples = new ArrayList<DBSample>();
        factors = new String[0];
        properties = new String[0];
    }
    
    public int getRowCount() {
        return samples == null ? 0 : samples.size();
    }

    /**
     * setSamples already fires a structure change; the second event, after projectList is set,
     * makes the project column block appear.
     */
    public void setSamplesAndProjects(SampleAndProjectListResponse resp){
        setSamples(resp.samples());
        projectList = resp.projects();
        projIndex = createIndex(projectList);
        fireTableStructureChanged();
    }
    
    /**
     * Maps each project id to its position in the list; a repeated id keeps the last position.
     */
    private static Map<String,Integer> createIndex(List<DBProjectAndInfo> projects){
        Map<String,Integer> result = new HashMap<String,Integer>();
        for (int i= 0; i < projects.size();i++){
            result.put(projects.get(i).project.id,i);
        }
        return result;
    }
    
    private int pColumnsCount(){
        // Without a project list the project block has width zero, so factors follow the
        // properties directly.
        return projectList != null ? pColumns.length : 0;
    }
    
    @Override
    public String getColumnName(int columnIndex) {
        if (columnIndex < columns.length){
            return columns[columnIndex];
        }
        if(columnIndex < columns.length+properties.length){
            return properties[columnIndex-columns.length];
        }
        if (columnIndex < columns.length + properties.length + pColumnsCount()){
            return pColumns[columnIndex - columns.length - properties.length];
        }
        return factors[columnIndex -columns.length- properties.length - pColumnsCount() ];
    }

    public int getColumnCount() {
        return columns.length + pColumnsCount() + factors.length + properties.length ;
    }
    @Override
    public Class getColumnClass(int col){
        if (col == 0) {
            return Boolean.class;
        }
        // The Quality column is typed Float so it sorts numerically instead of as text.
        if (qualPos >= 0 && col - columns.length == qualPos) {
            return Float.class;
        }
        // The project block starts after the fixed and property columns, so this offset lands on
        // P.Submitted and the next one on the sample count.
        if (col == columns.length + properties.length + SUBM_POS) {
            return Date.class;
        }
        if (col == columns.length + properties.length + SUBM_POS + 1) {
            return Integer.class;
        }
        return String.class;
    }

    @Override
    public boolean isCellEditable(int row, int col){
        // Only the selection checkbox can be edited from the table.
        return col == 0;
    }
    
    public Object getValueAt(int rowIndex, int columnIndex) {
        DBSample sample = samples.get(rowIndex);
        if (columnIndex < columns.length){
            if (columnIndex == 0)
                return selection[rowIndex];
            return shortIds[rowIndex];
        }
        if (columnIndex < columns.length + properties.length){
            int propInd = columnIndex -columns.length;
            String propStr =  sample.properties.get(properties[propInd]);
            // A missing or unparsable quality is shown as 1.
            if (propInd == qualPos) {
                Float qual = 1f;
                if (propStr != null) {
                    try{
                        qual = Float.parseFloat(propStr);
                    } catch(NumberFormatException e){
                        // unparsable quality falls back to 1
                    }
                }
                return qual;
            }
            return propStr;
        }
        if (columnIndex < columns.length + properties.length + pColumnsCount()) {
            return getProjectData(sample, columnIndex- columns.length- properties.length);
        }
         
        if (columnIndex < columns.length +properties.length + pColumnsCount() + factors.length) {
            return sample.factors.get(factors[columnIndex - columns.length - properties.length - pColumnsCount()]);
        }
        throw new IndexOutOfBoundsException(
            "col=" + columnIndex +
            " cnt=" + getColumnCount());
    }

    private Object getProjectData(DBSample sample, int col) {
        // The project id is the sample id up to its last underscore, so for "p12_7" the project is
        // "p12" (and its short id is "7").
        int pos = sample.id.lastIndexOf('_');
        int ind = projIndex.get(sample.id.substring(0, pos));
        DBProjectAndInfo p = projectList.get(ind);
        switch(col){
            case 0:
                return p.project.properties.get("projectname");
            case 1:
                return p.project.properties.get("description");
            case 2:
                return p.project.properties.get("keywords");
            case 3:
                return p.info.owner;
            case 4:
                return p.info.groups.toString();
            case 5:
                return p.info.getSubmissionDate();
            case 6:
                return Integer.toString(p.project.sampleCount);
        }
        throw new IllegalStateException();

    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        // Column 0 stores the checkbox value. Any other column renames the sample to the trimmed
        // value, unless another sample already has that name, in which case nothing changes.
        if (col == 0) {
            selection[row] = (Boolean) value;
            fireTableDataChanged();
        }
        else {
            String sn = ((String)value).trim();
            for(DBSample sample : samples) {
                String currName = sample.properties.get(NAME_PROP);
                if (currName != null && currName.equals(sn)) {
                    return;
                }
            }
            samples.get(row).properties.put(NAME_PROP, sn);
        }
    }
    
    public void setSamples( List<DBSample> samples){
        // Sorts the caller's list itself by id; the row order fixed here is what selection and
        // shortIds are indexed by.
        Collections.sort(samples, new Comparator<DBSample>(){
            public int compare(DBSample o1, DBSample o2) {
                return o1.id.compareTo(o2.id);
            }
        });
        
        this.samples = samples;
        selection = new Boolean[samples.size()];
        for (int i = 0; i < selection.length; i++){
            selection[i] = Boolean.FALSE;
        }
        // Two leading columns means the Id column is shown.
        if (columns.length == 2){
            shortIds = new String[samples.size()];

            for (int si = 0; si < samples.size() ; si++){
                String idStr = samples.get(si).id;
                int _ind = idStr.lastIndexOf('_');
                shortIds[si] = idStr.substring(_ind + 1);
            }
        }

        Set<String> factorSet = new HashSet<String>();
        Set<String> propSet = new HashSet<String>();
        
        for(DBSample sample : samples){
            factorSet.addAll(sample.factors.keySet());
            propSet.addAll(sample.properties.keySet());
        }
        
        // Factor order follows the HashSet and is not sorted; properties are sorted so their
        // column order stays stable.
        factors = factorSet.toArray(new String[0]);
        properties = propSet.toArray(new String[0]);
        Arrays.sort(properties);
        // Reset first so a sample set without "Quality" does not keep an earlier position.
        qualPos = -1;
        for (int i = 0; i < properties.length; i++) {
            if (properties[i].equals("Quality")) {
                qualPos = i;
                break;
            }
        }
        
        fireTableStructureChanged();
    }

    public List<String> selectedSampleIds() {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < samples.size(); i++){
            if (selection[i])
                result.add(samples.get(i).id);
        }
        return result;
    }

    public List<String> selectedSampleOwners() {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < samples.size(); i++){
            if (selection[i]) {
                // Finds the project through the sample's projectID field.
                int projectInd = projIndex.get(samples.get(i).projectID);
                result.add(projectList.get(projectInd).info.owner);
            }
        }
        return result;
        
    }

    /**
     * newSel must have at least as many entries as there are rows.
     */
    void setSelection(boolean[] newSel) {
        for (int i = 0; i < selection.length; i++){
            selection[i] = newSel[i];
        }
        fireTableDataChanged();
    }

    public int selectedCount() {
        int result = 0;
        for (Boolean s : selection) {
            if (s) {
                result++;
            }
        }
        return result;
    }

    public String[] factorNames() {
        return factors;
    }

    public String[] projectColumns() {
        return projectList != null ? pColumns : new String[]{};
    }

    int getSampleIndex(String sampleId) {
        // Locates the row by list equality with a probe sample that carries only the id; returns
        // -1 when none matches.
        return samples.indexOf(new DBSample(sampleId, null, null));
    }
}
