/*
 * Writes gain and loss counts to a bedGraph file for a genome browser. After the user picks a
 * file, it writes browser header lines, then a gains track from ups and a losses track from downs.
 * Each data line gives a region and its count as a whole percentage of the sample count.
 */
package legacy.bd.nexus.ui;

import java.awt.Component;
import java.io.File;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.io.TabbedHeaderOutputStream;
import legacy.bd.nexus.data.Project;
import legacy.bd.ui.ExtFileFilter;
import legacy.bd.ui.FileUtil;

public class Exporter {
  private Component parent;
  private TabbedHeaderOutputStream stream;
  /**
   * Sample count used as the percentage divisor; set at the start of each export.
   */
  int count;

  public Exporter(Component parent) {
    this.parent = parent;
  }

  void exportBedGraf(int sampleCount, ValuedGenome<Integer> downs, ValuedGenome<Integer> ups) {
    this.count = sampleCount;
    ExtFileFilter filter = new ExtFileFilter("BED format", "bgr");
    File file = FileUtil.checkSaveFile(parent, null, ".bgr", filter);
    // A null file means none was chosen, so nothing is written.
    if (file == null) return;
    String trackName = FileUtil.removeSuffixFromFilename(file.getName());
    stream = new TabbedHeaderOutputStream(file);
    // The initial browser position covers the whole chromosome found at genome position 0.
    ChromosomeInfo firsInfo = Project.currentProject().getOrganism().getChromosomeFromGenomePosition(0.0);
    String initPosition =  firsInfo.name + ":" + firsInfo.minStart + "-" + firsInfo.maxEnd;
    stream.writeString("browser position " + initPosition);
    stream.writeString("browser hide all");
    stream.writeString("browser pack refGene encodeRegions");
    stream.writeString("browser full altGraph");
   
    String posDesc = "track type=bedGraph name=\""+trackName+" gains\" description=\"Percentage frequencies by samples of Nexus project "+Project.currentProject().getName()+"\"";
    posDesc += " visibility=full color=0,200,0 altColor=0,200,0 priority=20";
    stream.writeString(posDesc);
    for (Integer chr: ups.availableChromosomes()) {
      // Gains are written with sign 1 and losses with sign -1, so the two tracks sit on opposite
      // sides of zero.
      writeBedGrafLines(ups.get(chr), 1);
    }
    
    String negDesc = "track type=bedGraph name=\""+trackName+" losses\" description=\"-\"";
    negDesc += " visibility=full color=200,0,0 altColor=200,0,0 priority=20";
    stream.writeString(negDesc);
    for (Integer chr: downs.availableChromosomes()) {
      writeBedGrafLines(downs.get(chr), -1);
    }
    stream.close();
  }

  private void writeBedGrafLines (ValuedRegionList<Integer> list, double sign) {
    if (list != null) {
      for (ValuedRegion<Integer> vRegion: list) {
        StringBuffer sb = new StringBuffer (vRegion.getRegion().chromName());
        sb.append("\t");
        // Start and end are truncated to whole positions.
        sb.append(Long.toString((long)vRegion.start()));
        sb.append("\t");
        sb.append(Long.toString((long)vRegion.end()));
        sb.append("\t");
        // Rounds by adding 0.5 before the cast. For example, 3 of 8 samples gives 37.5 + 0.5 = 38,
        // and as a loss -38. A count of zero makes the division infinite, which the int cast
        // clamps.
        sb.append(Integer.toString((int)(sign*(((double)vRegion.getValue())/count*100+0.5))));
        stream.writeString(sb.toString());
      }
    }
  }
}
