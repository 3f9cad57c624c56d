/*
 * Reports progress on standard output, with each line prefixed by the name. In measure mode it
 * also prints to standard error how many whole seconds each text stage lasted.
 */
package legacy.bd.framework;

public class ConsoleProgress implements ProgressDone
{
    private String name;
    private int steps;
    
    private int value;
    private boolean measuring;
    private String currTxt;
    private long start;
    
    public ConsoleProgress(int steps)
    { this("Unnamed", steps); }
    
    public ConsoleProgress(String name)
    { this(name, 10); }
    
    public ConsoleProgress(String name, int steps)
    {
        this.name = name;
        this.steps = steps;
    }
    
    public void setDone(boolean value)
    { out("done"); }
    
    public void setProgress(double progress)
    {
        // Progress is scaled to steps and truncated, and only a change in that value prints: with
        // 10 steps, 0.37 gives 3 and a later 0.39 prints nothing.
        int newValue = (int)(progress * steps);
        if (newValue != value)
        {
            value = newValue;
            out(value + " of " + steps);
        }
    }
    
    public void setText(String text)
    {
        // The previous stage's timing is printed before a new one starts; outside measure mode
        // currTxt stays null, so nothing is timed.
        if (currTxt != null)
        {
            System.err.println(currTxt + " - sec: " + 
                ((System.currentTimeMillis() - start) / 1000));
        }
        
        if (measuring)
        {
            currTxt = text;
            start = System.currentTimeMillis();
        }
        
        out("setText " + text);
    }
    
    public boolean isCancelled()
    { return false; }
    
    protected void out(String s)
    { System.out.println(name + " " + s); }
    
    public void setIndeterminate(boolean indet)
    { }

    public String getText()
    { return "Continuing ..."; }
    
    public void setMeasureMode(boolean mode)
    {
        if (measuring != mode)
        { measuring = mode; }
        
        // Switching in either direction discards the stage in progress, so its duration is never
        // printed.
        start = 0;
        currTxt = null;
    }

}
