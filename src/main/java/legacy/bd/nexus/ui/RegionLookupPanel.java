/*
 * Horizontal search bar that finds chromosome regions from typed text and hands the chosen region
 * to a subclass. Pressing Enter in the field and clicking Find run the same listener, which
 * searches within the scope returned by getChromosome(). No match brings up a message dialog, a
 * single match goes straight to setPosition, and several matches are offered in a popup whose
 * items each call setPosition.
 */
package legacy.bd.nexus.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.nexus.data.Organism;

public abstract class RegionLookupPanel extends JPanel{
	private RegionSearch regionSearcher;
	protected Organism organism;
    private ActionListener search;
    private JTextField regionLookupField;

	public RegionLookupPanel(Organism organism) {
		this.organism = organism;
        initComponents();
    }
	private void initComponents() {			
		 setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		 regionLookupField = new JTextField();
		 JButton findButton = new JButton("Find");
		 search = new ActionListener() { public void actionPerformed(ActionEvent e) {
                        String val = regionLookupField.getText().trim();
                        // The searcher is built on the first search and reused after that.
                        if (regionSearcher == null) regionSearcher = new RegionSearch(organism);
                        ChromosomeRegion[] regions = regionSearcher.getAnyMatchingRegion(getChromosome(), val);
                        if (regions == null || regions.length == 0) displayError(val + " not found");
                        else {
                            if (regions.length == 1) {
                                setPosition(regions[0].chromName(), regions[0].start(), regions[0].end());
                            } else {
                                JPopupMenu popup = new JPopupMenu();
                                for (ChromosomeRegion region: regions) {
                                    popup.add(new ChromosomeRegionDisplayAction(region.toString(), region));
                                }
                                // The popup sits 25 pixels below the field's location, matching
                                // the field's 25 pixel height.
                                popup.show(regionLookupField, regionLookupField.getLocation().x, regionLookupField.getLocation().y +25);
                            }
                        }
                    }}; 
		 regionLookupField.addActionListener(search);
		 findButton.addActionListener(search);
		 add(new JLabel("   Search: "));  		
		 // Height is fixed at 25 while the maximum width is large, so BoxLayout stretches the
		 // field only horizontally.
		 regionLookupField.setPreferredSize(new Dimension(100, 25));
		 regionLookupField.setMinimumSize(new Dimension(50, 25));
		 regionLookupField.setMaximumSize(new Dimension(20000, 25));
		 add(regionLookupField);			
			
		 add(Box.createHorizontalStrut(5));
		
		 add(findButton);
	     setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));
	}
	/**
	 * Runs a search for val as if the user had typed it and pressed Find; the listener never reads
	 * its event, so it can be given null. A null val does nothing.
	 */
	public void find(String val) {
        if (val == null) return;
		regionLookupField.setText(val);
		search.actionPerformed(null);
	}

	 private class ChromosomeRegionDisplayAction extends AbstractAction {
        ChromosomeRegion region;
        private ChromosomeRegionDisplayAction(String name, ChromosomeRegion region) {
            super(name);
            this.region = region;
        }
        public void actionPerformed(ActionEvent evt) {
            setPosition(region.chromName(), region.start(), region.end());
        }
    }


	    private void displayError(String error) {
        // Uses the top-level window as the dialog's parent.
        if (error != null) JOptionPane.showMessageDialog((JFrame) getTopLevelAncestor(), error);
    }

    /**
     * Message text for an end position past the chromosome's maxEnd, naming the chromosome and its
     * maxEnd.
     */
    protected String getBoundsInfo(ChromosomeInfo info) {
        return "Base pair end is beyond end of the chromosome.\n" + "The end of " + info.name + " is " + info.maxEnd;
    }

 /**
  * Receives the chosen match's chromosome name, start and end.
  */
 protected abstract void setPosition(String chromName, double start, double end);
 protected abstract String getChromosome();
}
