/*
 * Defines integer codes for allele-based segment calls and their display names, with helpers that
 * turn codes into names, check names against the known set and classify the UPD codes.
 */
package legacy.bd.cgh.model;

import java.util.Map;

import legacy.bd.util.Array;

public class SNPSegConstants {

    public final static int MISSING = 0;
    public final static int HOMOZYGOUS = 1;
    public final static int NORMAL = 2;
    public final static int IMBALANCE = 3;

    public final static int HETERO_UPD_FATHER = 4;             // UPD in the father
    public final static int HETERO_UPD_MOTHER = 5;            // UPD in the mother
    public final static int ISO_UPD_FATHER = 6;                // iso-UPD in the father
    public final static int ISO_UPD_MOTHER = 7;               // iso-UPD in the mother

    //copy state calls
    public final static String ALLELIC_IMBALANCE = "Allelic Imbalance";
    public final static String LOH = "AOH";
    public final static String TOTAL_ALLELIC_LOSS = "Total Allelic Loss";
    public final static String HETERO_UPD = "hUPD";
    public final static String ISO_UPD = "isoUPD";
    public final static String UPD = "UPD";
    public final static String[] KB_UPD_TYPES = new String[]{HETERO_UPD, ISO_UPD, UPD};

    /**
     * alleleKinds and alleleNames are parallel arrays, so the name at each position belongs to the
     * code at the same position; both must keep the same length and order.
     */
    private final static int alleleKinds[] = new int[]{
        MISSING, HOMOZYGOUS, NORMAL, IMBALANCE,
        HETERO_UPD_FATHER, HETERO_UPD_MOTHER,ISO_UPD_FATHER, ISO_UPD_MOTHER
    };

    private final static String[] alleleNames = new String[]{
        TOTAL_ALLELIC_LOSS, LOH, "Normal Allelic Balance", ALLELIC_IMBALANCE,
        HETERO_UPD, HETERO_UPD, ISO_UPD, ISO_UPD,  
    };

    public static String getAlleleCallValueName(int call) {
        // Finds the position of call in alleleKinds and returns the name at that position; for
        // example, IMBALANCE (3) gives Allelic Imbalance, and both HETERO_UPD codes give hUPD.
        return alleleNames[Array.find(alleleKinds, call)];
    }

    public static boolean treatLikeGain(int call) {
        return call == IMBALANCE;
    }

    public static String internNames(String value) {
        for (String name : alleleNames) {
            // Returns the constant rather than value itself, so callers can compare results by
            // reference; UPD is not in alleleNames and is rejected.
            if (value.equals(name)) return name;
        }
        throw new IllegalArgumentException(value);
    }

    // initialises legend/states maps with the homozygous and imbalance states
    public static void fillEventMap(Map<String, Integer> eventMap) {
        // Adds AOH mapped to 1 and Allelic Imbalance mapped to 3.
        eventMap.put(SNPSegConstants.getAlleleCallValueName(HOMOZYGOUS), HOMOZYGOUS);
        eventMap.put(SNPSegConstants.getAlleleCallValueName(IMBALANCE), IMBALANCE);
    }

    public static boolean isUpd(int value){
        // True exactly for codes 4 through 7.
        return isHUpd(value) || isIsoUpd(value);
    }


    public static boolean isHUpd(int value) {
        return value == HETERO_UPD_FATHER || value == HETERO_UPD_MOTHER;
    }

    public static boolean isIsoUpd(int value) {
        return value == ISO_UPD_FATHER || value == ISO_UPD_MOTHER;
    }

}
