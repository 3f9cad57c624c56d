/*
 * Orders chromosome names with numbered ones first in ascending order, then X, then Y, then all
 * other names by plain string order, for example chr1, chr2, chr10, chrX, chrY, chrM.
 */
package legacy.bd.cgh;

import java.util.Comparator;

public class ChromosomeComparator implements Comparator<String> {
  private static final int X = 0;
  private static final int Y = -1;
  private static final int OTHER = -2;

  public static final ChromosomeComparator comparator =
      new ChromosomeComparator();  
  
  private ChromosomeComparator() {}
  public int compare(String o1, String o2) {
    int kind1 = getValue(o1);
    int kind2 = getValue(o2);
    if(kind1 > 0) {
      return kind2 > 0 ? kind1 - kind2 : -1;
    } else if(kind2 > 0) {
      return 1;
    } else {
      if(kind1 == OTHER && kind2 == OTHER)
        return o1.compareTo(o2);
      else
        return kind2 - kind1;
    }
  }

  /**
   * Case and a leading "chr" are ignored; X maps to 0, Y to -1, a number to itself and anything
   * else to -2, so a name "0" ties with X.
   */
  private static int getValue(String s) {
    String s2 = s.toLowerCase();
    if(s2.startsWith("chr")) 
      s2 = s2.substring(3);
    if(s2.equals("x")) return X;
    if(s2.equals("y")) return Y;
    else {
      try {
        return Integer.parseInt(s2);
      } catch(NumberFormatException nfe) {
        return OTHER;
      }
    }
  }
}
