package legacy.bd.ui;

import java.awt.Component;
import java.awt.Desktop;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import javax.swing.JOptionPane;

/**
 * Starts the user's email program with a message ready to be addressed and sent.
 */
public class EmailUtil {

    /**
     * Opens a new message with the subject and body in the default email client; tells the user
     * when that cannot be done.
     */
    public static void launchDefaultEmailClient(Component parent, String subject, String body) {
        try {
            // Checking support first avoids the exception getDesktop throws where desktops are
            // unsupported. Both cases take the IOException path, so the user gets one message.
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
                throw new IOException("no email client is registered");
            }
            // The mailto has no address, so the user fills in the recipient.
            URI uri = new URI("mailto:?subject=" + encode(subject) + "&body=" + encode(body));
            Desktop.getDesktop().mail(uri);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(parent, "The email program could not be started: "
                + e.getMessage(), "Email", JOptionPane.WARNING_MESSAGE);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Percent-encodes the text for a mailto URI (spaces as %20, not +).
     */
    private static String encode(String text) throws UnsupportedEncodingException {
        // Literal plus signs are already encoded as %2B, so each remaining plus is a space. For
        // example, "a b+c" becomes "a%20b%2Bc".
        return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
    }
}
