/*
 * Do-nothing ProgressDone: never reports cancellation, ignores every update and returns null for
 * the text, for callers that need no progress display.
 */
package legacy.bd.ui;

import legacy.bd.framework.ProgressDone;

public class ProgressDoneAdapter implements ProgressDone {

    public boolean isCancelled() {
        return false;
    }

    public void setDone(boolean done) {
    }

    public void setMeasureMode(boolean mode) {
    }

    public void setProgress(double progress) {
    }

    public void setText(String text) {
    }
    public String getText() {
        return null;
    }

    public void setIndeterminate(boolean indet) {
    }

}
