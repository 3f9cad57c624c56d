/*
 * Holds on/off switches for which post-processing values are shown, and stores them as one XML
 * element with a child element per switch carrying a Value attribute. getNode writes ten of the
 * switches and then notifies the registered change listeners, so each save also signals a change;
 * load reads the children back by element name. Setters change fields silently. Defaults come from
 * the field initialisers, while reset applies its own set of values, which differ from those
 * defaults for several switches.
 */
package legacy.bd.nexus.options;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.nexcommon.OptionsNode;
import legacy.bd.ui.WeakChangeListenerList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PostProcessingViewOptions implements OptionsNode {

  /**
   * Attribute on each child element holding that switch as the text "true" or "false".
   */
  public static final String VALUE_ATTR = "Value";
  /**
   * Child element names; load compares them exactly, case included.
   */
  public static final String SHOW_DISCARDED = "ShowDiscarded";
  public static final String SHOW_QC = "ShowQCValues";
  public static final String SHOW_ONE_GAIN = "ShowOneGainSegments";
  public static final String SHOW_TWO_GAIN = "ShowTwoGainSegments";
  public static final String SHOW_ONE_LOSS = "ShowOneLossSegments";
  public static final String SHOW_TWO_LOSS = "ShowTwoLossSegments";
  public static final String SHOW_TOTAL_ABERRATION = "ShowTotalAberration";
  public static final String SHOW_LOH = "ShowLOH";
  public static final String SHOW_ASCAT_PLOIDY = "ShowAscatPloidy";
  
  public static final String SHOW_PCT_ASCAT_CONTAMINATION = "ShowPctAscatContamination";
  
  /**
   * Listeners are told of changes only when getNode runs; none of the setters or reset notify
   * them.
   */
  private WeakChangeListenerList listeners = new WeakChangeListenerList();

  /**
   * Field defaults: discarded values, LOH, LOH percentage, ploidy and contamination start off; QC,
   * the four gain and loss kinds and total aberration start on.
   */
  private boolean showDiscarded;
  private boolean showQC = true;
  private boolean showOneCopyGains = true;
  private boolean showTwoCopyGains = true;
  private boolean showOneCopyLosses = true;
  private boolean showTwoCopyLosses = true;
  private boolean showTotalAberration = true;
  private boolean showLOH;
  /**
   * Not written by getNode nor read by load, so its value lasts only while this object lives.
   */
  private boolean showPctLOH;
  private boolean showAscatPloidy;
  private boolean showPctAscatContamination;

  @Override
  public String nodeName() {
    return "ShowPostProcessingData";
  }

  public void setShowDiscarded(boolean show) {
    showDiscarded = show;
  }

  public boolean isShowDiscarded() {
    return showDiscarded;
  }

  public void setShowQC(boolean showQC) {
    this.showQC = showQC;
  }

  public boolean isShowQC() {
    return showQC;
  }

  public void setShowOneCopyGains(boolean showOneCopyGains) {
    this.showOneCopyGains = showOneCopyGains;
  }

  public boolean isShowOneCopyGains() {
    return showOneCopyGains;
  }

  public void setShowTwoCopyGains(boolean showTwoCopyGains) {
    this.showTwoCopyGains = showTwoCopyGains;
  }

  public boolean isShowTwoCopyGains() {
    return showTwoCopyGains;
  }

  public void setShowOneCopyLosses(boolean showOneCopyLosses) {
    this.showOneCopyLosses = showOneCopyLosses;
  }

  public boolean isShowOneCopyLosses() {
    return showOneCopyLosses;
  }

  public void setShowTwoCopyLosses(boolean showTwoCopyLosses) {
    this.showTwoCopyLosses = showTwoCopyLosses;
  }

  public boolean isShowTwoCopyLosses() {
    return showTwoCopyLosses;
  }

  public void setShowTotalAberration(boolean value) {
    showTotalAberration = value;
  }

  public boolean isShowTotalAberration() {
    return showTotalAberration;
  }

  public void setShowLOH(boolean value) {
    showLOH = value;
  }

  public boolean showLOH() {
    return showLOH;
  }
  
  public boolean showPctLOH(){
    return showPctLOH;
  }
  
  public void setShowPctLOH(boolean value){
    showPctLOH = value;
  }

  public void setShowAscatPloidy(boolean value) {
    showAscatPloidy = value;
  }

  public boolean showAscatPloidy() {
    return showAscatPloidy;
  }
  
  public void setShowPctAscatContamination(boolean value) {
    showPctAscatContamination = value;
  }

  public boolean showPctAscatContamination() {
    return showPctAscatContamination;
  }

  /**
   * Each registered listener receives a ChangeEvent whose source is this object every time getNode
   * builds a node.
   */
  public void addChangeListner(ChangeListener listener) {
    listeners.addChangeListener(listener);
  }

  @Override
  public Node getNode(Document doc) {
    // Example: with every switch at its field default, the result is a ShowPostProcessingData
    // element whose ShowDiscarded child has Value "false" and whose ShowQCValues child has Value
    // "true", and so on, one child per written switch.
    Element node = doc.createElement(nodeName());
    Element discNode = doc.createElement(SHOW_DISCARDED);
    discNode.setAttribute(VALUE_ATTR, Boolean.toString(showDiscarded));
    node.appendChild(discNode);
    Element qcNode = doc.createElement(SHOW_QC);
    qcNode.setAttribute(VALUE_ATTR, Boolean.toString(showQC));
    node.appendChild(qcNode);
    Element oneGain = doc.createElement(SHOW_ONE_GAIN);
    oneGain.setAttribute(VALUE_ATTR, Boolean.toString(showOneCopyGains));
    node.appendChild(oneGain);
    Element twoGain = doc.createElement(SHOW_TWO_GAIN);
    twoGain.setAttribute(VALUE_ATTR, Boolean.toString(showTwoCopyGains));
    node.appendChild(twoGain);
    Element oneLoss = doc.createElement(SHOW_ONE_LOSS);
    oneLoss.setAttribute(VALUE_ATTR, Boolean.toString(showOneCopyLosses));
    node.appendChild(oneLoss);
    Element twoLoss = doc.createElement(SHOW_TWO_LOSS);
    twoLoss.setAttribute(VALUE_ATTR, Boolean.toString(showTwoCopyLosses));
    node.appendChild(twoLoss);
    Element totalAberration = doc.createElement(SHOW_TOTAL_ABERRATION);
    totalAberration.setAttribute(VALUE_ATTR, Boolean.toString(showTotalAberration));
    node.appendChild(totalAberration);
    Element loh = doc.createElement(SHOW_LOH);
    loh.setAttribute(VALUE_ATTR, Boolean.toString(showLOH));
    node.appendChild(loh);
    Element ascatPloidy = doc.createElement(SHOW_ASCAT_PLOIDY);
    ascatPloidy.setAttribute(VALUE_ATTR, Boolean.toString(showAscatPloidy));
    node.appendChild(ascatPloidy);
    Element pctAscatContamination = doc.createElement(SHOW_PCT_ASCAT_CONTAMINATION);
    pctAscatContamination.setAttribute(VALUE_ATTR, Boolean.toString(showPctAscatContamination));
    node.appendChild(pctAscatContamination);
    // The broadcast comes after the node is fully built, so a listener reading these settings sees
    // the same values that were just written.
    listeners.broadcast(new ChangeEvent(this));
    return node;
  }

  @Override
  public void load(Node node) {
    // Children that are not elements are skipped; each element child is expected to have a Value
    // attribute, and one with no Value attribute makes this loop throw.
    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node childNode = children.item(i);
      if (childNode.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      String cname = childNode.getNodeName();
      Node attr = childNode.getAttributes().getNamedItem(VALUE_ATTR);
      // Boolean.parseBoolean gives true only for "true" ignoring case; any other text, such as
      // "yes" or "1", sets the switch to false.
      boolean value = Boolean.parseBoolean(attr.getNodeValue());
      // A child with an unknown name still has its Value read but changes nothing; if a name
      // repeats, the last occurrence wins.
      if (cname.equals(SHOW_QC)) {
        showQC = value;
      } else if (cname.equals(SHOW_DISCARDED)) {
        showDiscarded = value;
      } else if (cname.equals(SHOW_ONE_GAIN)) {
        showOneCopyGains = value;
      } else if (cname.equals(SHOW_TWO_GAIN)) {
        showTwoCopyGains = value;
      } else if (cname.equals(SHOW_ONE_LOSS)) {
        showOneCopyLosses = value;
      } else if (cname.equals(SHOW_TWO_LOSS)) {
        showTwoCopyLosses = value;
      } else if (cname.equals(SHOW_TOTAL_ABERRATION)) {
        showTotalAberration = value;
      } else if (cname.equals(SHOW_LOH)) {
        showLOH = value;
      } else if (cname.equals(SHOW_ASCAT_PLOIDY)) {
        showAscatPloidy = value;
      } else if (cname.equals(SHOW_PCT_ASCAT_CONTAMINATION)) {
        showPctAscatContamination = value;
      }
    }

  }

  /**
   * Turns QC on and every other switch off, including the gain, loss and total aberration switches
   * whose field defaults are on; listeners are not notified.
   */
  public void reset() {
    setShowDiscarded(false);
    setShowQC(true);
    setShowOneCopyGains(false);
    setShowTwoCopyGains(false);
    setShowOneCopyLosses(false);
    setShowTwoCopyLosses(false);
    setShowTotalAberration(false);
    setShowLOH(false);
    setShowPctLOH(false);
    setShowAscatPloidy(false);
    setShowPctAscatContamination(false);
  }
}
