/*
 * Holds the server's startup settings, read from a Java properties file with a default port and
 * support address where values are missing.
 */
package legacy.bd.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class ServerSettings
{
	private static final String SERVER_SETTINGS = "netfiles/ServerSettings.txt";
	
	private int port;
	private String masterBucket;
	private String domainName;
	private String domainBucket;
	private String[] supportEmails;
	private String logPath;
	private String fileRoot;
	
	
	public ServerSettings(int portNum, String masterBucketName, String domain, String domainBucketName, String[] supportEmailList, String loggingPath, String fileRootPath)
	{
		port = portNum;
		masterBucket = masterBucketName;
		domainName = domain;
		domainBucket = domainBucketName;
		supportEmails = supportEmailList;
		logPath = loggingPath;
		fileRoot = fileRootPath;
	}
	
	/**
	 * Reads the fixed relative path, so it resolves against the working directory.
	 */
	public static ServerSettings load() throws IOException
	{		
		return load(new File(SERVER_SETTINGS));
	}
	
	public static ServerSettings load(File f) throws IOException
	{		
		Properties props = new Properties();
		
		FileInputStream inStream = null;
		try
		{
			inStream = new FileInputStream(f);
			props.load(inStream);
		} 
		catch (IOException ioe)
		{
			// Read errors propagate to the caller; the finally block still closes the stream.
			throw ioe;
		}
		finally
		{
			try
			{
				if (inStream != null) inStream.close();
			} 
			catch (IOException e)
			{
				//Ignore
			}
		}
		
		// A missing or non-numeric port falls back to 5991, so "port=abc" gives 5991 rather than
		// failing.
		String ps = props.getProperty("port", "5991");
		
		int port;
		try
		{
			port = Integer.parseInt(ps);
		} 
		catch (NumberFormatException nfe)
		{
			port = 5991;
		}
		
		String emails = props.getProperty("support.emails");
		String[] supportEmails;
		if (emails == null || emails.length() == 0)
		{
			supportEmails = new String[]{"support@company.example"};
		}
		else
		{
			// Addresses are split on commas without trimming, so "a@x, b@y" yields " b@y" with a
			// leading space.
			supportEmails = emails.split(",");
		}
		
		// Keys that are absent stay null: a null log path means console logging, a null file root
		// stops domain loading, and a null domain name skips domain creation.
		String logPath = props.getProperty("log.path");
		
		String masterBucket = props.getProperty("master.bucket");
		
		String fileRoot = props.getProperty("file.root");
		
		String domainBucket = props.getProperty("domain.bucket");
		String domainName = props.getProperty("domain.name");
				
		return new ServerSettings(port, masterBucket, domainName, domainBucket, supportEmails, logPath, fileRoot);
	}

	public int getPort()
	{
		return port;
	}

	public String getMasterBucket()
	{
		return masterBucket;
	}

	public String[] getSupportEmails()
	{
		return supportEmails;
	}

	public String getLogPath()
	{
		return logPath;
	}
	
	public String getDomainBucket()
	{
		return domainBucket;
	}

	public String getDomainName()
	{
		return domainName;
	}

	public String getFileRoot()
	{
		return fileRoot;
	}
}
