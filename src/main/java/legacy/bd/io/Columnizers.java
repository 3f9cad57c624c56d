/*
 * Factories for one-column converters between values and string maps. Columnizers put a converted
 * value into a single-entry map under the column name, and de-columnizers read that entry and
 * convert the string back. The typed variants only pair `funColumnizer` or `funDeColumnizer` with
 * a converter from Funs.
 */
package legacy.bd.io;

import java.util.Collections;
import java.util.Map;

import legacy.bd.util.Fun;
import legacy.bd.util.Funs;

public class Columnizers {
    private Columnizers() {
    }

    public static <T> Fun<Map<String, String>, T> funDeColumnizer(final String colName,
                                                                         final Fun<String, T> converter) {
        return new Fun<Map<String, String>, T>() {
            public T eval(Map<String, String> values) {
                // A missing column passes null to the converter.
                return converter.eval(values.get(colName));
            }
        };
    }

    public static <T> Columnizer<T> funColumnizer(final String colName,
                                                         final Fun<T, String> converter) {
        return new Columnizer<T>() {
            public String[] columns() {
                return new String[]{colName};
            }

            public Map<String, String> eval(T val) {
                // The returned map is an immutable singleton.
                return Collections.singletonMap(colName, converter.eval(val));
            }
        };
    }

    public static Fun<Map<String, String>, Double> doubleDeColumnizer(String colName) {
        return funDeColumnizer(colName, Funs.parseDouble);
    }

    public static Fun<Map<String, String>, Integer> intDeColumnizer(String colName) {
        return funDeColumnizer(colName, Funs.parseInt);
    }

    /**
     * Only a positive integer gives true. For example, "3" gives true, while "0", "-2", "yes" and
     * a missing value (null, which `parseInt` rejects) all give false.
     */
    public static Fun<Map<String, String>, Boolean> booleanDeColumnizer(String colName) {
        return funDeColumnizer(colName, new Fun<String, Boolean>() {
            public Boolean eval(String val) {
                try {
                    Integer i = Integer.parseInt(val);
                    if (i > 0)
                        return true;
                    else
                        return false;
                } catch (NumberFormatException nfe) {
                    return false;
                }
            }
        });
    }

    public static Columnizer<Integer> intColumnizer(String colName) {
        return funColumnizer(colName, Funs.integerString);
    }

    public static Columnizer<Double> doubleColumnizer(String colName) {
        return funColumnizer(colName, Funs.doubleString);
    }

    public static Columnizer<String> stringColumnizer(String colName) {
        return funColumnizer(colName, Funs.parseString);
    }

    public static Fun<Map<String, String>, String> stringDeColumnizer(String colName) {
        return funDeColumnizer(colName, Funs.parseString);
    }
}
