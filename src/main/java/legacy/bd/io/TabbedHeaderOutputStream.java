/*
 * Writes tab-separated lines to a file and remembers the header row. Rows can come from an array
 * (writeLine), from a map keyed by header names (writeValues), or be built piece by piece with
 * startLine, append and flushLine. Because PrintWriter never throws on writes, close reports
 * whether any write failed.
 */
package legacy.bd.io;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Map;

import legacy.bd.util.CompletionException;

/**
 * A utility class for opening and wrtting to a text file which keeps track
 * of the header of the file to be written. Tab is the separator charaacter
 */
public class TabbedHeaderOutputStream {
    PrintWriter writer;
    String[] header;
    private String delim;

    private StringBuilder stringBuilder;

    /**
     * buffSize sets the byte buffer beneath the writer. Both file constructors use the platform
     * default charset, and a file that cannot be opened becomes a CompletionException carrying
     * only the message.
     */
    public TabbedHeaderOutputStream(File file,int buffSize){
        try {
            FileOutputStream fos=new FileOutputStream(file);
            writer=new PrintWriter(new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(fos,buffSize))));
            delim="\t";
        } catch (FileNotFoundException fnf){
            throw new CompletionException(fnf.getMessage());
        }
    }

    public TabbedHeaderOutputStream(File folder,String fn){
        this(new File(folder,fn));
    }

    public TabbedHeaderOutputStream(File file){
        try {
            writer=new PrintWriter(file);
        } catch (FileNotFoundException fnf){
            throw new CompletionException(fnf.getMessage());
        }
        delim="\t";
    }
    
    /**
     * startLine must run before append and flushLine. The beginning becomes the first column, and
     * each append adds a tab before its text. flushLine clears the builder, so each new line needs
     * startLine again.
     */
    public final void startLine(String beginning){
        stringBuilder=new StringBuilder(beginning);
    }
    
    public final void append(String s){
        stringBuilder.append(delim).append(s);
    }
    
    public final void flushLine(){
        writeString(stringBuilder.toString());
        stringBuilder=null;
    }

    public void writeHeader(String[] header){
        this.header=header;
        writeLine(header);
    }

    /**
     * Returns false if there is no writer, or if any earlier write or the close itself set the
     * error flag.
     */
    public boolean close(){
        if (writer!=null){
            writer.close();
            return !writer.checkError();
        } else {
            return false;
        }
    }

    public void writeString(String line){
        writer.println(line);
    }

    /**
     * writeHeader must have run first, because header is read here. Rows shorter than the header
     * are written with fewer columns, and longer ones throw. A null element prints as "null".
     */
    public void writeLine(String[] elems){
        if (elems.length>header.length){
            throw new IndexOutOfBoundsException(""+header.length+" "+elems.length);
        }
        StringBuffer buffer=new StringBuffer();
        for (int i=0;i<elems.length;i++){
            buffer.append(elems[i]);
            if (i<elems.length-1){
                buffer.append(delim);
            }
        }
        writer.println(buffer.toString());
    }

    /**
     * Write the values in the order of the header; missing values are left empty
     */
    public void writeValues(Map<String,String> values){
        // A header name missing from values leaves that field empty, so every row has
        // header.length - 1 tabs.
        if (header==null){
            throw new IllegalStateException();
        }
        StringBuffer buffer=new StringBuffer();
        for (int i=0;i<header.length;i++){
            String value=values.get(header[i]);
            if (value!=null){
                buffer.append(value);
            }
            if (i<header.length-1){
                buffer.append(delim);
            }
        }
        writer.println(buffer.toString());
    }

}
