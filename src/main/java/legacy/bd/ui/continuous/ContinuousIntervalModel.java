package legacy.bd.ui.continuous;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.util.ChangeNotifier;

/**
 * A continuous interval low..high held inside the bounds min..max, the continuous kin of a
 * BoundedRangeModel. Listeners hear of every change, with the model as the source.
 */
public class ContinuousIntervalModel implements ChangeNotifier{

  private double min;
  private double low;
  private double high;
  private double max;
  private List<ChangeListener> listeners = new ArrayList<ChangeListener>();

  /**
   * The whole unit interval.
   */
  public ContinuousIntervalModel(){
    this(0, 0, 1, 1);
  }

  /**
   * Values are stored as given; nothing here orders them or holds low..high inside min..max.
   */
  public ContinuousIntervalModel(double min, double low, double high, double max){
    this.min = min;
    this.low = low;
    this.high = high;
    this.max = max;
  }

  public double getMin(){
    return min;
  }

  public double getLow(){
    return low;
  }

  public double getHigh(){
    return high;
  }

  public double getMax(){
    return max;
  }

  /**
   * Move the interval; its ends are held inside min..max and put in order.
   */
  public void setInterval(double newLow, double newHigh){
    // The ends are put in order before clamping: setInterval(5, -1) with bounds 0..1 gives 0..1.
    if(newLow > newHigh){
      double t = newLow;
      newLow = newHigh;
      newHigh = t;
    }
    newLow = Math.min(Math.max(newLow, min), max);
    newHigh = Math.min(Math.max(newHigh, min), max);
    // Without a change no event fires. A NaN end compares unequal to itself, so setting one fires
    // every time.
    if(newLow != low || newHigh != high){
      low = newLow;
      high = newHigh;
      fireChange();
    }
  }

  public void setLow(double newLow){
    // A new low past high drags high along: low 0.2 and high 0.5, then setLow(0.7), gives
    // 0.7..0.7.
    setInterval(newLow, Math.max(newLow, high));
  }

  public void setHigh(double newHigh){
    // A new high below low drags low along with it.
    setInterval(Math.min(low, newHigh), newHigh);
  }

  /**
   * Set the bounds and the interval at once.
   */
  public void setState(double newMin, double newLow, double newHigh, double newMax){
    // All four are taken as they are, without the clamping setInterval does.
    if(newMin != min || newLow != low || newHigh != high || newMax != max){
      min = newMin;
      low = newLow;
      high = newHigh;
      max = newMax;
      fireChange();
    }
  }

  public void addChangeListener(ChangeListener listener){
    listeners.add(listener);
  }

  public void removeChangeListener(ChangeListener listener){
    listeners.remove(listener);
  }

  private void fireChange(){
    ChangeEvent e = new ChangeEvent(this);
    // A copy, so a listener may remove itself while being notified.
    for(ChangeListener l : new ArrayList<ChangeListener>(listeners)){
      l.stateChanged(e);
    }
  }

}
