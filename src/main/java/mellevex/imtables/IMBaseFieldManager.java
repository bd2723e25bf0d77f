package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDescriptor;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.types.IMType;
import mellevex.types.number.IMTypeNumber;
import mellevex.types.string.IMTypeString;
import mellevex.util.Helper;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The field dictionary, read from the metadata tables FIELDSTBL, Dctables and TYPESTBL: for each
 * colid its DB column(s), VR, tables, UI name and DICOM tag. A colid of several columns (rows of
 * FIELDSTBL) has its DB names and types joined with ',' and its VRs and tags with '_', e.g. DATE:
 * "THEDATE,THETIME", "DA_TM". The static lookups answer from DEFAULTFIELDMANAGER, which holds
 * every table; an unknown colid gives null.
 */
public class IMBaseFieldManager extends FieldManager {

  /**
   * This is built during class initialisation, when CALCFIELDS is still null, so the constructor
   * must not look up "x" colids. A database error here makes the class fail to load.
   */
  public static final IMBaseFieldManager DEFAULTFIELDMANAGER = new IMBaseFieldManager(null);
  /** Every table of the dictionary. */
  public static final List<String> ALLTABLES = new ArrayList<String>();
  /** The colids of the tables' auto-increment keys. */
  public static final Set<String> AUTOINCFIELDS = DEFAULTFIELDMANAGER.m_autoIncFields;
  static {
    // Runs after DEFAULTFIELDMANAGER is built; the table order follows the HashMap's iteration,
    // not the dictionary's.
    for (FieldDescriptor fd : DEFAULTFIELDMANAGER.m_fieldDescriptors.values())
      for (String t : fd.getTableNames())
        if (!ALLTABLES.contains(t))
          ALLTABLES.add(t);
  }

  /** The tables loaded, null for all. */
  protected String[] m_tableNames;
  /** Colids loaded beside those of the tables. */
  protected String[] m_extraFields;
  /**
   * Keyed by colid; m_fields keeps the colids in the order they were first seen, by ID.
   */
  protected Map<String, FieldDescriptor> m_fieldDescriptors = new HashMap<String, FieldDescriptor>();
  protected int m_filterMode;
  private List<String> m_fields = new ArrayList<String>();
  private Set<String> m_autoIncFields = new HashSet<String>();
  private String m_tableName;
  private static final Map<String, CalculatedFieldDescriptor> CALCFIELDS = new HashMap<String, CalculatedFieldDescriptor>();

  /** An empty dictionary; a subclass sets the tables and loads it. */
  public IMBaseFieldManager() {
  }

  /** The dictionary of the tables, or of all of them for null. */
  public IMBaseFieldManager(String[] tableNames) {
    m_tableNames = tableNames;
    initFieldManager(IMEnv.getEnv("FIELDSTBL"), IMEnv.getEnv("TYPESTBL"));
  }

  /** "(TABLENAME='t1' or ...)" for the tables, or "" for all. */
  protected String createOrClauseFromTableNames() {
    String clause = "";
    // Null or empty table names give "", which means all tables; {"A","B"} gives "(TABLENAME='A'
    // or TABLENAME='B')".
    for (int i = 0; m_tableNames != null && i < m_tableNames.length; i++)
      clause += " or TABLENAME='" + m_tableNames[i] + "'";
    return "".equals(clause) ? "" : "(" + clause.substring(4) + ")";
  }

  protected void initFieldManager(String fieldsTable, String typesTable) {
    String where = createOrClauseFromTableNames();
    try {
      Statement st = IMEnv.getDB().createStatement();
      // The left join keeps fields without a type row. ORDER BY ID means a colid's first row sets
      // its UI name, sort and flags.
      ResultSet rs = st.executeQuery("SELECT * FROM (" + fieldsTable + " natural join Dctables) natural left join "
          + typesTable + ("".equals(where) ? "" : " WHERE " + where) + " ORDER BY ID");
      while (rs.next()) {
        String colid = rs.getString("COLID");
        String db = rs.getString("DBNAME");
        String type = rs.getString("DBTYPE");
        // A missing tag becomes "", so joined tags keep their positions, e.g. "_0008,0020".
        String tag = rs.getString("DICOMTAG") == null ? "" : rs.getString("DICOMTAG");
        String length = rs.getString("LENGTH") == null ? rs.getString("LEN") : rs.getString("LENGTH");
        DBFieldDescriptor fd = (DBFieldDescriptor) m_fieldDescriptors.get(colid);
        if (fd == null) {
          String ui = rs.getString("UINAME");
          // Without a UI name the colid is shown.
          fd = new DBFieldDescriptor(db, type, ui == null ? colid : ui, rs.getString("VR"), tag, rs.getString("DEFSORT"),
              rs.getString("MODFLAG"), new HashSet<String>(), length, rs.getInt("MAXLEN"));
          m_fieldDescriptors.put(colid, fd);
          m_fields.add(colid);
        } else if (!("," + fd.m_dbname + ",").contains("," + db + ",")) {
          fd.m_dbname += "," + db;
          fd.m_dbtype += "," + type;
          fd.m_vr += "_" + rs.getString("VR");
          fd.m_dicomtag += "_" + tag;
          fd.m_length += "," + length;
        }
        // Every row adds its table, whichever branch it took.
        fd.m_tableNames.add(rs.getString("TABLENAME"));
        if ("Y".equals(rs.getString("AUTO_INC")))
          m_autoIncFields.add(colid);
      }
      st.close();
    } catch (SQLException e) {
      // Unchecked, so DEFAULTFIELDMANAGER makes class initialisation fail.
      throw new IllegalStateException("can't read the field dictionary", e);
    }
  }

  public static String staticGetDbName(String colid) {
    return DEFAULTFIELDMANAGER.getDbName(colid);
  }

  public static String staticGetUiName(String colid) {
    FieldDescriptor fd = DEFAULTFIELDMANAGER.getFieldDescriptor(colid);
    return fd == null ? null : fd.getUiName();
  }

  /** A new set of the tables that hold the colid, or null. */
  public static Set<String> staticGetTableNames(String colid) {
    Set<String> tables = DEFAULTFIELDMANAGER.getTableNames(colid);
    // A copy, which lets callers such as the colid-set lookup below change it with retainAll.
    return tables == null ? null : new HashSet<String>(tables);
  }

  /** The tables that hold all of the colids. */
  public static Set<String> staticGetTableNames(java.util.Collection<String> colids) {
    Set<String> tables = null;
    for (String colid : colids) {
      Set<String> t = staticGetTableNames(colid);
      // An unknown colid makes the result empty for good; no colids give an empty set.
      if (tables == null)
        tables = t == null ? new HashSet<String>() : t;
      else if (t != null)
        tables.retainAll(t);
      else
        tables.clear();
    }
    return tables == null ? new HashSet<String>() : tables;
  }

  /** A new set of the colids of the table. */
  public static Set<String> getColidSet(String table) {
    Set<String> colids = new HashSet<String>();
    for (Map.Entry<String, FieldDescriptor> e : DEFAULTFIELDMANAGER.m_fieldDescriptors.entrySet())
      if (e.getValue().getTableNames().contains(table))
        colids.add(e.getKey());
    return colids;
  }

  /** A new set of the colids whose column is the DB name. */
  public static Set<String> getColidsForDBName(String dbName) {
    Set<String> colids = new HashSet<String>();
    for (Map.Entry<String, FieldDescriptor> e : DEFAULTFIELDMANAGER.m_fieldDescriptors.entrySet())
      if (dbName.equals(e.getValue().getDbName()))
        colids.add(e.getKey());
    return colids;
  }

  /** The pairs {child colid, parent colid} of the two tables' columns of the same name. */
  public static List<String[]> getCommonFields(String parentTable, String childTable) {
    List<String[]> pairs = new ArrayList<String[]>();
    Set<String> parent = getColidSet(parentTable);
    for (String child : getColidSet(childTable))
      for (String p : getColidsForDBName(staticGetDbName(child)))
        if (parent.contains(p))
          pairs.add(new String[] {child, p});
    return pairs;
  }

  /**
   * The descriptor of the colid: for "x&lt;list type&gt;..." the calculated field of the file
   * $DATA/calculated_fields/&lt;layout type&gt;/&lt;colid&gt;.exp (read again when it changed), else the
   * dictionary's; null for none. A file whose expression is malformed throws RuntimeException with
   * the evaluator's IMException. Its UI name is that of $CONF/fieldNames.rec, else the colid.
   */
  FieldDescriptor getFieldDescriptor(String colid) {
    // A colid of "x" alone, or one not starting with 'x', goes to the dictionary.
    if (colid == null || !colid.startsWith("x") || colid.length() < 2)
      return m_fieldDescriptors.get(colid);
    String listType = DBLayoutDataSource.maxRadDecode(colid.substring(1, 2));
    LayoutDescriptor ld = listType == null ? null : LayoutDescriptor.getLD4ListType(listType.charAt(0));
    // Without the file the colid has no descriptor, even when CALCFIELDS still holds an older
    // entry.
    if (ld == null || !new File(ConfigFileResult.getCalculatedFieldsDir() + "/" + ld.m_slayoutType + "/" + colid + ".exp").isFile())
      return null;
    synchronized (CALCFIELDS) {
      CalculatedFieldDescriptor fd = CALCFIELDS.get(colid);
      // The descriptor is rebuilt once its file has changed; the UI-name fallback is applied only
      // then.
      if (fd == null || !fd.isUpToDate()) {
        CALCFIELDS.put(colid, fd = new CalculatedFieldDescriptor(colid));
        fd.m_uiname = "".equals(fd.m_uiname) ? colid : fd.m_uiname;
      }
      return fd;
    }
  }

  public static boolean staticIsCalculated(String colid) {
    // A malformed expression file throws RuntimeException here.
    return DEFAULTFIELDMANAGER.getFieldDescriptor(colid) instanceof CalculatedFieldDescriptor;
  }

  /** The SQL of a calculated field, else the DB name. */
  public static String staticGetSqlExpression(String colid) {
    FieldDescriptor fd = DEFAULTFIELDMANAGER.getFieldDescriptor(colid);
    return fd instanceof CalculatedFieldDescriptor ? ((CalculatedFieldDescriptor) fd).m_expression.getSQL() : staticGetDbName(colid);
  }

  /** A new set of the colids that a calculated field reads, else of the colid. */
  public static Set<String> staticGetDependingColids(String colid) {
    FieldDescriptor fd = DEFAULTFIELDMANAGER.getFieldDescriptor(colid);
    if (fd instanceof CalculatedFieldDescriptor)
      return new HashSet<String>(((CalculatedFieldDescriptor) fd).m_dependingColids);
    Set<String> colids = new HashSet<String>();
    colids.add(colid);
    return colids;
  }

  /** The calculated fields of the layout types whose main table is the table; malformed ones left out. */
  public static Set<String> getAllCalcFields(String table) {
    Set<String> colids = new HashSet<String>();
    String[] types = new File(ConfigFileResult.getCalculatedFieldsDir()).list();
    for (int i = 0; types != null && i < types.length; i++) {
      LayoutDescriptor ld = LayoutDescriptor.getLD(types[i]);
      String[] files = new File(ConfigFileResult.getCalculatedFieldsDir(), types[i]).list();
      // A directory with an unknown layout type, or another main table, is skipped.
      for (int j = 0; ld != null && ld.m_stable.equals(table) && files != null && j < files.length; j++)
        try {
          // A file not ending in ".exp" keeps its whole name, finds no "<name>.exp", and is left
          // out.
          String colid = files[j].replaceFirst("\\.exp$", "");
          if (staticIsCalculated(colid))
            colids.add(colid);
        } catch (RuntimeException e) {
          Helper.DEBUG("IMBaseFieldManager.getAllCalcFields", Helper.throwable2String(e));
        }
    }
    return colids;
  }

  public static boolean staticIsChar(String colid) {
    return DEFAULTFIELDMANAGER.isChar(colid);
  }

  public String[] getFields() {
    return m_fields.toArray(new String[0]);
  }

  public Set<String> getTableNames(String colid) {
    FieldDescriptor fd = getFieldDescriptor(colid);
    return fd == null ? null : fd.getTableNames();
  }

  public String getVR(String colid) {
    FieldDescriptor fd = getFieldDescriptor(colid);
    return fd == null ? null : fd.getVR();
  }

  /** The UI name; an unknown colid throws NullPointerException. */
  public String getHeaderName(String colid) {
    return getFieldDescriptor(colid).getUiName();
  }

  public String getDbName(String colid) {
    FieldDescriptor fd = getFieldDescriptor(colid);
    return fd == null ? null : fd.getDbName();
  }

  /** "gggg,eeee", or "t1_t2" for a colid of two columns; "" without one, null for an unknown colid. */
  public String getDicomTag(String colid) {
    FieldDescriptor fd = getFieldDescriptor(colid);
    return fd instanceof DBFieldDescriptor ? ((DBFieldDescriptor) fd).getDicomTag() : null;
  }

  /** The number of characters of the colid's column (of the first one), 64 when it has none. */
  public int getLength(String colid) {
    FieldDescriptor fd = getFieldDescriptor(colid);
    String length = fd instanceof DBFieldDescriptor ? ((DBFieldDescriptor) fd).getLength() : null;
    // Only a leading number counts: "10,20" gives 10, and null or "abc" gives 64.
    return length == null || !length.matches("\\d+.*") ? 64 : Integer.parseInt(length.split("\\D")[0]);
  }

  /** True for a text column, whose values SQL quotes. */
  public boolean isChar(String colid) {
    FieldDescriptor fd = getFieldDescriptor(colid);
    // True when any column's type contains "CHAR", "VARCHAR" included, e.g. "DATE,VARCHAR".
    return fd != null && fd.getDbType() != null && fd.getDbType().contains("CHAR");
  }

  public void setTableName(String table) {
    m_tableName = table;
  }

  public String getTableName() {
    return m_tableName;
  }

  public String[] getTableNames() {
    return m_tableNames;
  }

  /** The table set by setTableName if it holds the colid, else the colid's only table, else null. */
  public String getTableName(String colid) {
    Set<String> tables = getTableNames(colid);
    if (tables == null)
      return null;
    // A HashSet answers false for null, so an unset table name falls through.
    if (tables.contains(m_tableName))
      return m_tableName;
    // Several tables with none of them set is ambiguous and gives null.
    return tables.size() == 1 ? tables.iterator().next() : null;
  }

  public boolean isInTable(String table, String colid) {
    Set<String> tables = getTableNames(colid);
    return tables != null && tables.contains(table);
  }

  private IMType getType(String colid) {
    return IMType.getTypeFor(colid, getVR(colid));
  }

  /**
   * " AND (...)" that keeps the rows whose colid matches the filter, through the colid's type; a
   * number takes its stored form "[!]a;b:c" ("" for an unknown colid).
   */
  public String getFilterAndClause(String filter, String colid) {
    String db = getDbName(colid);
    if (db == null)
      return "";
    IMType type = getType(colid);
    // Numbers go through their stored-form clause; other types use their own.
    return type instanceof IMTypeNumber ? IMTypeNumber.filterSQLClauseANDNum(db, filter) : type.filterSQLClauseAND(db, filter);
  }

  public String displayText(String s, String field, Result r, Properties props) {
    return getType(field).displayFieldText(s, field, r, props);
  }

  public String displayText(String[] s, String field, Result r, Properties props) {
    String text = "";
    for (int i = 0; s != null && i < s.length; i++)
      if (s[i] != null)
        text += ("".equals(text) ? "" : "; ") + displayText(s[i], field, r, props);
    return text;
  }

  /** The value as the HTML of a table cell, through the colid's type. */
  public String display(String s, String field, Result r, Properties props, IMSession session) {
    IMType type = getType(field);
    // String types build their own HTML; other types' text is HTML-encoded here.
    return super.display(type instanceof IMTypeString ? ((IMTypeString) type).displayField(s, field, r, props, session)
        : Helper.htmlEncode(type.displayFieldText(s, field, r, props)), field, r, props, session);
  }

  public String displayProcessable(String s, String field) {
    return s == null ? "" : s;
  }

  public String displayFilter(String filter, String field) {
    return getType(field).displayFilter(filter);
  }

  public String inputFilter(IMSession s, String field, String value, Properties currentFilters) {
    Properties props = new Properties();
    // An unknown colid throws NullPointerException here.
    props.setProperty("UIName", getHeaderName(field));
    // The VR goes in as the label argument, which IMFilterSelect reads as the VR for showing
    // options.
    return getType(field).getFilter(m_filterMode).input(field, getVR(field), value, props);
  }

  public String processFilter(String field, Map<String, String[]> parameterMap) {
    Properties attributes = new Properties();
    // VR is set only when the colid is known.
    if (getVR(field) != null)
      attributes.setProperty("VR", getVR(field));
    return getType(field).getFilter(m_filterMode).process(field, parameterMap, attributes);
  }
}
