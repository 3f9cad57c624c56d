package legacy.bd.net.cn;

import java.util.Map;

/**
 * Class to hold the RealProject information that goes to the database. This class is a
 * DBProjectAndInfo with an added Factor/sample attribute on it.
 */
public class DBProjectWithInfoAndFactor extends DBProjectAndInfo {
  private static final String FACTOR= "factor";
  private final DBProjectFactorValue factorVal;

  public DBProjectWithInfoAndFactor(DBProject proj, DBProjectInfo projInfo,
      DBProjectFactorValue factorVal) {
    super(proj, projInfo);
    this.factorVal= factorVal;
  }

  public DBProjectFactorValue getDBProjectFactorValue() {
    return factorVal;
  }

  public DBProjectWithInfoAndFactor(Map<String, Object> map) {
    super(map);
    // The map must contain a "factor" entry. Without it, DBProjectFactorValue fails on a null map.
    factorVal= new DBProjectFactorValue((Map<String, Object>)map.get(FACTOR));
  }

  public Map<String, Object> toMap() {
    Map<String, Object> result= super.toMap();
    // Stored under its own key, so the project and info entries from the parent map are unchanged.
    result.put(FACTOR, factorVal.toMap());
    return result;
  }
}
