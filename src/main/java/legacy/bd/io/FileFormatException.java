/*
 * Checked exception that needs a message, because its no-argument constructor is private.
 */
package legacy.bd.io;

public class FileFormatException extends Exception {
    public FileFormatException(String msg) {
        super(msg);
    }


    private FileFormatException() {
    }
}
