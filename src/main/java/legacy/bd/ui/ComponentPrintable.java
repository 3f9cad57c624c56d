/*
 * Prints a Swing component on one page through the Java print API. printComponent wraps it in an
 * instance of this class, shows the print dialog and prints only if the user accepts, turning a
 * PrinterException into a CompletionException. print then draws the component with printAll,
 * scaled to the page when asked. createPrintButton ties printComponent, with scaling on, to a
 * button action.
 */
package legacy.bd.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;

import legacy.bd.util.CompletionException;

/**
 * Prints a component as it is drawn on the screen, on one page.
 */
public class ComponentPrintable implements Printable {
    private JComponent component;
    private boolean scaleToFit;

    private ComponentPrintable(JComponent component, boolean scaleToFit) {
        this.component = component;
        this.scaleToFit = scaleToFit;
    }

    /**
     * Only page index 0 exists, so the print system stops on NO_SUCH_PAGE when it asks for index
     * 1. Drawing happens on a copy of the graphics, so the translation and scale never reach the
     * caller's context.
     */
    public int print(Graphics g, PageFormat pageFormat, int pageIndex) {
        if (pageIndex > 0) {
            return NO_SUCH_PAGE;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
        double width = component.getWidth();
        double height = component.getHeight();
        // One factor for both axes keeps the shape: a 600x300 component on a 450x700 imageable
        // area takes min(0.75, 2.33) = 0.75, so the width fills the page. A component of zero size
        // is drawn unscaled, which avoids dividing by zero.
        if (scaleToFit && width > 0 && height > 0) {
            double scale = Math.min(pageFormat.getImageableWidth() / width,
                pageFormat.getImageableHeight() / height);
            g2.scale(scale, scale);
        }
        // Double buffering is turned off while printing and restored in the finally block even
        // when printAll throws, so the component keeps its screen setting.
        boolean buffered = component.isDoubleBuffered();
        component.setDoubleBuffered(false);
        try {
            component.printAll(g2);
        } finally {
            component.setDoubleBuffered(buffered);
            g2.dispose();
        }
        return PAGE_EXISTS;
    }

    /**
     * Asks the user for a printer and prints the component; when scaleToFit is set the component
     * is shrunk or grown to fill the page.
     */
    public static void printComponent(JComponent component, boolean scaleToFit) {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(new ComponentPrintable(component, scaleToFit));
        if (job.printDialog()) {
            try {
                job.print();
            } catch (PrinterException e) {
                throw new CompletionException(e, "Printing failed: " + e.getMessage());
            }
        }
    }

    /**
     * A tool bar button that prints the component scaled to the page.
     */
    public static JButton createPrintButton(final JComponent component) {
        JButton button = new JButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                printComponent(component, true);
            }
        });
        button.setIcon(ResourceLoader.loadIcon("plot_print.gif"));
        button.setToolTipText("Print Image");
        return button;
    }
}
