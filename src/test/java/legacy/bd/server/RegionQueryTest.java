package legacy.bd.server;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import legacy.bd.client.NexusDBClient;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.net.DomainInterface;
import legacy.bd.net.cn.DBSample;
import legacy.bd.net.cn.OrganismBuild;
import legacy.bd.net.cn.protocol.SampleAndProjectListResponse;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexus.CNBehaviors;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.data.organsim.OrganismFolder;

/**
 * The database region query as the client sends it (DBQueryTool's "+gain:chr:start-end[options]"
 * with the factor filter appended, then the calls of the found samples for the results view),
 * over samples whose calls were uploaded with their project to an in-process domain.
 */
public class RegionQueryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	@Rule
	public OrganismFolder org = new OrganismFolder("Sharetest");

	private DomainInterface exported;
	private NexusDBClient admin;
	private String projectId;
	private final AbsorbingProgressDone progress = new AbsorbingProgressDone();

	@Before
	public void uploadCalledSamples() throws Exception {
		exported = DomainManagerTest.startDomain(tmp);
		// Exporting on port 0 lets RMI pick a free port. The client gets the returned stub, so
		// every call goes through RMI as it would from a separate client.
		DomainInterface domain = (DomainInterface) UnicastRemoteObject.exportObject(exported, 0);
		org.organism();
		ProgramSpecificBehaviors.setBehavior(new CNBehaviors());
		admin = ProjectSharingTest.client(domain, "admin", "nimda");
		Project p = new Project(tmp.newFolder("local").getPath() + "/called", "Sharetest", OrganismFolder.BUILD);
		// A: 1 Mb gain on chr1; B: a loss over A's gain and a high gain further on; C: a 3 Mb gain
		sample(p, "A", "II", "chr1\t1000000\t2000000\t1");
		// B's loss (1.5 to 2.5 Mb) overlaps A's gain, so a loss query at 2.1 to 2.2 Mb finds B and
		// not A. B's value of 2 still counts as a gain.
		sample(p, "B", "III", "chr1\t1500000\t2500000\t-1", "chr1\t8000000\t9000000\t2");
		// C's -2 on chr2 is a loss, so a gain query on chr2 finds nothing and a loss query finds
		// C.
		sample(p, "C", "II", "chr1\t5000000\t8000000\t1", "chr2\t100\t900\t-2");
		// C's zygosity: an LOH (1) and an allelic imbalance (3), which the database does not keep
		Files.write(new File(p.samplesDir(), "C/zygosity.txt").toPath(),
			"Chromosome\tStart\tEnd\tValue\nchr3\t100\t5000\t1\nchr3\t6000\t9000\t3\n".getBytes("UTF-8"));
		projectId = ProjectSharingTest.upload(admin, p, progress);
	}

	@After
	public void stop() throws Exception {
		// Forced unexport ends the domain even with calls in progress; each test starts its own.
		UnicastRemoteObject.unexportObject(exported, true);
	}

	private static void sample(Project p, String name, String grade, String... calls) throws Exception {
		Map<String, String> none = Collections.emptyMap();
		p.addSample(new DataDescriptor(name, Collections.singletonMap("Grade", grade), "Custom", none, none, none));
		StringBuilder text = new StringBuilder("Chromosome\tStart\tEnd\tValue\n");
		for (String c : calls)
			text.append(c).append('\n');
		Files.write(new File(p.samplesDir(), name + "/calls.txt").toPath(), text.toString().getBytes("UTF-8"));
	}

	private SampleAndProjectListResponse query(String query) throws Exception {
		return admin.query(new OrganismBuild("Sharetest", OrganismFolder.BUILD), query, Arrays.asList(projectId), false);
	}

	/** Sample name to id of the samples the query finds in the project. */
	private Map<String, String> found(String query) throws Exception {
		// A TreeMap sorts by name, so the asserted key lists do not depend on the order of the
		// response.
		Map<String, String> names = new TreeMap<String, String>();
		for (DBSample s : query(query).samples())
			names.put(s.properties.get("Name"), s.id);
		return names;
	}

	@Test
	public void regionQueryFindsSamplesWithOverlappingCallsOfThatKind() throws Exception {
		// Thousands separators are accepted; 1.2 to 1.3 Mb lies inside A's gain only.
		assertEquals("[A]", found("+gain:chr1:1,200,000-1,300,000").keySet().toString());
		assertEquals("[B]", found("+loss:chr1:2100000-2200000").keySet().toString());
		assertEquals("[]", found("+gain:chr2:0-1000").keySet().toString());
		assertEquals("[C]", found("+loss:chr2:0-1000").keySet().toString());
		assertEquals("[A, B, C]", found("+gain:chr1:0-10000000").keySet().toString());
		// A region over C's LOH finds C; one over only its allelic imbalance finds nothing.
		assertEquals("[C]", found("+loh:chr3:0-5500").keySet().toString());
		assertEquals("[]", found("+loh:chr3:6000-9000").keySet().toString());

		// the results view then fetches each found sample's calls in the region
		Map<String, String> ids = found("+gain:chr1:0-10000000");
		// Only A and B are asked for, so C is absent. Each overlapping gain comes back whole, not
		// clipped to 1.2 to 8.5 Mb. B's loss is left out because gains were asked for.
		Map<String, double[]> calls = admin.retrieveCalls(Arrays.asList(ids.get("A"), ids.get("B")), "gain", "chr1", 1200000, 8500000);
		assertArrayEquals(new double[] {1000000, 2000000}, calls.get(ids.get("A")), 0);
		assertArrayEquals(new double[] {8000000, 9000000}, calls.get(ids.get("B")), 0);
		assertFalse(calls.containsKey(ids.get("C")));
	}

	/** The region options from the database settings and the factor filter narrow the samples found. */
	@Test
	public void regionOptionsAndFactorFilterNarrowTheQuery() throws Exception {
		// A's gain and B's high gain are 1 Mb each; C's 3 Mb gain is too large.
		assertEquals("[A, B]", found("+gain:chr1:0-10000000[regionSize<2000000]").keySet().toString());
		// Only a call covering the whole region counts: 5.5 to 7.5 Mb lies within C's 5 to 8 Mb.
		assertEquals("[C]", found("+gain:chr1:5500000-7500000[queryCompleteOverlaps]").keySet().toString());
		// No single gain covers 1.5 to 5.5 Mb: A ends at 2 Mb and C starts at 5 Mb.
		assertEquals("[]", found("+gain:chr1:1500000-5500000[queryCompleteOverlaps]").keySet().toString());
		// A leading + keeps samples with Grade II, a leading - drops them.
		assertEquals("[A, C]", found("+gain:chr1:0-10000000 +factor:Grade=II").keySet().toString());
		assertEquals("[B]", found("+gain:chr1:0-10000000 -factor:Grade=II").keySet().toString());
	}

	/** The worker merges the private and public answers: each sample and project once, the first answer's first. */
	@Test
	public void mergedResponsesHoldEachSampleAndProjectOnce() throws Exception {
		// B comes first, from the first response. The second response adds only A and C, giving 3
		// samples and one project.
		SampleAndProjectListResponse merged = SampleAndProjectListResponse.add(query("+loss:chr1:2100000-2200000"), query("+gain:chr1:0-10000000"));
		List<DBSample> samples = merged.samples();
		assertEquals(3, samples.size());
		assertEquals("B", samples.get(0).properties.get("Name"));
		assertEquals(1, merged.projects().size());
		assertEquals(projectId, merged.projects().get(0).project.id);
	}
}
