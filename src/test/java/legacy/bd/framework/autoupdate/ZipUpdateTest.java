package legacy.bd.framework.autoupdate;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import legacy.bd.framework.StartupConsoleClient;

/** An update zip applied as Updater.applyUpdates does it: back up the files it replaces, then unzip. */
public class ZipUpdateTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File zip(String... namesAndContents) throws Exception {
		File f = tmp.newFile("update.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
		for (int i = 0; i < namesAndContents.length; i += 2) {
			out.putNextEntry(new ZipEntry(namesAndContents[i]));
			out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
		out.close();
		return f;
	}

	private static void write(File f, String s) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void backsUpReplacedFilesThenUnzips() throws Exception {
		File install = tmp.newFolder("install");
		write(new File(install, "lib/app.jar"), "old");
		File update = zip("lib/app.jar", "new", "lib/added.txt", "added");
		StartupConsoleClient client = new StartupConsoleClient("test", 100);

		File backup = new File(tmp.getRoot(), "back");
		assertFalse(ZipUpdate.backUp(update.getPath(), install.getPath(), backup.getPath(), null, client));
		assertEquals("old", read(new File(backup, "lib/app.jar")));
		// only files that exist are backed up
		assertFalse(new File(backup, "lib/added.txt").exists());

		assertFalse(new ZipUpdate(client).unzip(update.getPath(), install.getPath(), Collections.<String>emptyList()));
		assertEquals("new", read(new File(install, "lib/app.jar")));
		assertEquals("added", read(new File(install, "lib/added.txt")));
	}

	/** Ignored root folders are not extracted, and no entry may write outside the install folder. */
	@Test
	public void skipsIgnoredFoldersAndEntriesOutsideTheInstall() throws Exception {
		File install = tmp.newFolder("install");
		File update = zip("Organisms/human.txt", "x", "../escaped.txt", "x", "ok.txt", "ok");
		new ZipUpdate(new StartupConsoleClient("test", 100)).unzip(update.getPath(), install.getPath(), Arrays.asList("Organisms/"));
		assertEquals("ok", read(new File(install, "ok.txt")));
		assertFalse(new File(install, "Organisms/human.txt").exists());
		assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
	}

	/** A copy that fails part way, here on a damaged entry of the update zip, is reported, not taken as done. */
	@Test(expected = IOException.class)
	public void failedCopyIsReported() throws Exception {
		File install = tmp.newFolder("install");
		File update = zip("app.txt", "new");
		RandomAccessFile raf = new RandomAccessFile(update, "rw");
		// the entry's data follows the 30 byte local header, its name and its extra field
		raf.seek(26);
		int nameLength = raf.read() | raf.read() << 8;
		int extraLength = raf.read() | raf.read() << 8;
		raf.seek(30 + nameLength + extraLength);
		raf.write(0xFF);
		raf.close();
		new ZipUpdate(new StartupConsoleClient("test", 100)).unzip(update.getPath(), install.getPath(), Collections.<String>emptyList());
	}
}
