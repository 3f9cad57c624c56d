/*
 * Prompts for a class name followed by arguments, prefilled from runstr.txt in the working
 * directory. It saves the entry back to that file, then calls that class's static main through
 * reflection. Cancelling the dialog ends without saving.
 */
package legacy.bd.ui;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * Runs the main method of a class whose name and arguments are entered in a dialog.
 */
public class Run {
    public static void main(String[] args) throws Throwable {
        for(String s : args) {
            System.err.println(": "+s);
        }
        File f = new File("runstr.txt");
        String defaultInput;
        if(f.exists()) {
            defaultInput = FileUtil.readFileAsString(f);
        } else {
            defaultInput = "";
        }
        String entry = JOptionPane.showInputDialog("Input full class name and command line args",defaultInput);
        if(entry==null) {
            return;
        }
        FileUtil.writeStringAsFile(entry, f);
        int end = 0;
        while(end < entry.length() && (Character.isJavaIdentifierPart(entry.charAt(end)) || entry.charAt(end)=='.')) end++;
        String className = entry.substring(0,end);
        System.err.println(className);
        System.err.flush();
        String rest = entry.substring(end);
        String[] vals = parseArgs(rest);
        Class c = Class.forName(className);
        // vals.getClass() is String[], matching main's signature. Wrapping it in Object[] makes
        // invoke pass the array as the single argument.
        Method m = c.getMethod("main", vals.getClass());
        m.invoke(null, new Object[]{vals});
    }
    /**
     * Splits on whitespace, with double quotes grouping a token that may hold spaces; the quotes
     * are stripped. -x "y z" gives [-x, y z]. An unclosed quote takes the rest of the string.
     */
    private static String[] parseArgs(String args) {
        ArrayList<String> result = new ArrayList<String>();
        for(int ind = 0; ind < args.length();) {
            while(ind < args.length() && Character.isWhitespace(args.charAt(ind))) ind++;
            if(ind<args.length()) {
                int start = ind;
                if(args.charAt(ind)== '"') {
                    ind++;
                    while(ind<args.length() && args.charAt(ind)!='"') ind++;
                    result.add(args.substring(start+1,ind));
                    ind++;
                } else {
                    while(ind<args.length() && !Character.isWhitespace(args.charAt(ind))) ind++;
                    result.add(args.substring(start,ind));
                }
            }
        }
        return result.toArray(new String[0]);
    }
}
