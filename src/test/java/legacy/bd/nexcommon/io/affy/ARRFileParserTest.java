/*
 * Writes a small ARR document encoded as UTF-16 into a temporary folder. It then checks that
 * ARRFileParser.getAttributes returns one entry per UserAttribute, keyed by its Name and holding
 * the text of its Value.
 */
package legacy.bd.nexcommon.io.affy;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads the user attributes of a small ARR (XML) file through ARRFileParser.
 */
public class ARRFileParserTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsUserAttributes() throws Exception
	{
		File arr = folder.newFile("sample.ARR");
		// The declaration and the bytes both use UTF-16, so the parser must read the declared
		// encoding. The PhysicalArrays element adds no entry, as the size check of 2 shows.
		Files.write(arr.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-16\"?>\n"
			+ "<ArraySetFile Type=\"affymetrix-calvin-arraysetfile\" Version=\"1.0\">\n"
			+ " <PhysicalArrays><PhysicalArray ArrayName=\"A1\" MediaType=\"Cartridge\"/></PhysicalArrays>\n"
			+ " <UserAttributes>\n"
			+ "  <UserAttribute Name=\"Sample Name\" Type=\"Text\" Required=\"true\"><Value>Tumor 7</Value></UserAttribute>\n"
			+ "  <UserAttribute Name=\"Tissue\" Type=\"Text\" Required=\"false\"><Value>Liver</Value></UserAttribute>\n"
			+ " </UserAttributes>\n</ArraySetFile>\n").getBytes("UTF-16"));

		Map<String,String> attributes = new ARRFileParser().getAttributes(arr);

		assertEquals(2, attributes.size());
		assertEquals("Tumor 7", attributes.get(ARRFileParser.SAMPLE_NAME_ATTR));
		assertEquals("Liver", attributes.get("Tissue"));
	}
}
