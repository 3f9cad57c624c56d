/*
 * Base for regions that carry a value, holding the organism, the chromosome and a start/end pair
 * kept so that start never exceeds end. Subclasses supply the value through getValue, and
 * ordering, equality and hashing are defined from the region plus that value. Position comparison
 * is delegated to ChromosomeRegion.compareIntervals, and ties are then broken by the value.
 */
package legacy.bd.cgh;

import legacy.bd.cgh.model.OrganismInfo;

public abstract class  AbstractValuedRegion<T> implements ValuedRegion<T> {
  private final int chromosome;
  private final double start, end;
  private final OrganismInfo organism;

  protected AbstractValuedRegion(ChromosomeRegion r) {
    this(r.getOrganism(), r.chromosome(), r.start(), r.end());
  }  
  protected AbstractValuedRegion(OrganismInfo organism, 
                                 int chr, double st, double e) {
    
    this.organism = organism;
    // A null organism prints the current stack trace to standard error, but the region is still
    // built.
    if(this.organism == null) {
      Thread.currentThread();
      Thread.dumpStack();
    }
    this.chromosome = chr;
    // Reversed bounds are swapped, so st 20 and e 10 are stored as start 10, end 20.
    if(e < st) {
      this.start = e;
      this.end = st;
    } else {
      this.start = st;
      this.end = e;
    }
  }

  protected AbstractValuedRegion(int chr, double st, double e) {
    this(ChromosomeRegion.getStaticOrganism(), chr, st, e);
  }  
  
  /**
   * @return the region associated with this value
   */
  public ChromosomeRegion getRegion() {
    return new ChromosomeRegion(organism, chromosome, start, end);
  }

  public int chromosome() { return chromosome; }
  public double start() { return start; }
  public double end() { return end; }
  public double midpoint() { return (start + end) / 2.0; }
  
  
  public int another_compareTo(ValuedRegion<T> o) {
    int rc = compareRegions(o);
    if(rc == 0) {
      // On a positional tie, a region with a null value sorts before one with a value; two
      // non-null values count as equal here.
      int first = (this.getValue() == null) ? 0 : 1;
      int second = (o.getValue() == null) ? 0 : 1;
      return first - second;
    }
    return rc;
  }

  public int compareTo(ValuedRegion<T> o) {
    int rc = compareRegions(o);
    if(rc == 0) {
      // Ties are broken by the values' hash codes, with null counting as 0, so the order among
      // equal positions follows those hashes.
      int first = (this.getValue() == null) ?
        0 : this.getValue().hashCode();
      int second = (o.getValue() == null) ?
        0 : o.getValue().hashCode();
      return (first < second ? -1 : ((first == second) ? 0 : 1));
    }
    return rc;
  }
  public int compareRegions(ValuedRegion cr) { 
    return ChromosomeRegion.compareIntervals(this, cr);
  }
    public boolean equals(Object o) {
      if(o instanceof ValuedRegion) {
        ValuedRegion r = (ValuedRegion) o;
        return sameRegion(r) && this.getValue().equals(r.getValue());
      } else return false;
    }
  
  public int hashCode() {
    return ((new Double(start).hashCode()) ^
            ((getValue() == null) ? 0 : getValue().hashCode()));
  }

  public String toString() {
    return getRegion().toString() + "=" + getValue();
  }

  /**
   * Rounds the span to a whole number; for example, 10.2 to 15.7 gives 6.
   */
  public double length() { return Math.round(end - start); }
  
  /**
   * The organism is not part of this check.
   */
  public boolean sameRegion(ValuedRegion<?>  other) {
    return this.chromosome == other.chromosome() &&
           this.start == other.start() &&
           this.end == other.end();
 }
  
  public OrganismInfo getOrganism() {
    return organism;
  }

}
