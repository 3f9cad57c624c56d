/*
 * Paints a ComparisonValue cell in a GroupableTable as three bands: a regulation icon, the log
 * ratio right-aligned in the middle band, and the p-value right-aligned at the cell's right edge,
 * split by light grey lines. getTableCellRendererComponent only stores the value, the column, its
 * UI state and the table, and sets the colours. paintComponent draws from those stored fields, so
 * it must follow that call for the same cell.
 */
package legacy.bd.nexpr.ui.results;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Formatter;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import legacy.bd.ui.table.groupable.GroupableTable;
import legacy.bd.ui.table.groupable.MultifieldValue;

import org.jdesktop.swingx.table.TableColumnExt;

public class ComparisonCellRenderer extends DefaultTableCellRenderer {

	static {
		upIcon = new ImageIcon(ClassLoader.getSystemResource("bd/resources/red_up_arrow.gif"), "UP");
		downIcon = new ImageIcon(ClassLoader.getSystemResource("bd/resources/green_down_arrow.gif"), "DN");
		noIcon = new ImageIcon(ClassLoader.getSystemResource("bd/resources/no_reg_icon.gif"), "NO");
	}

	private static ImageIcon upIcon;
	private static ImageIcon downIcon;
	private static ImageIcon noIcon;

	private MultifieldValue.GroupUIState uiState;

	private ComparisonValue value;
	private TableColumnExt col;

	private JTable table;

	@Override
	public Component getTableCellRendererComponent(JTable table, Object oValue, boolean isSelected,
			boolean hasFocus, int row, int column) {

		JLabel thisLabel = this;
		// The table must be a GroupableTable, and oValue must be a ComparisonValue.
		uiState = ((GroupableTable) table).getUIState(column);
		col = ((GroupableTable) table).getColumnExt(column);
		value = (ComparisonValue) oValue;

		if (isSelected) {
			thisLabel.setBackground(table.getSelectionBackground());
			thisLabel.setForeground(table.getSelectionForeground());
		} else {
			thisLabel.setBackground(table.getBackground());
			thisLabel.setForeground(table.getForeground());
		}

		this.table = table;

		return thisLabel;
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);

		String undef = ".........";

		Color initColor = g.getColor();

		// widths[0] is the icon band in pixels and widths[1] is the log ratio's share of the rest.
		// Example with width 116 and widths {16, 0.5}: lratStart 17, lrWidth (int)(0.5*100) = 50,
		// pValStart 65.
		int width = col.getWidth();
		float[] widths = uiState.widths;

		ImageIcon icon = getIcon((byte) value.getRegulation());
		int iWidth = icon.getIconWidth();

		int height = table.getRowHeight();

		// The icon is stretched to the row height with a one-pixel margin.
		g.drawImage(icon.getImage(), 1, 1, iWidth - 2, height - 2, null);

		int vert = (int) widths[0];
		g.setColor(Color.lightGray);
		g.drawLine(vert, 0, vert, height);

		int lratStart = vert + 1;
		int lrWidth = (int) (widths[1] * (width - lratStart + 1));
		int pValStart = lratStart + lrWidth - 2;

		String fString = "%7.4f";
		Formatter f = new Formatter(Locale.US);
		String sVal = f.format(fString, value.getLogRatio()).toString();

		// The text is cut to fit between the band edges and ends one pixel before the divider. The
		// baseline (height + ascent) / 2 roughly centres it vertically.
		sVal = matchWidth(g.getFontMetrics(), sVal, pValStart - lratStart - 1);
		int stringWidth = g.getFontMetrics().stringWidth(sVal);
		int drStart = pValStart - stringWidth - 1;
		g.setColor(initColor);
		int ascent = g.getFontMetrics().getAscent();
		g.drawString(sVal, drStart, (height + ascent) / 2);

		g.setColor(Color.lightGray);
		g.drawLine(pValStart + 1, 0, pValStart + 1, height);

		g.setColor(initColor);
		f = new Formatter(Locale.US);
		sVal = f.format(fString, value.getPValue()).toString();
		sVal = matchWidth(g.getFontMetrics(), sVal, width - pValStart - 1);
		stringWidth = g.getFontMetrics().stringWidth(sVal);
		drStart = width - stringWidth - 1;
		g.drawString(sVal, drStart, (height + ascent) / 2);

	}

	/**
	 * Cuts the string in proportion to the pixel overflow. Example: seven characters 70 px wide
	 * with 50 px allowed gives ratio 0.714 and keeps 5 characters. A maxWidth of 0 gives an empty
	 * string.
	 */
	private String matchWidth(FontMetrics fm, String all, int maxWidth) {
		int initWidth = fm.stringWidth(all);
		if (maxWidth >= initWidth)
			return all;
		double ratio = (double) maxWidth / initWidth;
		int newLen = (int) (ratio * all.length());
		return all.substring(0, newLen);
	}

	/**
	 * Any value other than UP_REG or DOWN_REG, NOT_REG included, gets the no-regulation icon.
	 */
	private static ImageIcon getIcon(byte reg) {
		if (reg == ComparisonValue.UP_REG)
			return upIcon;
		if (reg == ComparisonValue.DOWN_REG)
			return downIcon;
		return noIcon;
	}

}
