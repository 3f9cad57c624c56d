package legacy.bd.util;

/**
 * Checked exception for input that the user gave and that can't be used; its message is shown to
 * the user.
 */
public class UserInputException extends Exception {
    /**
     * msg becomes getMessage(), the text the user is shown.
     */
    public UserInputException(String msg) {
        super(msg);
    }
}
