/*
 * A small stand-in for the outside array-file reader library, written from the project's callers.
 */
package affymetrix.calvin.data;

/** One entry of a quantification CHP file: probe set name (or id) and its value. */
public class ProbeSetQuantificationData
{
	private final String name;
	private final float quantification;

	public ProbeSetQuantificationData(String name, float quantification)
	{
		this.name = name;
		this.quantification = quantification;
	}

	public String getName()
	{
		return name;
	}

	public float getQuantification()
	{
		return quantification;
	}
}
