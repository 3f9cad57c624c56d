/*
 * Forwards calls on an interface to a remote object fetched over RMI with SSL sockets,
 * reconnecting once when a call fails remotely. get wraps a new handler in a dynamic proxy. The
 * handler finds its target lazily on the first call: it locates the registry at host and port,
 * asks the object bound as "lookup" for the domain named objectName, and caches the result. A
 * RemoteException from a call drops the cached target, looks it up again and retries the call
 * once. invoke is synchronized, so calls through one proxy run one at a time and share the cached
 * target.
 */
package legacy.bd.client;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.rmi.AccessException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.rmi.ssl.SslRMIClientSocketFactory;

import legacy.bd.net.AuthenticationException;
import legacy.bd.net.DomainInterface;
import legacy.bd.net.LookupServer;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Lists;
import legacy.bd.util.Maps;

public class RemoteProxy implements InvocationHandler {
	private static final SslRMIClientSocketFactory clientSocketFactory;
	static {
		// Set in the static initializer so they are in place before this class opens any SSL
		// socket.
		System.setProperty("javax.net.ssl.trustStore", "netfiles/certs");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		
		// Only adds a console trace of each host and port, then delegates to the standard SSL
		// socket creation; one instance serves every proxy.
		clientSocketFactory = new SslRMIClientSocketFactory() {			
			@Override
			public Socket createSocket(String host, int port) throws IOException {
				System.out.println("creating socket to host : " + host + " on port " + port);
				
				return super.createSocket(host, port);
			}
		};
	}
	
	/**
	 * c must be an interface, since Proxy.newProxyInstance rejects classes; each proxy gets its
	 * own handler and its own cached target.
	 */
	public static Object get(Class c, String name, String host, int port) {
		return Proxy.newProxyInstance(c.getClassLoader(), new Class[] {c}, new RemoteProxy(name, host, port));
	}
	
	private String host;
	private int port;
	private String objectName;
	/**
	 * Cached remote target; null before the first call and after a reconnect whose lookup threw.
	 */
	private Object obj;
	
	private RemoteProxy(String name, String host, int port) {
		objectName = name;
		this.host = host;
		this.port = port;
	}
	
	synchronized public Object invoke(Object proxy, Method method,
			Object[] args) throws Throwable {
		if (obj == null) {
			obj = lookup();
		}
		try {
			return method.invoke(obj, args);
		} catch(InvocationTargetException ex) {
			Throwable cause = ex.getCause();
			// Only a RemoteException leads to one fresh lookup and retry; a cause of any other
			// type is rethrown unchanged.
			if (cause instanceof RemoteException) {
				// Cleared first so that if lookup throws, the next invoke looks up again rather
				// than reusing the failed stub.
				obj = null;
				try {
					obj = lookup();
					return method.invoke(obj, args);
				} catch(InvocationTargetException ex2) {
					Logger.getLogger(getClass().getName()).log(Level.INFO, "Proxy issue",
							ex2.getCause());
				}
			}
			throw cause;
		}
	}
	
	private Object lookup() throws RemoteException {
		try {
			Registry registry = LocateRegistry.getRegistry(host, port, clientSocketFactory);
			LookupServer server = null;
			try {
				// A RemoteException here becomes a CompletionException carrying advice the user
				// can read.
				server = (LookupServer)registry.lookup("lookup");
			} catch (RemoteException re) {
				throw new CompletionException(re, "Cannot connect to port " + port + " and/or 1098..\n"
						+ "Please, check your network firewall settings first.\n"
						+ "Contact support@vendor.example if problem persists");			
			}
			Object result = server.getDomain(objectName);
			// A null result for the requested name is reported as a RemoteException naming the
			// domain.
			if (result == null) {
				throw new RemoteException("Invalid domain [" + objectName + "].\n"
						+ "Please check and re-enter a valid domain");
			}			
			return result;
		} catch(NotBoundException ex) {
			Logger.getLogger(NexusDBClient.class.getName()).
				log(Level.SEVERE, null, ex);
			throw new RemoteException(ex.getMessage(),ex);
		} catch (AccessException ex) {
			Logger.getLogger(NexusDBClient.class.getName()).
					log(Level.SEVERE, null, ex);
			throw new RemoteException(ex.getMessage(),ex);
		} 
	}
	
	/**
	 * Calls authenticate ten times through one proxy, printing "good" or the stack trace of each
	 * failure.
	 */
	public static void main(String[] args) {
		DomainInterface dom = (DomainInterface)get(DomainInterface.class, 
				"crazytraindomain", "localhost", 5991);
		Map<String, String> info = Maps.create(Lists.create("user", "password", "domain"),
				Lists.create("demo_user", "<password>", "crazytraindomain"));
		for(int i = 0; i < 10; i++) {
			try {
				dom.authenticate(info);
				System.err.println("good");
			} catch(RemoteException re) {
				System.err.println("\n\nbad");
				re.printStackTrace();
				System.err.println("end of bad\n\n");
			} catch(AuthenticationException ae) {
				ae.printStackTrace();
			}
			
			try {
				// 30000 ms gives 30 seconds between attempts; an interrupt only prints a message
				// and the loop goes on.
				Thread.sleep(30000);
			} catch(InterruptedException ie) {
				System.err.println("interrupted");
			}
		}
	}
}
