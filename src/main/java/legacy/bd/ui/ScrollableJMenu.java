/*
 * A JMenu that shows at most maxItemsToDisplay of its user-added items at once, between an up
 * arrow item at the top and a down arrow item at the bottom. All added items are kept in
 * vtrScrollableMenuItems, and only the window starting at beginIndexIntoVector is inserted into
 * the menu. Hovering an arrow starts a timer that scrolls one item per tick until the mouse
 * leaves. Opening the popup resizes the window to the screen space below or above the menu.
 */
package legacy.bd.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.Timer;

public class ScrollableJMenu extends JMenu implements MouseListener
{
    /**
     * Component layout: scrollUp stays at index 0, the visible items occupy indices
     * 1..maxItemsToDisplay, and scrollDown follows them. The scroll methods rely on these
     * positions.
     */
    ScrollUpOrDownButtonItem scrollUp, scrollDown;
    Vector<JMenuItem> vtrScrollableMenuItems; // A vector containing the menu items added by the user
    private int maxItemsToDisplay = 10; //No of items to display in the popupMenu without scrolling.
    int beginIndexIntoVector; // Indicates from where to populate the menu items from the vector
    /**
     * Only its length (50) and measured width are used: the length caps item text, and its width
     * in the font decoded from it sets every item's width.
     */
    private String LONG_STR = "01234567890123456789012345678901234567890123456789";
    private int maxTextSize = LONG_STR.length();

    private Timer timer;
    private Object eventSource;
    private int delay = 200; // in milliseconds

    private int strWidth;
    private int itemHeight = 27;


    public ScrollableJMenu(String strMenuTitle) //Constructor
    {
        super();
        setText(strMenuTitle);
        scrollUp = new ScrollUpOrDownButtonItem("up");
        add(scrollUp);
        // The default mouse listeners are stripped, so clicks on the arrow are not handled by
        // them. The menu's own listener then drives the timer, and the item's listener handles the
        // hover highlight.
        removeAllMouseListeners(scrollUp); //Remove all previous mouse listeners frm scrollUp
        scrollUp.addMouseListener(this);
        scrollUp.addMouseListener(scrollUp);
        scrollDown = new ScrollUpOrDownButtonItem("down");
        add(scrollDown);
        removeAllMouseListeners(scrollDown); //Remove all previous mouse listeners frm scrollDown
        scrollDown.addMouseListener(this);
        scrollDown.addMouseListener(scrollDown);
        vtrScrollableMenuItems = new Vector<JMenuItem>();
        beginIndexIntoVector = 0;
        timer = new Timer(delay, taskPerformer);
        setStringWidth(getFontMetrics(Font.decode(LONG_STR)).stringWidth(LONG_STR));
    }

    public void setItemHeigth(int height)
    {
        this.itemHeight = height;
    }


    /**
     * Each tick scrolls one item in the direction of the arrow last entered; any other source is
     * ignored.
     */
    private ActionListener taskPerformer = new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
            if(null != getEventSource() && getEventSource() == scrollUp){
                scrollUpClicked();
            }else if(null != getEventSource() && getEventSource() == scrollDown){
                scrollDownClicked();
            }

        }
    };

    /**
     * Rebuilds the window from the top: every item is removed, the first count items are
     * reinserted at indices 1..count, and scrollDown is enabled if any remain. Example: 15 items
     * with count 10 shows items 0-9 with down enabled.
     */
    public void setMaxItemsToDisplay(int count){
        maxItemsToDisplay = count;
        int i=1;
        scrollDown.enableScroll(false);
        scrollUp.enableScroll(false);
        beginIndexIntoVector = 0;
       for (JMenuItem menuItem : vtrScrollableMenuItems){
            this.remove(menuItem);
            if (i <= maxItemsToDisplay) {
                this.insert(menuItem, i++);
            }else{
                scrollDown.enableScroll(true);
            }
       }
    }

    public void setPopupMenuVisible(boolean b) {
        int y = getLocationOnScreen().y + getHeight();
        Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Space below the menu when it sits in the upper half of the screen, otherwise the space
        // above it. Example: on a 1000-pixel screen with y 300 this is 700, giving 700/27 = 25
        // items at the default height.
        int height = (y < (scrSize.height / 2)) ? scrSize.height - y : y;
        int count = height / itemHeight;
        setMaxItemsToDisplay(count);
        super.setPopupMenuVisible(b);
    }

    /**
     * Items beyond the visible count are only stored. With 10 shown, the 11th goes into the vector
     * and just enables the down arrow. The insert index equals the new size because item n belongs
     * at index n, after scrollUp.
     */
    public void addScrollableItem(JMenuItem jmiMenuItemToAdd) //Method to add new scrollable menuItems
    {
        setPopUpMenuSize(jmiMenuItemToAdd);
        vtrScrollableMenuItems.addElement(jmiMenuItemToAdd);
        if(vtrScrollableMenuItems.size()<=maxItemsToDisplay)
        {
            insert(jmiMenuItemToAdd,vtrScrollableMenuItems.size());
        }
        else //if num. of vector elements > maxItemsToDisplay
        {
            scrollDown.enableScroll(true);
        }
    }

    public void addScrollableSeparator() //Method to add new scrollable Separator
    {
        addScrollableItem(new SeparatorItem());
    }

    /**
     * Text longer than 50 characters is cut to 50, with the full text in the tooltip.
     * Non-separators get a fixed width and itemHeight, so setItemHeigth affects only items added
     * afterwards.
     */
    private void setPopUpMenuSize(JMenuItem menuItem) {
        if(null!= menuItem.getText() && menuItem.getText().length() > maxTextSize){
            menuItem.setToolTipText(menuItem.getText());
            menuItem.setText(menuItem.getText().substring(0, maxTextSize));
        }
        
        if(!(menuItem instanceof SeparatorItem)){
            menuItem.setPreferredSize(new Dimension(getStringWidth(), itemHeight));
            menuItem.setMinimumSize(new Dimension(getStringWidth(), itemHeight));
            menuItem.setMaximumSize(new Dimension(getStringWidth(), itemHeight));
        }
    }

    private void setStringWidth(int width) {
        strWidth = width;
    }

    private int getStringWidth() {
        return strWidth;
    }

    /**
     * Only user items are removed; the arrow items and their enabled states stay as they were.
     */
    public void removeAllScrollableMenuItems() { //Removes all menu items added by the user
        JMenuItem menuItem = null;
        for(Iterator iter = vtrScrollableMenuItems.iterator(); iter.hasNext(); ) {
            menuItem = (JMenuItem) iter.next();
            remove(menuItem);
            iter.remove();
        }
        vtrScrollableMenuItems.clear();
        beginIndexIntoVector = 0;
    }

    public void removeAllMouseListeners(AbstractButton b)
    {
        MouseListener[] allMouseListeners = b.getMouseListeners();
        for(int i=0;i<allMouseListeners.length;i++)
        {
            b.removeMouseListener(allMouseListeners[i]);
        }
    }

    /**
     * Shifts the window up by one: the last visible item, at index maxItemsToDisplay, is removed,
     * and the item before the window is inserted at index 1. Example: with 10 shown, a window of
     * 3..12 becomes 2..11.
     */
    public void scrollUpClicked()
    {
        if(vtrScrollableMenuItems.size() <= maxItemsToDisplay || beginIndexIntoVector==0) //if num. of elements <= maxItemsToDisplay or if all the menuitems till top are in view
        {
            return;
        }
        else
        {
            remove(maxItemsToDisplay);
            insert(vtrScrollableMenuItems.elementAt(--beginIndexIntoVector),1); //Inserting the item at required index
            getPopupMenu().validate();
            getPopupMenu().pack();
            scrollDown.enableScroll(true);
            if(beginIndexIntoVector==0)
            {
                scrollUp.enableScroll(false);
            }
        }
    }

    /**
     * Shifts the window down by one: the top item at index 1 is dropped and item begin+max is
     * added at the bottom. Once the window's end reaches the last item, down is disabled. Example:
     * 15 items, 10 shown, five ticks leave the window at 5..14.
     */
    public void scrollDownClicked()
    {
        if(vtrScrollableMenuItems.size() <= maxItemsToDisplay || ((beginIndexIntoVector)+ maxItemsToDisplay) == vtrScrollableMenuItems.size()) //if num. of elements <= maxItemsToDisplay or if all the menuitems till bottom are in view
        {
            return;
        }
        else
        {
            remove(1);
            // After remove(1) the visible items fill indices 1..max-1, so index max places the new
            // item just above scrollDown.
            insert(vtrScrollableMenuItems.elementAt((beginIndexIntoVector++)+maxItemsToDisplay),maxItemsToDisplay); //Inserting the item at required index
            getPopupMenu().validate();
            getPopupMenu().pack();
            scrollUp.enableScroll(true);
            if((beginIndexIntoVector)+ maxItemsToDisplay == vtrScrollableMenuItems.size())
            {
                scrollDown.enableScroll(false);
            }
        }
    }

    public int getUnderlyingMenuComponentCount() //Returns the count of menu items added by the user
    {
        return vtrScrollableMenuItems.size();
    }

    public JMenuItem getUnderlyingMenuComponent(int i) // Returns a menu item added by the user
    {
        return vtrScrollableMenuItems.get(i);
    }



    class ScrollUpOrDownButtonItem extends JMenuItem implements MouseListener
    {
        String strDirection;
        Polygon directionIndicator;
        boolean blnMouseOver;
        boolean blnEnableScroll;


        public ScrollUpOrDownButtonItem(String strDirection) //Constructor
        {
            this.strDirection = strDirection;
            directionIndicator = new Polygon();
            blnMouseOver = false;
            setPreferredSize(new Dimension(10, 15));
            blnEnableScroll = false;
        }

        public void enableScroll(boolean blnEnableScroll)
        {
            this.blnEnableScroll = blnEnableScroll;
            repaint();
        }

        /**
         * Draws a triangle centred in the item, pointing up or down, reaching 7 px either side of
         * centre and 5 px above and below it. Gray when disabled overrides the red hover colour.
         */
        public void paintComponent(Graphics g) //Overrides the paintComponent method of JMenuItem
        {
            super.paintComponent(g);
            if(blnMouseOver){
                g.setColor(Color.red);
            }
            if(!blnEnableScroll){
                g.setColor(Color.gray);
            }
            directionIndicator.reset();
            if(strDirection.equals("up"))
            {
                directionIndicator.addPoint((int)(getSize().width/2.0-7.0+0.5), (int)(getSize().height/2.0+5.0+0.5));
                directionIndicator.addPoint((int)(getSize().width/2.0+7.0+0.5), (int)(getSize().height/2.0+5.0+0.5));
                directionIndicator.addPoint((int)(getSize().width/2.0+0.0+0.5), (int)(getSize().height/2.0-5.0+0.5));
            }
            else
            {
                directionIndicator.addPoint((int)(getSize().width/2.0-7.0+0.5), (int)(getSize().height/2.0-5.0+0.5));
                directionIndicator.addPoint((int)(getSize().width/2.0+7.0+0.5), (int)(getSize().height/2.0-5.0+0.5));
                directionIndicator.addPoint((int)(getSize().width/2.0+0.0+0.5), (int)(getSize().height/2.0+5.0+0.5));
            }
            g.fillPolygon(directionIndicator);
        }

        public void mouseEntered(MouseEvent me)
        {
            blnMouseOver = true;
            repaint();
        }

        public void mouseExited(MouseEvent me)
        {
            blnMouseOver = false;
            repaint();
        }
        public void mousePressed(MouseEvent me){}
        public void mouseReleased(MouseEvent me){}
        public void mouseClicked(MouseEvent me){}

    }

    class SeparatorItem extends JMenuItem{

        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Draws a line along the top edge.
            g.drawLine(0, 0, getSize().width, 0);
        }
    }


    public void mouseClicked(MouseEvent me){
    }

    public void mousePressed(MouseEvent me){
    }

    public void mouseReleased(MouseEvent me){
    }

    public void mouseEntered(MouseEvent me) {
        // the timer keeps scrolling while the mouse stays over a scroll button
        setEventSource(me.getSource());
        timer.start();
    }

    public void mouseExited(MouseEvent me) {
        // Leaving either arrow stops scrolling. eventSource keeps the last arrow, but it is read
        // only while the timer runs.
        timer.stop();
    }

    private void setEventSource(Object object) {
        eventSource = object;
    }

    private Object getEventSource() {
        return eventSource;
    }
}
