package legacy.bd.server.domain;

import java.security.SecureRandom;

import legacy.bd.util.UserInputException;

/**
 * Password phrases: random ones that are easy to read and type, and the complexity check that
 * every password set for a user must pass.
 */
public class PwdPhrase {

    public static final int MIN_LENGTH = 8;

    /**
     * 46 words with 90 numbers give 46 * 46 * 90 = 190,440 distinct phrases.
     */
    private static final String[] WORDS = {
        "amber", "arrow", "basil", "birch", "cedar", "cloud", "coral", "delta", "ember", "fable",
        "flint", "frost", "grove", "harbor", "hazel", "indigo", "ivory", "jade", "lemon", "lotus",
        "maple", "meadow", "mint", "noble", "ocean", "olive", "orbit", "pearl", "pepper", "pine",
        "prism", "quartz", "raven", "river", "saffron", "silver", "spruce", "stone", "summit",
        "thistle", "tiger", "topaz", "tulip", "velvet", "willow", "zephyr"
    };

    private static final SecureRandom random = new SecureRandom();

    private PwdPhrase() {
    }

    /**
     * A new random phrase: two words, the first capitalised, and a two-digit number, e.g.
     * "Cedar-river-42".
     */
    public static String getPhrase() {
        String first = WORDS[random.nextInt(WORDS.length)];
        String second = WORDS[random.nextInt(WORDS.length)];
        // Always 10 to 99, so the number has exactly two digits.
        int number = 10 + random.nextInt(90);
        // The shortest result, e.g. "Jade-mint-10", has 12 characters, so every phrase passes
        // assureSufficientComplexity.
        return Character.toUpperCase(first.charAt(0)) + first.substring(1) + "-" + second + "-" + number;
    }

    /**
     * Refuses a password shorter than MIN_LENGTH or without both a letter and a character that is
     * not a letter.
     */
    public static void assureSufficientComplexity(String password) throws UserInputException {
        boolean letter = false;
        boolean other = false;
        // Digits, spaces and punctuation all count as "other"; an empty password fails on its
        // length, and a null one throws NullPointerException.
        for (int i = 0; i < password.length(); i++) {
            if (Character.isLetter(password.charAt(i)))
                letter = true;
            else
                other = true;
        }
        if (password.length() < MIN_LENGTH || !letter || !other)
            throw new UserInputException("The password must have at least " + MIN_LENGTH
                    + " characters, with at least one letter and one digit or other character"
                    + " that is not a letter.");
    }
}
