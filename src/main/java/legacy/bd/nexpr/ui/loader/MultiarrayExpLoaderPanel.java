/*
 * Lets the user pick expression data files, reads each file's column headers to find array names,
 * and lists every array beside its source file in a two-column table. The Browse action runs
 * browse(), which collects the names found in one batch of files in toAdd through one of the
 * lookup methods. It then merges them into arrayToFile and rebuilds the sorted arrays list, which
 * both the table model and getDescriptors read. suffixString is shared state: the first header
 * suffix that matches is kept, and every later Illumina or custom lookup must use that same
 * suffix.
 */
package legacy.bd.nexpr.ui.loader;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.table.AbstractTableModel;

import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexcommon.io.SimpleDelimitedKeyValuesStream;
import legacy.bd.nexcommon.io.SkippingKeyValueStream;
import legacy.bd.nexpr.settings.custom.CustomProcessParams;
import legacy.bd.ui.FileUtil;
import legacy.bd.util.CompletionException;
import legacy.bd.util.StringUtil;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;

public abstract class MultiarrayExpLoaderPanel extends DescriptorListBuilderPanel {
    AbstractTableModel model;
    /**
     * Maps each array name to its source file; putAll lets a later batch that names the same array
     * replace the earlier file.
     */
    private HashMap<String,File> arrayToFile;
    /**
     * Sorted array names, one per table row and one per descriptor; rebuilt from arrayToFile's
     * keys after every batch that found something.
     */
    private List<String> arrays;
    /**
     * Arrays found in the current browse batch, recreated at the start of each batch; addArrays
     * checks it so a name staged by an earlier file in the batch is not added again.
     */
    HashMap<String, File> toAdd;
    /**
     * Header suffix that marks a sample column; null until addArrays fixes it on the first match,
     * and it then stays fixed across batches.
     */
    String suffixString;
    CustomProcessParams customParams;
    private String processingType;

    public MultiarrayExpLoaderPanel(CustomProcessParams custPars, String type) {
        customParams = custPars;
        processingType = type;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        arrays = new ArrayList<String>();
        arrayToFile = new HashMap<String, File>();
        // tableModel is a field initializer, so it is already set when the constructor body runs.
        JXTable table = new JXTable(tableModel);
        table.setHighlighters(new Highlighter [] {HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER)});
        add(new JScrollPane(table));
    }

    /**
     * Builds one descriptor per loaded array in sorted order, recording the array's file path and
     * using its name as the channel 1 sample, with the caller's array type as auxiliary info.
     */
    public List<DataDescriptor> getDescriptors(String procType, String arrayType) {
        int descCnt = arrays.size();
        ArrayList<DataDescriptor> descs = new ArrayList<DataDescriptor>(descCnt);
        for (int i = 0; i < descCnt; i++){
            Map<String, String> procParams = new HashMap<String, String>();
            procParams.put("File", arrayToFile.get(arrays.get(i)).getPath());
            procParams.put("Channel 1 Sample", arrays.get(i));
            Map<String, String> aux = new HashMap<String, String>();
            aux.put("Manufacturer/Array Type:", arrayType);
            DataDescriptor dd = new DataDescriptor(arrays.get(i), procType, aux, procParams);
            descs.add(dd);
        }
        return descs;
    }

    public Action getBrowseAction() {
        return selectFiles;
    }

    /**
     * Tries the colon form of the suffix first, e.g. "S1:AVG_Signal", and falls back to the dot
     * form "S1.AVG_Signal" only when the colon form found nothing new.
     */
    private List<String> addIlluminaArrays(Set<String> headers, String suffix){
        List<String> result = addArrays(headers, ":" + suffix);
        if(result.isEmpty())
            result = addArrays(headers, "." + suffix);
        return result;
    }

    private void lookupIllumina(File file, final String header){
        SimpleDelimitedKeyValuesStream stream = new SimpleDelimitedKeyValuesStream(file){
            // Skips lines until one starts with the section marker, so the header keys are read
            // from after it; reaching end of file without the marker fails the whole browse with a
            // CompletionException.
            public void parsePreamble(){
                try {
                    String str = in.readLine();
                    while(str != null){
                        if(str.startsWith(header))
                            break;
                        str = in.readLine();
                    }
                    if(str == null || !str.startsWith(header))
                        throw new CompletionException(this.sourceId + "\ndoesn't contain " + header);
                } catch (IOException ex) {
                    throw new CompletionException("Error reading header of " + this.sourceId);
                }
            }
        };
        List<String> found = null;
        Set<String> headerKeySet = stream.keys();
        // With no suffix fixed yet, signal columns are tried in the order AVG, MIN, MAX, and the
        // first kind that yields arrays wins; otherwise the fixed suffix is used, e.g. ":AVG_Beta"
        // set by browse for methylation files.
        if(suffixString == null){
            found = addIlluminaArrays(headerKeySet, "AVG_Signal");
            if(found.isEmpty())
               found = addIlluminaArrays(headerKeySet, "MIN_Signal");
            if(found.isEmpty())
               found = addIlluminaArrays(headerKeySet, "MAX_Signal");
        } else
            found = addArrays(headerKeySet, suffixString);

        for(String arr : found)
            toAdd.put(arr, file);
    }

    /**
     * Every column except the configured probe column is treated as an array name, matched with an
     * empty suffix; a file without the probe column adds nothing.
     */
    private void lookupCustom(File file){
        SkippingKeyValueStream stream = new SkippingKeyValueStream(file, customParams.getHeaderStarts());
        Set<String> headers = stream.keys();
        String probeCol = customParams.getProbeColumn();
        if(!headers.contains(probeCol))
            return;
        headers.remove(probeCol);
        List<String> found = addArrays(headers, "");
        for(String arr : found)
            toAdd.put(arr, file);

    }

    /**
     * The first line holds tab-separated names; column 0 is skipped and each remaining name maps
     * to this file, with no check against arrays already loaded.
     */
    private void lookupRMAExpress(File file){
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(file));
            String line = in.readLine();
            String [] arrayNames = StringUtil.split(line, '\t');
            for(int i=1; i < arrayNames.length; i++)
                toAdd.put(arrayNames[i], file);
        } catch (IOException ioe){
            throw new CompletionException(ioe, "Error reading file " + file.getName());
        } finally {
            if(in != null)
                try {
                    in.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
        }
    }

    /**
     * Returns null when a different suffix is already fixed. Each header ending in suffix fixes
     * suffixString and has the suffix cut off, e.g. "S1:AVG_Signal" with ":AVG_Signal" gives "S1";
     * empty names and names already loaded or staged are dropped.
     */
    private List<String> addArrays(Set<String> headers, String suffix) {
        ArrayList<String> result = new ArrayList<String>();
        if(suffixString != null && !suffixString.equals(suffix))
            return null;
        for (String head : headers) {
            if(!head.endsWith(suffix))
                continue;
            suffixString = suffix;
            String arr = head.substring(0, head.length() - suffix.length());
            if (arr.length() == 0 || arrays.contains(arr) || toAdd.keySet().contains(arr))
                continue;
            result.add(arr);
        }
        return result;
    }

    private void browse(){
        File [] files = FileUtil.specifyFiles(this, true, null, "Add Array Data");
        if(files == null)
            return;
        // A single missing file stops the whole batch before any file is read.
        for(File f : files)
            if(!f.exists()) {
                JOptionPane.showMessageDialog(this, "The file " + f + " doesnt.exist");
                return;
            }

        toAdd = new HashMap<String, File>();
        // Custom parameters take precedence over the processing type. An unsupported type, like a
        // failed lookup, throws out of browse, and the arrays staged in this batch are never
        // merged.
        for(File f : files) {
            if(customParams == null) {
                if("RMAExpress Results".equals(processingType))
                    lookupRMAExpress(f);
                else if("Illumina".equals(processingType)) {
                    lookupIllumina(f, "[Sample Probe Profile]");
                } else if("Illumina Methylation".equals(processingType)) {
                    suffixString = ":AVG_Beta";
                    lookupIllumina(f, "[Sample Methylation Profile]");
                } else
                    throw new CompletionException("Load data is not supported for " + processingType);
            }
            else
                lookupCustom(f);
        }
        // Only a batch that found something touches the list: arrays is rebuilt from all keys and
        // sorted, then readiness is signalled and the table refreshes.
        if(!toAdd.isEmpty()){
            arrayToFile.putAll(toAdd);
            Set<String> allArr = arrayToFile.keySet();
            arrays.clear();
            arrays.addAll(allArr);
            Collections.sort(arrays);
            notifyReady(arrays.size() > 0);
            tableModel.fireTableDataChanged();
        }
    }

    /**
     * Returned by getBrowseAction; each invocation runs one browse batch.
     */
    Action selectFiles = new AbstractAction("Browse") {
        public void actionPerformed(ActionEvent e) {
             browse();
        }
    };

    private AbstractTableModel tableModel = new AbstractTableModel() {
         public int getRowCount() {
             return arrays.size();
         }

         public int getColumnCount() {
             return 2;
         }

         public Object getValueAt(int rowIndex, int columnIndex) {
             // Column 0 shows the array name, and any other column shows that array's file path.
             return columnIndex == 0? arrays.get(rowIndex) : arrayToFile.get(arrays.get(rowIndex)).getPath();
         }

        public String getColumnName(int col) {
             return col == 0? "Array" : "File";
         }
     };
}
