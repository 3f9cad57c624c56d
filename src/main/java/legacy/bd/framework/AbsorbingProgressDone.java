/*
 * Implements ProgressDone as a sink that ignores every update, never reports cancellation and
 * always returns an empty string as its text.
 */
package legacy.bd.framework;

public class AbsorbingProgressDone implements ProgressDone
{
    public void setDone(boolean value)
    {
    }
    
    public void setProgress(double progress)
    {
    }
    
    public void setText(String text)
    {
    }
    
    public boolean isCancelled()
    {
        return false;
    }
    
    public void setIndeterminate(boolean indet)
    {
    }
    
    public String getText()
    {
        return "";
    }

    public void setMeasureMode(boolean b)
    {
    }
}
