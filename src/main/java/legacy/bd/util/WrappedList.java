package legacy.bd.util;

import java.util.AbstractList;
import java.util.RandomAccess;

/**
 * Base of read-only list views over other data: a subclass gives get and size.
 */
public abstract class WrappedList<T> extends AbstractList<T> implements RandomAccess {
}
