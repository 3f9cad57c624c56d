/*
 * Extends the single-file picker with a combo box listing the samples found in the chosen file.
 * Each text insertion into the filename field starts a background worker. The worker reads sample
 * identifiers through the Illumina key-value reader or the custom batch loader, chosen by the
 * processing type set beforehand through setProcessingType. A result replaces the combo box model
 * only if its worker is still the latest one, so an older read that finishes late is discarded.
 * The enclosing panel then reads back the chosen sample and, for Illumina, the header column the
 * samples came from.
 */
package legacy.bd.nexus.solo;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import legacy.bd.framework.ProgressDone;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.io.CustomBatchLoader;
import legacy.bd.nexus.io.IlluminaKeyValueStream;
import legacy.bd.nexus.settings.DNAProcessingType;
import legacy.bd.nexus.settings.custom.CustomProcessingType;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.util.Pair;

public class MultiSampleFileSelectionPanel extends SingleFileSelectionPanel
{
  private JComboBox sampleNameField;
  private String processingType;
  /**
   * Header of the Illumina column the samples were read from; only an Illumina read changes it, so
   * other reads leave the previous value in place.
   */
  private String nameIdHeader;
  /**
   * Most recently started worker; finishUp compares itself against this so only the newest read
   * updates the combo box.
   */
  private BdSwingxWorker sampleWorker;

  static final String ILLUM_NAME = "Sample Name";
  static final String ILLUM_ID = "Sample ID";

  MultiSampleFileSelectionPanel()
  {
  }

  @Override
  void initComponents()
  {
    super.initComponents();
    // Only insertions refresh the sample list; removals and attribute changes leave the current
    // list as it is.
    filenameField.getDocument().addDocumentListener(new DocumentListener()
    {
      @Override
      public void insertUpdate(DocumentEvent e)
      {
        updateSampleNameField();
      }

      @Override
      public void removeUpdate(DocumentEvent e)
      {
      }

      @Override
      public void changedUpdate(DocumentEvent e)
      {
      }
    });

    add(new JLabel("Sample"), "gapbefore 15px");

    sampleNameField = new JComboBox();
    sampleNameField.setMaximumRowCount(15);
    add(sampleNameField);
  }

  String getSampleName()
  {
    return sampleNameField.getSelectedItem() != null ?
      sampleNameField.getSelectedItem().toString() : null;
  }

  @Override
  public boolean isInputValid()
  {
    String sampleName = getSampleName();
    // An empty or missing sample name makes the whole selection invalid, even when the file itself
    // passes the parent check.
    return super.isInputValid() && sampleName != null && !"".equals(sampleName);
  }

  void setProcessingType(String processingType)
  {
    this.processingType = processingType;
  }

  private void updateSampleNameField()
  {
    BdSwingxWorker worker = new BdSwingxWorker(this, false)
    {
      private boolean illumina;
      private String header;

      @Override
      protected Object compute(ProgressDone progress)
      {
        DNAProcessingType pt =
          ProgramSpecificBehaviors.current().createProcessingTypes().get(processingType);

        // Illumina is matched by name before pt is used; any other type yields samples only when
        // its processing type is a CustomProcessingType, and everything else gives an empty list.
        if ("Illumina".equals(processingType))
        {
          Pair<String, String[]> read = readIlluminaFile();
          header = read.first;
          illumina = true;
          return read.second;
        }
        else if (pt instanceof CustomProcessingType)
          return readMultiSampleCustomFile(((CustomProcessingType)pt).settings());

        return new String[0];
      }

      @Override
      protected void finishUp(boolean cancelled)
      {
        // A later call to updateSampleNameField has replaced sampleWorker, so this result is stale
        // and dropped.
        if (sampleWorker != this)
          return;
        String[] sampleIds = (String[])bdGet();
        if (illumina)
          nameIdHeader = header;
        sampleNameField.setModel(new DefaultComboBoxModel(sampleIds));
      }
    };

    // The list is emptied at once so a sample from the previous file cannot stay selected while
    // the new read runs.
    sampleNameField.setModel(new DefaultComboBoxModel(new String[0]));
    sampleWorker = worker;
    worker.start(false);
  }

  private Pair<String, String[]> readIlluminaFile()
  {
    IlluminaKeyValueStream kvStream = new IlluminaKeyValueStream(new File(getFilename()));
    Set<String> keys = kvStream.keys();

    String header;
    // "Sample ID" wins over "Sample Name" when both columns exist; with neither, no samples are
    // offered and the header stays null.
    if (keys.contains(ILLUM_ID))
      header = ILLUM_ID;
    else if (keys.contains(ILLUM_NAME))
      header = ILLUM_NAME;
    else
      return Pair.create(null, new String[0]);

    Iterator<Map<String, String>> kvIterator = kvStream.iterator();
    ArrayList<String> sampleIDs = new ArrayList<String>();
    // Rows are read in order, trimmed and deduplicated with a linear contains check, so first-seen
    // order is kept; rows "A ", "B", "A" give [A, B].
    while (kvIterator.hasNext())
    {
      String nameId = kvIterator.next().get(header).trim();
      if (!sampleIDs.contains(nameId))
        sampleIDs.add(nameId);
    }

    return Pair.create(header, sampleIDs.toArray(new String[0]));
  }

  private String[] readMultiSampleCustomFile(Map<String, String> settings)
  {
    File file = new File(getFilename());

    CustomBatchLoader loader = new CustomBatchLoader(processingType, settings);
    return loader.listSamples(file).toArray(new String[0]);
  }

  String getNameIdHeader()
  {
    // After an Illumina read that found the Sample ID column this returns "File Sample ID".
    return "File " + nameIdHeader;
  }
}
