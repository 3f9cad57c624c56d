package legacy.bd.framework;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Writes held back until commit, and the clock check that guards time-limited use. */
public class FileConsistencyTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		// FileConsistency.current() is shared across tests, so an operation left open by a failed
		// test would make the next start() throw IllegalStateException.
		if (FileConsistency.current() != null) {
			FileConsistency.current().rollback();
		}
	}

	private static void write(File f, String s) throws Exception {
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void commitReplacesTargetsOnlyAtTheEnd() throws Exception {
		File settings = tmp.newFile("settings.txt");
		write(settings, "old");
		// data.bin does not exist yet; commit is what first creates it.
		File data = new File(tmp.getRoot(), "data.bin");

		// Only one operation may be open at a time; start() below must throw until this one
		// commits.
		FileConsistency fc = FileConsistency.start("save");
		FileWriter w = fc.openWriter(settings);
		w.write("new");
		w.close();
		FileOutputStream out = fc.openStream(data);
		out.write(7);
		out.close();

		// pending content is what readers of the operation see; the file itself is untouched
		BufferedReader r = new BufferedReader(FileConsistency.openFileReader(settings));
		assertEquals("new", r.readLine());
		r.close();
		assertEquals("old", read(settings));
		assertFalse(data.exists());
		try {
			FileConsistency.start();
			fail("second operation started while one is open");
		} catch (IllegalStateException expected) {
		}

		// Both targets are replaced here and the operation closes, so current() becomes null.
		fc.commit();
		assertEquals("new", read(settings));
		assertArrayEquals(new byte[] { 7 }, Files.readAllBytes(data.toPath()));
		assertEquals(2, tmp.getRoot().list().length); // no temporary files left
		assertNull(FileConsistency.current());
	}

	@Test
	public void rollbackKeepsOriginalsAndAllowsANewOperation() throws Exception {
		File settings = tmp.newFile("settings.txt");
		write(settings, "old");
		FileConsistency fc = FileConsistency.start();
		FileWriter w = fc.openWriter(settings);
		w.write("new");
		w.close();
		fc.rollback();
		assertEquals("old", read(settings));
		assertEquals(1, tmp.getRoot().list().length);
		// After a rollback a new operation can start; it is rolled back at once so tearDown finds
		// none.
		FileConsistency.start().rollback();
	}

	@Test
	public void clockCheckerRefusesAClockSetBack() throws Exception {
		File f = new File(tmp.getRoot(), "clock");
		long before = System.currentTimeMillis();
		assertTrue(ClockChecker.setStartTime(f));
		long stored = Long.parseLong(read(f).trim());
		assertTrue(stored >= before - 1 && stored <= System.currentTimeMillis());
		assertTrue(ClockChecker.setStartTime(f)); // the next run, same clock

		// last run was recorded a day ahead of now: the clock went back
		String future = "" + (System.currentTimeMillis() + 86400000L);
		// 86400000 ms is 24 hours, so the stored time is a day ahead of the clock.
		write(f, future);
		assertFalse(ClockChecker.setStartTime(f));
		assertEquals(future, read(f)); // the later time is kept, so resetting again does not help

		// A file with no time in it is refused as well.
		write(f, "");
		assertFalse(ClockChecker.setStartTime(f));
	}
}
