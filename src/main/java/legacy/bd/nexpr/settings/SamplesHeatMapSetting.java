/*
 * Holds the samples heat map's color scheme and color range as int codes, and converts them to and
 * from a two-entry map.
 */
package legacy.bd.nexpr.settings;

import java.util.HashMap;
import java.util.Map;

public class SamplesHeatMapSetting {
	
	/**
	 * Codes for colorOption and colorRange; both fields start at 0, meaning red-green and
	 * PWZSCORE_RANGE.
	 */
	public static final int RED_GREEN_COLOR_OPTION = 0;
	public static final int BLUE_YELLOW_COLOR_OPTION = 1;
	public static final int PWZSCORE_RANGE = 0;
	public static final int PWDENORM_RANGE = 1;
	public static final int GLOBAL_RANGE = 2;
	
	private static final String COLOR_OPTION = "Color Option";
	private static final String COLOR_RANGE = "Color Range";
	private int colorRange;
	private int colorOption;
	
	public int getColorOption() {
		return colorOption;
	}

	public void setColorOption(int value) {
		colorOption = value;
	}
	
	public int getColorRange(){
		return colorRange;
	}

	public void setColorRange(int value) {
		colorRange = value;
	}
	
	public Map getSettings(){
		Map map = new HashMap();
		map.put(COLOR_OPTION, Integer.valueOf(colorOption));
		map.put(COLOR_RANGE, Integer.valueOf(colorRange));
		return map;
	}
	
	/**
	 * There is no fallback: a map lacking either key throws NullPointerException while unboxing.
	 * NexprProjectSettings calls this only when the Sample HeatMap section exists.
	 */
	public void setSettings(Map map){
		colorOption = ((Integer)map.get(COLOR_OPTION)).intValue();
		colorRange = ((Integer)map.get(COLOR_RANGE)).intValue(); 
	}

}
