/*
 * Keeps named entries in one file: a fixed 8192-byte header lists each entry's name, kind and
 * start offset, and entry data is appended after it. The constructor writes an empty header when
 * the file is missing or empty, and otherwise reads the header back and checks the leading magic
 * value. createEntry records a new entry at the current end of the file, rewrites the header and
 * hands back the channel positioned there for the caller to write into. truncateBefore removes an
 * entry and every later one from both the header and the file. All methods share one lazily opened
 * read-write channel, so its position is shared too.
 */
package legacy.bd.nexus.io.indexed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Base class that allows usage of segmented files.
 */
public class IvgDataFile {
  /**
   * Written as the first long of the header and compared on open; a mismatch makes the constructor
   * throw IOException.
   */
  private static final long MAGIC_NUMBER = -7460683156776910222L;
  private static final int CURRENT_VERSION = 1;
  
  /**
   * save pads the header to exactly this many bytes and throws if the entries need more, so entry
   * data always starts at or after this offset.
   */
  static final int HEADER_SIZE = 8192;
  
  private File file;
  private FileChannel channel;
  private Header header;
  private RandomAccessFile rf;
  
  public long length() { return file.length(); }
  
  /**
   * Opens a new read-write channel whenever none exists or the old one was closed, so calls after
   * close() reopen the file.
   */
  public synchronized FileChannel getChannel() throws IOException {
    if (channel == null || !channel.isOpen()) {
      rf = new RandomAccessFile(file, "rw");
      channel = rf.getChannel();
    }
    return channel;
  }
  
  /**
   * Every caller gets the same channel object, so the position set here holds only until another
   * call moves it.
   */
  public FileChannel getChannelAt(long position) throws IOException {
    if (position < 0) {
      throw new IllegalArgumentException("Invalid position " + position);
    }
    FileChannel fc = getChannel();
    fc.position(position);
    return fc;    
  }
  
  public void close() {
    try { rf.close(); } catch (IOException ioe) { System.err.println("GenomeIO closing"); ioe.printStackTrace(); }
  }
  
  public String getFilePath() { return file.getPath(); }
  
  /**
   * Unknown names throw here instead of seeking, because getEntryPosition signals them with -1.
   */
  public FileChannel getChannelAt(String name) throws IOException {
    long position = getEntryPosition(name);
    if (position < 0) {
      throw new IllegalArgumentException("Unknown name \"" + name + "\"");
    }
    return getChannelAt(position);
  }
  
  public long getEntryPosition(String name) {
    EntryInfo e = header.nameToEntry.get(name);
    if (e == null) {
      return -1;
    }
    return e.position;    
  }
  
  public boolean hasEntry(String name) {
    return header.nameToEntry.containsKey(name);
  }
  
  public EntryInfo entryInfo(String name) {
    return header.nameToEntry.get(name);
  }

  /**
   * Null arguments and names already present throw IllegalArgumentException; the entry's start
   * offset is the file size at the time of the call.
   */
  public FileChannel createEntry(String name, String kind) throws IOException {
    if (name == null || kind == null) {
      throw new IllegalArgumentException();
    }
    if (header.nameToEntry.containsKey(name)) {
      throw new IllegalArgumentException();
    }
    return header.add(name, kind);
  }
  
  /**
   * An unknown name leaves the file unchanged; I/O failures come back as unchecked
   * RuntimeException.
   */
  public void truncateBefore(String name) {
    try {
      header.truncateBefore(name);      
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
  }
  
  /**
   * Returns a copy, so changes to the list do not reach the header.
   */
  public List<EntryInfo> entryInfos() {
    return new ArrayList<EntryInfo>(header.entries);
  }
  
  public IvgDataFile(File underlying) throws IOException {
    this.file = underlying;
    header = new Header(!underlying.exists() || underlying.length() == 0);
  }
  
  private class Header {
    final int version;
    final int headerSize;
    List<EntryInfo> entries;
    Map<String,EntryInfo> nameToEntry;
    
    /**
     * In create mode save writes the full padded header, so the file is HEADER_SIZE bytes long and
     * the first entry begins at that offset.
     */
    Header(boolean create) throws IOException {
      if (create) {
        version = CURRENT_VERSION;
        headerSize = HEADER_SIZE;
        entries = new ArrayList<EntryInfo>();
        nameToEntry = new HashMap<String,EntryInfo>();
        file.createNewFile();
        save(getChannel());
      } else {
        FileChannel ch = getChannel();
        ch.position(0);
        // Reads from the start of the file in the order save writes: magic long, version int,
        // header size int, entry count int, then each entry.
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        long magic = in.readLong();
        if (magic != MAGIC_NUMBER) {
          throw new IOException("Wrong file type.  Missing magic line");
        }
        version = in.readInt();
        headerSize = in.readInt();
        int entryCount = in.readInt();
        entries = new ArrayList<EntryInfo>(entryCount);
        nameToEntry = new HashMap<String,EntryInfo>();
        for (int i = 0; i < entryCount; i++) {
          EntryInfo e = new EntryInfo(in);
          entries.add(e);
          nameToEntry.put(e.name, e);
        }
        
        in.close();
      }
    }
    
    private void truncateBefore(String name) throws IOException {
      int ind = entryIndex(name);
      truncateBefore(ind);
    }
    
    /**
     * The header is saved before the truncate, so it no longer lists the removed entries. Example:
     * entries A at 8192, B at 10000 and C at 15000; truncating before B keeps only A and cuts the
     * file to 10000 bytes.
     */
    private void truncateBefore(int ind) throws IOException {
      if (ind < 0) {
        return;
      }
      long position = entries.get(ind).position;
      entries = new ArrayList<EntryInfo>(entries.subList(0, ind));
      nameToEntry = createNameToEntry(entries);
      FileChannel channel = getChannel();
      save(channel);
      channel.truncate(position);
    }
    
    private Map<String,EntryInfo> createNameToEntry(List<EntryInfo> es) {
      Map<String,EntryInfo> result = new HashMap<String,EntryInfo>();
      for (EntryInfo e : es) {
        result.put(e.name, e);
      }
      return result;
    }
    
    /**
     * Scans from the end, so the last entry with the name wins; -1 means no match.
     */
    private int entryIndex(String name) {
      for (int i = entries.size() - 1; i >= 0; i--) {
        if (entries.get(i).name.equals(name)) {
          return i;
        }
      }
      return -1;
    }
    
    /**
     * Builds the header in memory first, so the size check fails before any byte of the file is
     * overwritten.
     */
    private void save(FileChannel channel) throws IOException {
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(byteOut);
      out.writeLong(MAGIC_NUMBER);
      out.writeInt(version);
      out.writeInt(headerSize);
      out.writeInt(entries.size());
      for (EntryInfo e : entries) {
        e.write(out);
      }
      out.flush();
      if (byteOut.size() > headerSize) {
        throw new IOException("Header size exceeded");
      }
      while (byteOut.size() < headerSize) {
        out.writeByte(0);
      }
      channel.position(0);
      BufferedOutputStream fos = new BufferedOutputStream(Channels.newOutputStream(channel));
      fos.write(byteOut.toByteArray());
      fos.flush();
    }
    
    /**
     * The offset is read before save; save only rewrites the first headerSize bytes, so the file
     * size, and with it the offset, stays the same.
     */
    FileChannel add(String name, String kind) throws IOException {
      FileChannel fc = getChannel();
      long position = fc.size();
      EntryInfo e = new EntryInfo(name, kind, position);
      entries.add(e);
      nameToEntry.put(name, e);
      save(fc);
      fc.position(position);
      return fc;
    }
  }

  /** Represents a single entry in an ivg data file.  Contains information
   * about the entry's name (e.g., "set:chr_1"), kind (semantic description
   * such as "ints" or "floats"), and file position of start.
   */
  public static class EntryInfo {
    public final String name;
    public final String kind;
    public final long position;
  
    /**
     * Field order must match write: UTF name, UTF kind, long position.
     */
    EntryInfo(DataInput in) throws IOException {
      name = in.readUTF();
      kind = in.readUTF();
      position = in.readLong();
    }
    
    EntryInfo(String nm, String kd, long pos) {
      name = nm;
      kind = kd;
      position = pos;
    }
    
    private void write(DataOutput out) throws IOException {
      out.writeUTF(name);
      out.writeUTF(kind);
      out.writeLong(position);
    }      
    
  }
}
