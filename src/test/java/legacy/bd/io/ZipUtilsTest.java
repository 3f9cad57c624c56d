/*
 * Tests that ZipUtils.unzip handles an archive with an explicit folder entry before a file inside
 * it, creating the destination folder and writing the file's bytes unchanged.
 */
package legacy.bd.io;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import legacy.bd.framework.AbsorbingProgressDone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Sample archives unzipped as the loaders and the project download do it. */
public class ZipUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void archiveWithDirectoryEntriesUnzips() throws Exception {
		File zip = tmp.newFile("sample.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// No data is written for the folder entry; the next putNextEntry closes it.
		out.putNextEntry(new ZipEntry("calls/"));
		out.putNextEntry(new ZipEntry("calls/segments.txt"));
		out.write("chr1\t1\t100\n".getBytes("UTF-8"));
		out.close();
		// The destination does not exist yet, so unzip has to create it and calls/ beneath it.
		File dest = new File(tmp.getRoot(), "sample");
		ZipUtils.unzip(zip, dest, new AbsorbingProgressDone());
		assertEquals("chr1\t1\t100\n", new String(Files.readAllBytes(new File(dest, "calls/segments.txt").toPath()), "UTF-8"));
	}
}
