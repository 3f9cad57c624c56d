/*
 * Edits a group's name, description, access level and, optionally, a read-only leader name in one
 * form. The constructor flag decides once whether the leader row is built. The three access radio
 * buttons share a ButtonGroup and all report to this panel's actionPerformed, which rewrites the
 * read-only description field to match the selected level. Callers fill the form with the setters,
 * read it back with the getters, and use enableUI to lock the name and the access choice.
 */
package legacy.bd.client.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import legacy.bd.net.Group;
import net.miginfocom.swing.MigLayout;

public class BasicGroupEditorPanel extends JPanel
implements ActionListener {

    private JTextField nameField;
    private JTextArea descArea;
    /**
     * Created only when the panel is built with showGroupLeaderField true and null otherwise, so
     * the leader getter and setter depend on that mode.
     */
    private JTextField ownerField;
    private JRadioButton anyRB;
    private JRadioButton restrictedRB;
    private JRadioButton privateRB;
    private JTextField accessDescField;
    private boolean showGroupLeaderField;

    public BasicGroupEditorPanel(){
        this(false);
    }

    public BasicGroupEditorPanel(boolean showGroupLeaderField){
        this.showGroupLeaderField = showGroupLeaderField;
        initComponents();
    }

    private void initComponents(){
        // Two columns: labels at their natural width, then inputs that fill and grow; "wrap" ends
        // each row.
        setLayout(new MigLayout("", "[]5[fill,grow]", "[]10[]"));
        add(new JLabel("Group Name"));
        nameField = new JTextField();
        add(nameField,"grow, wrap");
        if (showGroupLeaderField){
            add(new JLabel("Group Leader"));
            ownerField = new JTextField();
            ownerField.setEditable(false);
            add(ownerField, "grow, wrap");
        }
        add(new JLabel("Description"), "top");
        descArea = new JTextArea(100,10);
        add(new JScrollPane(descArea), "grow,wrap");
        JPanel accessPanel = new JPanel();
        accessPanel.setBorder(BorderFactory.createTitledBorder("Access Level"));
        accessPanel.setLayout(new MigLayout("", "[grow]5[grow]", "[]10[]"));
        // The ButtonGroup keeps at most one access level selected; Restricted is preselected below
        // as the default.
        ButtonGroup bg = new ButtonGroup();
        anyRB = new JRadioButton("Anyone can join");
        anyRB.addActionListener(this);
        bg.add(anyRB);
        restrictedRB = new JRadioButton("Restricted Access");
        restrictedRB.addActionListener(this);
        bg.add(restrictedRB);
        privateRB = new JRadioButton("Private");
        privateRB.addActionListener(this);
        bg.add(privateRB);
        restrictedRB.setSelected(true);
        accessPanel.add(anyRB);
        accessPanel.add(restrictedRB);
        accessPanel.add(privateRB, "wrap");
        accessDescField = new JTextField();
        accessDescField.setEditable(false);
        accessPanel.add(accessDescField, "grow,span 3");
        add(accessPanel, "grow, span");
        // Must run after accessDescField exists; setSelected above fires no ActionEvent, so the
        // default level's text has to be set here.
        updateAccessLevelDesc();
    }

    public String getGroupName(){
        return nameField.getText();
    }

    public void setGroupName(String name){
        nameField.setText(name);
    }

    public String getDescription(){
        return descArea.getText();
    }

    public void setDescription(String desc){
        descArea.setText(desc);
    }

    // Access levels: 0 = anyone can join, 1 = restricted, 2 = private
    public int getAccessLevel(){
        // Checks Restricted, then Private, and otherwise falls back to Anyone, so a state with no
        // button selected also reads as Anyone.
        if (restrictedRB.isSelected()){
            return Group.RESTRICTED;
        }
        if (privateRB.isSelected()){
            return Group.PRIVATE;
        }
        return Group.ANYONE;
    }

    /**
     * Uses setSelected, which also works on the disabled buttons of an existing group, and then
     * refreshes the description. Values outside 0 to 2 leave the selection unchanged.
     */
    public void setAccessLevel(int value){
        if (value == Group.ANYONE){
            anyRB.setSelected(true);
        }else if (value == Group.RESTRICTED){
            restrictedRB.setSelected(true);
        } else if (value == Group.PRIVATE){
            privateRB.setSelected(true);
        }
        // The explicit refresh is needed because setSelected does not notify the ActionListener.
        updateAccessLevelDesc();
    }

    /**
     * Only the name field and the radio buttons are toggled; the description stays editable and
     * the leader field stays read-only either way.
     */
    public void enableUI(boolean value){
        nameField.setEditable(value);
        anyRB.setEnabled(value);
        restrictedRB.setEnabled(value);
        privateRB.setEnabled(value);
    }

    public void clear(){
        nameField.setText(null);
        if (ownerField!=null){
            ownerField.setText(null);
        }
        descArea.setText(null);
        // doClick, unlike setSelected, fires an ActionEvent, so the description is refreshed
        // through actionPerformed.
        restrictedRB.doClick();
    }

    public void actionPerformed(ActionEvent e) {
        updateAccessLevelDesc();
    }

    /**
     * Maps the current level to its explanation; a level matching none of the three constants
     * leaves the field empty.
     */
    private void updateAccessLevelDesc(){
        int accessLevel = getAccessLevel();
        String accessDesc = "";
        if (accessLevel == Group.RESTRICTED){
            accessDesc = "The group owner will have to authorize anyone who wants to join the group.";
        }else if (accessLevel == Group.PRIVATE){
            accessDesc = "The group will not be visible to users and can be joined only by invitation of the group owner.";
        }else if (accessLevel == Group.ANYONE){
            accessDesc = "Any Nexus DB user may join the group.";
        }
        accessDescField.setText(accessDesc);
    }

    /**
     * Precondition: the panel was built with the leader field, since ownerField is null otherwise.
     */
    public String getGroupLeaderName(){
        return ownerField.getText();
    }

    public void setGroupLeaderName(String name){
        ownerField.setText(name);
    }
}
