/*
 * Sends plain-text email over SMTP from a fixed sender to one or more recipients using JavaMail.
 * Each send builds its session from system properties plus the host and a short connect timeout.
 * When an authenticator was given, it turns on SMTP auth and creates a new session with it;
 * otherwise it uses the shared default session. A nested authenticator returns fixed user
 * credentials.
 */
package legacy.bd.net;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class Mailer {
	private String smtpServer;
	private String sender;
	private Authenticator authenticator;


	/**
	 * Demonstration entry point that sends one message without and one with authentication,
	 * printing address and messaging errors instead of propagating them.
	 */
	public static void main (String[] args) throws Exception {
		try {
			Mailer mailer = new Mailer("smtp.mail.example", "sender@mail.example");
			mailer.send("recipient@mail.example", "subj", "Hello!");
			System.err.println("Message sent");
			mailer = new Mailer("smtp.mail.example", "sender@mail.example", 
 			 							getAuthenticator("smtpuser@mail.example", "PASSWORD"));
			mailer.send("recipient@mail.example", "Authsubj", "Auth Hello!");
		} catch (AddressException ae) {
			ae.printStackTrace();
		} catch (MessagingException me) {
			me.printStackTrace();
		}
	}
	
	
	public Mailer (String host, String from) {
		smtpServer = host;
		sender = from;
	}
	
	
	public Mailer (String host, String from, Authenticator auth) {
		smtpServer = host;
		sender = from;
		authenticator = auth;
	}
	
	
	public void send (String to, String subject, String text) throws AddressException, MessagingException {
		send(new String[]{to}, subject, text);
	}
	
	
	public void send (String[] to, String subject, String text) throws AddressException, MessagingException {
		// System properties become defaults; setProperty writes to this new layer, so the JVM-wide
		// values stay unchanged.
		Properties properties = new Properties(System.getProperties());
		properties.setProperty("mail.smtp.host", smtpServer);
		properties.setProperty("mail.smtp.connectiontimeout", "500"); //0.5 seconds connection timeout.

		Session session;
		if (authenticator != null) {
			properties.setProperty("mail.smtp.auth", "true");
			session = Session.getInstance(properties, authenticator);
		} else {
			// The default session is created once per JVM from the properties of its first call
			// and then reused.
			session = Session.getDefaultInstance(properties);
		}
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(sender));
		addRecipients(message, to);
		message.setSubject(subject);
		message.setText(text);
		Transport.send(message);
	}

	private void addRecipients(MimeMessage message, String[] emails) throws MessagingException {
		// Each address is trimmed before parsing, so padded addresses are accepted; a null entry
		// throws NullPointerException.
		for (String email : emails) {
			message.addRecipient(javax.mail.Message.RecipientType.TO,
					new InternetAddress(email.trim()));
		}
	}


    private static class LocalAuthenticator extends Authenticator {

        private PasswordAuthentication authentication;

        public LocalAuthenticator (String usr, String pwd) {
            authentication = new PasswordAuthentication (usr, pwd);
        }

        @Override
        public PasswordAuthentication getPasswordAuthentication () {
            return authentication;
        }
    }

    public static Authenticator getAuthenticator(String user, String password) {
        return new LocalAuthenticator(user, password);
    }
}
