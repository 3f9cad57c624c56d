/*
 * Shows a vertical column of mutually exclusive radio buttons, one per name, and tracks the chosen
 * name. The selected value given to the constructor preselects the matching button, and each click
 * replaces it with that button's label.
 */
package legacy.bd.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class RadioButtonPanel extends JPanel implements ActionListener {
    private List<String> names;
    private JRadioButton[] buttons;
    private String selected;

    public RadioButtonPanel(List<String> names, String selected) {
        this.names = names;
        this.selected = selected;
        initComponents();
    }
    private void initComponents() {
        
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        buttons = new JRadioButton[names.size()];
        // Starts at -1 because the pre-increment below makes the first index 0.
        int i = -1;
        ButtonGroup group = new javax.swing.ButtonGroup();
        for(String name : names) {
            buttons[++i] = new JRadioButton(name);
            add(buttons[i]);
            buttons[i].addActionListener(this);
            group.add(buttons[i]);
            // If no name equals selected, no button starts selected, yet getSelected still returns
            // the given value until the first click.
            if(name.equals(selected)) {
                buttons[i].setSelected(true);
            }
            add(Box.createRigidArea(new java.awt.Dimension(1, 5)));
        }
    }
    public String getSelected() {
        return selected;
    }

    public void actionPerformed(ActionEvent e)
    {
        selected = ((JRadioButton)e.getSource()).getText();
    }
}
