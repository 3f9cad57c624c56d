/*
 * Holds one project's settings and stores them in two files under a project directory. The first
 * is a hierarchical settings.txt with the project type and the sample analysis, probe filter and
 * heat map sections. The second is an XML uistate.xml with the samples table state. loadSettings
 * reads settings.txt (when present) and then uistate.xml, and saveSettings writes them in the same
 * order. The accessors return the live sub-setting objects, so changes made through them are what
 * the next save writes.
 */
package legacy.bd.nexpr.settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import legacy.bd.io.HierarchicalSettings;
import legacy.bd.ui.JXTableState;
import legacy.bd.util.CompletionException;
import legacy.bd.util.XMLDocumentSaver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class NexprProjectSettings {
	
	/**
	 * Values for the project type; MRNA_PROJ is used for a new object and whenever settings.txt
	 * has no type entry.
	 */
	public static final String MRNA_PROJ = "mRNA";
	public static final String MIRNA_PROJ = "miRNA";
	
	private static final String PROJ_TYPE = "Project Type";
	private static final String SAMPLE_ANALYSIS = "Sample Analysis";
	private static final String PROBE_FILTERS = "Probe Filters";
	private static final String SAMPLE_HEATMAP = "Sample HeatMap";
	private static final String UI_STATE_FILE = "uistate.xml";
	private static final String EXP_SAMPLE_TABLE = "exp-sample-table";
	
	private ArrayAnalysisSettings sampleAnalysisSettings = new ArrayAnalysisSettings();
	private ProbeFilterSettings probeFilterSettings = new ProbeFilterSettings();
	private SamplesHeatMapSetting  samplesHeatMapSetting = new SamplesHeatMapSetting();
	private String projectType = MRNA_PROJ;
	private JXTableState samplesTableState = new JXTableState(EXP_SAMPLE_TABLE);
	
	/**
	 * Builds the map written to settings.txt: each section key maps to that sub-object's own map,
	 * so the file is two levels deep. The samples table state is left out here because it goes to
	 * uistate.xml instead.
	 */
	private Map getSettings(){
		Map<String, Object> result = new HashMap<String, Object>();
		result.put(PROJ_TYPE, projectType);
		result.put(SAMPLE_ANALYSIS, sampleAnalysisSettings.getSettings());
		result.put(PROBE_FILTERS, probeFilterSettings.getSettings());
		result.put(SAMPLE_HEATMAP, samplesHeatMapSetting.getSettings());
		return result;
	}
	/**
	 * A section is applied only when its key is present, so a file lacking, for example, the heat
	 * map section keeps that object's current values. A missing project type falls back to mRNA.
	 */
	private void setSettings(Map settings){
		if(settings.containsKey(SAMPLE_ANALYSIS))
			sampleAnalysisSettings.setSettings((Map)settings.get(SAMPLE_ANALYSIS));
		if(settings.containsKey(PROBE_FILTERS))
			probeFilterSettings.setSettings((Map)settings.get(PROBE_FILTERS));
		if(settings.containsKey(SAMPLE_HEATMAP))
			samplesHeatMapSetting.setSettings((Map)settings.get(SAMPLE_HEATMAP));
		projectType = (String)settings.get(PROJ_TYPE);
		if(projectType == null){
			projectType = MRNA_PROJ;
		}
	}
	/**
	 * A missing settings.txt leaves the current values, and a missing uistate.xml returns before
	 * any parsing. Every table element whose name attribute is exp-sample-table is passed to
	 * restoreState. A parse failure becomes a CompletionException carrying the file path.
	 */
	public void loadSettings(File rootDir){
		File hierSettingsFile = new File(rootDir, "settings.txt");
		if(hierSettingsFile.exists()){
			setSettings(HierarchicalSettings.loadFile(hierSettingsFile));
		}
		File uiStateFile = new File(rootDir, UI_STATE_FILE);
		if(!uiStateFile.exists())
			return;
		try{
			FileInputStream stream = new FileInputStream(uiStateFile);
			Document doc = XMLDocumentSaver.getDocument(stream);
			Element docRoot = doc.getDocumentElement();
			NodeList tabNodes = docRoot.getElementsByTagName("table");
			for(int i=0; i<tabNodes.getLength(); i++){
				Element element = (Element)tabNodes.item(i);
				if(EXP_SAMPLE_TABLE.equals(element.getAttribute("name"))){
					samplesTableState.restoreState(element);
				}
			}
		}catch(FileNotFoundException e){
			//do nothing
		}catch(SAXException se){
			throw new CompletionException(se, "Corrupted file\n"+uiStateFile.getPath());
		}
	}
	
	/**
	 * Writes settings.txt first, then opens uistate.xml; failure to open it is rethrown as a
	 * CompletionException. The samples table element is appended only when containsTable is true,
	 * so the file may hold an empty ui_state root.
	 */
	public void saveSettings(File rootDir){
		HierarchicalSettings.saveFile(new File(rootDir, "settings.txt"), getSettings());
		File uiStateFile = new File(rootDir, UI_STATE_FILE);
		FileOutputStream stateOutput = null;
		boolean success = false;
		try {
			stateOutput = new FileOutputStream(uiStateFile);
		}catch(FileNotFoundException fnf){
			throw new CompletionException(fnf);
		}
		try{
			Document doc = XMLDocumentSaver.createTypelessDocument("ui_state");
			Element docRoot = doc.getDocumentElement();
			if(samplesTableState.containsTable()) {
				Element sState = samplesTableState.createDocNode(doc);
				docRoot.appendChild(sState);
			}
			XMLDocumentSaver.save(doc, stateOutput);
			success = true;
		}finally{
			try{
				stateOutput.close();
			}catch(IOException e){
				//do nothing
			}
			// success stays false when building or saving the document throws. Deleting the partly
			// written file keeps the next loadSettings from failing with the corrupted-file error.
			if(!success && uiStateFile.exists())
				uiStateFile.delete();
		}
	}
	
	public ArrayAnalysisSettings arrayAnalysis(){
		return sampleAnalysisSettings;
	}
	
	public ProbeFilterSettings probeFilterSettings(){
		return probeFilterSettings;
	}

	public SamplesHeatMapSetting samplesHeatMapOption() {
		return samplesHeatMapSetting;
	}
	
	public String getProjectType(){
		return projectType;
	}
	
	public void setProjectType(String type){
		this.projectType = type;
	}
	
	public JXTableState getSamplesTableState(){
		return this.samplesTableState;
	}
}
