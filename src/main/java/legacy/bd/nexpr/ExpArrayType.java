/*
 * Describes one array type by manufacturer, name and a directory of data files. Controls,
 * annotations, id bases and properties are each loaded from that directory on first use and cached
 * for later calls. The shared web-base properties are cached statically across all types. A type
 * whose directory is null or missing yields empty controls and empty annotations. The static
 * helpers merge annotations or id bases over a set of types.
 */
package legacy.bd.nexpr;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import legacy.bd.io.TabbedKeyValueStream;
import legacy.bd.nexcommon.annotations.AnnotationMap;
import legacy.bd.nexcommon.annotations.FileAnnotationMap;
import legacy.bd.util.BdPropertyManager;
import legacy.bd.util.DataCheckException;
import legacy.bd.util.StringUtil;

public class ExpArrayType {

    public static final String ARR_TYPES = "ArrayTypes";
    /**
     * Placeholder type with no directory; its annotations are always the shared empty map.
     */
    public static final ExpArrayType emptyType = new ExpArrayType("","", null) {

        @Override
        public FileAnnotationMap annotations() {
            return FileAnnotationMap.emptyAnnotations;
        }
    };

    /**
     * Loaded once for all types from ArrayTypes/genebases.txt, relative to the working directory.
     */
    private static Properties webBases;

    private Properties idBases;

    private final String name;
    private final String manufacturer;
    private final File dir;
    private String[] controls;
    
    private AnnotationMap annotations;
    /**
     * From the properties.txt
     */
    private Properties properties;
    
    /**
     * Resolves through the current project, so a project must be active.
     */
    public static ExpArrayType getArrayType(
            String type) throws DataCheckException {
        return NexprProject.currentProject().getArrayType(type);
    }

    ExpArrayType(String amanufacturer, String aname, File directory) {
        manufacturer = amanufacturer;
        name = aname;
        dir = directory;
    }

    public String name() {
        return name;
    }

    public String manufacturer() {
        return manufacturer;
    }

    public File dir() {
        return dir;
    }

    public boolean isActual() {
        return dir != null && dir.exists();
    }

    /**
     * The result is cached even when empty, so a directory created later is not picked up by this
     * instance.
     */
    public String[] getControls() {
        if (controls == null) {
            if (dir != null && dir.exists()) {
                controls = loadControls();
            } else {
                controls = new String[0];
            }
        }
        return controls;
    }

    /**
     * Reads the "Controls" column (index 0) of controls.txt. If the file is absent, it returns an
     * empty array.
     */
    private String[] loadControls() {
        List<String> controlsList = new ArrayList<String>();
        File file = new File(dir, "controls.txt");
        if (file.exists()==false) {
        } else {
            Map<String, Integer> header = new HashMap<String, Integer>();
            header.put("Controls", 0);
            TabbedKeyValueStream stream = new TabbedKeyValueStream(file, header);
            while (stream.iterator().hasNext()) {
                Map<String, String> entry = stream.iterator().next();
                controlsList.add(entry.get("Controls"));
            }
        }
        return controlsList.toArray(new String[0]);
    }

    /**
     * Collects each type's annotations in set iteration order and merges them with
     * FileAnnotationMap.merge.
     */
    public static AnnotationMap getCombinedAnnotations(Set<ExpArrayType> types) {
        List<AnnotationMap> maps = new ArrayList<AnnotationMap>(types.size());
        for (ExpArrayType type : types) {
            maps.add(type.annotations());
        }
        return FileAnnotationMap.merge(maps);
    }
    
    /**
     * Loads annotations.txt only for a type whose directory exists, then caches the map; the
     * stderr lines mark the start and end of the load.
     */
    public AnnotationMap annotations() {
        if(annotations==null) {
            if(!isActual()) {
                annotations = FileAnnotationMap.emptyAnnotations;
            } else {
                System.err.println("Start loading annotations");
                annotations = loadMapping();
                System.err.println("End loading annotations");
            }
        }
        return annotations;
    }
    
    private FileAnnotationMap loadMapping() {
        File f = new File(dir,"annotations.txt");
        if(!f.exists()) return FileAnnotationMap.emptyAnnotations;
        // Builds the map keyed on the "Probe" column.
        return new FileAnnotationMap(StringUtil.loadFile(f),"Probe");
    }

    public static Properties getWebBases() {
        if (webBases == null) {
            /**
             * ArrayTypes/genebases.txt
             */
            webBases = BdPropertyManager.manageProperties(new File(ARR_TYPES + File.separator + "genebases.txt"));
        }
        return webBases;
    }

    /**
     * A missing file or a read error leaves an empty, still-cached Properties; the IOException is
     * printed, not thrown.
     */
    private Properties getIdBases() {
        if (idBases == null)
        {
            idBases = new Properties();
            /**
             * File: dir/idbases.txt
             */
            File idFile = new File(dir, "idbases.txt");
            if(idFile.exists()) {
                try {
                    FileInputStream in = new FileInputStream(idFile);
                    idBases.load(in);
                    in.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        return idBases;
    }
    
    @Override
    public String toString() {
        return "ExpArrayType["+manufacturer()+", "+name()+"]";
    }

    /**
     * Later types in set iteration order overwrite earlier ones on duplicate keys.
     */
    public static Properties getCombinedIdBases(Set<ExpArrayType> types) {
        Properties combined = new Properties();
        for (ExpArrayType type : types) {
            combined.putAll(type.getIdBases());
        }
        return combined;
    }

    /**
     * Returns null when properties.txt or its "Organism" key is absent.
     */
    public String getOrganism() {
        if (properties==null) {
            loadProperties();
        }
        return properties.getProperty("Organism");
    }

    /**
     * An IOException is printed and not rethrown, so properties keeps whatever was loaded before
     * the error.
     */
    private void loadProperties()
    {
        properties = new Properties();
        /**
         * File: dir/properties.txt
         */
        File propFile = new File(dir, "properties.txt");
        if (propFile.exists()) {
            try {
                FileInputStream in = new FileInputStream(propFile);
                properties.load(in);
                in.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    public boolean containsAnnotationFile()
    {
        return new File(dir,"annotations.txt").exists();
    }
}
