/*
 * Index-sorting and selection routines. The sort methods reorder an index array by a quicksort
 * whose IntComparator compares the values those indices point at, leaving the data itself
 * untouched, and alternateSort reaches a stable index order by bucketing equal floats.
 * selectUnsigned finds a ranked byte or short by counting. The double select, quantile and median
 * methods use quickselect, which reorders the array they work on.
 */
package legacy.bd.util;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Algorithm class
 */

public final class Algorithms {

    /**
     * Compares with explicit tests rather than subtraction, which would overflow for inputs such
     * as Integer.MIN_VALUE and 1.
     */
    public static final IntComparator defaultIntComparator = new IntComparator()
    {
        public final int compare( final int val1, final int val2 ) {
            return val1 < val2 ? -1 : ( val1 > val2 ? 1 : 0 );
        }
    };

    /**
     * Picks a comparator by element type and casts the array to match; any other element type
     * throws an Error.
     */
    public static IntComparator createArrayComparator(Object array){
        // element type codes as returned by PrimitiveArray.getElementType
        switch(PrimitiveArray.getElementType(array)){
            case 3 :
                return new DoubleArrayComparator((double[])array);
            case 4 :
                return new FloatArrayComparator((float[])array);
            case 5 :
                return new IntArrayComparator((int[])array);
            case 9 :
                return new ObjectArrayComparator((Object[])array);
            default :
                throw new Error("type not yet supported");
        }
    }


    private final static class IntArrayComparator implements IntComparator {
        int[] array;

        public IntArrayComparator(int[] array){
            this.array = array;
        }

        public final int compare( final int val1, final int val2 ) {
            return array[val1] < array[val2] ? -1 : ( array[val1] > array[val2] ? 1 : 0 );
        }
    }

    private final static class DoubleArrayComparator implements IntComparator {
        double[] array;

        public DoubleArrayComparator(double[] array){
            this.array = array;
        }

        public final int compare( final int val1, final int val2 ) {
            return Double.compare(array[val1], array[val2]);
        }
    }

    private final static class FloatArrayComparator implements IntComparator {
        float[] array;

        public FloatArrayComparator(float[] array){
            this.array = array;
        }

        public final int compare( final int val1, final int val2 ) {
            return Float.compare(array[val1], array[val2]);
        }
    }

    private final static class ObjectArrayComparator implements IntComparator {
        Object[] array;

        public ObjectArrayComparator(Object[] array){
            this.array = array;
        }

        @SuppressWarnings("unchecked")
        public int compare(int ind1, int ind2) {
            Comparable obj1 = (Comparable)array[ind1];
            Comparable obj2 = (Comparable)array[ind2];
            // A null element sorts before any non-null element; two nulls compare as equal.
            if(obj1 != null){
                if(obj2 == null) return 1;
                int result = obj1.compareTo(obj2);
                if(result != 0) return result;
            }else{
                if(obj2 != null){
                    return -1;
                }
            }
            return 0;
        }
    }


    /**
     * The length is read reflectively so any array type can be passed; an empty array gives the
     * range 0 to -1, which sortInPlace leaves as it is.
     */
    public static int[] sort(Object array){
        int[] inds = Array.indArray(java.lang.reflect.Array.getLength(array));
        IntComparator comp = createArrayComparator(array);
        sortInPlace(inds, 0, inds.length - 1, comp);
        return inds;
    }

    public static int[] sort(float[] f){
        int[] inds = Array.indArray(f.length);
        IntComparator comp = new FloatArrayComparator(f);
        sortInPlace(inds, 0, inds.length - 1, comp);
        return inds;
    }

    public static int[] sort(double[] f){
        int[] inds = Array.indArray(f.length);
        IntComparator comp = new DoubleArrayComparator(f);
        sortInPlace(inds, 0, inds.length - 1, comp);
        return inds;
    }

    public static int[] sort(IntComparator comp, int length){
        int[] inds = Array.indArray(length);
        sortInPlace(inds, 0, inds.length - 1, comp);
        return inds;
    }

    /**
     * Gives a stable index sort in which indices of equal values keep their input order. For
     * {3,1,3} the sorted copy is {1,3,3}, the buckets fill as 1:{1} and 3:{0,2}, and concatenating
     * them in sorted order returns {1,0,2}.
     */
    public static int[] alternateSort(float[] f){
        float[] temp = f.clone();
        Arrays.sort(temp);
        HashMap<Float, Holder> m = new HashMap<Float,Holder>(temp.length*2);
        for(int i = 0; i < temp.length;){
            int next = i + 1;
            // Float.compare and the Float map keys agree on equality, so all NaNs share one bucket
            // and -0.0 and 0.0 stay apart.
            while(next < temp.length && Float.compare(temp[i], temp[next]) == 0){
                next++;
            }
            m.put(new Float(temp[i]), new Holder(next - i));
            i = next;
        }
        for(int i = 0; i < f.length; i++){
            Holder h = m.get(new Float(f[i]));
            h.values[h.current++] = i;
        }
        int[] result = new int[temp.length];
        for(int i = 0; i < temp.length;){
            Holder r = m.get(new Float(temp[i]));
            System.arraycopy(r.values, 0, result, i, r.values.length);
            i += r.values.length;
        }
        return result;
    }

    private static class Holder {
        int current = 0;
        int[] values;
        private Holder(int size){
            values = new int[size];
        }
    }

    public IntComparator getDefaultIntComparator(){
        return defaultIntComparator;
    }

    public static int[] sort(int[] vals){
        int[] inds = Array.indArray(vals.length);
        IntComparator comp = new IntArrayComparator(vals);
        sortInPlace(inds, 0, inds.length - 1, comp);
        return inds;
    }

    public static void sortInPlace(int[] array, IntComparator comp){
        sortInPlace(array, 0, array.length - 1, comp);
    }


    /**
     * Recursive quicksort over positions start to end, inclusive. With values {5,1,4} and indices
     * {0,1,2}, the first split falls after position 0, which holds index 1, and the right part
     * {0,2} becomes {2,0}, leaving {1,2,0}.
     */
    public static void sortInPlace(int[] array,
            int start,
            int end,
            IntComparator comp){
        if(start < end){
            int split = partition(array, start, end, comp);
            // A split at end would make the left call cover the whole range again and recur
            // without end, so the sort stops with an Error instead.
            if(split == end){
                throw new Error("No progress in sort");
            }
            sortInPlace(array, start, split, comp);
            sortInPlace(array, split + 1, end, comp);
        }
    }

    /**
     * Hoare partition: returns j such that every entry in start..j compares no greater than the
     * pivot and every entry in j+1..end no less.
     */
    private static int partition(int[] array,
            int start,
            int end,
            IntComparator comp){
        // The middle entry is the pivot and is swapped to start, so the first upward scan stops at
        // start and the downward scan cannot run below it.
        int pivotind = (start + end) / 2;
        int pivot = array[pivotind];
        array[pivotind] = array[start];
        array[start] = pivot;
        for(int i = start - 1,j = end + 1;;){
            --j;
            while(comp.compare(array[j], pivot) > 0){
                --j;
            }
            ++i;
            while(comp.compare(array[i], pivot) < 0){
                ++i;
            }
            if(i < j){
                int temp = array[i];
                array[i] = array[j];
                array[j] = temp;
            }else{
                return j;
            }
        }
    }

    /**
     * Counting select where selection is a 1-based rank over unsigned values: for bytes {-56,3,3},
     * counted as 200, 3 and 3, ranks 1 and 2 give 3 and rank 3 gives 200, which is cast back to
     * -56.
     */
    public static byte selectUnsigned(final byte[] vals,
            final int selection){
        int[] count = new int[256];
        for(int i = 0; i < vals.length; i++){
            ++count[unsigned(vals[i])];
        }
        int total = 0;
        for(int i = 0; i < count.length; i++){
            total += count[i];
            // A selection of zero or less is met on the first step and returns 0; a selection
            // above the array length runs past all counts and throws.
            if(total >= selection){
                return (byte)i;
            }
        }
        throw new IllegalArgumentException(
        "selection value larger than arrary length");
    }

    public static short selectUnsigned(final short[] vals,
            final int selection){
        int[] count = new int[65536];
        for(int i = 0; i < vals.length; i++){
            ++count[unsigned(vals[i])];
        }
        int total = 0;
        for(int i = 0; i < count.length; i++){
            total += count[i];
            if(total >= selection){
                return (short)i;
            }
        }
        throw new IllegalArgumentException(
        "selection value larger than arrary length");
    }

    private final static int unsigned(byte b){
        return 0xFF & b;
    }

    private final static int unsigned(short s){
        return 0xFFFF & s;
    }


    /**
     * Locates the nth smallest element with a quickselect partition scheme,
     * working on a copy of the input array.
     */

    public static double select(double[] value,int selection){
       // need to clone the input since this is order modifying
       return destructiveSelect(value.clone(),selection);
    }

    /**
     * Same as the select method but can destructively modify the input array
     * to save memory.
     */

    public static double destructiveSelect(double[] value,int selection){
        // Here selection is a 0-based rank, unlike selectUnsigned; for {7,2,9,4}, selection 1
        // returns 4, the second smallest, and leaves the array reordered.
        return destructiveSelect(value,0,value.length - 1,selection);
    }



    /**
     * Takes the input at position floor(qd) and counts the number of bigger
     * values g and the total number of elements N.  then finds the smallest 
     * value bigger than l and weights by insuring
     *                                           / 0 if floor(qd) = ceil(qd)
     *    result = (1 - wf)x_j + wf y     wf = <
     *                                           \ qd - floor(qd)   otherwise
     */ 

    public static double destructiveQuantile(double[] value,double f){
                
        // The rank (n-1)f is split into an integer rank ind and a fraction that weights the next
        // rank; for {1,2,3,4} and f 0.5, the rank 1.5 gives ind 1 and weight 0.5.
        int ind = (int)Math.floor((value.length - 1)*f);
        double upperWeight = (value.length-1)*f - ind;
        double vl = destructiveSelect(value,0,value.length - 1,ind);

        if(upperWeight == 0d){
            return vl;
        }else{

            int greaterCount = 0;
            double vr = Double.POSITIVE_INFINITY;
            for(double v : value){
                if(v > vl){
                    if(v < vr){
                        vr = v;
                    }
                    ++greaterCount;
                }
            }

            // The count equals n-1-ind only when no copy of vl sits above rank ind; then vr is the
            // next-ranked value, and {1,2,3,4} yields 2.5. Otherwise the next rank also holds vl,
            // as in {1,2,2,4}, and vl is already the interpolated answer.
            if(greaterCount == (value.length - 1) - ind){
                //we have l and r available
                return vl*(1d - upperWeight) + vr*upperWeight;
            }else{
                return vl;
            }
        }
    }

    /**
     * With f 0.5, an odd length gives the middle value and an even length gives the mean of the
     * two middle ones.
     */
    public static double destructiveMedian(double[] value){
        return destructiveQuantile(value,0.5);
    }


    /**
     * Quickselect where selection is a rank relative to minInd: after partitioning, the left part
     * holds k+1 entries, so a rank of k or less stays left and a larger rank continues right,
     * reduced by k+1.
     */
    private static double destructiveSelect(double[] value,
           int minInd, int maxInd,
           int selection){

        if(minInd == maxInd){
            return value[minInd];
        }else{
            int partitionLocation = partition(value,minInd,maxInd);
            int k = partitionLocation - minInd;
            if(selection <= k){
                return destructiveSelect(value,minInd,partitionLocation,selection);
            }else{
                return destructiveSelect(value,partitionLocation + 1,maxInd,selection - k - 1);
            }
        }
    }


    private static int partition(double[] value,int minInd, int maxInd){
        double x = value[(minInd + maxInd) >>> 1];
        int i = minInd - 1;
        int j = maxInd + 1;
        while(true){
            while(value[--j] > x){};
            while(value[++i] < x){};
            if(i < j){
                double temp = value[j];
                value[j] = value[i];
                value[i] = temp;
            }else{
                return j;
            }
        }
    }

    
    /**
     * Rounds half up via Math.round, mapping NaN to 0; infinities saturate at the long limits.
     */
    public static long round(double a_value) {
       if(Double.isNaN(a_value)){
           return 0L;
       }else{
           return Math.round(a_value);
       }
    }


    public static interface IntComparator {
        /**
         * Should return a value less than, equal to or greater than zero
         * depending on if val1 is before, equal to or after val2 in the
         * desired sort order
         */
        int compare(int val1, int val2);
    }
    
}
