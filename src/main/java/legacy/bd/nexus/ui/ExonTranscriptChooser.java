/*
 * Pops up a radio-button menu listing transcripts so one can be picked. Each item forwards its
 * action to the given listener, and the item matching the current selection starts checked.
 */
package legacy.bd.nexus.ui;

import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.nexus.data.organsim.GeneTranscriptRecord;

public class ExonTranscriptChooser {
	private JPopupMenu popup;
	/**
	 * Package-visible and only read when the menu is built; the chooser never changes it itself.
	 */
	GeneTranscriptRecord selectedTranscriptRecord;
	private ActionListener listener;
	private List<GeneTranscriptRecord> transcriptRecords;

	public ExonTranscriptChooser(List<GeneTranscriptRecord> transcriptRecords, 
			GeneTranscriptRecord selectedTranscriptRecord, ActionListener al) {
		this.transcriptRecords = transcriptRecords;
		this.selectedTranscriptRecord = selectedTranscriptRecord; 
		listener = al;
	}
	
	/**
	 * A fresh popup is built on every call, so the checked item reflects the selection at call
	 * time.
	 */
	public void showMenu(JComponent comp, int x, int y, ChromosomeRegion chrRegion) {
		String[] transcripts = new String[transcriptRecords.size()];
		int i = 0;
		for (GeneTranscriptRecord rec: transcriptRecords) transcripts[i++] = rec.transcriptName;
		popup = new JPopupMenu();
		// The button group keeps at most one item checked.
		ButtonGroup bg = new ButtonGroup();
		// The index walks transcriptRecords in step with transcripts, which was filled in the same
		// order.
		i = 0;
		for (String transcript: transcripts) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(transcript);
			bg.add(item);
			item.addActionListener(listener);
			popup.add(item);
      // An item is checked only when both the transcript name and its region match the selection,
      // so records sharing a name but differing in region are told apart.
      if (selectedTranscriptRecord != null) {
  			item.setSelected(transcriptRecords.get(i).transcriptName.equals(selectedTranscriptRecord.transcriptName)
          && transcriptRecords.get(i).getRegion().equals(selectedTranscriptRecord.getRegion()));
      }
			i++;
		}
		popup.show(comp, x, y);
	}	
}
