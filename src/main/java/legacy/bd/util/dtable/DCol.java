/*
 * Declares a named column of rows that can be read and written as int, float, double, String or
 * Object, each implementation converting to and from its own stored type.
 */
package legacy.bd.util.dtable;

public interface DCol {
	
	int rows();
	
	String colName();
	
	int intValue(int row);

	void set(int row, int val);
	
	float floatValue(int row);

	void set(int row, float val);
	
	double doubleValue(int row);

	void set(int row, double val);
	
	String stringValue(int row);

	void set(int row, String val);
	
	Object value(int row);

	void set(int row, Object val);
	
	void lock();

	void trimToSize();

	void add();

	Class actualType();
}
