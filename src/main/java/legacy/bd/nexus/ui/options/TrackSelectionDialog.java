/*
 * Modal dialog that lets the user pick which tracks a TrackPanel shows, through a
 * ResultsViewOptionPane bound to the given ResultsViewOptionData. modifyTracks shows the dialog
 * and blocks until Apply or Cancel disposes it. Only Apply sets approved, from the pane's
 * updateModel result. When approved, the selected probe types and custom tracks are checked
 * against the current organism's probe mapping manager. If mappings must be loaded, a background
 * worker loads them and rebuilds the tracks afterwards; otherwise the tracks are rebuilt at once,
 * keeping the visible x range.
 */
package legacy.bd.nexus.ui.options;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import legacy.bd.framework.ProgressDone;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.options.ResultsViewOptionData;
import legacy.bd.nexus.ui.TrackPanel;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.continuous.SettableView;

@SuppressWarnings("serial")
public class TrackSelectionDialog extends JDialog {
 
  /**
   * Stays false on Cancel or window close, so no tracks are changed in those cases.
   */
  private boolean approved;
  ResultsViewOptionPane optPane;
  ResultsViewOptionData options;
  
  public void modifyTracks(final TrackPanel trackPanel) {
    setSize(DialogUtil.getHeightRelativeScreenSize(0.6, 0.6));
    DialogUtil.center(getOwner(), this);
    setModal(true);
    // Because the dialog is modal, this call returns only after the dialog has been disposed, so
    // approved is settled by the next line.
    setVisible(true);
    
    if (approved) {
      // Probe types and custom tracks are merged into one list so a single check decides whether
      // any mapping must be loaded.
      ArrayList<String> selTracks = new ArrayList<String>();
      selTracks.addAll(Arrays.asList(options.getSelectedProbeTypes()));
      selTracks.addAll(Arrays.asList(options.getSelectedCustomTracks()));
      if (Organism.current().probeMappingManager().loadingNeeded(selTracks)) {
        loadNeededTracks(trackPanel);
      } else {
        applyTracks(trackPanel);
      }
    }
	}
  
  private void loadNeededTracks(final TrackPanel trackPanel) {
    final BdSwingxWorker worker = new BdSwingxWorker(getOwner(), true) {
  
      protected Object compute(ProgressDone progress) {
        Organism.current().probeMappingManager().loadProbeMappings(progress);
        return null;
      }
  
      // Runs after the mappings have loaded; the tracks are rebuilt only when loading was not
      // cancelled, otherwise the panel keeps its old tracks.
      protected void finishUp(boolean cancelled) {
        if (!cancelled) {
          applyTracks(trackPanel);
        }
      }
    };
    worker.start(false);
  }
  
  private void applyTracks(final TrackPanel trackPanel) {
    SettableView origView = trackPanel.getView();
    // The global x range is captured before the tracks are rebuilt so it can be restored
    // afterwards. For example, a rectangle at x 1000 with width 500 restores the range 1000 to
    // 1500.
    Rectangle2D origRect = origView.globalRect();
    double x0 = origRect.getX();
    double x1 = origRect.getWidth() + x0;
    trackPanel.removeTracks();
    trackPanel.setUpTracks(options);
    origView.setGlobalXRange(x0, x1);
    // Revalidation is queued on the event thread so the rebuilt track components are laid out
    // after this method returns.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        trackPanel.revalidate();
      }
    });
  }

	public TrackSelectionDialog(Window parent, ResultsViewOptionData opt) {
		// create dialog
		super(parent, "Select Tracks");
    options = opt;
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));	
		optPane = new ResultsViewOptionPane(Organism.current(), opt, true);
		optPane.setBorder(BorderFactory.createEmptyBorder());
		mainPanel.add(new JScrollPane(optPane));  
		mainPanel.add(Box.createVerticalStrut(5));

		// Apply action
		AbstractAction applyAction = new AbstractAction("Apply") {
			public void actionPerformed(ActionEvent e) {
				approved = optPane.updateModel();
				dispose();
			}
		};
		
		// cancel action
		AbstractAction cancelAction = new AbstractAction("Cancel") {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};

		// actions panel
		mainPanel.add(UIUtil.createActionPanel(new Action[]{applyAction, cancelAction},
				true, 20));

		add(mainPanel, BorderLayout.CENTER);
  }
}
