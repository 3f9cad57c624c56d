/*
 * Backs a project-selection table. Each row is one project from a SampleAndProjectListResponse,
 * column 0 is an editable checkbox, and the other columns show project properties, the owner and
 * sample counts. setSamplesAndProjects must be called first: it sorts the projects by name, resets
 * a parallel selection array to all unchecked, and groups the response's samples by project id.
 * Row index i addresses both projectList and selection, and the selection helpers read that array
 * to report or return the checked projects.
 */
package legacy.bd.client.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import legacy.bd.net.cn.DBProject;
import legacy.bd.net.cn.DBProjectAndInfo;
import legacy.bd.net.cn.DBSample;
import legacy.bd.net.cn.protocol.SampleAndProjectListResponse;

/**
 * Table model for displaying and selecting projects together with their selected samples.
 *
 */
public class DBProjectTablemodel extends AbstractTableModel {
    /**
     * Maps a project id to the ids of that project's samples in the response; a project with no
     * such samples has no entry.
     */
    private HashMap<String, List<String>> selectedSamples;
    private List<DBProjectAndInfo> projectList;
    static final String PRCNT_SEL_SAMPLES = "% Selected Samples";
    static final String NAME = "Name";
    static final String DESC = "Description";
    static final String KEYWORDS = "Keywords";
    private static final String[] columns = {" ",
                                             NAME,
                                             KEYWORDS,
                                             DESC,
                                             "Owner",
                                             "Total Samples",
                                             "Selected Samples",
                                             PRCNT_SEL_SAMPLES,
                                             "Product version",
                                             "Product build"
                                            };

    /**
     * One flag per row, parallel to projectList after sorting; it is null until
     * setSamplesAndProjects runs.
     */
    Boolean[] selection;
    
    public int getRowCount() {
       // Zero until data is loaded, so the table asks for no cells while the lists are still null.
       return projectList == null ? 0 : projectList.size();
    }

    public int getColumnCount() {
       return columns.length;
    }

    public String getColumnName(int columnIndex) {
        return columns[columnIndex];
    }

    public Class getColumnClass(int columnIndex) {
        // Column 0 renders and edits as a checkbox and column 7 as a number, because the table
        // picks its renderer and editor from this class.
        if (columnIndex == 0){
            return Boolean.class;
        }else if (columnIndex == 7){
            return Double.class;
        }else if (columnIndex > 3 && columnIndex < 7){
            return Integer.class;
        }else{
            return String.class;
        }
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Only the checkbox column can be edited, and setValueAt ignores the other columns as
        // well.
        return columnIndex == 0;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        DBProjectAndInfo projectInfo = projectList.get(rowIndex);
        switch (columnIndex){
            case 0:
                return selection[rowIndex];
            case 1:
                return projectInfo.project.properties.get("projectname");
            case 2:
                return projectInfo.project.properties.get("keywords");
            case 3:
                return projectInfo.project.properties.get("description");
            case 4:
                return projectInfo.info.owner;
            case 5:
                return projectInfo.project.sampleCount;
            case 6:
                return selectedSamples.get(projectInfo.project.id).size();
            case 7:
                // Gives the percentage of the project's samples listed in the response: 3 listed
                // of 12 total gives 3.0 / 12.0 * 100 = 25.0.
                return ((double)selectedSamples.get(projectInfo.project.id).size()) /
                       ((double)projectInfo.project.sampleCount) * 100;
            case 8:
                return projectInfo.project.properties.get("Product version");
            case 9:
                return projectInfo.project.properties.get("Product build");
            default:
                return null;
        }
    }

    public void setValueAt(Object value, int row, int col) {
        if (col == 0){
            // Stores the edited checkbox and notifies listeners of a full data change, not just
            // the one cell.
            selection[row] = (Boolean)value;
            fireTableDataChanged();
        }
    }

    public void setSamplesAndProjects(SampleAndProjectListResponse response){
        projectList = response.projects();
        // Sorts the list returned by response.projects() in place, case-insensitively by the
        // "projectname" property. This runs before the selection array is built, so the row
        // indexes match.
        Collections.sort(projectList, new Comparator(){
            
            public int compare(Object o1, Object o2) {
                DBProjectAndInfo p1 = (DBProjectAndInfo)o1;
                DBProjectAndInfo p2 = (DBProjectAndInfo)o2;
                return p1.project.properties.get("projectname").
                            compareToIgnoreCase(p2.project.properties.get("projectname"));
            }
        });
        
        // Every row starts unchecked, which discards any earlier selection.
        selection = new Boolean[projectList.size()];
        for (int i = 0; i < selection.length; i ++){
            selection[i] = Boolean.FALSE;
        }
        List<DBSample> sampleList = response.samples();
        selectedSamples = new HashMap<String, List<String>>();
        // Groups sample ids by project: samples s1 and s2 in p1 and s3 in p2 give {p1=[s1, s2],
        // p2=[s3]}.
        for (DBSample sample : sampleList){
            List<String> sampleIdList = selectedSamples.get(sample.projectID);
            if (sampleIdList == null){
                sampleIdList = new ArrayList<String>();
                selectedSamples.put(sample.projectID, sampleIdList);
            }
            sampleIdList.add(sample.id);
        }
        fireTableDataChanged();
    }

    public String getProjectId(int rowIndex) {
        return projectList.get(rowIndex).project.id;
    }

    public DBProject getProject(int rowIndex) {
        return projectList.get(rowIndex).project;
    }

    /**
     * Returns the model's own list, or null for a project with no samples in the response.
     */
    public List<String> getSamples(String projectId){
        return selectedSamples.get(projectId);
    }

    public boolean isProjectPublic(int rowIndex) {
        return projectList.get(rowIndex).info.isPublic();
    }

    /**
     * Copies one flag per current row, so newSel must be at least as long as the row count.
     */
    void setSelection(boolean[] newSel) {
        for (int i = 0; i < selection.length; i ++){
            selection[i] = newSel[i];
        }
        fireTableDataChanged();
    }

    public int selectedCount() {
        int result = 0;
        // Counts the checked rows; data must be loaded first, because selection is null before
        // that.
        for (Boolean s: selection){
            if (s.booleanValue()){
                result ++;
            }
        }
        return result;
    }

    /**
     * Returns the checked projects in the table's sorted row order.
     */
    public List<DBProjectAndInfo> getSelectedProjects() {
        List<DBProjectAndInfo> result = new ArrayList<DBProjectAndInfo>();
        for (int i = 0; i < selection.length; i++){
            if (selection[i].booleanValue()){
                result.add(projectList.get(i));
            }
        }
        return result;
    }
}
