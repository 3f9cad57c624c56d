/*
 * Draws a vertical scroll bar whose child Thumb shows a visible fraction sy at a normalized offset
 * dy. A mouse press picks an operation by where it lands on the thumb: the top 10 px resizes, the
 * middle pans, the bottom 10 px resizes. Drags add pixel deltas to ty and rescale sy. update()
 * then clamps ty, folds it into dy and repositions the thumb. handleChange() copies dy/sy into
 * userDy/userSy and calls onChange(). setRect drives the same path from outside, and paint() also
 * calls update() so the thumb follows the current height.
 */
package legacy.bd.nexus.ui.sampledrilldown;

import java.awt.BorderLayout;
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
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * A vertical scroll bar whose thumb can be dragged to pan and resized at either end to zoom.
 */
public class VScrollbar extends JComponent
{
	final Color BG = Color.WHITE;
	final Color BG1 = new Color(0.77f, 0.77f, 0.77f, 1.0f);
	final Paint FG = new Color(0.42f, 0.42f, 0.42f, 1.0f);

	int height = 9;
	boolean thumbSelected;
	/**
	 * Last mouse y in component pixels; each drag step measures its delta from here and then moves
	 * it to the new pointer position.
	 */
	int y = 0;
	Rectangle2D view;

	/**
	 * Visible area position inside the view
	 *  
	 * Vdy is in (0, 1-Vsy)
	 */
	double dy;

	/**
	 * Pending thumb offset in pixels, applied on the next update
	 */
	double ty;

		
	/** 
	 * Visible area fraction in [0, 1]
	 */
	double sy = 1.0;

	double off ;

	public
	class Thumb extends JComponent {
		int startY;
		public void paint(Graphics g){
			paintComponent((Graphics2D)g);
		}
		
		public void paintComponent(Graphics2D g)
		{
		    g.setPaint(FG);
		    g.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
			g.setPaint(BG1);
			g.drawRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
			g.drawLine(0, 10, getWidth(), 10);
			g.drawLine(0, getHeight() - 10, getWidth(), getHeight() - 10);
		}

		public Thumb(){
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}
	
	/**
	 * Folds the pending pixel offset ty into dy, clamps so the thumb stays inside the bar, and
	 * lays out the thumb; e.g. height 200, dy 0.25, ty 10, sy 0.5 gives ty 60, limit 200-100=100,
	 * dy 0.3, thumb at y 61 with height 98.
	 */
	public void update()
	{
		// Skipped while height is 0 (such as before layout), since dy is computed as ty /
		// getHeight().
		if (getHeight() > 0)
		{
			double sy = this.sy; 
			double ty = this.ty + this.dy * getHeight();
			ty = Math.max(0, ty);
			double h = getHeight() * sy;
			ty = Math.min(ty, getHeight() - h);
			this.dy = ty / getHeight();
			// Cleared so a drag delta is applied only once even though paint() calls update()
			// repeatedly.
			this.ty = 0;
			// Inset by 1 px, and never shorter than 30 px so the two 10 px handle bands still
			// leave a pan band when sy is tiny.
			this.thumb.setBounds(1, (int) ty + 1, getWidth() - 3,  Math.max((int) (sy * getHeight()) - 2, 30));
		}		
	}
	
	
	/**
	 * Last values published through onChange; the getters return these, not the live dy/sy being
	 * edited by drags.
	 */
	double userDy;
	double userSy;
	public double getDy(){
		return userDy;
	}
	
	public double getSy(){
		return userSy;
	}
	
	/**
	 * Fires onChange only when dy or sy differ from the last published pair, so drags that are
	 * fully clamped notify nobody.
	 */
	void handleChange()
	{
		if (userSy != sy || userDy != dy)
		{
			userSy = sy;
			userDy = dy;
			onChange();
		}
	}
	
	/**
	 * Empty hook for subclasses, called after userDy/userSy are updated.
	 */
	protected void onChange(){
		
	}

	/**
	 * Reentrancy guard: set while setRect runs so an onChange override that calls setRect again is
	 * reported and ignored.
	 */
	boolean inSet = false;
	
	/**
	 * Sets offset y and fraction h from outside; values equal to the published pair are ignored,
	 * and update() may clamp y, so getDy() can end up differing from the y passed in.
	 */
	public void setRect(double y, double h){
		if (inSet)
		{
			System.err.println("circular: " + y + ", " + h + " <=> " + userDy + ", " + userSy);
			return;
		}
		inSet = true;
		if (y != userDy || h != userSy){
			this.dy = y;
			this.sy = h;
			update();
			handleChange();
		}
		inSet = false;
	}

	
	/**
	 * update() runs first so the thumb bounds match the current size; super.paint then paints
	 * border and children, so the thumb lands on top of the background drawn here.
	 */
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
		// The 0.5 offset centres the 1 px outline on pixel rows inside the bounds.
		Rectangle2D rect = new Rectangle2D.Double(0.5, 0.5, getWidth() - 1, getHeight() - 1);
		g.draw(rect);
	}

	Thumb thumb = new Thumb();

	/**
	 * op 0 (set on every press) means no operation, so a drag that started off the thumb or on a
	 * band boundary changes nothing.
	 */
	final static int RESIZE_UP = 1;
	final static int PAN = 2;
	final static int RESIZE_DOWN = 3;
	
	int op;
	/**
	 * Grab distance from the resized edge: press point minus thumb top for RESIZE_UP, thumb bottom
	 * minus press point for RESIZE_DOWN.
	 */
	double y0;

	public VScrollbar()
	{
		setPreferredSize(new Dimension(11, 100));
		add(thumb);
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		this.addMouseListener(new MouseAdapter(){
			// E.g. thumb at y 50 with height 80: a press at 55 gives RESIZE_UP with y0 5, at 125
			// gives RESIZE_DOWN with y0 5, and at 90 gives PAN.
			public void mousePressed(MouseEvent e){
				y = e.getY();		
				op = 0;
				// The top and bottom 10 px of the thumb are resize handles, matching the lines
				// drawn in Thumb; a press exactly on a boundary selects no operation.
				if (y >= thumb.getY() && y < thumb.getY() + 10)
				{
					op = RESIZE_UP;
					y0 = y - thumb.getY();
				}
				else if (y > thumb.getY() + thumb.getHeight() - 10 && y < thumb.getY() + thumb.getHeight())
				{
					op = RESIZE_DOWN;
					y0 = thumb.getY() + thumb.getHeight() - y;
				}
				else if (y > thumb.getY() + 10 && y < thumb.getY() + thumb.getHeight() - 10)
				{
					op = PAN;
				}
			}
			public void mouseReleased(MouseEvent e) {
			}

		});
			
		this.addMouseMotionListener(new MouseMotionListener(){

			public void mouseMoved(MouseEvent e) {
			}
			// Resizing is symmetric: moving the top edge by dy also moves the bottom by -dy, so
			// the thumb height changes by 2*dy; e.g. height 100 dragged down 5 scales sy by
			// 90/100, while dragging outward grows sy up to 1.0.
			public void mouseDragged(MouseEvent e) {
				double dy = 0;				
				switch(op){
				case RESIZE_UP:
					// Ignores the drag, without moving y, while the pointer is nearer the bar top
					// than the grab offset, which would push the thumb top above 0.
					if (e.getY() < y0)
						break;
					dy = e.getY() - y;
					// A step is applied only if the thumb would stay taller than 30 px, matching
					// the minimum height update() enforces.
					if (dy != 0 && thumb.getHeight() - dy * 2 > 30){
						VScrollbar.this.ty += dy;
						VScrollbar.this.sy *= (thumb.getHeight() - dy * 2) / thumb.getHeight(); 
						VScrollbar.this.sy = Math.min(VScrollbar.this.sy, 1.0);
					}
					y = e.getY();	
					break;
				case PAN:
					// Raw pixel delta; update() clamps it against the bar ends.
					VScrollbar.this.ty += e.getY() - y;		
					y = e.getY();					
					break;
				case RESIZE_DOWN:
					// Ignores the drag while the pointer is within the grab offset of the bar
					// bottom.
					if (e.getY() >= (getHeight() - y0))
						break;
					dy = e.getY() - y;
					if (dy != 0 && thumb.getHeight() + dy * 2 > 30){
						// Growing the bottom by dy also moves the top up by dy, keeping the thumb
						// centre fixed.
						VScrollbar.this.ty -= dy;
						VScrollbar.this.sy *= (thumb.getHeight() + dy * 2) / thumb.getHeight();
						VScrollbar.this.sy = Math.min(VScrollbar.this.sy, 1.0);
					}
					y = e.getY();					
					break;					
				}
				// update() must run before handleChange() so the published dy is already clamped.
				update();
				handleChange();
			}
		});
		// Does nothing until the component has a non-zero height; paint() repeats it once laid
		// out.
		update();
	}

	/**
	 * Demo frame placing a VScrollbar on the east edge and an HScrollbar on the south edge.
	 */
	public static void main(String s[]) {
		JFrame frame = new JFrame("Scroll Bar Eyample");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		JPanel p = new JPanel();
		frame.setContentPane(p);

		p.setLayout(new BorderLayout());
		p.setBorder(new EmptyBorder(0, 0, 10, 10));
		p.add(new VScrollbar(), BorderLayout.EAST);
		p.add(new HScrollbar(), BorderLayout.SOUTH);
		frame.setSize(200, 200);
		frame.setVisible(true);
	}
}
