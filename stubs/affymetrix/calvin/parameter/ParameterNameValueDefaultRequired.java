/*
 * A small stand-in for the outside array-file reader library, written from the project's callers.
 */
package affymetrix.calvin.parameter;

/** A user attribute of an ARR file: its name and its value as text. */
public class ParameterNameValueDefaultRequired
{
	private final String name;
	private final String valueText;

	public ParameterNameValueDefaultRequired(String name, String valueText)
	{
		this.name = name;
		this.valueText = valueText;
	}

	public String getName()
	{
		return name;
	}

	public String getValueText()
	{
		return valueText;
	}
}
