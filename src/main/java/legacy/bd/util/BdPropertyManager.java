/*
 * Keeps a static registry of Properties keyed by file location. initialize or manageProperties
 * loads a file and registers it, and get and put work on a registered set. storeAll writes every
 * set with a non-null location back to its file.
 */
package legacy.bd.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Manger for the varius persistent properties the application may have
 */


public class BdPropertyManager {

    private static HashMap<String,Properties> loadedPropMap = new HashMap<String,Properties>();


    /**
     * A null location registers an empty in-memory set under the null key, but only while nothing
     * else is registered, and storeAll never writes it; a missing file still ends up registered as
     * an empty set under loc.
     */
    public static void initialize(String loc){
        Properties props = null;
        if(loc != null){
            props = manageProperties(new File(loc));
        }else if(loadedPropMap.isEmpty()){
            props = new Properties();
        }
        if(props != null){
            loadedPropMap.put(loc, props);
        }
    }

    public static void storeAll(){
        for(Map.Entry<String,Properties> entry : loadedPropMap.entrySet()){
            if(entry.getKey() != null){
                store(entry.getValue(),entry.getKey());
            }
        }
    }

    public static String get(String loc,String key){
        // loc must have been initialized first; for an unknown location props is null and the call
        // throws NullPointerException.
        Properties props = loadedPropMap.get(loc);
        return props.getProperty(key);
    }

    public static boolean getBoolean(String loc,String key){
        // Returns true only for the text true in any case; a missing key reads as false.
        return Boolean.parseBoolean(get(loc,key));
    }

    public static void put(String loc,String key, String value){
        Properties props = loadedPropMap.get(loc);
        props.put(key, value);
    }

    public static Properties loadProperties(File f){
        return load(f,false);
    }

    public static Properties manageProperties(File f){
        return load(f,true);
    }

    private static Properties load(File f,boolean manage){
        if(f.exists()){
            try{
                
                Properties p = new Properties();
                FileInputStream in = new FileInputStream(f);
                p.load(in);
                in.close();
                if(manage){
                    loadedPropMap.put(f.getPath(),p);
                }
                return p;

            }catch(IOException ioe){
                throw new CompletionException(ioe);
            }
        }else{
            // A missing file gives an empty set that is not registered, even when manage is true.
            return new Properties();
        }
    }

    public static void store(Properties properties, String location){
        File f = new File(location);
        try(OutputStream out = new BufferedOutputStream(new FileOutputStream(f))){
            properties.store(out,null);
        }catch(IOException ioe){
            System.err.println(ioe);
        }
    }



}
