package legacy.bd.ui;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import legacy.bd.util.CompletionException;

/**
 * Opens web pages and local documents with the programs the desktop uses for them.
 */
public class BrowserControl {

    /**
     * Opens the URL in the default browser; a string without a scheme is taken as a local file
     * and opened with the program registered for its type.
     */
    public static void displayURL(String url) {
        if (!Desktop.isDesktopSupported()) {
            throw new CompletionException("No browser can be started on this system to show " + url);
        }
        try {
            // At least two characters before the colon, and not an absolute path, so a Windows
            // drive such as "C:\docs" opens as a file.
            if (url.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*") && !new File(url).isAbsolute()) {
                // Only spaces are escaped; other characters not allowed in a URI end as "Not a
                // valid address".
                Desktop.getDesktop().browse(new URI(url.replace(" ", "%20")));
            } else {
                Desktop.getDesktop().open(new File(url));
            }
        } catch (IOException e) {
            throw new CompletionException(e, "Could not open " + url);
        } catch (URISyntaxException e) {
            throw new CompletionException(e, "Not a valid address: " + url);
        }
    }
}
