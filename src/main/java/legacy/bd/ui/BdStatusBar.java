package legacy.bd.ui;

import javax.swing.JLabel;

import org.jdesktop.swingx.JXStatusBar;

/**
 * Status bar with a message label on its left; progress bars and buttons are added after it.
 */
public class BdStatusBar extends JXStatusBar {
    private JLabel label = new JLabel("Ready");

    public BdStatusBar() {
        // FILL lets the label take the spare width, so items added later sit at the right.
        add(label, new JXStatusBar.Constraint(JXStatusBar.Constraint.ResizeBehavior.FILL));
    }

    public void setText(String text) {
        label.setText(text);
    }

    public String getText() {
        return label.getText();
    }
}
