package legacy.bd.server;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.rmi.server.UnicastRemoteObject;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import legacy.bd.io.TabbedKeyValueStream;
import legacy.bd.net.AuthenticationException;
import legacy.bd.net.DomainInterface;
import legacy.bd.net.cn.protocol.ProjectListResponse;
import legacy.bd.server.domain.Domain;
import legacy.bd.server.io.mapped.FileServerStorageManager;
import legacy.bd.util.UserInputException;

/**
 * A domain made and started as RMIServer does it, on file storage in a temp folder, and called by
 * a client through its RMI stub on loopback.
 */
public class DomainManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DomainInterface domain;
	private DomainInterface exported;

	@Before
	public void startDomain() throws Exception {
		exported = startDomain(tmp);
		domain = (DomainInterface) UnicastRemoteObject.exportObject(exported, 0);
	}

	/** Creates and starts a domain "demo" on file storage in tmp; returns its (unexported) client interface. */
	static DomainInterface startDomain(TemporaryFolder tmp) throws Exception {
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		DomainManager dm = new DomainManager("master", new FileServerStorageManager(tmp.newFolder("data").getPath()));
		// the domain's activity log goes to <name>_activity.txt; a name in the temp folder keeps it there
		String name = tmp.getRoot().getPath() + "/demo";
		dm.createDomain(name, "demo");
		Domain d = dm.startDomain(name);
		return d.clientInterface();
	}

	@After
	public void stop() throws Exception {
		UnicastRemoteObject.unexportObject(exported, true);
	}

	static Map<String, String> info(String user, String password, String build) {
		Map<String, String> info = new HashMap<String, String>();
		info.put("user", user);
		info.put("password", password);
		info.put("build", build);
		return info;
	}

	/** The first admin of a new domain logs in as administrator and sees its group and no projects. */
	@Test
	public void adminLogsInAndListsGroupsAndProjects() throws Exception {
		Map<String, String> admin = info("admin", "nimda", "999999");
		assertTrue(domain.authenticate(admin));
		assertTrue(domain.authenticateAdmin(admin));
		assertEquals("[admin]", domain.listGroupsAndMembers(admin).get("Administrator").toString());
		assertTrue(new ProjectListResponse(domain.ownedProjects(admin)).projects().isEmpty());
	}

	/** A user the admin adds logs in, but is no administrator. */
	@Test
	public void addedUserIsNoAdministrator() throws Exception {
		domain.addUser("ann", "Ann", "ann-pass-1", "ann@example.org", "Admin Disk", info("admin", "nimda", "999999"));
		Map<String, String> ann = info("ann", "ann-pass-1", "999999");
		assertTrue(domain.authenticate(ann));
		try {
			domain.authenticateAdmin(ann);
			fail();
		} catch (AuthenticationException e) {
			assertTrue(e.getMessage().contains("not an Administrator"));
		}
	}

	/** A wrong password and a client older than minClientBuild are refused. */
	@Test(expected = AuthenticationException.class)
	public void wrongPasswordIsRefused() throws Exception {
		domain.authenticate(info("admin", "wrong", "999999"));
	}

	@Test(expected = AuthenticationException.class)
	public void oldClientBuildIsRefused() throws Exception {
		domain.authenticate(info("admin", "nimda", "0"));
	}

	/** A new password needs 8 characters with a letter and a non-letter; once set, only it logs in. */
	@Test
	public void passwordChangeKeepsComplexityRule() throws Exception {
		for (String weak : new String[] {"short1", "lettersonly", "12345678"}) {
			try {
				domain.changeUserPassword(weak, info("admin", "nimda", "999999"));
				fail(weak);
			} catch (UserInputException e) {
				// refused
			}
		}
		domain.changeUserPassword("better-pw-7", info("admin", "nimda", "999999"));
		assertTrue(domain.authenticateAdmin(info("admin", "better-pw-7", "999999")));
		try {
			domain.authenticate(info("admin", "nimda", "999999"));
			fail();
		} catch (AuthenticationException e) {
			// the old password no longer works
		}
	}

	/** Forgot Password for a user name the domain does not hold is refused with the domain's own message. */
	@Test
	public void resetPasswordOfUnknownUserIsRefused() throws Exception {
		try {
			domain.resetPassword("nobody");
			fail();
		} catch (UserInputException e) {
			assertEquals("Username nobody does not exist.", e.getMessage());
		}
	}

	/**
	 * The first admin's password is saved with a slow salted hash, not one SHA-1 pass; a users
	 * file saved with the older salted SHA-1 hash still logs in.
	 */
	@Test
	public void passwordIsSavedWithSlowHashAndOldSha1HashStillLogsIn() throws Exception {
		DomainManager dm = new DomainManager("master", new FileServerStorageManager(tmp.newFolder("data2").getPath()));
		String name = tmp.getRoot().getPath() + "/older";
		dm.createDomain(name, "older");
		File users = new File(tmp.getRoot(), "data2/older/admin/users.txt");
		Map<String, String> saved = new TabbedKeyValueStream(users).iterator().next();
		String sha1 = sha1Hex(saved.get("salt") + "nimda");
		assertNotEquals(sha1, saved.get("passwordhash"));
		Files.writeString(users.toPath(), Files.readString(users.toPath()).replace(saved.get("passwordhash"), sha1));
		DomainInterface older = dm.startDomain(name).clientInterface();
		assertTrue(older.authenticateAdmin(info("admin", "nimda", "999999")));
	}

	private static String sha1Hex(String value) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA").digest(value.getBytes()))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}
}
