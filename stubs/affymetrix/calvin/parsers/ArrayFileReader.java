/*
 * A small stand-in for the outside array-file reader library, written from the project's callers.
 */
package affymetrix.calvin.parsers;

import affymetrix.calvin.array.ArrayData;
import affymetrix.calvin.parameter.ParameterNameValueDefaultRequired;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads an ARR file, an XML document whose UserAttribute elements carry a Name and a value (a
 * Value attribute or a Value child element).
 */
public class ArrayFileReader
{
	/** Fills data with the file's user attributes; as its callers use it, true means the read failed. */
	public boolean read(String fileName, ArrayData data)
	{
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName));
			NodeList attributes = doc.getElementsByTagName("UserAttribute");
			for (int i = 0; i < attributes.getLength(); i++) {
				Element attribute = (Element) attributes.item(i);
				String value = attribute.getAttribute("Value");
				NodeList values = attribute.getElementsByTagName("Value");
				if (!attribute.hasAttribute("Value") && values.getLength() > 0)
					value = values.item(0).getTextContent().trim();
				data.getUserAttributes().add(new ParameterNameValueDefaultRequired(attribute.getAttribute("Name"), value));
			}
			return false;
		}
		catch (Exception ex) {
			return true;
		}
	}
}
