/*
 * Describes one miRNA target database by its display name, tab-separated mapping file and 1-based
 * column numbers, and turns that file into a MIRnaGSMap named after the database. readFile prefers
 * a serialized copy of the parsed map stored beside the source file, named as the mapping path
 * with its suffix removed plus .tm. When that copy is absent, older than the source or unreadable,
 * readOriginalFile parses the text and writes the copy again.
 */
package legacy.bd.nexpr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import legacy.bd.nexpr.model.MIRnaGSMap;
import legacy.bd.ui.FileUtil;
import legacy.bd.util.CompletionException;
import legacy.bd.util.StringUtil;

/**
 * This class reads microRNA
 * - target mapping from mapping files
 */
public class MIRnaMappingDescriptor
{
	private String name; // name of the target database
	private String filename; // mapping file name
	
	/**
	 * Column numbers are 1-based: a value of 1 selects the first tab-separated field of a line.
	 */
	private int miRNAIdCol;
	private int genesymbolCol;
	private int scoreCol;

	public MIRnaMappingDescriptor(String name, String filename, int miRNAIdCol, int genesymbolCol, int scoreCol)
	{
		this.name = name;
		this.filename = filename;
		
		this.miRNAIdCol = miRNAIdCol;
		this.genesymbolCol = genesymbolCol;
		this.scoreCol = scoreCol;
	}

	public String getName()
	{
		return name;
	}

	public String getFilename()
	{
		return filename;
	}

	public int getMiRnaIdCol()
	{
		return miRNAIdCol;
	}
	
	public int getGeneSymbolCol()
	{
		return genesymbolCol;
	}
	
	public int getScoreCol()
	{
		return scoreCol;
	}

	/**
	 * Read and parse the mapping file
	 */
	public MIRnaGSMap readFile()
	{
		File file = new File (filename);
		
		// check the time stamp to figure out if we saved the parsed result as another file before
		File cacheFile = new File(FileUtil.removeSuffixFromFilename(filename) + ".tm");
		MIRnaGSMap map = new MIRnaGSMap(name);
		// The cache is used only when it is strictly newer than the mapping file, so editing the
		// mapping file makes the next call reparse it.
		if (cacheFile.exists() && cacheFile.lastModified() > file.lastModified())
		{
			ObjectInputStream in = null;
			try
			{
				in = new ObjectInputStream(new FileInputStream(cacheFile));
				map = (MIRnaGSMap) in.readObject();
				
			}catch(Exception ex)
			{
				if (in != null)
					try
					{
						in.close();
					}
					catch (IOException e) { }
					
				// An unreadable cache is removed and rebuilt from the source; map is still the
				// fresh empty map at this point because the assignment above happens only after
				// readObject succeeds.
				cacheFile.delete();
				readOriginalFile(file, cacheFile, map);
			}
			return map;
		}
		else
		{
			readOriginalFile(file, cacheFile, map);
			return map;
		}
	}

	/**
	 * Read the original format and cache the result.
	 */
	private void readOriginalFile(File file, File cacheFile, MIRnaGSMap map)
	{
		if (!file.exists())
			throw new CompletionException("Failed to read miRNA Target mapping for database " + name + "\nFile " + filename
					+ " does not exist." );

		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader(file));
			String line = null;
			while ( (line = reader.readLine()) != null)
			{
				String[] values = StringUtil.split(line, '\t');
				// Each line must hold at least as many fields as the larger of the two column
				// numbers; for miRNAIdCol 1 and genesymbolCol 3 the pair added is values[0] and
				// values[2].
				map.addEntry(values[miRNAIdCol - 1], values[genesymbolCol - 1]);
			}
		}catch (IOException ioe)
		{
			throw new CompletionException(ioe);
		}finally
		{
			try
			{
				if(reader != null)
					reader.close();
			}catch (IOException ioe) {  }
		}
		ObjectOutputStream stream = null;
		try
		{
			stream = new ObjectOutputStream(new FileOutputStream(cacheFile));
			stream.writeObject(map);
			stream.close();
			// Clearing the reference after a successful close keeps the finally block from closing
			// the stream a second time.
			stream = null;
		}catch (IOException ioe)
		{
			throw new CompletionException(ioe);
		}finally
		{
			try
			{
				if(stream != null)
					stream.close();
			}catch (IOException ioe) {  }
		}
	}
}
