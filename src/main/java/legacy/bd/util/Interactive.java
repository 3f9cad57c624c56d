package legacy.bd.util;

/**
 * Something that can put a choice to the user.
 */
public interface Interactive {

    /**
     * Shows the message with one button per choice and returns the index of the choice taken.
     */
    int displayChoice(Object message, String title, Object[] choices);
}
