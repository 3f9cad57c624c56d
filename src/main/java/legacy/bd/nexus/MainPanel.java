/*
 * Shows the start screen: a wallpaper image with clickable areas for a new project, opening a
 * project, database login and help and web links, or any other component put in its place. Mouse
 * events from the wallpaper go through a chain of hit tests on fixed rectangles, with x measured
 * from the left edge and y from the panel's bottom edge, so the areas keep their distance from the
 * bottom when the panel is resized. mouseMoved shows a hand cursor over an area, and mouseClicked
 * performs that area's action through the project initiator or BrowserControl.
 */
package legacy.bd.nexus;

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
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.nexus.ui.loader.DBProjectInitiator;
import legacy.bd.ui.BrowserControl;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.WallpaperPanel;

public class MainPanel extends JPanel implements MouseListener, 
												MouseMotionListener {

    /**
     * The panel's only child, replaced whole by setUpInitialView and setComponent.
     */
    private JComponent component;
    /**
     * Null until setProjectInitiator is called; a click on the new, open or login area before then
     * throws NullPointerException.
     */
    private DBProjectInitiator projectInitiator;
        
    public MainPanel() {
        initComponents();
    }
    
    public void setProjectInitiator(DBProjectInitiator pi) {
        projectInitiator = pi;
    }
    
    private void initComponents() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setUpInitialView();
    }
        
    /**
     * Mouse listeners are attached only to the wallpaper, so a component installed through
     * setComponent has no clickable areas. If the image cannot be read, the stack trace is printed
     * and the panel is left with no child.
     */
    public void setUpInitialView(){
        if (component != null)
            remove(component);

	try{
        BufferedImage image = ImageIO.read(ClassLoader.getSystemResource(AppInfo.startPanelImgUrl()));        
        component = new WallpaperPanel(image, 2);
        add(component);
        component.setBackground(AppInfo.wallpaperBackground());        
        component.addMouseListener(this);
        component.addMouseMotionListener(this);
        validate();
        repaint();
        }catch(IOException ex){
        ex.printStackTrace();
        }
    }

    /**
     * The validate and repaint calls are needed after swapping the child so that the layout is
     * recomputed and the old one is no longer drawn.
     */
    public void setComponent(JComponent comp) {
        if (component != null)
            remove(component);
        component = comp;
        add(component);
        validate();
        repaint();
    }

    
    public void showClip() {
        JLabel label = new JLabel(UIUtil.loadAnimation());
        // BoxLayout does not stretch a child past its maximum size, so the large maximum lets the
        // animation label fill the panel.
        label.setMaximumSize(new Dimension(5000, 5000));
        setComponent(label);
    }
    
    /**
     * to handle click event and see where in panel was mouse pointed
     */   
    public void mouseClicked(MouseEvent evt) {

		// x and y are in the event source's coordinates, while the height comes from this panel.
		// The first matching area wins, and each area runs only its own action.
		if ( isOverNewLink(evt) ) {
				projectInitiator.createNewProject();
		}else if ( isOverOpenLink(evt) ) {
				projectInitiator.openProject();
		}else if ( isOverLoginDBLink(evt) ) {
				projectInitiator.loginToDB();        
		}else if (isOverQuickStartLink (evt) ){
				BrowserControl.displayURL( AppInfo.appQuickStartGuide() );                    
		}else if ( isOverUserManualLink(evt) ) {
				BrowserControl.displayURL(AppInfo.getInstance().getUserManual());
		}else if ( isOverBdiLink (evt)  ) {
				BrowserControl.displayURL("http://www.examplegen.example");		
		}else if (isCustomerForumLink(evt)) {
				BrowserControl.displayURL("http://www.examplegen.example/index/siteforum-app");		
		}
		// Reset after every click, so the hand cursor only comes back on the next mouse move.
		setCursor( Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR) );
    }        

    public void mousePressed(MouseEvent evt) {
    }
    public void mouseReleased(MouseEvent evt) {
    }
    public void mouseExited(MouseEvent evt) {
    }
    public void mouseDragged(MouseEvent evt) {
    }
    public void mouseEntered(MouseEvent evt) {
    }

    /**
     * Every area gives the same hand cursor, and any point outside the areas returns the default
     * cursor.
     */
    public void mouseMoved(MouseEvent evt) {

		if (isOverNewLink(evt) ) {
			setCursor( Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) );
		}else if ( isOverOpenLink(evt) ) {                
			setCursor( Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) );	
		}else if ( isOverLoginDBLink(evt) ) {
			setCursor( Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) );			
		}else if ( isOverQuickStartLink(evt) ) {
			setCursor( Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) );			
		}else if ( isOverUserManualLink(evt)) {
			setCursor( Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) );              
		}else if ( isOverBdiLink(evt) ){         
			setCursor( Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) );                        
		}else if (isCustomerForumLink(evt)) {
			setCursor( Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) );
		}else{   
			setCursor( Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR) );
		}         
    }
    
    private boolean isOverNewLink(MouseEvent evt) {

		int xpos = evt.getX();
		int ypos = evt.getY();
		// Bounds are strict. With a panel 800 pixels high, this area covers x 51 to 399 and y 226
		// to 424, a band 200 pixels high that starts 575 pixels above the bottom.
		Dimension d = getSize();
		if ( xpos > 50 && xpos < 400 && ypos > d.getHeight()-575 
			&& ypos < (d.getHeight()-375) ) {
			return true;
		}
		return false;
    }

    private boolean isOverOpenLink(MouseEvent evt) {

		int xpos = evt.getX();
		int ypos = evt.getY();
		Dimension d = getSize();
		// Same vertical band as the new-project area, placed to its right at x 476 to 824.
		if ( xpos > 475 && xpos < 825 && ypos > d.getHeight()-575  
				&& ypos < (d.getHeight()-375) ) {
				return true;
		}               
     
		return false;
    }

    private boolean isOverLoginDBLink(MouseEvent evt) {

		// Active only when both capability checks pass; otherwise it never matches, so it neither
		// changes the cursor nor reacts to clicks.
		if (CapabilityManager.isDiscoveryEdition() && CapabilityManager.isDB()) {
			int xpos = evt.getX();
			int ypos = evt.getY();
			Dimension d = getSize();

			// This band lies directly below the new and open band, so it does not overlap them.
			if (xpos > 275 && xpos < 625 && ypos > d.getHeight()-375 && ypos < (d.getHeight()-175)) {
				return true;
			}
			return false;
        }else
			return false;
    }

    private boolean isOverQuickStartLink(MouseEvent evt) {

		int xpos = evt.getX();
		int ypos = evt.getY();
		Dimension d = getSize();
		// The four bottom links share the last 125 pixels; with a height of 800 that is y 676 to
		// 799, and each has its own x range.
		if (xpos > 275 && xpos < 425 && ypos > d.getHeight()-125  && ypos < d.getHeight()-0) {
				return true;
		} 

		return false;
    }
 
    private boolean isOverUserManualLink(MouseEvent evt) {

		int xpos = evt.getX();
		int ypos = evt.getY();
		Dimension d = getSize();					
		// The x range 456 to 579 sits between the quick-start and forum areas and touches neither.
		if (xpos > 455 && xpos < 580 && ypos > d.getHeight()-125  && ypos < d.getHeight()-0) {
				return true;
		} 
		
		return false;

    }

    private boolean isCustomerForumLink(MouseEvent evt){

		int xpos = evt.getX();
		int ypos = evt.getY();
		Dimension d = getSize();
		// The x range 621 to 754 lies left of the last bottom link.
		if ( xpos > 620 && xpos < 755 && ypos > d.getHeight()-125  && ypos < d.getHeight()-0) {
				return true;
		} 

		return false;
    }
    
    private boolean isOverBdiLink(MouseEvent evt) {
                
		int xpos = evt.getX();
		int ypos = evt.getY();
		Dimension d = getSize();
		// The rightmost bottom area, x 776 to 949.
		if ( xpos > 775 && xpos < 950 && ypos > d.getHeight()-125  && ypos < d.getHeight()-0) {
				return true;
		} 
	
		return false;	
	}

}
