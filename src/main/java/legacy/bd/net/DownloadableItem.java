/*
 * Pairs a URL with a long size and converts to and from a two-entry map under the keys "url" and
 * "size"; the static helpers pass null through.
 */
package legacy.bd.net;

import java.util.HashMap;
import java.util.Map;

public class DownloadableItem {
	private static final String URL = "url";
	private static final String SIZE = "size";
	
	private String url;
	private long size;
	
	
	public DownloadableItem (String url, long size) {
		this.url = url;
		this.size = size;
	}
	
	
	public String url() { return url; }
	
	
	public long size() { return size; }

	
	public Map toMap() {
		Map<Object, Object> result = new HashMap<Object, Object>();
		result.put(URL, url);
		result.put(SIZE, size);
		return result;
	}
	
	
	public static Map toMap (DownloadableItem item) {
		if (item == null) return null;
		return item.toMap();
	}
	
	
	public static DownloadableItem fromMap (Map m) {
		if (m == null) return null;
		// The size must be boxed as a Long: a missing entry throws NullPointerException on
		// unboxing, and an Integer throws ClassCastException.
		return new DownloadableItem((String) m.get(URL), (Long) m.get(SIZE));
	}
}
