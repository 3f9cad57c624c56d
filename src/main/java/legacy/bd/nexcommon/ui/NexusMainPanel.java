/*
 * Start-screen panel that shows a wallpaper image and treats fixed rectangles of it as clickable
 * links for new project, open project, an optional third action, help documents and web pages.
 * Mouse moves switch to a hand cursor over any region. Clicks either go to the ProjectInitiator or
 * open a page in the browser. The wallpaper can be swapped for any component or a loading
 * animation, but only the wallpaper gets this panel's mouse listeners, so the links work only
 * while it is shown.
 */
package legacy.bd.nexcommon.ui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import legacy.bd.framework.AppInfo;
import legacy.bd.ui.BrowserControl;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.WallpaperPanel;

public class NexusMainPanel extends JPanel implements MouseListener, MouseMotionListener {

    private JComponent component;
    private ProjectInitiator projectSpace;
    /**
     * When true, the new-project region ignores both hover and click.
     */
    private boolean maskNewProjectAction;
    /**
     * False until setEnableThridLink(true); while false the third region never matches.
     */
    private boolean enableThridLink;


    public NexusMainPanel(boolean maskNewProjectAction) {
        this.maskNewProjectAction = maskNewProjectAction;
        initComponents();
    }

    public NexusMainPanel() {
        this(false);
    }

    /**
     * Must be set before a click lands on the new, open or third region, since mouseClicked calls
     * it without a null check.
     */
    public void setProjectInitiator(ProjectInitiator projectInitiator) {
        this.projectSpace = projectInitiator;
    }

    private void initComponents() {
    	setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    	showInitImage();
    }

    /**
     * Each call removes the current component and adds a freshly loaded wallpaper with this
     * panel's listeners; if reading the image fails, the stack trace is printed and no wallpaper
     * is added.
     */
    public void showInitImage() {
    	if(component != null)
    		remove(component);
    	try {
    		BufferedImage image = ImageIO.read(
    				ClassLoader.getSystemResource(AppInfo.startPanelImgUrl()));
    		// 2 is the wallpaper placement mode
    		component = new WallpaperPanel(image, 2);
    		add(component);
    		component.setBackground(AppInfo.wallpaperBackground());
    		component.addMouseListener(this);
    		component.addMouseMotionListener(this);
    	} catch(IOException ex) {
    		ex.printStackTrace();
    	}
    }

    /**
     * validate and repaint make the layout pick up the swapped child at once.
     */
    public void setComponent(JComponent comp) {
    	if(component != null)
    		remove(component);
    	add(component = comp);
    	validate();
    	repaint();
    }

    public void showClip() {
    	JLabel label = new JLabel(UIUtil.loadAnimation());
    	// The large maximum size lets BoxLayout stretch the animation label to fill the panel
    	// instead of keeping it at its preferred size.
    	label.setMaximumSize(new Dimension(5000, 5000));
    	setComponent(label);
    }

    /**
     * Regions are tested in this order and the first match wins; the cursor is reset to default
     * afterwards even when nothing matched.
     */
    public void mouseClicked(MouseEvent evt) {
        if(isOverNewLink(evt)) {
            projectSpace.createNewProject();
        } else if(isOverOpenLink(evt)) {
            projectSpace.openProject();
        } else if (isOverThirdLink(evt)) {
            projectSpace.customOperation();
        } else if(isOverQuickStartLink(evt)) {
            BrowserControl.displayURL(AppInfo.appQuickStartGuide());
        } else if(isOverUserManualLink(evt)) {
            BrowserControl.displayURL(AppInfo.getInstance().getUserManual());
        } else if(isOverBdiLink(evt)) {
            BrowserControl.displayURL("http://www.vendor.example");
        } else if(isCustomerForumLink(evt)) {
			BrowserControl.displayURL("http://www.vendor.example/index/siteforum-app");
		}

    	setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }


    public void mousePressed(MouseEvent evt) { }

    public void mouseReleased(MouseEvent evt) { }

    public void mouseExited(MouseEvent evt) { }


    public void mouseDragged(MouseEvent evt) { }

    public void mouseEntered(MouseEvent evt) { }

    /**
     * Uses the same region tests as mouseClicked; the cursor is set on this panel, not on the
     * wallpaper component that fired the event.
     */
    public void mouseMoved(MouseEvent evt) {
    	if(isOverNewLink(evt)) {
    		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    	} else if(isOverOpenLink(evt)) {
    		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    	} else if(isOverThirdLink(evt)) {
    		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    	}  else if(isOverQuickStartLink(evt)) {
    		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    	} else if(isOverUserManualLink(evt)) {
    		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    	} else if(isOverBdiLink(evt)) {
    		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    	} else if(isCustomerForumLink(evt)) {
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		} else {
    		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

    /**
     * Regions are measured from the bottom edge: x is used as is and y relative to the panel
     * height. With a height of 800, the new-project region is x between 50 and 400 and y between
     * 225 and 425, with exclusive bounds.
     */
    private boolean isOverNewLink(MouseEvent evt) {
        if(maskNewProjectAction)
            return false;
        else {
            int xpos = evt.getX();
            int ypos = evt.getY();

            // The event's coordinates are relative to the wallpaper component that fired it, while
            // the height used here is this panel's.
            Dimension d = getSize();
            if(xpos > 50 && xpos < 400 && ypos > d.getHeight() - 575 && ypos < d.getHeight() - 375)
            {
                return true;
            }
            return false;
        }
    }

    private boolean isOverOpenLink(MouseEvent evt) {
        int xpos = evt.getX();
        int ypos = evt.getY();

        Dimension d = getSize();
        if(xpos > 475 && xpos < 825 && ypos > d.getHeight() - 575 && ypos < d.getHeight() - 375)
        {
            return true;
        }
        return false;
    }

    private boolean isOverThirdLink(MouseEvent evt)
    {
        if (enableThridLink)
        {
            int xpos = evt.getX();
            int ypos = evt.getY();

            Dimension d = getSize();
            if(xpos > 275 && xpos < 625 && ypos > d.getHeight() - 285 && ypos < d.getHeight() - 175)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The bottom-strip regions use strict bounds, so a point exactly at x=425 matches neither
     * quick start nor user manual.
     */
    private boolean isOverQuickStartLink(MouseEvent evt) {
        int xpos = evt.getX();
        int ypos = evt.getY();

        Dimension d = getSize();
        if(xpos > 275 && xpos < 425 && ypos > d.getHeight() - 100 && ypos < d.getHeight() - 0)
        {
            return true;
        }
        return false;
    }

    private boolean isOverUserManualLink(MouseEvent evt) {
        int xpos = evt.getX();
        int ypos = evt.getY();

        Dimension d = getSize();
        if(xpos > 425 && xpos < 650 && ypos > d.getHeight() - 100 && ypos < d.getHeight() - 0)
        {
            return true;
        }
        return false;
    }
    private boolean isCustomerForumLink(MouseEvent evt) {
        int xpos = evt.getX();
        int ypos = evt.getY();

        Dimension d = getSize();
        if(xpos > 620 && xpos < 755 && ypos > d.getHeight() - 100 && ypos < d.getHeight() - 0)
        {
            return true;
        }
        return false;
    }

    private boolean isOverBdiLink(MouseEvent evt) {
        int xpos = evt.getX();
        int ypos = evt.getY();

        Dimension d = getSize();
        if(xpos > 775 && xpos < 950 && ypos > d.getHeight() - 100 && ypos < d.getHeight() - 0)
        {
            return true;
        }
        return false;
    }


    public void setEnableThridLink(boolean value)
    {
        enableThridLink = value;
    }


}
