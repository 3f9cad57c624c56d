/*
 * Maps a sex label to the expected copy counts of chromosomes: Male has one X and one Y, Female
 * two X and no Y, and every other chromosome name gets 2.
 */
package legacy.bd.cgh.model;

public enum Gender {
    Male(1, 1), Female(2, 0);

    private final int xCount;
    private final int yCount;

    Gender(int x, int y) {
        this.xCount = x;
        this.yCount = y;
    }

    public static Gender gender(String str) {
        if (str == null) return null;
        String s = str.toLowerCase();
        // Accepts m, male, f or female in any letter case; other text, and null, give null.
        if (s.equalsIgnoreCase("m") || s.equalsIgnoreCase("male")) {
            return Gender.Male;
        } else if (s.equalsIgnoreCase("f") || s.equalsIgnoreCase("female")) {
            return Gender.Female;
        } else {
            return null;
        }
    }

    public int chromosomeCopies(String chrom) {
        if (chrom.equals("chrX")) return xCount;
        else if (chrom.equals("chrY")) return yCount;
        else return 2; // we don't handle autosomic imbalances
    }
}
