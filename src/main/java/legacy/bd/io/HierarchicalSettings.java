/*
 * Reads and writes nested maps and lists as indented text lines of the form key :type value, where
 * each nesting level adds four spaces. Loading is recursive descent over a PushBackReader. The
 * private load keeps reading lines while they start with the current indent and hands each one to
 * loadKeyValue, which parses one entry and recurses for a Map or List body. The first line that
 * fails the indent test is pushed back so the enclosing level sees it. Saving mirrors this through
 * write and writeKeyValue, and get plus the typed getters read values back out of the loaded
 * structure.
 */
package legacy.bd.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;

/**
 * Save and restore nested hierarchically organized data in text form.
 * Designed for hand-editing
 * <p>
 * Format:
 * key :type value<br>
 * Four spaces per level are the indentation used to specify nested values.
 * Keys starting with '@' or whitespace, or containing ':' or line breaks,
 * are URL-encoded and prefixed with '@'.
 * <p>
 * Entry types
 * <dl>
 * <li>Double</li><dd>64-bit float</dd>
 * <li>Integer</li><dd>32-bit integer</dd>
 * <li>Boolean</li><dd>{@literal true} or {@literal false}</dd>
 * <li>double[]</li><dd>A list of floating point numbers with whitespace as separator</dd>
 * <li>int[]</li><dd>A list of integers with whitespace as separator</dd>
 * <li>String</li><dd>Strings URL-encoded in UTF-8, used for strings containing line breaks</dd>
 * <li>LString</li><dd>Single-line strings written as such</dd>
 * <li>Map</li><dd>A collection of key-values, written sorted by key</dd>
 * <li>List</li><dd>An ordered collection of values, each written with the key -</dd>
 * <li>-</li><dd>A null value</dd>
 * </dl>
 */
public class HierarchicalSettings{
    //one level nesting
    private static final String SINGLE_INDENT="    ";

    /**
     * A missing file gives null rather than an empty map. An IOException from opening or reading
     * is rethrown unchecked as CompletionException.
     */
    public static Map<String,Object> loadFile(File f){
        if (f.exists()){
            try {
                return load(new BufferedReader(new FileReader(f)));
            } catch (IOException ioe){
                throw new CompletionException(ioe);
            }
        } else {
            return null;
        }
    }

    public static void saveFile(File f, Map map){
        try {
            PrintWriter pw=new PrintWriter(new BufferedWriter(new FileWriter(f)));
            save(pw,map);
            pw.close();
            // PrintWriter never throws on write failures, so checking its error flag after close
            // is the only way a failed write is detected here; it is then wrapped like any other
            // IOException.
            if (pw.checkError()){
                throw new IOException("Error writing "+f);
            }
        } catch (IOException ioe){
            throw new CompletionException(ioe);
        }
    }

    /**
     * The top level uses the empty indent, which every line starts with, so parsing runs to the
     * end of input. The reader is closed afterwards, so the caller must not reuse it.
     */
    public static Map<String,Object> load(BufferedReader in)throws IOException{
        Map<String,Object> result=new HashMap<>();
        load(new PushBackReader(in),result,"");
        in.close();
        return result;
    }

    /**
     * The reader holds one pending line at most. Each line pushed back here was just read, so the
     * slot is free. A nested Map or List call leaves its own stop line pushed back, and the next
     * readLine picks that up. Example: for "k :Map", "    a :Integer 1", "b :LString x", the
     * nested level reads a, then pushes back "b ..." for this level to read. A null line at end of
     * input pushes back nothing.
     */
    private static void load(PushBackReader in,Object obj,String indent) throws IOException {
        String line=in.readLine();
        if (obj instanceof Map){
            Map m=(Map)obj;
            while (line!=null&&line.startsWith(indent)){
                in.pushBack(line);
                Pair p=loadKeyValue(in,indent);
                m.put(p.first,p.second);
                line=in.readLine();
            }
        } else if (obj instanceof List){
            List l=(List)obj;
            while (line!=null&&line.startsWith(indent)){
                in.pushBack(line);
                Pair p=loadKeyValue(in,indent);
                l.add(p.second);
                line=in.readLine();
            }
        }
        in.pushBack(line);
    }

    /**
     * Inverse of encodeKey: only keys with a leading '@' are URL-decoded, after the marker is
     * dropped. UTF-8 is a charset every Java runtime must support, so the catch is not expected to
     * run.
     */
    private static String decodeKey(String key){
        if (key.startsWith("@")){
            try {
                return URLDecoder.decode(key.substring(1),"UTF-8");
            } catch (UnsupportedEncodingException ex){
                throw new RuntimeException(ex);
            }
        } else {
            return key;
        }
    }

    private static String encodeKey(String key){
        if (key.length()==0){
            return key;
        }
        if (key.charAt(0)=='@'||Character.isWhitespace(key.charAt(0))
                ||key.indexOf(':')>=0||key.indexOf('\n')>=0||key.indexOf('\r')>=0){
            try {
                return "@"+URLEncoder.encode(key,"UTF-8");
            } catch (UnsupportedEncodingException ex){
                throw new RuntimeException(ex);
            }
        } else {
            return key;
        }
    }

    /**
     * The indent is stripped by length, the key is everything before the first " :", and the
     * remainder's prefix selects the type. Example: "    n :Integer 5" at a four-space indent
     * gives key "n" and Integer 5. A line without " :" makes substring throw. An unknown tag
     * throws IllegalStateException.
     */
    private static Pair loadKeyValue(PushBackReader in,String indent) throws IOException {
        String line=in.readLine();
        String subline=line.substring(indent.length());
        int ind=subline.indexOf(" :");
        String key=decodeKey(subline.substring(0,ind));
        String rest=subline.substring(ind+2);
        Object value;
        if (rest.startsWith("-")){
            value=null;
        } else if (rest.startsWith("Map")){
            value=new HashMap();
            load(in,value,indent+SINGLE_INDENT);
        } else if (rest.startsWith("List")){
            value=new ArrayList();
            load(in,value,indent+SINGLE_INDENT);
        } else if (rest.startsWith("LString")){
            // "LString " is eight characters, so the value is kept verbatim after the single
            // space, including any trailing spaces.
            value=rest.substring(8);
        } else if (rest.startsWith("String ")){
            value=URLDecoder.decode(rest.substring(7),"UTF-8");
        } else if (rest.startsWith("Integer ")){
            // The offsets 8, 7 and 8 skip the tag and its following space. Malformed numbers throw
            // NumberFormatException.
            value=new Integer(rest.substring(8));
        } else if (rest.startsWith("Double ")){
            value=new Double(rest.substring(7));
        } else if (rest.startsWith("Boolean ")){
            // Boolean parsing yields true only for "true" in any letter case; any other text
            // silently becomes false.
            value=new Boolean(rest.substring(8));
        } else if (rest.startsWith("double[]")){
            // The trim drops the space written before the first element, and it lets an empty
            // array, written as the bare tag, parse to length zero.
            value=parseDoubleArray(rest.substring(8).trim());
        } else if (rest.startsWith("int[]")){
            value=parseIntArray(rest.substring(5).trim());
        } else {
            throw new IllegalStateException("Bad file value");
        }
        return new Pair(key,value);
    }

    /**
     * Counts tokens by counting each step from whitespace to non-whitespace. Starting
     * previousWhite as true makes a token at position 0 count. Example: " 1.5  2 " gives 2. Both
     * parsers use this count to size their arrays exactly.
     */
    private static int countArrayEntries(String entries){
        int count=0;
        boolean previousWhite=true;
        for (int i=0;i<entries.length();i++){
            if (Character.isWhitespace(entries.charAt(i))){
                previousWhite=true;
            } else {
                if (previousWhite){
                    count++;
                }
                previousWhite=false;
            }
        }
        return count;
    }

    /**
     * Each pass skips whitespace, then takes one maximal run of non-whitespace. These are the same
     * tokens countArrayEntries counted, so arrayInd stays within the array. When start equals
     * stringInd, only trailing whitespace was left.
     */
    private static double[] parseDoubleArray(String entries){
        double[] result=new double[countArrayEntries(entries)];
        int stringInd=0;
        int arrayInd=0;
        while (stringInd<entries.length()){
            while (stringInd<entries.length()&&Character.isWhitespace(entries.charAt(stringInd))){
                stringInd++;
            }
            int start=stringInd;
            while (stringInd<entries.length()&&!Character.isWhitespace(entries.charAt(stringInd))){
                stringInd++;
            }
            if (start!=stringInd){
                result[arrayInd]=Double.parseDouble(entries.substring(start,stringInd));
                arrayInd++;
            }
        }
        return result;
    }

    /**
     * Same tokenizing as parseDoubleArray, parsing each token with Integer.parseInt instead.
     */
    private static int[] parseIntArray(String entries){
        int[] result=new int[countArrayEntries(entries)];
        int stringInd=0;
        int arrayInd=0;
        while (stringInd<entries.length()){
            while (stringInd<entries.length()&&Character.isWhitespace(entries.charAt(stringInd))){
                stringInd++;
            }
            int start=stringInd;
            while (stringInd<entries.length()&&!Character.isWhitespace(entries.charAt(stringInd))){
                stringInd++;
            }
            if (start!=stringInd){
                result[arrayInd]=Integer.parseInt(entries.substring(start,stringInd));
                arrayInd++;
            }
        }
        return result;
    }

    /**
     * The writer is neither flushed nor closed here; the caller owns it.
     */
    public static void save(PrintWriter out,Map settings){
        write(out,settings,"");
    }

    /**
     * Map keys are copied and sorted so the output order is stable. Keys must be mutually
     * comparable, or Collections.sort throws ClassCastException. Once loaded back into a HashMap,
     * the sorted order is gone. List items are written under the key "-", which load ignores.
     * Objects that are neither Map nor List write nothing.
     */
    private static void write(PrintWriter out,Object obj,String indent){
        if (obj instanceof Map){
            Map m=(Map)obj;
            ArrayList keys=new ArrayList(m.keySet());
            Collections.sort(keys);
            for (Object k:keys){
                writeKeyValue(out,k,m.get(k),indent);
            }
        } else if (obj instanceof List){
            List l=(List)obj;
            for (Object o:l){
                writeKeyValue(out,"-",o,indent);
            }
        }
    }

    /**
     * Keys are written through toString, so non-String map keys come back as Strings. Strings
     * without '\n' or '\r' stay readable as LString. Strings with a line break are URL-encoded as
     * String, since a raw break would end the entry; for example "a\nb" becomes "a%0Ab". Arrays
     * print a space before each element. Unlisted types such as Long throw
     * IllegalArgumentException.
     */
    private static void writeKeyValue(PrintWriter out,Object key,Object value,String indent){
        out.print(indent);
        out.print(encodeKey(key.toString()));
        if (value==null){
            out.println(" :-");
        } else if (value instanceof Map){
            out.println(" :Map");
            write(out,value,indent+SINGLE_INDENT);
        } else if (value instanceof List){
            out.println(" :List");
            write(out,value,indent+SINGLE_INDENT);
        } else if (value instanceof String){
            String v=(String)value;
            if (v.indexOf('\n')<0&&v.indexOf('\r')<0){
                out.print(" :LString ");
                out.println(v);
            } else {
                out.print(" :String ");
                try {
                    out.println(URLEncoder.encode(value.toString(),"UTF-8"));
                } catch (UnsupportedEncodingException e){
                    throw new RuntimeException(e);
                }
            }
        } else if (value instanceof Integer){
            out.print(" :Integer ");
            out.println(value.toString());
        } else if (value instanceof Double){
            out.print(" :Double ");
            out.println(value.toString());
        } else if (value instanceof Boolean){
            out.print(" :Boolean ");
            out.println(value.toString());
        } else if (value instanceof double[]){
            out.print(" :double[]");
            double[] vs=(double[])value;
            for (double v : vs){
                out.print(" ");
                out.print(Double.toString(v));
            }
            out.println();
        } else if (value instanceof int[]){
            out.print(" :int[]");
            int[] vs=(int[])value;
            for (int v : vs){
                out.print(" ");
                out.print(Integer.toString(v));
            }
            out.println();
        } else {
            throw new IllegalArgumentException("Unable to encode class "+value.getClass().getSimpleName());
        }
    }

    /**
     * Get the settings for a key specified by a nested set of indexes.
     * <p>
     * Each element in identifiers is either a String, which is used as key in a Map,
     * or an integer index into a list. Thus the identifiers {"one","two"} will return
     * the value mapped to "two" in a map which is the value connected to "one" in a map.
     */
    public static Object get(Map settings,List identifiers){
        // Each identifier moves one level deeper. A missing key or a stored null ends the walk
        // with null. An empty identifier list returns settings itself. Example: ["a", 0] on {a:
        // [x, y]} gives x.
        Object current=settings;
        for (Object obj:identifiers){
            current=getSingle(current,obj);
            if (current==null){
                return null;
            }
        }
        return current;
    }

    /**
     * Only a String on a Map or an Integer on a List is accepted; any other pairing throws. An
     * out-of-range list index throws IndexOutOfBoundsException instead of returning null.
     */
    private static Object getSingle(Object current,Object obj){
        if (obj instanceof String&&current instanceof Map){
            return ((Map)current).get(obj);
        } else if (obj instanceof Integer&&current instanceof List){
            return ((List)current).get((Integer)obj);
        } else {
            throw new IllegalArgumentException("type mismatch");
        }
    }

    /**
     * Accepts any Number, so a stored Integer is widened to double. A missing, null or non-numeric
     * value gives defaultValue.
     */
    public static double getDouble(Map vals,Object key,double defaultValue){
        Object val=vals.get(key);
        if (val!=null&&val instanceof Number){
            return ((Number)val).doubleValue();
        } else {
            return defaultValue;
        }
    }

    /**
     * Only a stored Boolean counts; a String such as "true" gives defaultValue.
     */
    public static boolean getBoolean(Map vals,Object key,boolean defaultValue){
        Object val=vals.get(key);
        if (val!=null&&val instanceof Boolean){
            return (Boolean)val;
        } else {
            return defaultValue;
        }
    }

    /**
     * Unlike getDouble, only an Integer qualifies; a stored Double gives defaultValue rather than
     * being truncated.
     */
    public static int getInt(Map vals,Object key,int defaultValue){
        Object val=vals.get(key);
        if (val!=null&&val instanceof Integer){
            return (Integer)val;
        } else {
            return defaultValue;
        }
    }

    /**
     * The caller gets back either a member of options or defaultValue, never any other stored
     * text.
     */
    public static String getFromOptions(Map vals,Object key,Set<String> options,String defaultValue){
        Object val=vals.get(key);
        if (val!=null&&options.contains(val)){
            return (String)val;
        } else {
            return defaultValue;
        }
    }
}
