/*
 * Static helpers for strings: testing and parsing numbers, splitting delimited lines into fields,
 * joining items, abbreviating byte counts, stripping quotes and reading or writing a whole file as
 * text. The parsing helpers turn bad input into a fixed result (false, NaN or 0) instead of
 * throwing, while file failures are rethrown as CompletionException naming the path.
 */
package legacy.bd.util;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * String helpers: splitting, joining, parsing and small file reads and writes.
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean allDigits(String s) {
        // An empty string gives true; Character.isDigit also accepts non-ASCII digits, and a null
        // string throws.
        for (int i = 0; i < s.length(); i++)
            if (!Character.isDigit(s.charAt(i)))
                return false;
        return true;
    }

    /**
     * The member of the set equal to name when case is ignored, or null.
     */
    public static String caseInsensitiveMatch(Set<String> strings, String name) {
        // Returns the first match in the set's iteration order, so with several case variants
        // present the choice depends on the set.
        for (String s : strings)
            if (s.equalsIgnoreCase(name))
                return s;
        return null;
    }

    public static String concatenate(List<String> strings, String separator) {
        return separate(strings, separator);
    }

    /**
     * A byte count in the largest unit that keeps it at or above 1, e.g. 1536 gives "1.5 KB".
     */
    public static String getAbbreviatedLongString(long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB", "PB"};
        double value = size;
        int unit = 0;
        // Math.abs lets negative sizes scale too, and the unit stops at PB however large the
        // value.
        while (Math.abs(value) >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Below 1024 the exact count is printed with no decimal; above it, String.format uses the
        // default locale's decimal mark.
        if (unit == 0)
            return size + " " + units[0];
        return String.format("%.1f %s", value, units[unit]);
    }

    public static boolean isNum(String s) {
        if (s == null)
            return false;
        try {
            // Double.parseDouble also accepts forms such as NaN, Infinity and a trailing d or f,
            // so these count as numbers.
            Double.parseDouble(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static String loadFile(File f) {
        try {
            // FileReader decodes with the platform's default charset, and toFile's FileWriter
            // encodes with it too.
            Reader in = new FileReader(f);
            try {
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[8192];
                int n;
                // read returns -1 at the end and never 0 with a non-empty buffer, so the loop
                // stops only at the end of the file.
                while ((n = in.read(buf)) > 0)
                    sb.append(buf, 0, n);
                return sb.toString();
            } finally {
                in.close();
            }
        } catch (IOException ioe) {
            throw new CompletionException(ioe, "Failed to read file " + f.getPath());
        }
    }

    public static void toFile(File f, String contents) {
        try {
            Writer out = new FileWriter(f);
            try {
                out.write(contents);
            } finally {
                out.close();
            }
        } catch (IOException ioe) {
            throw new CompletionException(ioe, "Failed to write file " + f.getPath());
        }
    }

    public static String repeat(String s, int count) {
        StringBuilder sb = new StringBuilder();
        // A count of zero or less gives an empty string.
        for (int i = 0; i < count; i++)
            sb.append(s);
        return sb.toString();
    }

    /**
     * The fields of line at the given ascending indexes; a field past the end of the line is
     * null.
     */
    public static String[] selectedFieldsOnly(String line, char delim, int[] indexes, boolean trim) {
        String[] result = new String[indexes.length];
        int field = 0;
        int start = 0;
        int next = 0;
        // Walks the fields left to right; a match fills the slot and loops without moving on, so a
        // repeated index gets the same field. E.g. "a,b,c" with indexes {0, 2, 5} gives "a", "c"
        // and null, since the last field is passed before field 5.
        while (next < indexes.length) {
            int end = line.indexOf(delim, start);
            if (end < 0)
                end = line.length();
            if (field == indexes[next]) {
                String s = line.substring(start, end);
                result[next++] = trim ? s.trim() : s;
                continue;
            }
            // Reaching the last field with indexes unmet leaves their slots null; an index lower
            // than one already filled is never met either.
            if (end == line.length())
                break;
            field++;
            start = end + 1;
        }
        return result;
    }

    public static String separate(Collection<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Iterator<?> it = items.iterator(); it.hasNext();) {
            sb.append(it.next());
            // The separator goes only between items; a null item appears as "null".
            if (it.hasNext())
                sb.append(separator);
        }
        return sb.toString();
    }

    public static String separate(Object[] items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0)
                sb.append(separator);
            sb.append(items[i]);
        }
        return sb.toString();
    }

    public static String[] split(String s, char delim) {
        return split(s, delim, false);
    }

    /**
     * Every field between delimiters, empty ones included, each trimmed when trim is set.
     */
    public static String[] split(String s, char delim, boolean trim) {
        List<String> result = new ArrayList<String>();
        int start = 0;
        while (true) {
            // Searches for the char, not a regex, and keeps trailing empty fields: "a,,b," gives
            // "a", "", "b" and "", and an empty string gives one empty field.
            int end = s.indexOf(delim, start);
            String field = end < 0 ? s.substring(start) : s.substring(start, end);
            result.add(trim ? field.trim() : field);
            if (end < 0)
                break;
            start = end + 1;
        }
        return result.toArray(new String[result.size()]);
    }

    public static String[] splitNoCopy(String s, char delim) {
        return split(s, delim, false);
    }

    public static String[] splitNoCopy(String s, char delim, boolean trim) {
        return split(s, delim, trim);
    }

    /**
     * Removes one pair of surrounding double quotes, if present.
     */
    public static String stripQuotes(String s) {
        // The length check keeps a lone " from being taken as both the opening and the closing
        // quote.
        if (s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
            return s.substring(1, s.length() - 1);
        return s;
    }

    public static String[] stripQuotes(String[] s) {
        String[] result = new String[s.length];
        for (int i = 0; i < s.length; i++)
            result[i] = stripQuotes(s[i]);
        return result;
    }

    /**
     * The number in s, or NaN when s is null or not a number.
     */
    public static double toDouble(String s) {
        if (s == null)
            return Double.NaN;
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /**
     * The integer in s, or 0 when s is null or not an integer.
     */
    public static int toInt(String s) {
        if (s == null)
            return 0;
        try {
            // Trims first; since bad input also gives 0, a result of 0 does not tell "0" from
            // unparsable text.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
