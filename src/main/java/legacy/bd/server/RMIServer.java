/*
 * Starts the server. Static setup points the SSL layer at its key and trust stores and reads the
 * minimum client build, exiting the process if that fails. Startup then configures logging and
 * exports a lookup object over SSL sockets. It creates an RMI registry on the configured port and
 * binds the lookup object under "lookup". Finally it loads the domains and exports each one's
 * client interface, recording it in the lookup by name.
 */
package legacy.bd.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.rmi.AccessException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

import legacy.bd.net.DomainInterface;
import legacy.bd.net.LookupServer;
import legacy.bd.net.ServiceException;
import legacy.bd.server.domain.Domain;
import legacy.bd.server.io.ServerStorageManager;
import legacy.bd.server.io.mapped.FileServerStorageManager;

/**
 * Main entry point for NexusDB server. This class sets up the RMI lookup server, loads up the domains, and logging.
 */
public class RMIServer
{
	public static final String LOOKUP = "lookup";
	
	public static int MIN_CLIENT_BUILD;
	
	private static LookupServer lookupServer;
	
	static
	{
		// These JSSE properties supply the key and trust stores that the SSL socket factories
		// below use.
		System.setProperty("javax.net.ssl.keyStore", "serverfiles/Server_Keystore");
		System.setProperty("javax.net.ssl.keyStorePassword", "KEYSTORE_PASSWORD");
		System.setProperty("javax.net.ssl.trustStore", "netfiles/certs");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
			
		try
		{
			Properties buildProp = new Properties();
			buildProp.load(new FileInputStream("netfiles/clientCompatibility.txt"));
			
			String minClientBuild = buildProp.getProperty("minClientBuild");
			MIN_CLIENT_BUILD = Integer.parseInt(minClientBuild);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			System.exit(-1);
		}
	}
	
	private static final SslRMIServerSocketFactory serverSocketFactory = new SslRMIServerSocketFactory()
	{
		@Override
		public ServerSocket createServerSocket(int port) throws IOException
		{
			System.out.println("creating ServerSocket on port " + port);
			// Objects are exported with port 0, so every exported object shares port 1098 instead
			// of each getting a random free port; an explicit port, such as the registry's, is
			// left as given.
			return super.createServerSocket(port == 0 ? 1098 : port);
		}
	};
	
	private static final SslRMIClientSocketFactory clientSocketFactory = new SslRMIClientSocketFactory();
	
	public static void main(String[] args)
	{
		try
		{
			ServerSettings sSettings = ServerSettings.load();
			
			startServer(sSettings);	
		} 
		catch (Exception e)
		{
			Logger.getLogger("bd").log(Level.SEVERE, "Startup failed", e);
			System.exit(-1);
		}
	}	
	
	public static void startServer(ServerSettings sSettings) throws Exception 
	{
		if (!BdLogManager.start(sSettings))
		{
			// If logging cannot be configured, startup stops silently with nothing exported or
			// bound.
			return;
		}
		
		lookupServer = new LookupServerImpl();
		
		// The lookup must be exported before it is bound, because the registry holds the returned
		// stub rather than the local object.
		LookupServer stub = (LookupServer) UnicastRemoteObject.exportObject(lookupServer, 0, clientSocketFactory, serverSocketFactory);
		
		Registry registry = LocateRegistry.createRegistry(sSettings.getPort(), clientSocketFactory, serverSocketFactory);
		registry.rebind(LOOKUP, stub);
		Logger.getLogger("bd").log(Level.INFO, "lookup server bound");
		
		loadDomains(stub, sSettings);
	}
	
	private static class LookupServerImpl implements LookupServer
	{
		Hashtable<String, DomainInterface> entries = new Hashtable<String, DomainInterface>();
		
		@Override
		public DomainInterface getDomain(String name)
		{
			// Hashtable.get throws NullPointerException on a null key, so a null name answers null
			// instead.
			if (name == null)
			{
				return null;
			}
			
			return entries.get(name);
		}
		
		@Override
		public void setDomain(String name, DomainInterface d)
		{
			entries.put(name, d);
			
		}
	}	

	private static void loadDomains(LookupServer lookup, ServerSettings sSettings) throws IOException, ServiceException
	{
		String root = sSettings.getFileRoot();
		// A missing or empty file root is refused before any storage is touched.
		if (root == null || root.length() <= 0)
		{
			throw new IllegalStateException();
		} 
		else 
		{
			ServerStorageManager manager = new FileServerStorageManager(root);
			
			String masterBucket = sSettings.getMasterBucket();
			
			DomainManager dm = new DomainManager(masterBucket, manager);
			
			String domainName = sSettings.getDomainName();
			// The domain named in the settings is created once, with the configured bucket; on
			// later starts it is already in the registry and is left alone.
			if (domainName != null && !dm.infos().containsKey(domainName))
			{
				dm.createDomain(sSettings.getDomainName(), sSettings.getDomainBucket());
			}
			
			try
			{
				for (String dname : dm.infos().keySet())
				{
					Domain d = dm.startDomain(dname);
					DomainInterface di = (DomainInterface) UnicastRemoteObject.exportObject(d.clientInterface(), 0, clientSocketFactory, serverSocketFactory);
					lookup.setDomain(dname, di);
							
					if (di == null)
					{
						Logger.getLogger("bd").log(Level.INFO, "Failed to get domain " + dname);
					} 
					else
					{
						Logger.getLogger("bd").log(Level.INFO, "Bound domain " + dname);
					}
				}
			} 
			catch (AccessException ex)
			{
				throw new RuntimeException(ex);
			}
		}
	}
}
