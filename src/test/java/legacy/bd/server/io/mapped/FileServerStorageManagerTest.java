/*
 * Tests that copying a file within one bucket of FileServerStorageManager leaves the source in
 * place. A small file is written under uploaded/ and copied to originals/ in the same bucket. The
 * test then checks that both files hold the same text.
 */
package legacy.bd.server.io.mapped;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileServerStorageManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void copyKeepsTheSource() throws Exception {
		File root = tmp.newFolder("data");
		File source = new File(root, "bucket/uploaded/p1");
		source.getParentFile().mkdirs();
		// The target folder is created before the copy.
		new File(root, "bucket/originals").mkdirs();
		Files.write(source.toPath(), "project".getBytes("UTF-8"));

		new FileServerStorageManager(root.getPath()).copy("bucket", Collections.singletonList("uploaded/p1"),
				"bucket", Arrays.asList("originals/p1"));

		// The source must still exist with its contents unchanged.
		assertEquals("project", new String(Files.readAllBytes(source.toPath()), "UTF-8"));
		assertEquals("project", new String(Files.readAllBytes(new File(root, "bucket/originals/p1").toPath()), "UTF-8"));
	}
}
