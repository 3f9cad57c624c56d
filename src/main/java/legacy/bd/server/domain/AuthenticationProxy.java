/*
 * Puts a dynamic proxy in front of a DomainClientHandler so every interface call passes through
 * one handler. Each call takes a user name from a leading Map argument for error stamps, builds a
 * logged copy of the arguments with the trailing auth map dropped and passwords masked, and
 * authenticates that trailing map unless the method is a pass-through. It then writes one
 * tab-separated line to the handler's call logger and invokes the real method with the original
 * arguments. Errors and runtime exceptions are logged with a time, domain and user stamp and then
 * rethrown unchanged.
 */
package legacy.bd.server.domain;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import legacy.bd.net.AuthenticationException;
import legacy.bd.net.DomainInterface;
import legacy.bd.net.User;
import legacy.bd.server.RMIServer;

public class AuthenticationProxy implements InvocationHandler {

    /**
     * The proxy implements every interface DomainClientHandler declares directly; the cast
     * succeeds only when DomainInterface is among them.
     */
    public static DomainInterface authenticationProxy(DomainClientHandler underlying) {
        AuthenticationProxy handler = new AuthenticationProxy(underlying);
        return (DomainInterface) Proxy.newProxyInstance(
            DomainClientHandler.class.getClassLoader(),
            DomainClientHandler.class.getInterfaces(),
            handler);
    }


    private final DomainClientHandler underlying;
    private final Logger callLogger;

    private AuthenticationProxy(DomainClientHandler underlying) {
        this.underlying = underlying;
        callLogger = this.underlying.callLogger();
    }
    
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    	// Get the username as early as possible, so the exception stamp can be tied back to a user
    	String userName = "<unknown>";
    	
    	// Only the first argument is checked, so for methods whose auth map is last and not first
    	// the stamp says "<unknown>".
    	if (args != null && args.length > 0 && args[0] instanceof Map ) {
    		@SuppressWarnings("unchecked")
			Map<String,String> argMap = (Map<String,String>) args[0];
    		String us = argMap.get("user");
    		if ( us != null ) userName = us;
    	}

    	
    	try {
    		// The parameters with passwords masked, so logging never exposes them
    		List<Object> params = adjustParameters(method, args);

        // Every method that is not a pass-through must carry the auth map as its last argument.
        User user;
        // The pass-through methods do not carry authentication info

        if (isPassThrough(method))
            user = null;
        else // authenticate the user's login name and password
            user = authenticate((Map<String,String>) args[ args.length - 1]);

        try {
            log(method, params, user);
            // The real call gets the unmasked arguments; only the logged copy is masked.
            return method.invoke(underlying, args);
        } catch ( InvocationTargetException ite ) {
        	// Unwraps the reflective wrapper so callers see the underlying method's own exception.
        	throw ite.getCause();
        } 

    	} catch ( Error err ) {
			// The wrapper only carries the stamp into the log record; the original Error is what
			// propagates.
			RuntimeException rte = new RuntimeException(exceptionStamp(userName),err);
			logger().log(Level.SEVERE, "Build:"+ getBuildVersion(), rte);
			throw err;
    		
    	} catch ( RuntimeException e ) {
    		RuntimeException rte = new RuntimeException(exceptionStamp(userName),e);
    		logger().log(Level.SEVERE, "Build:"+ getBuildVersion() + userName, rte );
    		throw e;
    	}
    }


    private User authenticate(Map<String,String> info) throws AuthenticationException
    {
    	if (info == null)
            throw new AuthenticationException("null info");

    	String userName = info.get("user");
        String strver = info.get("build");
        // The build check runs before the user and password checks, so an old client hears about
        // its build first; a missing or non-numeric build becomes 0 and is rejected unless
        // MIN_CLIENT_BUILD is 0 or less.
        int clver = 0;
        try
        {
        	clver = Integer.parseInt(strver);
        }
        catch (java.lang.NumberFormatException nfe) // missing or malformed build counts as 0
        {
        	clver = 0;
        }
        if (clver < RMIServer.MIN_CLIENT_BUILD)
        	throw new AuthenticationException("You need a client of build " + RMIServer.MIN_CLIENT_BUILD
        			+ " or higher to access Nexus DB");

    	if (userName == null)
            throw new AuthenticationException("null user");

        if (info.get("password") == null)
            throw new AuthenticationException("null password");
        
        // The null checks above only ensure the fields are present; verifying the credentials is
        // left to underlying.getUser.
        return underlying.getUser(info);
    }

    /**
     * Is the given method a pass-through? If yes we don't authenticate.
     */
    private boolean isPassThrough(Method method) {
        // Matching is by name alone, so any overload with one of these names also skips
        // authentication.
        String name = method.getName();
        return name.equals("registerAccount") || name.equals("resetPassword") || name.equals("getDemoUserInfo");
    }
    private List<Object> adjustParameters(Method method, Object[] params) {
        ArrayList<Object> elements =
            params != null ? new ArrayList<Object>(Arrays.asList(params)) :
                new ArrayList<Object>();

        // Pass-through calls keep every argument, since they have no trailing auth map to drop.
        if (isPassThrough(method)) return elements;
        // Drop the trailing authentication info from the logged parameters
        elements.remove(elements.size()-1);

        // Indices count after the auth map was removed: addUser and editUser mask their third
        // argument, changeUserPassword its first.
        String name = method.getName();
        if (name.equals("addUser") || name.equals("editUser")) {
            // mask the password argument
            elements.set(2, "********");
        } else if (name.equals("changeUserPassword")) {
            // mask the password argument
            elements.set(0, "********");
        }
        return elements;
    }
    /**
     * Format is user name or "null", then the method name, then each parameter's string form, all
     * tab-separated.
     */
    private void log(Method method, List params, User user) {
        StringBuilder msg = new StringBuilder();
        if (user != null)
            msg.append(user.getUserName());
        else
            msg.append("null");
        msg.append('\t');
        msg.append(method.getName());
        for (Object p : params) {
            msg.append('\t');
            msg.append(p);
        }
        callLogger.info(msg.toString());
    }
    
    /**
     * A package-named logger for failures, separate from the per-handler call logger.
     */
    private Logger logger() {
		return Logger.getLogger(getClass().getPackage().getName());
	}
	
	/**
	 * Reads the implementation version from the package manifest, which is null when none is
	 * recorded.
	 */
	protected String getBuildVersion()  {
		return (this.getClass().getPackage().getImplementationVersion());
	}
	
	/**
	 * Uses the default locale's short date-time format together with the domain name, user and
	 * build.
	 */
	private String exceptionStamp(String user)  {
		return "At " + DateFormat.getInstance().format(new Date()) + ", Domain:" + underlying.name() + ", User:" + user + ", Build: " + getClass().getPackage().getImplementationVersion();      
	}
}
