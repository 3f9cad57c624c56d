/*
 * A small stand-in for the outside array-file reader library, written from the project's callers.
 */
package affymetrix.calvin.parameter;

/** A named value with its MIME type, such as a metric column of a CHP entry. */
public class ParameterNameValue
{
	private final String name;
	private final Object value;
	private final String type;

	public ParameterNameValue(String name, Object value, String type)
	{
		this.name = name;
		this.value = value;
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	/** The MIME type, e.g. text/x-calvin-float. */
	public String getParameterType()
	{
		return type;
	}

	public float getValueFloat()
	{
		return ((Number) value).floatValue();
	}
}
