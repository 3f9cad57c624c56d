/*
 * Holds a map of string keys to nested values and reads and writes it in a tagged binary format
 * over data streams, with file helpers and an indented text dump. Every value is written as an int
 * type tag followed by its payload; maps carry a count and then UTF keys with their values, and
 * lists carry a size and then their elements. Supported values are null, String, Map, List,
 * Boolean, Integer, Long and Double, and the top level must be a map, which the stream constructor
 * checks.
 */
package legacy.bd.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Message {
   /**
    * These tags are the wire format, written and read back by the same numbers, so they must
    * not change.
    */
   private static final int NULL = 0;
   private static final int STRING = 1;
   private static final int MAP = 2;
   private static final int LIST = 3;
   private static final int BOOLEAN = 4;
   private static final int INT = 5;
   private static final int LONG = 6;
   private static final int DOUBLE = 7;
   
   public static final String ERROR = "error";
   public static final String SUCCESS = "success";

   /**
    * Wraps the description in a one-entry map under ERROR, which getError reads back.
    */
   public static Message createErrorMessage (String description) {
      Map<String, Object> result = new HashMap<String, Object>();
      result.put(ERROR, description);
      return new Message(result);
   }

   public static Message createSuccessMessage (String description) {
      Map<String, Object> result = new HashMap<String, Object>();
      result.put(SUCCESS, description);
      return new Message(result);
   }
   
   public final Map<String, Object> entries;
   
   /**
    * A wrong leading tag raises IllegalArgumentException, not IOException, so callers catching
    * only IOException will not see it.
    */
   public Message(DataInputStream in) throws IOException {
      int type = in.readInt();
      if (type != MAP) {
         throw new IllegalArgumentException("Corrupted Stream :" + type);
      }
      
      entries = readMap(in);
   }
   
   /**
    * Reads exactly one message from the start of the file through a buffered stream.
    */
   public static Message load(File f) throws IOException {
      DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
      Message result = new Message(in);
      in.close();
      return result;
   }
   
   public Message(Map<String, Object> e) {
      entries = e;
   }
   
   public Object get(String key) {
      return entries.get(key);
   }
   
   /**
    * Returns null when no error entry exists; a non-string value there throws ClassCastException.
    */
   public String getError() {
      return (String)entries.get(ERROR);
   }
   
   /**
    * Example: {a: {b: 1}} becomes "\na : \n   b : 1\n", since each nested map adds three spaces to
    * the newline-led indent.
    */
   public String toString() {
      StringBuilder builder = new StringBuilder();
      printMap(entries, builder, "\n");
      builder.append("\n");
      return builder.toString();
   }

   private void printMap(Map m, StringBuilder builder, String indent) {
      if (m.size() == 0) {
         builder.append("{}");
      } else {
         String extraIndent = indent + "   ";
         for (Object o : m.keySet()) {
            String s = o.toString();
            builder.append(indent).append(s).append(" : ");
            Object obj = m.get(o);
            printObject(obj, builder, extraIndent);
         }
      }
   }

   /**
    * List items are marked by "- " at the current indent, with their nested content indented three
    * more spaces.
    */
   private void printList(List l, StringBuilder builder, String indent) {
      if (l.size() == 0) {
         builder.append("[]");
      } else {
         String extraIndent = indent + "   ";
         for (Object obj : l) {
            builder.append(indent).append("- ");
            printObject(obj, builder, extraIndent);
         }
      }
   }

   private void printObject(Object obj, StringBuilder builder, String indent) {
      if (obj == null) {
         builder.append("null");
      } else if (obj instanceof Map) {
         printMap((Map) obj, builder, indent);
      } else if (obj instanceof List) {
         printList((List) obj, builder, indent);
      } else {
         builder.append(obj.toString());
      }
   }
   
   /**
    * Writes the entries as a map, so the stream begins with the MAP tag that the reading
    * constructor checks.
    */
   public void write (DataOutputStream out) throws IOException {
      writeMap(out, entries);
   }
   
   /**
    * Creates or truncates the file, then writes one message through a buffered stream that is
    * closed to flush it.
    */
   public void write (File f) throws IOException {
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
      write(out);
      out.close();
   }

   /**
    * Keys are written in their toString form with writeUTF, which rejects strings whose encoding
    * exceeds 65535 bytes.
    */
   private void writeMap(DataOutputStream out, Map m) throws IOException {
      out.writeInt(MAP);
      out.writeInt(m.size());
      for (Object o : m.keySet()) {
         String s = o.toString();
         out.writeUTF(s);
         writeObject(out, m.get(s));
      }
   }
   
   /**
    * An unsupported type throws IllegalStateException after earlier values are already written,
    * leaving partial output in the stream; null becomes a bare NULL tag with no payload.
    */
   private void writeObject(DataOutputStream out, Object value) throws IOException {
      if (value instanceof String) {
         writeString(out, value.toString());
      } else if (value instanceof Map) {
         writeMap(out, (Map) value);
      } else if (value instanceof List) {
         writeList(out, (List) value);
      } else if (value instanceof Boolean) {
         writeBoolean(out, (Boolean) value);
      } else if (value instanceof Integer) {
         writeInteger(out, (Integer) value);
      } else if (value instanceof Long) {
         writeLong(out, (Long) value);
      } else if (value instanceof Double) {
         writeDouble(out, (Double) value);
      } else if (value != null) {
         throw new IllegalStateException("Invalid contents " + value.getClass());
      } else {
         out.writeInt(NULL);
      }
   }

   private void writeString(DataOutputStream out, String s) throws IOException {
      out.writeInt(STRING);
      out.writeUTF(s);
   }

   /**
    * Example: Integer 7 takes eight bytes, the INT tag and then the value; a Long takes twelve, a
    * Double twelve and a Boolean five.
    */
   private void writeInteger(DataOutputStream out, Integer i) throws IOException {
      out.writeInt(INT);
      out.writeInt(i);
   }

   private void writeBoolean(DataOutputStream out, Boolean b) throws IOException {
      out.writeInt(BOOLEAN);
      out.writeBoolean(b);
   }

   private void writeLong(DataOutputStream out, Long l) throws IOException {
      out.writeInt(LONG);
      out.writeLong(l);
   }

   private void writeDouble(DataOutputStream out, Double d) throws IOException {
      out.writeInt(DOUBLE);
      out.writeDouble(d);
   }

   private void writeList(DataOutputStream out, List l) throws IOException {
      out.writeInt(LIST);
      out.writeInt(l.size());
      for (Object elem : l) {
         writeObject(out, elem);
      }
   }

   /**
    * Equality relies on the entries maps, so an Integer and a Long holding the same number are not
    * equal.
    */
   public boolean equals(Object obj) {
      return obj instanceof Message && entries.equals(((Message)obj).entries);
   }

   public int hashCode() {
      return entries.hashCode();
   }
   
   /**
    * The MAP tag has already been consumed by the caller; a negative count reads nothing and
    * yields an empty map, and a repeated key keeps its last value.
    */
   private Map<String, Object> readMap(DataInputStream in) throws IOException {
      int count = in.readInt();
      Map<String, Object> result = new HashMap<String, Object>();
      
      for (int i = 0; i < count; i++) {
         String key = in.readUTF();
         Object value = readObject(in);
         result.put(key, value);
      }
      
      return result;
   }
   
   /**
    * Unlike readMap, a negative size is rejected with IOException; the LIST tag was already
    * consumed by readObject.
    */
   private List<Object> readList(DataInputStream in) throws IOException {
      int size = in.readInt();
      if (size < 0) {
         throw new IOException("Protocol Violation: negative list size " + size);
      }
      ArrayList<Object> result = new ArrayList<Object>();
      for (int i = 0; i < size; i++) {
         result.add(readObject(in));
      }
      return result;
   }

   /**
    * Reads the tag and dispatches to the matching reader, recursing for maps and lists; an unknown
    * tag throws IOException.
    */
   private Object readObject(DataInputStream in) throws IOException {
      Object value;
      int type = in.readInt();
      switch (type) {
         case NULL:
            value = null;
            break;
         case STRING:
            value = in.readUTF();
            break;
         case MAP:
            value = readMap(in);
            break;
         case LIST:
            value = readList(in);
            break;
         case BOOLEAN:
            value = in.readBoolean();
            break;
         case INT:
            value = in.readInt();
            break;
         case LONG:
            value = in.readLong();
            break;
         case DOUBLE:
            value = in.readDouble();
            break;
         default:
            throw new IOException("Protocol Violation: unexpected type " + type);
      }
      return value;
   }
}
