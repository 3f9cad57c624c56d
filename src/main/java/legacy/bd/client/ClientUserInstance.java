/*
 * Keeps one process-wide logged-in user in static fields and logs in on demand. getUser and
 * getAdmin set the admin flag and call get, which loads saved settings, optionally shows a login
 * dialog, authenticates through NexusDBClient, asks for terms acceptance when the server returns
 * terms text, starts an inactivity timer and notifies the change listeners. logOut clears the
 * state, closes the client and notifies the listeners too. While a user is cached, later calls
 * return it without prompting, until logOut runs.
 */
package legacy.bd.client;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.client.ui.LoginDialog;
import legacy.bd.net.User;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.ui.UIClient;
import legacy.bd.util.CompletionException;
import legacy.bd.util.UserInputException;

public class ClientUserInstance {
    private static User user;
    private static ClientSettings cs;
    /**
     * Set by getAdmin or getUser before each call to get; authenticate reads it to choose admin or
     * regular authentication.
     */
    private static boolean isAdmin;
    /**
     * A LinkedHashSet ignores duplicate adds and keeps registration order, so broadcast calls each
     * distinct listener once, in that order.
     */
    private static Set<ChangeListener> changeListeners = new LinkedHashSet<ChangeListener>();
    private static InactivityListener idleListener;
    
    public static void addStaticChangeListener(ChangeListener cl) {
        changeListeners.add(cl);
    }
    
    public static void removeStaticChangeListener(ChangeListener cl) {
        changeListeners.remove(cl);
    }
    
    public static User getUserNoLogin() {
        return user;
    }
    
	public static boolean isLoggedIn() {
		return user != null;
	}
	
	private static void broadcast() {
	    ChangeEvent ce = new ChangeEvent(ClientUserInstance.class);
	    for(ChangeListener cl : changeListeners) {
	        cl.stateChanged(ce);
	    }
	}
	
	public static void logOut() {
		user = null;
		cs = null;
		isAdmin = false;
		NexusDBClient.close();
		broadcast();
	}

	/**
	 * Parents the login dialog on the main frame only when a UI client instance exists; otherwise
	 * frame stays null and get skips the dialog, logging in with the saved credentials.
	 */
	public static User getUser() {
	    Frame fr = null;
	    if(UIClient.getInstance() != null) {
	        fr = SwingxUIClient.getFrame();
	    }
		return getUser(fr);
	}
	
	public static User getAdmin(Frame frame) {
		isAdmin = true;
		return get(frame);
	}
	
	public static User getUser(Frame frame) {
		isAdmin = false;
		return get(frame);
	}
	
	/**
	 * Returns the cached user if there is one; otherwise it returns null on cancel, declined
	 * terms, failed authentication or input error, because user is assigned only after
	 * authentication and any terms acceptance succeed.
	 */
	private static User get(Frame frame) {
		if(user == null) {
			cs = new ClientSettings();
			try {
				cs.load();
			} catch (IOException ex) {
			    // Settings load failures are rethrown unchecked, as the remote calls below do.
			    throw new CompletionException(ex);
			}
			String username = cs.getUsername();
			String domain = cs.getDomain();
			String pwd = cs.getPassword();
			
			if(frame != null) {
				LoginDialog dialog = new LoginDialog(frame, username, domain);
				dialog.setVisible(true);
				
				if(dialog.isCanceled()) {
					return null;
				}
				username = dialog.getUsername();
				pwd = dialog.getPassword();
				domain = dialog.getDomain();
			}
			
			User tempUser = new User(username, pwd, domain);
			try {
				if(authenticate(tempUser)) {
				    String tos = showTOS(tempUser);
				    // A null terms string means there is nothing to accept; option index 0 is
				    // Accept, so any other result ends the login with user still null.
				    if(tos != null) {
				        int retval = DialogUtil.getOptionDialog("", tos, "Terms And Conditions", new String[] {"Accept","Decline"});
				        if(retval != 0) {
				            return null;
				        }
				        tosAccepted(tempUser);
				    }
	                user = tempUser;
	                cs.setUsername(username);
	                cs.setDomain(domain);
	                
	    			// After 15 idle minutes the action logs out, which clears the user and
	    			// notifies the listeners.
	    			idleListener = new InactivityListener(new AbstractAction() {
	    	            public void actionPerformed(ActionEvent e) {
	    	                System.out.println("login timed-out!");
	    	                logOut();
	    	            }
	    			}, 15);
	    			idleListener.start();
	    			
	    			// getMessage reads the user field, so it must run after user is assigned
	    			// above.
	    			String msg = getMessage();
	    			if(msg != null && !"".equals(msg.trim())) {
	    			    DialogUtil.displayMessageDialog(frame, "Message", msg, "Information");
	    			}
	    			// Settings are written back only for dialog logins; a login without a frame
	    			// leaves the file unchanged.
	    			if(frame != null) {
	        			try {
	        				cs.save();
	        			} catch (IOException ex) {
	        				throw new CompletionException(ex);
	        			}
	    			}
	    			broadcast();
				} else {
				    JOptionPane.showMessageDialog(frame, "Failed to login. Username and password are invalid for the supplied domain");
				}
			} catch(UserInputException uie) {
			    JOptionPane.showMessageDialog(frame, uie.getMessage());
			}
		}
		return user;
	}
	
	private static boolean authenticate(User u) throws UserInputException {
	    try {
    		return isAdmin ? NexusDBClient.get(u).authenticateAdmin() :
    		    			 NexusDBClient.get(u).authenticate();
	    } catch(RemoteException re) {
	        throw new CompletionException(re);
	    }
	}
	
	private static String getMessage() throws UserInputException {
        try {
            return NexusDBClient.get(user).getMaintenanceMessage();
        } catch (RemoteException ex) {
            throw new CompletionException(ex);
        }
	}

	private static String showTOS(User u) throws UserInputException {
	    try {
	        return NexusDBClient.get(u).showTOS();
	    } catch(RemoteException rex) {
	        throw new CompletionException(rex);
	    }
	}

	private static void tosAccepted(User u) throws UserInputException {
        try {
            NexusDBClient.get(u).tosAccepted();
        } catch(RemoteException rex) {
            throw new CompletionException(rex);
        }
	}
	
	/**
	 * Does nothing until a login has succeeded, because idleListener is created only there; start
	 * also records the current pointer position as the new baseline.
	 */
	public static void enableActivityListener(boolean enable) {
		if(idleListener == null) {
			return;
		}
        if(!enable) {
            idleListener.stop();
        } else if(!idleListener.isRunning()) {
            idleListener.start();
        }
	}
}
