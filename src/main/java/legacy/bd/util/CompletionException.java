package legacy.bd.util;

/**
 * Unchecked exception that ends an operation with a message for the user. The user message is the
 * given text, or else the message of the cause; an empty user message marks a software problem.
 */
public class CompletionException extends RuntimeException {

    private final String userMessage;

    public CompletionException(String msg) {
        super(msg);
        // A null message becomes empty, so getUserMessage never returns null.
        userMessage = msg == null ? "" : msg;
    }

    public CompletionException(Throwable cause) {
        super(cause);
        // The cause's message becomes the user message; a missing cause or message gives an empty
        // one.
        userMessage = cause == null || cause.getMessage() == null ? "" : cause.getMessage();
    }

    public CompletionException(Throwable cause, String msg) {
        super(msg, cause);
        userMessage = msg == null ? "" : msg;
    }

    public String getUserMessage() {
        return userMessage;
    }
}
