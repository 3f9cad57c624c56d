/*
 * Static helpers for tab-separated text. They write rows of maps or a Swing TableModel to a file,
 * check a parsed header against expected column names, and split a line or pick fields from it.
 * writeRow joins cells with tabs and does no quoting, so a cell holding a tab or line break shifts
 * the columns.
 */
package legacy.bd.io;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Map;

import javax.swing.table.TableModel;

import legacy.bd.util.DataCheckException;
import legacy.bd.util.Maps;
import legacy.bd.util.StringUtil;

public class TabbedIO {

    /**
     * Strictness levels for verifyHeader. STRICT_SEQ needs exactly the expected columns in order,
     * STRICT_SET needs exactly the expected columns in any order, and LOOSE needs only that each
     * expected column is present.
     */
    public static final int STRICT_SEQ=0;
    public static final int STRICT_SET=1;
    public static final int LOOSE=2;


    /**
     * Writes through a 64 KiB stream buffer in the platform default charset, and the finally block
     * closes the writer even when saving throws.
     */
    public static void save(File f,Iterable<Map<String,String>> values,String[] header)throws IOException{
        PrintWriter out=null;
        try {
            FileOutputStream fos=new FileOutputStream(f);
            out=new PrintWriter(new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(fos,65536))));
            save(out,values,header);
        } finally {
            if (out!=null){
                out.close();
            }
        }
    }

    /**
     * The header row comes first. The vals array is reused for every row and filled by
     * Maps.compose from the headers and the row map.
     */
    public static void save(PrintWriter out,Iterable<Map<String,String>> values,String[] headers)throws IOException{
        writeRow(out,headers);
        String vals[]=new String[headers.length];
        for (Map<String,String> row : values){
            Maps.compose(headers,row,vals);
            writeRow(out,vals);
        }
    }

    /**
     * index maps each column name to its position. The size check applies only to the strict
     * levels. Example: expected {a,b} with index {b:0,a:1} passes LOOSE and STRICT_SET, but
     * STRICT_SEQ fails at a, reporting that the header at 1 must be "a".
     */
    public static void verifyHeader(int level,Map<String,Integer> index,String[] columns) throws DataCheckException {
        if (index.keySet().size()!=columns.length&&(level==STRICT_SEQ||level==STRICT_SET)){
            throw new DataCheckException("Expected columns:"+columns.length+" actual Columns:"+index.keySet().size());
        }
        for (int i=0;i<columns.length;i++){
            Integer value=index.get(columns[i]);
            if (value==null){
                throw new DataCheckException("The header doesn't contain column name \""+columns[i]+"\"");
            } else if (value!=i&&level==STRICT_SEQ){
                throw new DataCheckException("The header at "+(i+1)+" must be \""+columns[i]+"\"");
            }
        }
    }

    public static void verifyHeader(Map<String,Integer> index,String[] columns)throws DataCheckException {
        verifyHeader(LOOSE,index,columns);
    }

    public static void writeRow(PrintWriter out,String[] row){
        for (int i=0;i<row.length;i++){
            if (i>0){
                out.print('\t');
            }
            out.print(row[i]);
        }
        out.println();
    }

    public static String[] split(String s){
        return StringUtil.split(s,'\t',true);
    }

    /**
     * Get the value from the n'th column starting with 0
     */
    public static String get(String s,int n){
        // Steps over tabs n+1 times. previousTab ends just before column n, or at -1 for column 0,
        // and end is the next tab or the line end. Example: "a\tb\tc" with n=1 gives end 1, then
        // previousTab 1 and end 3, so "b" is returned. If the line runs out before column n, the
        // result is null.
        int end=-1;
        int previousTab=-1;
        for (int i=0;i<=n;i++){
            if (end==s.length()){
                return null;
            }
            previousTab=end;
            end=s.indexOf('\t',end+1);
            if (end<0){
                end=s.length();
            }
        }
        return s.substring(previousTab+1,end);
    }

    /**
     * Returns the 0-based index of the first field whose whole text equals s, or -1. On the last
     * field next is -1, which makes start 0 and ends the loop. Example: "x\ty" searched for "y"
     * gives 1.
     */
    public static int indexOf(String line,String s){
        int ind=0;
        int start=0;
        do {
            int next=line.indexOf('\t',start);
            String str;
            if (next<0){
                str=line.substring(start);
            } else {
                str=line.substring(start,next);
            }
            if (str.equals(s)){
                return ind;
            }
            ind++;
            start=next+1;
        } while (start>0);
        return -1;
    }
    
    /**
     * When the model has no rows or no columns, nothing is written and the file is not created.
     * Cells are converted with toString, so a null cell throws NullPointerException.
     */
    public static void saveTable(File file,TableModel model)throws IOException {
        PrintWriter out=null;
        try {
            int columns=model.getColumnCount();
            int rows=model.getRowCount();
            String[] rowData=new String[columns];
            if (rows>0&&columns>0){
                out=new PrintWriter(new BufferedWriter(new FileWriter(file)));
                for (int col=0;col<columns;col++){
                    rowData[col]=model.getColumnName(col);
                }
                TabbedIO.writeRow(out,rowData);
                for (int row=0;row<rows;row++){
                    for (int col=0;col<columns;col++){
                        model.getValueAt(row,col);
                        rowData[col]=model.getValueAt(row,col).toString();
                    }
                    TabbedIO.writeRow(out,rowData);
                }
            }
        }finally {
            if (out!=null){
                out.close();
            }
        }
    }
    
}
