/*
 * Reads and writes client connection and login settings as a Properties file at
 * netfiles/ClientSettings.txt, or at testnetfiles/ClientSettings.txt once testingModeOn has been
 * called; that flag is static and affects all instances.
 */
package legacy.bd.client;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import legacy.bd.io.PropertiesUtil;

public class ClientSettings {
	private static boolean testing;

	private String username;
	private String password;
	private String domain;
	private String testProj;

	private String host;
	private int port;

    private boolean useFile;

	public static void testingModeOn(){
		testing = true;
	}

	private File file(){
		String path = "netfiles/ClientSettings.txt";
		return new File(testing ? "test"+path : path);
	}

	public void load() throws IOException{
		File file = file();
		// A missing file leaves every field as it was, so a fresh object keeps null strings, port
		// 0 and useFile false.
		if(!file.exists()) return;
		Properties props = PropertiesUtil.load(file);
		host = props.getProperty("host","localhost");
		String ps = props.getProperty("port", "5991");
		try{
			port = Integer.parseInt(ps);
		}catch(NumberFormatException nfe){
			// An unparsable port falls back to the same default as a missing one.
			port = 5991;
		}
		username = props.getProperty("username");
		password = props.getProperty("password");
		domain = props.getProperty("domain");
        // Only "true", ignoring case, enables it; an absent key means false.
        useFile = Boolean.valueOf(props.getProperty("usefile"));
		testProj = props.getProperty("test.project");
	}

	/**
	 * Password and test project are never written, and usefile only when true; host, username and
	 * domain must be non-null, since Properties rejects null values.
	 */
	public void save() throws IOException{
		Properties props = new Properties();
		props.setProperty("host", host);
		props.setProperty("port", String.valueOf(port));
		props.setProperty("username", username);
		props.setProperty("domain", domain);
        if (useFile) props.setProperty("usefile", Boolean.toString(useFile));
		PropertiesUtil.save(props, file());
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getDomain() {
		return domain;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getTestProject() {
		return testProj;
	}

    public boolean useFile() {
        return useFile;
    }
}
