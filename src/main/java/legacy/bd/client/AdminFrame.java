/*
 * Swing administration window with a row of three hyperlinks (virtual disks, users, groups) above
 * a CardLayout panel. Each link first asks ClientUserInstance.getAdmin for an admin user and does
 * nothing if it gets null. On the first successful click it builds the matching panel with that
 * user and adds it as a card. On every click it shows that card and highlights its link in light
 * blue. main sets the look and feel, shows the frame and registers a shutdown hook that closes
 * NexusDBClient.
 */
package legacy.bd.client;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import legacy.bd.client.ui.GroupPanel;
import legacy.bd.client.ui.UserPanel;
import legacy.bd.client.ui.VirtualDiskPanel;
import legacy.bd.net.User;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.ResourceLoader;
import legacy.bd.util.CompletionException;
import legacy.bd.util.SystemUtil;

import org.jdesktop.swingx.JXHyperlink;

/**
 * The Admin frame containing panels for UserAdmin and GroupManagement
 */
public class AdminFrame extends JFrame {

    private JPanel mainPanel;
    /**
     * Overwritten on every link click; a panel already built keeps the user it was created with.
     */
    private User user;
    /**
     * The three panels are created lazily and stay null until their link is first clicked with an
     * admin user.
     */
    private UserPanel userPanel;
    private GroupPanel groupPanel;
    private VirtualDiskPanel diskPanel;
    private JXHyperlink manageUsersLink;
    private JXHyperlink manageGroupsLink;
    private JXHyperlink manageDisksLink;

    /**
     * Selectors passed to setSelectedColor; they only pick which link is highlighted.
     */
    private static final int USERS = 0;
    private static final int GROUPS = 1;
    private static final int DISKS = 2;
    
    /**
     * Highlight for the link whose card is showing; unselected links are white.
     */
    private Color LIGHT_BLUE = new Color (213, 213, 255);


    public AdminFrame() {
        initComponents();
    }

    private void initComponents() {

        JPanel linkPanel = new JPanel();
        
        // Left margin of 10 pixels before the first link.
        linkPanel.add(Box.createRigidArea(new Dimension(10, 1)));
        linkPanel.setBackground(Color.white);
        linkPanel.setLayout(new BoxLayout(linkPanel, BoxLayout.X_AXIS));
        
        manageDisksLink = new JXHyperlink(new AbstractAction("Manage Virtual Disks") {
            public void actionPerformed(ActionEvent e) {

                // Asked again on each click, not once per frame.
                user = ClientUserInstance.getAdmin(AdminFrame.this);
                if(user == null){
                    return;
                }

                // If the constructor throws, diskPanel stays null so the next click tries again;
                // the IOException is wrapped because actionPerformed cannot throw checked
                // exceptions.
                if (diskPanel == null) {
                    try {
                        diskPanel = new VirtualDiskPanel(AdminFrame.this, user);
                        // The card name must match the one passed to show below, otherwise
                        // CardLayout shows nothing new.
                        mainPanel.add("Manage Disks", diskPanel);
                    }
                    catch (IOException ex) {
                        throw new CompletionException(ex);
                    }
                }

                ( (CardLayout) mainPanel.getLayout()).show(mainPanel, "Manage Disks");
                mainPanel.validate();
                setSelectedColor(DISKS);

            }
        });


        // Text sits under the icon, centred horizontally.
        manageDisksLink.setVerticalTextPosition(SwingConstants.BOTTOM);
        manageDisksLink.setHorizontalTextPosition(SwingConstants.CENTER);
        manageDisksLink.setIcon(new ImageIcon(ResourceLoader.loadImageAbsolute("bd/resources/virtual_storage.gif")));
        manageDisksLink.setUnclickedColor(Color.BLACK);
        linkPanel.add(manageDisksLink);
        linkPanel.add(Box.createHorizontalStrut(10));

        manageUsersLink = new JXHyperlink(new AbstractAction("Manage Users") {
            public void actionPerformed(ActionEvent e) {

                user = ClientUserInstance.getAdmin(AdminFrame.this);
                if(user == null){
                    return;
                }

                if (userPanel==null) {
                    try{
                        userPanel = new UserPanel(AdminFrame.this, user);
                        mainPanel.add("Manage Users", userPanel);
                    }
                    catch (IOException ex) {
                        throw new CompletionException(ex);
                    }
                }

                ( (CardLayout) mainPanel.getLayout()).show(mainPanel, "Manage Users");
                mainPanel.validate();
                setSelectedColor(USERS);

            }
        });


        manageUsersLink.setVerticalTextPosition(SwingConstants.BOTTOM);
        manageUsersLink.setHorizontalTextPosition(SwingConstants.CENTER);
        manageUsersLink.setIcon(new ImageIcon(ResourceLoader.loadImageAbsolute("bd/resources/user.gif")));
        manageUsersLink.setUnclickedColor(Color.BLACK);
        linkPanel.add(manageUsersLink);
        linkPanel.add(Box.createHorizontalStrut(10));

        manageGroupsLink = new JXHyperlink(new AbstractAction("Manage Groups") {
            public void actionPerformed(ActionEvent e) {

                user = ClientUserInstance.getAdmin(AdminFrame.this);
                if(user == null){
                    return;
                }

                if (groupPanel==null) {
                    try {
                        groupPanel = new GroupPanel(AdminFrame.this, user);
                        mainPanel.add("Manage Groups", groupPanel);
                    }
                    catch (IOException ex) {
                        throw new CompletionException(ex);
                    }
                }

                ( (CardLayout) mainPanel.getLayout()).show(mainPanel, "Manage Groups");
                mainPanel.validate();
                setSelectedColor(GROUPS);

            }
        });

        manageGroupsLink.setVerticalTextPosition(SwingConstants.BOTTOM);
        manageGroupsLink.setHorizontalTextPosition(SwingConstants.CENTER);
        manageGroupsLink.setIcon(new ImageIcon(ResourceLoader.loadImageAbsolute("bd/resources/group.gif")));
        manageGroupsLink.setUnclickedColor(Color.BLACK);
        linkPanel.add(manageGroupsLink);

        // Links must be opaque for their background colour, used as the selection highlight, to be
        // painted.
        manageUsersLink.setOpaque(true);
        manageGroupsLink.setOpaque(true);
        manageDisksLink.setOpaque(true);
        
        manageUsersLink.setBackground(Color.WHITE);
        manageGroupsLink.setBackground(Color.WHITE);
        manageDisksLink.setBackground(Color.WHITE);


        getContentPane().add(linkPanel, BorderLayout.NORTH);

        // mainPanel is created after the link actions, which works because they only read it when
        // clicked.
        mainPanel = new JPanel();
        mainPanel.setLayout(new CardLayout());
        getContentPane().add(mainPanel);
    }
    
    /**
     * Paints exactly one link light blue and the other two white; a value other than the three
     * selectors changes nothing.
     */
    private void setSelectedColor(int option){
    	if (option==USERS){
    		manageUsersLink.setBackground(LIGHT_BLUE);
    		manageGroupsLink.setBackground(Color.WHITE);
    		manageDisksLink.setBackground(Color.WHITE);
    	}
    	else if (option==GROUPS){
    		manageUsersLink.setBackground(Color.WHITE);
    		manageGroupsLink.setBackground(LIGHT_BLUE);
    		manageDisksLink.setBackground(Color.WHITE);
    	}
    	else if (option==DISKS){
    		manageUsersLink.setBackground(Color.WHITE);
    		manageGroupsLink.setBackground(Color.WHITE);
    		manageDisksLink.setBackground(LIGHT_BLUE);   		
    	}
    	
    }
    

    public static void main(String args[]) {
        // Set before any component is created so the whole frame uses it.
        setLookAndFeel();

        AdminFrame frame = new AdminFrame();
        frame.setTitle("Nexus DB Administration");
        frame.setIconImage(ResourceLoader.loadImageAbsolute("bd/resources/nexus_32.gif"));
        // Closing the window exits the JVM, which runs the shutdown hook below.
        frame.setDefaultCloseOperation(EXIT_ON_CLOSE);
        frame.setSize(DialogUtil.getHeightRelativeScreenSize(.75, .5));
        frame.setLocation(DialogUtil.getCenteredDialogLocation(frame));
        frame.setVisible(true);

        // The hook runs on any JVM exit, including the EXIT_ON_CLOSE path, so the client is closed
        // there too.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                NexusDBClient.close();
            }
        });
    }
    /**
     * Mac OS X 10.4 gets the Metal look, other Mac versions keep the default, and all other
     * platforms use the system look; any failure is printed and the default look stays.
     */
    private static void setLookAndFeel() {
        try {
            if (SystemUtil.isMacPlatform()) {
                String osVersion = System.getProperty("os.version");
                if (osVersion.startsWith("10.4")) {
                    UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
                }
            } else{
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

}
