/*
 * Vertical panel that can print itself or save itself as an image, with a caption that appears
 * only during those operations. The caption lives in a footage label that exists only after
 * createFootageLabel or addFootageLabel runs; until then, printing and saving work without it. The
 * text is set just before output and cleared afterwards, so the label stays blank on screen.
 */
package legacy.bd.nexus.ui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import legacy.bd.nexcommon.ui.SaveImageButton;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.ui.ComponentPrintable;

public class PrintablePanel extends JPanel {
    private String footageTxt; //text shown in the footage label while printing or saving an image.
    private JLabel footageLabel;

    public PrintablePanel(String footage) {
	setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
	footageTxt = footage;
    }


    public void printComponent(Graphics g) {
        //paints nothing of its own when printing.
    }

    public Box createFootageLabel() {
	Box result = Box.createVerticalBox();
	result.add(Box.createVerticalStrut(5));
	footageLabel = new JLabel("");
	footageLabel.setOpaque(true);
	footageLabel.setBackground(getBackground());
	Font oldFont = footageLabel.getFont();
	// Scales the font size by 1.3, so a 12-point font becomes 15.6.
	footageLabel.setFont(oldFont.deriveFont(1.3f*oldFont.getSize()));
	footageLabel.setHorizontalTextPosition(SwingConstants.LEFT);
	footageLabel.setHorizontalAlignment(SwingConstants.LEFT);
	Box lb = Box.createHorizontalBox();
	lb.add(Box.createRigidArea(new Dimension(5,5)));
	lb.add(footageLabel);
	lb.add(Box.createHorizontalGlue());
	result.add(lb);
	result.add(Box.createVerticalStrut(5));
	return result;
    }

    public void addFootageLabel() {
	add(createFootageLabel());
    }

    public void setFootage(String txt) {
	footageTxt = txt;
    }


    public void doPrint() {
	if (footageLabel != null) {
	    footageLabel.setText(footageTxt);
	}

	// Printing is deferred to a later event-queue turn, after the label text has been set. The
	// label is cleared only once printing returns.
	SwingUtilities.invokeLater(new Runnable() {
	    public void run() {
		ComponentPrintable.printComponent(PrintablePanel.this,true);
		if (footageLabel != null) {
		    footageLabel.setText("");
		}
	    }
	});
    }

    public SaveImageButton saveImageButton() {
	return new SaveImageButton(
		this,
		OptionsData.getInstance().getImageSavingOptions(),
		OptionsData.getInstance()) {
	    protected void doBefore() {
		if (footageLabel != null) {
		    // Trailing spaces pad the caption, and validate lays the panel out again for the
		    // longer text.
		    footageLabel.setText(footageTxt+"      ");
		    validate();
		}
	    }

	    protected void doAfter() {
		if (footageLabel != null) {
		    footageLabel.setText("");
		}
	    }
	};
    }
}
