package legacy.bd.io;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import legacy.bd.framework.Progress;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Fun;

/**
 * Splits a KeyValStream into files depending on the value of one of the keys
 * Uses a mapping between column names and output column names
 */
public class RowBasedMappingSplitter {

    /**
     * The column whose value picks the output files for each row.
     */
    private String idCol;

    private Map<String,List<File>> valueToFiles;

    private HashMap<String,List<TabbedHeaderOutputStream>> outputs;

    private String[] origHeaders;
    private String[] mappedHeaders;
    private Fun<String,String>[] validators;


    /**
     * @param idCol    The name of the column with the key sample
     * @param fileMap  The files maps each ID
     * @param colMap   The header containiong original column headers and new column headsers
     */
    public RowBasedMappingSplitter(String idCol,Map<String,List<File>> fileMap,Map<String,String> colMap){
        this.idCol=idCol;
        valueToFiles=fileMap;
        // origHeaders and mappedHeaders share indexes, so a row's values line up with the mapped
        // header written to every output.
        origHeaders=colMap.keySet().toArray(new String[0]);
        mappedHeaders=new String[origHeaders.length];
        for (int i=0;i<origHeaders.length;i++){
            mappedHeaders[i]=colMap.get(origHeaders[i]);
        }
        outputs=new HashMap<>();
    }

    /**
     * Validators are matched by index to the columns; a null result drops the row, anything else
     * replaces the value.
     */
    public void setValidators(Fun<String,String>[] vldtrs){
        if (vldtrs!=null&&vldtrs.length!=mappedHeaders.length){
            throw new IllegalStateException();
        }
        validators=vldtrs;
    }

    /**
     * @return An empty list if the operation was succesful else a list of troubles encountered
     */
    public List<String> split(KeyValueStream stream,Progress progr){
        return split(stream,progr,true);
    }

    /**
     * @param testAllSamples If true all samples in sampleMap must be present otherwise an exception occurs
     *
     * @return An empty list if the operation was succesful else a list of troubles encountered
     */
    public List<String> split(KeyValueStream stream,Progress progr,boolean testAllSamples){
        Iterator<Map<String,String>> iter=stream.iterator();
        // Reused for every row; safe only because writeLine writes it out before the next row
        // overwrites it.
        String[] vals=new String[origHeaders.length];
        while ((progr==null||!progr.isCancelled())&&iter.hasNext()){
            boolean okToWrite=true;
            Map<String,String> line=iter.next();
            if (progr!=null){
                progr.setProgress(stream.getProgress());
            }
            String idVal=line.get(idCol);

            // Outputs are opened lazily on the first row with a given id. An id with no files gets
            // an empty list, so its rows are skipped but the id still counts as seen.
            List<TabbedHeaderOutputStream> outs=outputs.get(idVal);
            if (outs==null){
                List<File> filesOfCol=valueToFiles.get(idVal);
                outs=new ArrayList<>(filesOfCol!=null?filesOfCol.size():0);
                outputs.put(idVal,outs);
                if (filesOfCol!=null){
                    for (File f : filesOfCol){
                        TabbedHeaderOutputStream out=new TabbedHeaderOutputStream(f);
                        out.writeHeader(mappedHeaders);
                        outs.add(out);
                    }
                }
            }
            for (int i=0;i<origHeaders.length;i++){
                vals[i]=line.get(origHeaders[i]);
            }
            if (validators!=null){
                for (int i=0;i<vals.length;i++){
                    // Stops at the first rejection, so later columns of a rejected row keep the
                    // previous row's values, unused because nothing is written.
                    if ((vals[i]=validators[i].eval(vals[i]))==null){
                        okToWrite=false;
                        break;
                    }
                }
            }
            if (okToWrite){
                for (TabbedHeaderOutputStream out : outs){
                    out.writeLine(vals);
                }
            }
        }
        if (progr!=null){
            progr.setProgress(1.0);
        }
        List<String> troubles=new ArrayList<>();
        // All outputs are closed even after cancellation; close failures are collected, not
        // thrown.
        for (String s : outputs.keySet()){
            List<TabbedHeaderOutputStream> outs=outputs.get(s);
            for (TabbedHeaderOutputStream out : outs){
                if (!out.close()){
                    troubles.add("Faied to close "+s);
                }
            }
        }
        if (testAllSamples){
            for (String s : valueToFiles.keySet()){
                // Missing samples are not reported once cancelled, since the stream was not read
                // to the end.
                if ((progr==null||!progr.isCancelled())&&!outputs.keySet().contains(s)){
                    throw new CompletionException("Sample "+s+" could not be found in \n"+stream.getSource());
                }
            }
        }
        return troubles;
    }
}
