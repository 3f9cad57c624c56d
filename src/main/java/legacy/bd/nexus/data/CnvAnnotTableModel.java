/*
 * Presents CNV annotations for a list of genomic regions as a read-only table, one row per region
 * and one column per annotation field. The columns are the fixed default names that the annotation
 * map actually provides, kept in default order. The cell values are looked up by the row's region
 * and the column name. Three columns are text; the rest are parsed into integers.
 */
package legacy.bd.nexus.data;

import java.util.ArrayList;
import java.util.Arrays;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexcommon.annotations.ExplicitAnnotationMap;
import legacy.bd.ui.table.ImmutableTableModel;
import legacy.bd.util.Array;

public class CnvAnnotTableModel extends ImmutableTableModel {

   public static final String PUBMED_ID = "PubMedID";
   public static final String VARIATION_ID = "VariationID";
   public static final String REFERENCE = "Reference";
   public static final String METHOD_PLATFORM = "Method/platform";
   
   public static final String GAIN = CallConstants.gainOrMeth();
   public static final String LOSS = CallConstants.lossOrUnmeth();

   public static final String TOTAL_GAIN_LOSS_INV = "TotalGainLossInv";
   public static final String SAMPLE_SIZE = "SampleSize";
   
   private String[] columns;
   private ArrayList<String> columnList;

   private ExplicitAnnotationMap<ChromosomeRegion> annotMap;
   private ValuedRegionList<String> vrList;

   public CnvAnnotTableModel(
      ExplicitAnnotationMap<ChromosomeRegion> annotationMap,
      ValuedRegionList<String> relevantCNVs) {

      this.annotMap = annotationMap;
      this.vrList = relevantCNVs;
      
      columnList = new ArrayList<String>();
      String[] defaultNames = { 
         VARIATION_ID,
         REFERENCE,
         METHOD_PLATFORM,
         GAIN, 
         LOSS,
         TOTAL_GAIN_LOSS_INV,
         SAMPLE_SIZE,
         PUBMED_ID };
            
      columnList.addAll(Arrays.asList(defaultNames));
      // Filters to names the map knows while keeping the default order above, so column indexes
      // shift when fields are absent.
      columnList.retainAll(Arrays.asList(annotationMap.getAnnotationNames()));
      columns = columnList.toArray(new String[0]);

      
   }
   
   @Override
   public int getRowCount() {
      return vrList.size();
   }

   @Override
   public int getColumnCount() {
      return columns.length;
   }
   
   @Override
   public String getColumnName(int columnIndex) {
      return columns[columnIndex];
   }
   
   @Override
   public Class<?> getColumnClass(int columnIndex) {
      // The type is picked by column name, so it stays correct when default columns are missing.
      if (isTextColumn(columnIndex)) {
         return String.class;
      }
      else {
         return Integer.class;
      }
   }
   
   @Override
   public Object getValueAt(int rowIndex, int columnIndex) {
   
      // Out-of-range indexes and a null region list yield an empty cell instead of an exception.
      if (vrList == null || rowIndex < 0 || rowIndex >= vrList.size() || columnIndex < 0 || columnIndex >= columns.length) return null;
      
      ChromosomeRegion chrReg = vrList.get(rowIndex).getRegion();
      annotMap.get(chrReg);
      String val = annotMap.getValue(chrReg,columns[columnIndex]);
      
      if (isTextColumn(columnIndex)) {
         return val;
      }
      else {
         // Blank numeric cells show as null rather than failing to parse.
         return val!=null && !"".equals(val.trim()) ? extractNumber(val) : null;
      }
   }


   
   private boolean isTextColumn(int columnIndex) {
      String name = columns[columnIndex];
      return VARIATION_ID.equals(name) || REFERENCE.equals(name)
         || METHOD_PLATFORM.equals(name);
   }
   
   /**
    * Strips one trailing percent sign before parsing, so " 45% " gives 45; anything not a plain
    * integer, such as "12.5", gives null.
    */
   private Integer extractNumber(String s) {
      s = s.trim();
      if (s.endsWith("%")) s = s.substring(0, s.length()-1);
      try { 
         return Integer.parseInt(s);
      } catch (NumberFormatException nfe) {
         return null;
      }
   }
   
   public int getColumnIndex(String columnName) {
      return Array.find(columns, columnName);
   }
   
}
