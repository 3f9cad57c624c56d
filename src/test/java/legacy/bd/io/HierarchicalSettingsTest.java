/*
 * Tests that nested settings maps survive saveFile and loadFile, and that the typed getters fall
 * back to their defaults. The map mixes ints, booleans, a string holding a newline, a key with ':'
 * and '@', empty and filled double arrays, a list holding null and a nested map. The saved text is
 * checked for the "name :Type value" form with nested entries indented four spaces. get then walks
 * a path of map keys and list indices through the loaded result.
 */
package legacy.bd.io;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Settings files as the screens save and reload them. */
public class HierarchicalSettingsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void nestedSettingsRoundTrip() throws Exception {
		Map<String, Object> inner = new HashMap<String, Object>();
		inner.put("threshold", 0.25);
		inner.put("ints", new int[] { 3, -1 });
		// The null in the middle must load back as null, keeping the list at three entries.
		List<Object> list = new ArrayList<Object>(Arrays.asList("first", null, inner));
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("count", 7);
		m.put("on", true);
		m.put("note", "two\nlines");
		// A key built from the characters the line format itself uses must still load back as the
		// same key.
		m.put("@odd: key", "plain text");
		m.put("empty", new double[0]);
		m.put("levels", new double[] { 1.5, 2 });
		m.put("items", list);
		// A copy, so "sub" and the map inside the list are separate objects.
		m.put("sub", new HashMap<String, Object>(inner));
		File f = tmp.newFile("settings.txt");
		HierarchicalSettings.saveFile(f, m);
		String text = new String(Files.readAllBytes(f.toPath()));
		assertTrue(text.contains("count :Integer 7"));
		assertTrue(text.contains("    threshold :Double 0.25"));

		Map<String, Object> back = HierarchicalSettings.loadFile(f);
		// Equal key sets show no key was lost or added by the round trip.
		assertEquals(m.keySet(), back.keySet());
		assertEquals(7, back.get("count"));
		assertEquals(true, back.get("on"));
		assertEquals("two\nlines", back.get("note"));
		assertEquals("plain text", back.get("@odd: key"));
		assertArrayEquals(new double[0], (double[]) back.get("empty"), 0);
		assertArrayEquals(new double[] { 1.5, 2 }, (double[]) back.get("levels"), 0);
		List<?> items = (List<?>) back.get("items");
		assertEquals(3, items.size());
		assertEquals("first", items.get(0));
		assertNull(items.get(1));
		// The path mixes keys and a list index: "items", then element 2 (the inner map), then
		// "ints".
		assertArrayEquals(new int[] { 3, -1 }, (int[]) HierarchicalSettings.get(back, Arrays.asList("items", 2, "ints")));
		assertEquals(0.25, HierarchicalSettings.get(back, Arrays.asList("sub", "threshold")));
		// A missing file loads as null instead of throwing.
		assertNull(HierarchicalSettings.loadFile(new File(tmp.getRoot(), "missing.txt")));
	}

	/** The typed getters fall back to the default for a missing key or a value of another type. */
	@Test
	public void typedGettersAndDefaults() {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("i", 4);
		m.put("d", 2.5);
		m.put("s", "avg");
		// An Integer is accepted as a double (4 gives 4.0), but a Double is not accepted as an
		// int, so 2.5 gives the default -1.
		assertEquals(4.0, HierarchicalSettings.getDouble(m, "i", -1), 0);
		assertEquals(-1, HierarchicalSettings.getInt(m, "d", -1));
		assertEquals(-1, HierarchicalSettings.getInt(m, "none", -1));
		// An Integer under the key is not a Boolean, so the default true comes back.
		assertTrue(HierarchicalSettings.getBoolean(m, "i", true));
		assertEquals("avg", HierarchicalSettings.getFromOptions(m, "s", new HashSet<String>(Arrays.asList("avg", "max")), "max"));
		// A stored value outside the allowed options yields the default.
		assertEquals("max", HierarchicalSettings.getFromOptions(m, "s", new HashSet<String>(Arrays.asList("min")), "max"));
	}
}
