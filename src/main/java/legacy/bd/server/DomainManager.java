/*
 * Reads the domain registry from the master bucket and keeps it in two tables, one keyed by domain
 * name and one by short prefix, both shared with the domain storage manager. Construction claims
 * the master bucket and every known domain bucket by writing this machine's IP address into a
 * reservation file, then loads the synonym table handed to every domain. New domains get the
 * lowest free prefix, are seeded with users and groups, and the whole registry is written back to
 * the master bucket.
 */
package legacy.bd.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.io.HierarchicalSettings;
import legacy.bd.net.Group;
import legacy.bd.net.ServiceException;
import legacy.bd.net.VirtualDisk;
import legacy.bd.server.domain.Domain;
import legacy.bd.server.domain.DomainInfo;
import legacy.bd.server.domain.DomainStorageManager;
import legacy.bd.server.domain.PublicData;
import legacy.bd.server.io.ServerStorageManager;
import legacy.bd.util.Maps;
import legacy.bd.util.StringUtil;

public class DomainManager
{
	private static final String DOMAINS = "domains";
	private static final String RESERVATION = "reservation";
	
	private final Hashtable<String, DomainInfo> nameToInfo;
	private final Hashtable<String, DomainInfo> prefixToInfo;
	
	public final String masterBucket;
	
	private final ServerStorageManager ssm;
	private final DomainStorageManager dsm;
	
	private final PublicData publicServer;
	
	/**
	 * Maps each alternate word to its canonical word; shared by the public data source and every
	 * started domain.
	 */
	private final Map<String, String> synonyms;
	
	public DomainManager(String masterBucketName, ServerStorageManager sm) throws IOException, ServiceException
	{
		masterBucket = masterBucketName;
		ssm = sm;
		
		// The master bucket is claimed before anything is read from it, so a second server on
		// another IP fails here before loading any domains.
		reserve(masterBucket);
		
		nameToInfo = new Hashtable<String, DomainInfo>(load());
		
		prefixToInfo = new Hashtable<String, DomainInfo>();
		for (DomainInfo info : nameToInfo.values())
		{
			prefixToInfo.put(info.prefix, info);
			reserve(info.bucket);
		}
		
		dsm = new DomainStorageManager(nameToInfo, prefixToInfo, sm);
		
		synonyms = loadSynonyms(ssm, masterBucket);
		publicServer = new PublicData(synonyms);
	}
	
	private static Map<String, String> loadSynonyms(ServerStorageManager ssm, String bucket) throws IOException, ServiceException
	{
		HashMap<String, String> result;
		
		// With no synonyms file the table is simply empty.
		if (ssm.isFileAvailable(bucket, "synonyms.txt"))
		{
			File f = File.createTempFile("xkcl", "dksl");
			ssm.download(bucket, Arrays.asList("synonyms.txt"), Arrays.asList(f));
			try
			{
				BufferedReader r = new BufferedReader(new FileReader(f));
				
				String line = r.readLine();
				result = new HashMap<String, String>();	
				
				while (line != null)
				{
					// Each line is lower-cased and split on tabs; the first item is the canonical
					// word and each later item maps to it, so "Car\tAuto\tVehicle" yields auto→car
					// and vehicle→car. A word repeated on a later line takes that line's mapping.
					String[] items = line.toLowerCase().split("\t");
					for (int i = 1; i < items.length; i++)
					{
						result.put(items[i], items[0]);
					}
					
					line = r.readLine();
				}
			} 
			catch (IOException ioe)
			{
				throw new RuntimeException(ioe);
			}
		}
		else
		{
			result = new HashMap<String, String>();
		}
		
		return result;
	}
	
	private void reserve(String bucket) throws ServiceException, IOException
	{
		// The temp file serves both as the download target for the current reservation and as the
		// upload source for the new one.
		File destination = File.createTempFile("reserveCheck", "reserveCheck");
		String ipAddress = InstanceInfo.ipAddress();
		if (ssm.isFileAvailable(bucket, RESERVATION))
		{
			ssm.download(bucket, Arrays.asList(RESERVATION), Arrays.asList(destination));
			String reservingIp = StringUtil.loadFile(destination);
			// A reservation holding a different IP, after trimming, aborts startup; a matching IP
			// or a null result lets this machine rewrite the reservation with its own address.
			if (reservingIp != null && !reservingIp.trim().equals(ipAddress))
			{
				throw new RuntimeException("bucket " + bucket + " already reserved by " + reservingIp);
			}
		}
		StringUtil.toFile(destination, ipAddress);
		ssm.upload(bucket, Arrays.asList(RESERVATION), Arrays.asList(destination), null);
	}
	
	public Domain startDomain(String name)
	{
		// An unknown name yields null from the table, and that null is passed on to the domain.
		return new Domain(nameToInfo.get(name), publicServer, dsm, synonyms);
	}
	
	/**
	 * Synchronized so two concurrent creations cannot pick the same prefix. A duplicate name, or a
	 * bucket already used by another domain, throws IllegalArgumentException before anything
	 * changes.
	 */
	public synchronized void createDomain(String name, String bucket) throws IOException, ServiceException
	{
		if (nameToInfo.containsKey(name))
		{
			throw new IllegalArgumentException();
		}
		
		for (DomainInfo info : nameToInfo.values())
		{
			if (info.bucket.equals(bucket))
			{
				throw new IllegalArgumentException();
			}
		}
		
		String prefix = generatePrefix();
		
		DomainInfo info = new DomainInfo(name, prefix, bucket);
		
		nameToInfo.put(name, info);
		prefixToInfo.put(prefix, info);
		
		// Both tables already hold the new entry here, so seeding goes through the storage manager
		// that shares them; the registry file is rewritten only after seeding finishes.
		initialize(info);
		
		save();
	}
	
	private void initialize(DomainInfo domainInfo) throws IOException, ServiceException
	{
		// A users.txt in the working directory replaces the default setup with a bulk user import.
		File file = new File("users.txt");
		if (file.exists())
		{
			dsm.createUsers(domainInfo.name, new HashMap<>(), file); 
		}
		else
		{
			// The default setup is one disk, one admin user on that disk, and an Administrator
			// group containing that user.
			dsm.updateVirtualDiskFile(domainInfo.name, Collections.singletonList(new VirtualDisk("Admin Disk", 10000L, "Default disk space for administrator", 0L)));
				
			dsm.addUser(domainInfo.name, new HashMap<>(), "admin", "Administrator", "nimda", "noreply@company.example", "Admin Disk");
				
			List<String> userList = new ArrayList<String>();
			userList.add("admin");
			dsm.addGroup(domainInfo.name, new HashMap<>(), new Group("Administrator", "Administrator"), userList);
		}
	}
	
	private String generatePrefix()
	{
		Set<String> currents = new HashSet<String>();
		for (DomainInfo info : nameToInfo.values())
		{
			currents.add(info.prefix);
		}
		
		// Tries successive base-36 strings and returns the first one not in use: with "2e" and
		// "2f" taken, 88 gives "2g".
		for (int i = 86; true; i++) // start at 86, which is "2e" in base 36
		{
			String s = Integer.toString(i, 36);
			if (!currents.contains(s))
			{
				return s;
			}
		}
	}
	
	/**
	 * Returns the live table rather than a copy, so callers see later additions.
	 */
	public Hashtable<String, DomainInfo> infos()
	{
		return nameToInfo;
	}
	
	public Hashtable<String, DomainInfo> prefixToInfo()
	{
		return prefixToInfo;
	}
	
	private Map<String, DomainInfo> load() throws IOException, ServiceException
	{
		File f = File.createTempFile("si3", "2m9");
	
		if (ssm.isFileAvailable(masterBucket, DOMAINS))
		{
			ssm.download(masterBucket, Collections.singletonList(DOMAINS), Collections.singletonList(f));
			// Each top-level key is a domain name whose value holds its prefix and bucket,
			// matching the layout that save writes.
			Map<String, Object> entries = HierarchicalSettings.loadFile(f);
			Map<String, DomainInfo> result = new HashMap<String, DomainInfo>();
			for (String e : entries.keySet())
			{
				Map<String, Object> vals = Maps.getStringMap(entries, e);
				result.put(e, new DomainInfo(e, Maps.getString(vals, "prefix"), Maps.getString(vals, "bucket")));
			}
			
			return result;
		}
		else
		{
			return new HashMap<String, DomainInfo>();
		}
	}
	
	private void save() throws IOException, ServiceException
	{
		Map<String, Object> entries = new HashMap<String, Object>();
		
		for (String s : nameToInfo.keySet())
		{
			DomainInfo info = nameToInfo.get(s);
			Map<String, Object> o = new HashMap<String, Object>();
			o.put("prefix", info.prefix);
			o.put("bucket", info.bucket);
			entries.put(s, o);
		}
		
		File f = File.createTempFile("si3", "2m9");
		HierarchicalSettings.saveFile(f, entries);
		
		ssm.upload(masterBucket, Collections.singletonList(DOMAINS), Collections.singletonList(f), null);
	}
}
