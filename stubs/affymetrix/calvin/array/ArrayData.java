/*
 * A small stand-in for the outside array-file reader library, written from the project's callers.
 */
package affymetrix.calvin.array;

import affymetrix.calvin.parameter.ParameterNameValueDefaultRequired;

import java.util.ArrayList;
import java.util.List;

/** The content of an ARR file that its callers use: the user attributes, in file order. */
public class ArrayData
{
	private final List<ParameterNameValueDefaultRequired> userAttributes
		= new ArrayList<ParameterNameValueDefaultRequired>();

	public List<ParameterNameValueDefaultRequired> getUserAttributes()
	{
		return userAttributes;
	}
}
