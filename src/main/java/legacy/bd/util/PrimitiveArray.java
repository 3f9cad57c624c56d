package legacy.bd.util;

/**
 * Element type codes of arrays: the primitive types in alphabetical order, boolean 0, byte 1,
 * char 2, double 3, float 4, int 5, long 6, short 7, and 9 for arrays of objects.
 */
public final class PrimitiveArray {

    private PrimitiveArray() {
    }

    /**
     * The element type code of array; an object that is not an array throws
     * IllegalArgumentException.
     */
    public static int getElementType(Object array) {
        // getComponentType is null for any class that is not an array. A null array throws
        // NullPointerException here.
        Class<?> c = array.getClass().getComponentType();
        if (c == null)
            throw new IllegalArgumentException("Not an array: " + array.getClass().getName());
        if (c == boolean.class)
            return 0;
        if (c == byte.class)
            return 1;
        if (c == char.class)
            return 2;
        if (c == double.class)
            return 3;
        if (c == float.class)
            return 4;
        if (c == int.class)
            return 5;
        if (c == long.class)
            return 6;
        if (c == short.class)
            return 7;
        // Every reference component type gives 9, nested arrays such as int[][] included; 8 is
        // never returned.
        return 9;
    }
}
