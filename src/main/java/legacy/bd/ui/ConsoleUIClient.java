package legacy.bd.ui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import legacy.bd.framework.ProgressDone;
import legacy.bd.util.CompletionException;

/**
 * User interface of a run from the command line: messages go to standard output, errors to
 * standard error. When interactive, questions are answered on standard input; otherwise each
 * question gets the cautious answer (no, no choice, no input).
 */
public class ConsoleUIClient extends UIClient {
    private boolean interactive;
    /**
     * Created on the first question and then kept, so lines read ahead into its buffer are not
     * lost between questions.
     */
    private BufferedReader in;
    private ProgressAdapter progress;

    /**
     * A status bar that echoes its text to standard output, so progress adapters can report on
     * the console.
     */
    private static class ConsoleStatusBar extends BdStatusBar {
        @Override
        public void setText(String text) {
            super.setText(text);
            // Null or empty text clears the bar without printing a blank line.
            if (text != null && text.length() > 0) {
                System.out.println(text);
            }
        }
    }

    public ConsoleUIClient(boolean interactive) {
        this.interactive = interactive;
        // Each new client replaces the shared instance.
        instance = this;
    }

    public void displayMessage(Object message) {
        System.out.println(message);
    }

    public void displayMessage(Object message, String title) {
        System.out.println(title + ": " + message);
    }

    public void displayPlainMessage(String message) {
        System.out.println(message);
    }

    public void displayErrorMessage(String message) {
        System.err.println("Error: " + message);
    }

    public void displayWarnings(String title, List<String> warnings) {
        System.out.println(title != null ? title : "Warnings");
        for (String warning : warnings) {
            System.out.println("  " + warning);
        }
    }

    public boolean displayYesNoChoice(String message, String title) {
        String answer = ask(message + " (yes/no)");
        // Only answers that start with y, in any case, mean yes; a missing answer means no.
        return answer != null && answer.trim().toLowerCase().startsWith("y");
    }

    /**
     * Returns the index of the choice typed (by number from 1 or by text), or -1 when none is
     * made.
     */
    public int displayChoice(Object message, String title, Object[] choices) {
        StringBuilder sb = new StringBuilder(String.valueOf(message));
        for (int i = 0; i < choices.length; i++) {
            sb.append("\n  ").append(i + 1).append(") ").append(choices[i]);
        }
        String answer = ask(sb.toString());
        if (answer == null) {
            return -1;
        }
        answer = answer.trim();
        for (int i = 0; i < choices.length; i++) {
            // Number and text are tested per index, so text wins for earlier choices. With choices
            // "2" and "x", typing 2 picks index 0.
            if (answer.equals(Integer.toString(i + 1)) || answer.equalsIgnoreCase(String.valueOf(choices[i]))) {
                return i;
            }
        }
        return -1;
    }

    public String inputDialog(String message, String title) {
        return ask(message);
    }

    /**
     * Prints the question and reads the answer line; null when not interactive or at the end of
     * input.
     */
    private String ask(String question) {
        System.out.println(question);
        // The question is printed even when nobody can answer, so the output shows what was
        // decided.
        if (!interactive) {
            return null;
        }
        try {
            if (in == null) {
                in = new BufferedReader(new InputStreamReader(System.in));
            }
            return in.readLine();
        } catch (IOException e) {
            throw new CompletionException(e);
        }
    }

    public void reportUncaughtException(Thread thread, Throwable e) {
        // A CompletionException with a user message prints only that message, with no stack trace.
        if (e instanceof CompletionException && ((CompletionException) e).getUserMessage().length() > 0) {
            System.err.println(((CompletionException) e).getUserMessage());
        } else {
            System.err.println("Unexpected exception in thread " + thread.getName());
            e.printStackTrace();
        }
    }

    public void showSupportMessage(String title, String message, boolean modal) {
        System.err.println(title + ": " + message);
        System.err.println("Please send the file " + System.getProperty("log.file.path")
            + " to technical support.");
    }

    public ProgressAdapter createGlobalProgress(boolean showProgr, boolean cancellable) {
        // Only one global progress may exist at a time; it must be dropped before another is
        // created.
        if (progress != null) {
            throw new IllegalStateException();
        }
        progress = new ProgressAdapter(new ConsoleStatusBar(), showProgr, cancellable);
        return progress;
    }

    public void dropGlobalProgress(boolean clean) {
        if (progress != null) {
            progress.setDone(clean);
        }
        // Cleared in every case, so a new global progress can be created afterwards.
        progress = null;
    }

    public boolean okToClose() {
        return true;
    }

    public void trace(Exception e) {
        e.printStackTrace();
    }

    public boolean canceled() {
        // Without a global progress, nothing counts as cancelled.
        return progress != null && progress.isCancelled();
    }

    public ProgressDone currentProgress() {
        return progress;
    }
}
