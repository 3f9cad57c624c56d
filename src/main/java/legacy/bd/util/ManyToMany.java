package legacy.bd.util;

/**
 * A relation in which a value on either side may be paired with any number of values on the
 * other.
 */
public interface ManyToMany<A, B> extends Relation<A, B> {
}
