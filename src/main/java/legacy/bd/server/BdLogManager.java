package legacy.bd.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

import legacy.bd.net.Mailer;

/**
 * This class is used to configure logging for the server application. 
 */
public class BdLogManager
{
	/**
	 * Replaced on every call to start; nothing else in this class assigns it.
	 */
	private static BdLogManager instance;
	
	private ArrayList<String> eMails = new ArrayList<String>();
	
	/**
	 * Records from this logger are never mailed, so a mail failure logged here cannot set off
	 * another mail attempt.
	 */
	private static final String OWN_LOGGER = "bd.mail";
				
	public static final String CALLS = "calls";	
	
	BdLogManager(){}
	
	/**
	 * Start the logging for the program. 
	 * @param serverSettings logging settings from the ServerSettings file
	 * @return success in configuring the logging functionality
	 */
	public static boolean start(ServerSettings serverSettings)
	{
		instance = new BdLogManager();
		return instance.configure(serverSettings);
	}
	
	/**
	 * Configure logging on the given ServerSettings file
	 * @param serverSettings
	 * @return success of configuring logging
	 */
	private boolean configure(ServerSettings serverSettings)
	{
		for (String mail : serverSettings.getSupportEmails())
		{
			eMails.add(mail);
		}
		
		String file = serverSettings.getLogPath();
		boolean conf = configure("bd", file);
		
		// The configure call comes first so the calls logger is still set up when the "bd" logger
		// failed; the result is true only if both succeeded.
		conf = configure(CALLS, CALLS) && conf;
		
		return conf;
	}
	
	/**
	 * Configure a logger
	 * @param key logger to configure
	 * @param file file name for the logger to write to
	 * @return success of configuration
	 */
	private boolean configure(String key, String file)
	{
		Logger logger = Logger.getLogger(key);
		
		// Clearing old handlers keeps a second start from writing each record twice.
		for (Handler hnd : logger.getHandlers())
		{
			logger.removeHandler(hnd);
		}
		
		// Keeps records out of the root logger's console handler.
		logger.setUseParentHandlers(false);
		
		Handler handler = null;
		
		// With no path, records go to the console, and nothing is mailed because only the file
		// handler has the mailing filter.
		if (file == null || file.length() == 0)
		{
			handler = new ConsoleHandler();
			handler.setLevel(Level.FINEST);
		}
		else
		{
			try
			{
				// Rotates over 7 files of up to 64,000,000 bytes each, about 448 MB per logger at
				// most.
				handler = new FileHandler(file, 64000000, 7);
				handler.setFilter(new MailingFilter());
			} 
			catch (IOException ioe)
			{
				System.err.println("Failed to configure loggers");
				ioe.printStackTrace();
				return false;
			}
		}
		
		handler.setFormatter(new SimpleFormatter());
		logger.addHandler(handler);
		
		return true;
	}
	
	/**
	 * Add an e-mail address that will be notified in the event of a severe exception
	 * @param addr The e-mail address to receive notification 
	 */
	public void addEMail(String addr)
	{
		eMails.add(addr);
	}
	
	/**
	 * A simple log filter that mails severe and warning records to the support addresses.  
	 */
	private class MailingFilter implements Filter
	{
		/**
		 * Same object seen again is not mailed twice; records are compared by identity only.
		 */
		private LogRecord lastRecord;
		
		@Override
		public boolean isLoggable(LogRecord record)
		{
			if (lastRecord != record && (record.getLevel().equals(Level.SEVERE) || record.getLevel().equals(Level.WARNING)) && !OWN_LOGGER.equals(record.getLoggerName()))
			{
				Mailer mailer = new Mailer("mail.company.example", "support@company.example", Mailer.getAuthenticator("admin@company.example", "MAIL_PASSWORD"));	
				try
				{
					// Raw message text; parameters are not substituted.
					String msgTxt = record.getMessage();
					if (msgTxt == null)
					{
						msgTxt = "";
					}
					
					if (record.getThrown() != null)
					{
						ByteArrayOutputStream boa = new ByteArrayOutputStream();
						PrintStream pr = new PrintStream(boa);
						record.getThrown().printStackTrace(pr);
						pr.close();
						msgTxt += boa.toString();
					}
					
					// One mail per address; a failure ends the loop, so later addresses get
					// nothing.
					for (String address : eMails)
					{
						mailer.send(address, "Severe Server Problem", msgTxt);
					}
				} 
				catch (AddressException ae)
				{
					Logger.getLogger(OWN_LOGGER).log(Level.SEVERE, "Failed to Mail", ae);
				} 
				catch (MessagingException me)
				{
					Logger.getLogger(OWN_LOGGER).log(Level.SEVERE, "Failed to Mail", me);
				}
			}
			
			lastRecord = record;
			
			// Always true: mailing is a side effect and never drops a record from the log file.
			return true;
		}
	}
	
}
