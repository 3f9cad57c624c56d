/*
 * Static helpers that wrap view elements in a white ViewerPanel with an xy axes border and a zoom
 * tool, optionally laid out in a grid and placed in a frame.
 */
package legacy.bd.ui.continuous;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import legacy.bd.ui.continuous.tool.ZoomTool;

public class Views {

  public static JFrame showInFrame(ViewElement... elems){
    return showInFrame(show(elems));
  }

  /**
   * Returns a 500 by 500 frame at 200,200 without making it visible, so the caller must show it.
   */
  private static JFrame showInFrame(JComponent comp){
    JFrame f = new JFrame();
    f.getContentPane().setLayout(new BorderLayout());
    f.getContentPane().add(comp, BorderLayout.CENTER);
    f.setSize(500,500);
    f.setLocation(200,200);
    return f;
  }


  public static ViewerPanel show(ViewElement... elems){
    ViewElement elem;
    // A single element is used as is; zero or several elements are grouped in a SceneElement.
    if(elems.length == 1){
      elem =  elems[0];
    }else{
      elem = new SceneElement(elems);
    }
    ViewerPanel panel = new ViewerPanel(elem, false, true);
    panel.setBackground(Color.white);
    Insets insets = new Insets(10,60,30,10);
    panel.setBorder(Axes.xyBorder(panel.getView(), insets, 75,75));
    panel.addContinuousMouseListener(new ZoomTool(panel, true, true));
    return panel;
  }

  public static JFrame showMatrixInFrame(ViewElement[][] views){
    return showInFrame(showMatrix(views));
  }

  /**
   * The grid has one row per outer entry and as many columns as the longest row; null cells and
   * short rows are filled with empty labels to keep positions, so rows of lengths 2 and 3 give a 2
   * by 3 grid with one blank at the end of the first row. An empty outer array throws on views[0].
   */
  public static JPanel showMatrix(ViewElement[][] views){
    int rows = views.length;
    int cols = views[0].length;
    for(int i=1; i<views.length; i++){
      cols = Math.max(cols, views[i].length);
    }
    JPanel result = new JPanel();
    result.setLayout(new GridLayout(rows, cols));
    for(int i=0; i<views.length; i++){
      for(int j=0; j<views[i].length; j++){
        if(views[i][j] == null){
          result.add(new JLabel(""));
        }else{
          result.add(show(views[i][j]));
        }
      }
      for(int j=views[i].length; j<cols; j++){
        result.add(new JLabel(""));
      }
    }
    return result;
  }


}
