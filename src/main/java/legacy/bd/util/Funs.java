/*
 * Holds shared, stateless function objects: validators that pass a column value through or return
 * null to reject it, plain parsers and formatters between strings and numbers, and a combinator
 * that ands several predicates together.
 */
package legacy.bd.util;

/**
 * Common functions: string conversions, column validators and predicate combination.
 */
public final class Funs {

    private Funs() {
    }

    /**
     * Checks or rewrites one column value; a null result rejects the value.
     */
    public interface Validator extends Fun<String, String> {
    }

    /** Accepts every value unchanged. */
    public static final Validator emptyValidator = new Validator() {
        public String eval(String val) {
            return val;
        }
    };

    /** Accepts whole numbers only. */
    public static final Validator longValidator = new Validator() {
        public String eval(String val) {
            try {
                // Parsing trims, but the original value is returned untrimmed, so " 42 " is
                // accepted as " 42 ". A null value throws inside the try and is rejected like any
                // other failure.
                Long.parseLong(val.trim());
                return val;
            } catch (RuntimeException e) {
                return null;
            }
        }
    };

    /** Accepts numbers only. */
    public static final Validator doubleValidator = new Validator() {
        public String eval(String val) {
            try {
                // Anything Double.parseDouble takes passes, such as "1e3" or "NaN".
                Double.parseDouble(val.trim());
                return val;
            } catch (RuntimeException e) {
                return null;
            }
        }
    };

    public static final Fun<String, Double> parseDouble = new Fun<String, Double>() {
        public Double eval(String s) {
            // Unlike the validators, this does not trim and lets NumberFormatException escape on
            // bad input.
            return Double.valueOf(s);
        }
    };

    public static final Fun<String, Integer> parseInt = new Fun<String, Integer>() {
        public Integer eval(String s) {
            return Integer.valueOf(s);
        }
    };

    public static final Fun<String, String> parseString = new Fun<String, String>() {
        public String eval(String s) {
            return s;
        }
    };

    public static final Fun<Integer, String> integerString = new Fun<Integer, String>() {
        public String eval(Integer i) {
            return String.valueOf(i);
        }
    };

    public static final Fun<Double, String> doubleString = new Fun<Double, String>() {
        public String eval(Double d) {
            return String.valueOf(d);
        }
    };

    /**
     * True when every test is true; stops at the first false.
     */
    @SafeVarargs
    public static <T> Fun<T, Boolean> and(final Fun<T, Boolean>... tests) {
        return new Fun<T, Boolean>() {
            public Boolean eval(T t) {
                // With no tests the loop does not run and the result is true. A null Boolean from
                // a test fails when it is unboxed.
                for (Fun<T, Boolean> f : tests)
                    if (!f.eval(t))
                        return false;
                return true;
            }
        };
    }
}
