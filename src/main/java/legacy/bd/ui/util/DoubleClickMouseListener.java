/*
 * Splits mouse clicks into single and double clicks. A first click is held and a 250 ms Swing
 * timer is started. A second click inside that window cancels the timer and reports a double
 * click, while an expired timer reports the held click as a single click. The other mouse events
 * are forwarded to overridable no-op hooks.
 */
package legacy.bd.ui.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Timer;

/*
 * Mouse listener adapter
 */
public abstract class DoubleClickMouseListener implements MouseListener{

    /** Amount of time to wait between mouse click events to see if they are one
     * or two clicks.
     */
    private final static long SINGLE_CLICK_THRESHOLD = 250;

    private final Timer timer;
    private MouseEvent lastClick;
    private long lastClickTime;

    public DoubleClickMouseListener(){
        ActionListener timerListener = new ActionListener() {

            // The timer repeats by default, so it stops itself on its first firing; lastClick is
            // cleared before the callback so each held click is reported once.
            public void actionPerformed(ActionEvent e) {
                ((Timer)e.getSource()).stop();
                if(lastClick != null){
                    MouseEvent evt = lastClick;
                    lastClick = null;
                    singleClicked(evt);
                }
            }
        };
        timer = new Timer((int)SINGLE_CLICK_THRESHOLD,timerListener);
    }

    final public void mouseClicked(MouseEvent e) {
        long uptime = System.currentTimeMillis();
        // The window is measured from the last single-click candidate, since lastClickTime is not
        // updated on a double click: clicks at 0 ms and 180 ms give a double click, and clicks at
        // 0 ms and 300 ms give two single clicks.
        if(uptime - lastClickTime < SINGLE_CLICK_THRESHOLD){
            if(timer.isRunning()){
                timer.stop();
            }
            lastClick = null;
            doubleClicked(e);
        }else{
            lastClick = e;
            lastClickTime = uptime;
            timer.start();
        }
    }

    final public void mousePressed(MouseEvent e) {
        pressed(e);
    }

    final public void mouseReleased(MouseEvent e) {
        released(e);
    }

    final public void mouseEntered(MouseEvent e) {
        entered(e);
    }

    final public void mouseExited(MouseEvent e) {
        exited(e);
    }

    public void singleClicked(MouseEvent me){}

    public void doubleClicked(MouseEvent me){}

    public void pressed(MouseEvent me){}

    public void released(MouseEvent me){}

    public void entered(MouseEvent me){}

    public void exited(MouseEvent me){}
}
