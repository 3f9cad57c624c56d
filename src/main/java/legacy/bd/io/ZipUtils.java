package legacy.bd.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import legacy.bd.framework.Progress;

public class ZipUtils
{	
  /**
   * Entries whose names are in except are skipped. Progress counts every entry, so skipped entries
   * keep the fraction from reaching 1.0.
   */
  public static void unzip(File zipFile, File destinationDir, 
      Collection<String> except, Progress progress) throws IOException
	{
		destinationDir.mkdirs();
		ZipFile zf = new ZipFile(zipFile);
		Enumeration e = zf.entries();
		int totalEntries = zf.size();
		int count = 0;
		
		while (e.hasMoreElements())
		{
			ZipEntry ze = (ZipEntry)e.nextElement();
			ze.getSize();
      
			if (except != null && except.contains(ze.getName()))
					continue;

			System.out.println("Unzipping " + ze.getName());
			File file = new File(destinationDir, ze.getName());
			// refuse entries that would be written outside the destination
			if (!file.getCanonicalPath().startsWith(destinationDir.getCanonicalPath() + File.separator))
				throw new IOException("Zip entry outside of destination: " + ze.getName());
			if (ze.isDirectory())
			{
				file.mkdirs();
				progress.setProgress(++count / (1.0 * totalEntries));
				continue;
			}
			// Parent directories are created per entry, because entries may name nested paths
			// whose directories have no entry of their own.
			file.getParentFile().mkdirs();	
			BufferedOutputStream fout = null;
			InputStream in = null;
			try
			{
				in = zf.getInputStream(ze);
				fout = new BufferedOutputStream(new FileOutputStream(file));
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0)
					fout.write(buf, 0, len);
				in.close();
				fout.close();
			} 
			finally
			{
				if (in != null) in.close();
				if (fout != null) fout.close();
			}
			count++;
			// For example, the 3rd of 4 entries reports 0.75; an empty archive never calls this.
			progress.setProgress(count / (1.0 * totalEntries));
		}
		zf.close();
	}
	
	/** Unzips a file and notifies any listeners of its progress. */
	public static void unzip(File zipFile, File destinationDir, Progress progress)
	throws IOException
	{
		unzip(zipFile, destinationDir, null, progress);
	}

  /**
   * Writes the given files into a zip file under the given names.
   * Files that do not exist are skipped; the zip file is only created
   * if at least one file exists.
   *
   * @param zipFile output ZIP file location
   * @param files files to zip up
   * @param names file names in the zip
   * @return whether any file was written
   */
  public static boolean zip(File zipFile, List<File> files, List<String> names, 
      Progress progress) throws IOException
  {
    ZipOutputStream zStream = null;
    // The zip file is marked for deletion when the virtual machine exits, so it serves only as a
    // temporary output.
    zipFile.deleteOnExit();
    try
    {
      byte[] buf = new byte[1024];
      boolean hasFiles = false;
      double count = 0;
      int totalCount = files.size();
      for (int i = 0; i < files.size(); i++)
      {
        File file = files.get(i);
        String name = names.get(i);
        if (file.exists())
        {
          // create the output only once an existing file is found
          if (zStream == null)
          {
            hasFiles = true;
            zStream = new ZipOutputStream(new FileOutputStream(zipFile));
          }
          BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
          zStream.putNextEntry(new ZipEntry(name));
          int len;
          while ((len = in.read(buf)) > 0)
            zStream.write(buf, 0, len);
          zStream.closeEntry();
          in.close();
        }
        // Progress advances for skipped files too; for example, 2 of 5 processed reports 0.4.
        progress.setProgress(++count / totalCount);
      }
      return hasFiles;
    }
    finally
    {
      if (zStream != null)
        zStream.close();
    }
  }
}
