/*
 * Directory and file names; DB_INFO_DOT_TXT joins DB_INFO with ".txt".
 */
package legacy.bd.net.cn;

public interface DBStringConstants{
	//dir names
	String CORE_DATA = "coredata";
	String PROBE_DATA = "probedata";
	
	//file names
	String DB_INFO = "dbInfo";
	String DB_INFO_DOT_TXT = DB_INFO + ".txt";
}
