/*
 * Holds the visible window as fractions of the bar width, with dx as its start and sx as its
 * width. Mouse drags add pixel offsets to tx and scale sx. update() folds tx into dx, keeps the
 * window inside the bar and places the Thumb child. handleChange() publishes dx and sx as userDx
 * and userSx and calls onChange() only when either one differs. setRect is the entry point for
 * code, and paint() calls update() so the thumb follows resizing.
 */
package legacy.bd.nexus.ui.sampledrilldown;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

/**
 * A horizontal scroll bar whose thumb can be dragged to pan and resized at either end to zoom;
 * the mirror of VScrollbar.
 */
public class HScrollbar extends JComponent
{
	final Color BG = Color.WHITE;
	final Color BG1 = new Color(0.77f, 0.77f, 0.77f, 1.0f);
	final Paint FG = new Color(0.42f, 0.42f, 0.42f, 1.0f);

	/**
	 * Last mouse x in pixels, so that each drag event applies only the movement since the previous
	 * event.
	 */
	int x = 0;

	/**
	 * Visible area position inside the view
	 *  
	 * dx is in (0, 1-sx)
	 */
	double dx;

	/**
	 * Pending thumb offset in pixels, applied on the next update
	 */
	double tx;

	/** 
	 * Visible area fraction in [0, 1]
	 */
	double sx = 1.0;

	public
	class Thumb extends JComponent {
		public void paint(Graphics g){
			paintComponent((Graphics2D)g);
		}
		
		public void paintComponent(Graphics2D g)
		{
		    g.setPaint(FG);
		    g.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
			g.setPaint(BG1);
			g.drawRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
			g.drawLine(10, 0, 10, getHeight());
			g.drawLine(getWidth() - 10, 0, getWidth() - 10, getHeight());
		}

		public Thumb(){
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}
	
	public void update()
	{
		if (getWidth() > 0)
		{
			// Example: width 200, dx 0.25 and a pending tx of 10 give 60. With sx 0.5 the window
			// is 100 wide and may start at most at 100, so dx becomes 0.3. tx is cleared so that
			// the offset is applied once.
			double tx = this.tx + this.dx * getWidth();
			tx = Math.max(0, tx);
			double w = getWidth() * sx;
			tx = Math.min(tx, getWidth() - w);
			this.dx = tx / getWidth();
			this.tx = 0;
			// The thumb is never narrower than 30 pixels, so for small sx its drawn width exceeds
			// sx times the width.
			this.thumb.setBounds((int) tx + 1, 1, Math.max((int) (sx * getWidth()) - 2, 30), getHeight() - 3);
		}		
	}
	
	/**
	 * The last values reported through onChange. The getters return these rather than dx and sx
	 * while a drag is in progress.
	 */
	double userDx;
	double userSx;
	public double getDx(){
		return userDx;
	}
	
	public double getSx(){
		return userSx;
	}
	
	void handleChange()
	{
		if (userSx != sx || userDx != dx)
		{
			userSx = sx;
			userDx = dx;
			onChange();
		}
	}
	
	/**
	 * Empty hook that subclasses override to react to a changed window.
	 */
	protected void onChange(){
		
	}

	boolean inSet = false;
	
	public void setRect(double x, double w){
		// Nested calls from onChange handlers are dropped, as in VScrollbar.
		if (inSet)
		{
			return;
		}
		inSet = true;
		// Compares against the last reported values, so a call that repeats them does nothing.
		if (x != userDx || w != userSx){
			this.dx = x;
			this.sx = w;
			update();
			handleChange();
		}
		inSet = false;
	}

	public void paint(Graphics g){
		update();
		paintComponent((Graphics2D)g);
		super.paint(g);
	}
	
	public void paintComponent(Graphics2D g)
	{  
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);  
		g.setPaint(BG);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setPaint(FG);
		Rectangle2D rect = new Rectangle2D.Double(0.5, 0.5, getWidth() - 1, getHeight() - 1);
		g.draw(rect);
	}

	Thumb thumb = new Thumb();

	/**
	 * op stays 0 when the press misses the thumb, and a drag then changes nothing.
	 */
	final static int RESIZE_LEFT = 1;
	final static int PAN = 2;
	final static int RESIZE_RIGHT = 3;
	
	int op;
	double x0;

	public HScrollbar()
	{
		setPreferredSize(new Dimension(100, 11));
		add(thumb);
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		this.addMouseListener(new MouseAdapter(){
			public void mousePressed(MouseEvent e){
				op = 0;
				x = e.getX();		
				// The outer 10 pixels at each end of the thumb resize it and the middle pans it.
				// x0 is the press's distance from the thumb's outer edge.
				if (x >= thumb.getX() && x < thumb.getX() + 10)
				{
					op = RESIZE_LEFT;
					x0 = x - thumb.getX();
				}
				else if (x > thumb.getX() + thumb.getWidth() - 10 && x < thumb.getX() + thumb.getWidth())
				{
					op = RESIZE_RIGHT;
					x0 = thumb.getX() + thumb.getWidth() - x;
				}
				else if (x > thumb.getX() + 10 && x < thumb.getX() + thumb.getWidth() - 10)
				{
					op = PAN;
				}
			}
		});
			
		this.addMouseMotionListener(new MouseMotionListener(){

			public void mouseMoved(MouseEvent e) {
			}
			public void mouseDragged(MouseEvent e) {
				double dx = 0;				
				switch(op){
				case RESIZE_LEFT:
					if (e.getX() < x0)
						break;
					dx = e.getX() - x;
					// The window stays centred: moving the left edge by dx moves the start by dx
					// and changes the width by 2 * dx. Example: thumb 100 and dx 10 give sx *= 80
					// / 100. A width of 30 pixels or less is refused, and sx is capped at 1.
					if (dx != 0 && thumb.getWidth() - dx * 2 > 30){
						HScrollbar.this.tx += dx;
						HScrollbar.this.sx *= (thumb.getWidth() - dx * 2) / thumb.getWidth(); 
						HScrollbar.this.sx = Math.min(HScrollbar.this.sx, 1.0);
					}
					x = e.getX();	
					break;
				case PAN:
					HScrollbar.this.tx += e.getX() - x;		
					x = e.getX();					
					break;
				case RESIZE_RIGHT:
					if (e.getX() >= (getWidth() - x0))
						break;
					dx = e.getX() - x;
					// Mirror of the left edge: moving right by dx widens the window by 2 * dx and
					// shifts its start left by dx.
					if (dx != 0 && thumb.getWidth() + dx * 2 > 30){
						HScrollbar.this.tx -= dx;
						HScrollbar.this.sx *= (thumb.getWidth() + dx * 2) / thumb.getWidth();
						HScrollbar.this.sx = Math.min(HScrollbar.this.sx, 1.0);
					}
					x = e.getX();					
					break;					
				}
				update();
				handleChange();
			}
		});
		update();
	}
}
