package legacy.bd.server;

import static legacy.bd.server.DomainManagerTest.info;
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import legacy.bd.client.NexusDBClient;
import legacy.bd.client.ProjectDownloader;
import legacy.bd.client.upload.ProjectUploadData;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.framework.Progress;
import legacy.bd.io.ZipUtils;
import legacy.bd.net.DomainInterface;
import legacy.bd.net.DownloadableItem;
import legacy.bd.net.User;
import legacy.bd.net.cn.DBProjectWithInfoAndFactor;
import legacy.bd.net.cn.DBSample;
import legacy.bd.net.cn.OrganismBuild;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexus.CNBehaviors;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.organsim.OrganismFolder;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;
import legacy.bd.util.UserInputException;

/**
 * A copy-number project shared through the database as the client does it: prepared by
 * ProjectUploadData, sent by the upload transfer, taken in by the domain's updater, then listed,
 * queried and downloaded by ProjectDownloader into another project. The domain runs in-process
 * on temp-folder storage and is reached over its RMI stub on loopback.
 */
public class ProjectSharingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	@Rule
	public OrganismFolder org = new OrganismFolder("Sharetest");

	private DomainInterface exported;
	private DomainInterface domain;
	private final AbsorbingProgressDone progress = new AbsorbingProgressDone();

	@Before
	public void start() throws Exception {
		// Uses the same "demo" domain as DomainManagerTest, exported the same way.
		exported = DomainManagerTest.startDomain(tmp);
		domain = (DomainInterface) UnicastRemoteObject.exportObject(exported, 0);
		org.organism();
		// The copy-number behaviour is set before any project or client is made.
		ProgramSpecificBehaviors.setBehavior(new CNBehaviors());
	}

	@After
	public void stop() throws Exception {
		UnicastRemoteObject.unexportObject(exported, true);
		// A test that made a project current leaves it open; closing it here keeps the next test
		// from inheriting it.
		if (Project.currentProject() != null)
			Project.currentProject().close(progress);
	}

	/** A client for the user; the stub stands in for the one RemoteProxy looks up (SSL registry). */
	private NexusDBClient client(String user, String password) throws Exception {
		return client(domain, user, password);
	}

	/**
	 * Sets NexusDBClient's private "domain" field to the loopback stub. Renaming that field makes
	 * getDeclaredField throw NoSuchFieldException.
	 */
	static NexusDBClient client(DomainInterface domain, String user, String password) throws Exception {
		NexusDBClient c = new NexusDBClient(new User(user, password, "demo"));
		Field f = NexusDBClient.class.getDeclaredField("domain");
		f.setAccessible(true);
		f.set(c, domain);
		return c;
	}

	/** Uploads a one-sample project as admin and waits until the domain lists it; returns its id. */
	private String upload(NexusDBClient admin) throws Exception {
		// The project folder's name, "tumours", becomes the listed project name.
		Project p = new Project(tmp.newFolder("local").getPath() + "/tumours", "Sharetest", OrganismFolder.BUILD);
		Map<String, String> factors = new HashMap<String, String>();
		factors.put("Grade", "II");
		factors.put("Site", "lung");
		Map<String, String> none = Collections.emptyMap();
		p.addSample(new DataDescriptor("S1", factors, "Custom", none, none, none));
		// An extra file in the sample folder, compared in full after download.
		Files.write(new File(p.samplesDir(), "S1/settings.xml").toPath(), "<settings threshold=\"0.3\"/>".getBytes("UTF-8"));
		return upload(admin, p, progress);
	}

	/** Uploads p's samples with their "Grade" factor and waits until the domain lists the project; returns its id. */
	static String upload(NexusDBClient admin, Project p, AbsorbingProgressDone progress) throws Exception {
		ProjectUploadData data = admin.createProjectUploadData(false, false, false);
		// The steps run in this order: mark the start, choose the factors, prepare the files, send
		// them, then delete the temp folder once the upload has returned.
		data.markStart(p);
		// Only "Grade" is indexed, so the query below finds no "Site".
		data.setFactors(Arrays.asList("Grade"));
		assertTrue(data.prepareFiles(p.getSamples(), progress));
		Pair<String, Map<String, String>> sent = admin.createUploadTransfer().upload(data, progress);
		data.deleteTmpDir();
		// the domain's updater takes uploads in every 5 seconds
		for (int i = 0; i < 60 && !admin.isProjectOwned(sent.first); i++)
			Thread.sleep(500);
		// Up to 60 waits of 500 ms, 30 seconds or about six updater rounds, pass before this
		// fails.
		assertTrue(admin.isProjectOwned(sent.first));
		return sent.first;
	}

	@Test
	public void uploadedProjectIsListedAndDownloadsWithItsSampleAndSettings() throws Exception {
		NexusDBClient admin = client("admin", "nimda");
		String id = upload(admin);

		// Each test starts a fresh domain that holds only this project, so index 0 is this
		// project.
		DBProjectWithInfoAndFactor listed = admin.listOwnedProjects().get(0);
		assertEquals(id, listed.project.id);
		assertEquals("tumours", listed.project.properties.get("projectname"));
		assertEquals(1, listed.project.sampleCount);

		// the program finds a project's samples with a "projectid=" query; only the chosen factor is indexed
		List<DBSample> found = admin.query(listed.project.organism, "projectid=" + id, null, false).samples();
		assertEquals(1, found.size());
		assertEquals(Collections.singletonMap("Grade", "II"), found.get(0).factors);
		List<String> ids = Arrays.asList(found.get(0).id);

		Project dest = new Project(tmp.getRoot().getPath() + "/copy", "Sharetest", OrganismFolder.BUILD);
		Project.setCurrentProject(dest, progress);
		// An empty result means every sample came down.
		assertTrue(new ProjectDownloader(admin).download(dest, ids, Arrays.asList("admin"), progress, null).isEmpty());
		// The project folder is reread so the downloaded sample is listed.
		dest.refresh();
		List<Sample> got = dest.getSamples();
		assertEquals(1, got.size());
		Sample s = got.get(0);
		// The downloaded sample is named after its original name and its database id.
		assertEquals("S1 (" + ids.get(0) + ")", s.name());
		assertEquals("II", s.factors().get("Grade"));
		assertEquals("<settings threshold=\"0.3\"/>",
			new String(Files.readAllBytes(new File(s.path(), "settings.xml").toPath()), "UTF-8"));
	}

	/** Every user counts as a member of "Public": a query finds the samples of a project shared with it. */
	@Test
	public void publicProjectSamplesAreFoundByEveryUser() throws Exception {
		NexusDBClient admin = client("admin", "nimda");
		String id = upload(admin);
		Map<String, String> adminInfo = info("admin", "nimda", "999999");
		domain.addUser("ann", "Ann", "ann-pass-1", "ann@example.org", "Admin Disk", adminInfo);
		// Public holds only admin; ann is never added, yet her query finds the sample.
		domain.addGroup("Public", Arrays.asList("admin"), "", 1, adminInfo);
		admin.updateProjectGroups(Arrays.asList(id), Collections.singleton("Public"),
			Collections.<String>emptySet(), Collections.<String>emptySet());
		NexusDBClient ann = client("ann", "ann-pass-1");
		assertEquals(1, ann.query(new OrganismBuild("Sharetest", OrganismFolder.BUILD), "projectid=" + id, null, false).samples().size());
	}

	/** A group the project is shared with "visible only" sees it but may not download it; a full group may. */
	@Test
	public void visibleOnlyGroupCannotDownload() throws Exception {
		NexusDBClient admin = client("admin", "nimda");
		String id = upload(admin);
		Map<String, String> adminInfo = info("admin", "nimda", "999999");
		domain.addUser("ann", "Ann", "ann-pass-1", "ann@example.org", "Admin Disk", adminInfo);
		domain.addUser("bob", "Bob", "bob-pass-1", "bob@example.org", "Admin Disk", adminInfo);
		domain.addGroup("viewers", Arrays.asList("admin", "ann"), "", 1, adminInfo);
		domain.addGroup("team", Arrays.asList("admin", "bob"), "", 1, adminInfo);
		// The first set names full-access groups and the last names visible-only ones.
		admin.updateProjectGroups(Arrays.asList(id), new HashSet<String>(Arrays.asList("team")),
			Collections.<String>emptySet(), Collections.singleton("viewers"));

		NexusDBClient ann = client("ann", "ann-pass-1");
		assertEquals(1, ann.listVisibleProjects().size());
		// Returns the names of the projects ann may not download.
		assertEquals(Collections.singleton("tumours"), ann.undownloadableProjects(Collections.singleton(id)));
		List<String> ids = new ArrayList<String>();
		for (DBSample s : ann.query(new OrganismBuild("Sharetest", OrganismFolder.BUILD), "projectid=" + id, null, false).samples())
			ids.add(s.id);
		assertEquals(1, ids.size()); // ann sees the samples
		try {
			// Seeing samples is not enough: fetching them is refused with an error naming the
			// project.
			ann.getSamples(ids);
			fail();
		} catch (UserInputException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("tumours"));
		}
		NexusDBClient bob = client("bob", "bob-pass-1");
		assertTrue(bob.undownloadableProjects(Collections.singleton(id)).isEmpty());
		assertEquals(1, bob.getSamples(ids).size());
	}

	/** A download that fails at a later sample also removes the earlier samples it unpacked and renamed. */
	@Test
	public void failedDownloadLeavesNoRenamedSample() throws Exception {
		Project p = new Project(tmp.newFolder("local").getPath() + "/tumours", "Sharetest", OrganismFolder.BUILD);
		Map<String, String> none = Collections.emptyMap();
		p.addSample(new DataDescriptor("S1", none, "Custom", none, none, none));
		File s1 = new File(p.samplesDir(), "S1");
		// dbInfo.txt is empty; the zip holds it and descriptor.set as one downloadable sample.
		Files.write(new File(s1, "dbInfo.txt").toPath(), new byte[0]);
		List<File> files = Arrays.asList(new File(s1, "descriptor.set"), new File(s1, "dbInfo.txt"));
		File zip = tmp.newFile("s1.zip");
		ZipUtils.zip(zip, files, Arrays.asList("descriptor.set", "dbInfo.txt"), progress);
		// The second file does not exist, so unpacking fails after the first sample has been
		// unpacked and renamed.
		final List<File> got = Arrays.asList(zip, new File(tmp.getRoot(), "missing.zip"));
		NexusDBClient c = new NexusDBClient(new User("admin", "x", "demo")) {
			@Override
			public List<DownloadableItem> getSamples(List<String> ids) {
				return Arrays.asList(new DownloadableItem("a", 1), new DownloadableItem("b", 1));
			}
			@Override
			public List<File> download(List<DownloadableItem> items, Progress pr) {
				return got;
			}
		};
		Project dest = new Project(tmp.getRoot().getPath() + "/copy", "Sharetest", OrganismFolder.BUILD);
		Project.setCurrentProject(dest, progress);
		try {
			new ProjectDownloader(c).download(dest, Arrays.asList("P_1", "P_2"), Arrays.asList("admin", "admin"), progress, null);
			fail();
		} catch (CompletionException e) {
		}
		// The first sample's folder is gone too, leaving samplesDir empty.
		assertEquals(Collections.emptyList(), Arrays.asList(dest.samplesDir().list()));
	}
}
