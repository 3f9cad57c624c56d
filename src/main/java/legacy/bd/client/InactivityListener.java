/*
 * Runs an action once the mouse pointer sits at the same spot on two timer ticks a set number of
 * minutes apart, and stops the timer before running it.
 */
package legacy.bd.client;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.Timer;

public class InactivityListener implements ActionListener {
	private Timer timer;
	private Action action;
	private Point mouseLocation;

	public InactivityListener(Action action, int mins) {
		// Minutes become milliseconds, e.g. 15 gives 900000.
		timer = new Timer(mins * 60 * 1000, this);
		this.action = action;
	}

	public void start() {
		timer.start();
		mouseLocation = MouseInfo.getPointerInfo().getLocation();
	}
	
	public void stop() {
		timer.stop();
	}

	public boolean isRunning() {
		return timer.isRunning();
	}
	
	public void actionPerformed(ActionEvent e) {
		Point currentLocation = MouseInfo.getPointerInfo().getLocation();
		if (currentLocation.equals(mouseLocation)) {
			// mouse has not moved since the last tick
			timer.stop();
			action.actionPerformed(e);
		}
		mouseLocation = currentLocation;
	}
}
