/*
 * Table model behind a loader panel's list of data, in one of two modes fixed at construction. In
 * multi-sample mode it holds parallel lists of sample IDs and ready-made descriptors and shows the
 * IDs. Otherwise it holds files, shows each file name without its suffix and builds descriptors
 * from the files only when getDescriptors is called. removeRows keeps the lists of the current
 * mode aligned and then fires a full data change.
 */
package legacy.bd.nexus.ui.loader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.ui.FileUtil;

/**
 * Model for storing loaded descriptors.
 */
public class LoadDataSampleTableModel extends AbstractTableModel {

    private ArrayList<DataDescriptor> descriptors;
    private ArrayList<String> sampleIDs;
    private ArrayList<File> fileList;
    /**
     * Chooses which lists are used for the row count, the display, removal and descriptors.
     */
    private boolean multiSample;

    LoadDataSampleTableModel(boolean multiSample) {
        this.multiSample = multiSample;

        sampleIDs = new ArrayList<String>();
        fileList = new ArrayList<File>();
        descriptors = new ArrayList<DataDescriptor>();
    }

    @Override
    public int getRowCount() {
        return multiSample ? sampleIDs.size() : fileList.size();
    }

    @Override
    public int getColumnCount() {
        return 1;
    }

    public Class getColClass() {
        return String.class;
    }

    @Override
    public String getColumnName(int col) {
        return multiSample ? "Samples" : "Collected Files";
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (multiSample) {
            // In multi-sample mode rows ignore columnIndex.
            return sampleIDs.get(rowIndex);
        } else {
            String fn = fileList.get(rowIndex).getName();

            if (columnIndex == 0) {
                return sampleName(fn);
            } else {
                throw new IndexOutOfBoundsException("" + columnIndex);
            }
        }
    }

    public void removeRows(int[] inds) {
        // The mask is sized to the current row count, so an index outside it throws
        // ArrayIndexOutOfBoundsException. For example, with 4 rows and inds {3,1}, rows 0 and 2
        // are kept in their order.
        boolean[] remove = new boolean[multiSample ? sampleIDs.size() : fileList.size()];
        for (int i = 0; i < inds.length; i++) {
            remove[inds[i]] = true;
        }
        int origCnt = 0;

        if (multiSample) {
            origCnt = sampleIDs.size();
            ArrayList<String> modifIds = new ArrayList<String>(origCnt - inds.length);
            ArrayList<DataDescriptor> modifDescs = new ArrayList<DataDescriptor>(origCnt - inds.length);
            for (int i = 0; i < origCnt; i++) {
                if (!remove[i]) {
                    // IDs and descriptors are copied at the same index, so each sample keeps its
                    // own descriptor.
                    modifIds.add(sampleIDs.get(i));
                    modifDescs.add(descriptors.get(i));
                }
            }

            sampleIDs = modifIds;
            descriptors = modifDescs;
        } else {
            origCnt = fileList.size();
            ArrayList<File> modifFiles = new ArrayList<File>(origCnt - inds.length);
            for (int i = 0; i < origCnt; i++) {
                if (!remove[i]) {
                    modifFiles.add(fileList.get(i));
                }
            }
            fileList = modifFiles;
        }

        // The old lists are replaced by new ones, so a list obtained earlier from getFileList no
        // longer follows the model.
        fireTableDataChanged();
    }

    private String sampleName(String fn) {
        return FileUtil.removeSuffixFromFilename(fn);
    }

    /**
     * Neither addEntry fires a table event; views see the new rows only after a later change
     * event.
     */
    public void addEntry(String sampleId, DataDescriptor descriptor) {
        sampleIDs.add(sampleId);
        descriptors.add(descriptor);
    }

    public void addEntry(File file) {
        fileList.add(file);
    }

    /**
     * In multi-sample mode the stored list itself is returned; in file mode a new list is built on
     * every call.
     */
    public ArrayList<DataDescriptor> getDescriptors(String probeType, String processingType) {
        return multiSample
                ? descriptors
                : createDescriptorsUsingFileList(probeType, processingType);
    }

    public ArrayList<File> getFileList() {
        return fileList;
    }

    private ArrayList<DataDescriptor> createDescriptorsUsingFileList(String probeType, String processingType) {
        ArrayList<DataDescriptor> descs = new ArrayList<DataDescriptor>(fileList.size());
        for (File file : fileList) {
            String sampleName = sampleName(file.getName());
            Map<String, String> procParams = new HashMap<String, String>();
            // "Probe Type" is set only when a probe type is given, while "File" always holds the
            // file path. The sample name is the file name without its suffix, and the descriptor's
            // other maps are empty.
            if (probeType != null) {
                procParams.put("Probe Type", probeType);
            }
            procParams.put("File", file.getPath());
            DataDescriptor dd = new DataDescriptor(sampleName, new HashMap(),
                    processingType,
                    new HashMap(), procParams, new HashMap());
            descs.add(dd);
        }
        return descs;
    }
}
