/*
 * Getter and setter contract for an object carrying one value of type T.
 */
package legacy.bd.cgh;

public interface Valued<T> {
	T getValue();
	void setValue(T value);
}
