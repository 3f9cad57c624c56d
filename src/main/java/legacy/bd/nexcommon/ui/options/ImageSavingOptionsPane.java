/*
 * Swing panel for editing an ImageSavingOptions: a text field for the resolution, limited to the
 * same bounds, and a radio group holding the four image type choices. The options object is
 * written only when updateModel runs, so the controls can change freely until then.
 */
package legacy.bd.nexcommon.ui.options;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import legacy.bd.nexcommon.ui.AbstractOptionsPanel;
import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.DoubleTextField;

public class ImageSavingOptionsPane extends AbstractOptionsPanel {
    private DoubleTextField resTextField;
    private JRadioButton[] optionButtons;
    private ButtonGroup bg;
    private ImageSavingOptions imageOptions;
    
    public ImageSavingOptionsPane(ImageSavingOptions io) {
        imageOptions = io;
        initComponents();
    }
    
    private void initComponents() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        
        Box hbox = Box.createHorizontalBox();
        hbox.add(new JLabel("Image Resolution"));
        // The field's model takes the current resolution and the shared bounds; setResolution
        // clamps again when the value is saved.
        resTextField = new DoubleTextField(new DoubleModel(imageOptions.getResolution(), ImageSavingOptions.LOWEST_RES, ImageSavingOptions.HIGHEST_RES));
        resTextField.setPreferredSize(new Dimension(100, 25));
        resTextField.setMaximumSize(new Dimension(1000, 25));
        resTextField.setMinimumSize(new Dimension(10, 25));
        hbox.add(Box.createRigidArea(new Dimension(5, 1)));
        hbox.add(resTextField);
        hbox.add(Box.createHorizontalGlue());
        add(hbox);
        
        add(Box.createRigidArea(new Dimension(1, 10)));
        
        hbox = Box.createHorizontalBox();
        hbox.setBorder(BorderFactory.createTitledBorder("Image Type"));
        Box vbox = Box.createVerticalBox();
        bg = new ButtonGroup();
        // Button labels are the type constants themselves, so a button's text is also the value
        // stored as the image type.
        optionButtons = new JRadioButton[4];
        optionButtons[0] = new JRadioButton(ImageSavingOptions.PNG);
        optionButtons[1] = new JRadioButton(ImageSavingOptions.JPEG);
        optionButtons[2] = new JRadioButton(ImageSavingOptions.TIF);
        optionButtons[3] = new JRadioButton(ImageSavingOptions.CTC);
        for (JRadioButton bt : optionButtons) {
            bg.add(bt);
            // Selects the button whose text equals the stored type; if the stored type matches
            // none of them, no button starts selected.
            bt.setSelected(imageOptions.getImageType().equals(bt.getText()));
            vbox.add(bt);
        }
        hbox.add(vbox);
        hbox.add(Box.createHorizontalGlue());
        add(hbox);
        
        add(Box.createVerticalGlue());
    }
    
    private double getResolution() {
        return resTextField.getModel().getValue();
    }
    
    /**
     * The ButtonGroup allows at most one selected button; null comes back when none is selected.
     */
    private String getImageType() {
        for (JRadioButton bt : optionButtons) {
            if (bt.isSelected())
                return bt.getText();
        }
        return null;
    }
    
    /**
     * Copies both values into the options and always returns true, passing a null type through
     * unchanged.
     */
    public boolean updateModel() {
        imageOptions.setResolution(getResolution());
        imageOptions.setImageType(getImageType());
        return true;
    }
    
    public String getTitle() {
        return "Image Saving Options";
    }
}
