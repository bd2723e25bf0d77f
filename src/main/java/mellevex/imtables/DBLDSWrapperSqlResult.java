package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnv;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.lists.GenericUserList;
import mellevex.tables.SQLResult;
import mellevex.tables.TableDescriptor;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Builds a distinct main-ID query across the main table and the ancestor tables that its fields,
 * sorts and filters need. Subclasses supply the FROM clause and read the record values.
 */
public abstract class DBLDSWrapperSqlResult extends SQLResult {
	protected TableDescriptor m_tDesc;
	protected final boolean m_hideInternalRecords; 
	protected final boolean m_hideDeletedRecords; 
	protected DBLayoutDataSource m_dataSource;
	protected String m_mainIDFieldDB;
	protected String m_mainIDFieldID;
	protected Map<String, String[]> m_actRecord; //holds current record's info: DBLDSWrapperNatSqlResult: field id -> single value list, DBLDSWrapperStrictSqlResult: field id -> multi value list
	protected String[] m_requiredFields;
	protected String m_addToWhereClause;
	protected Set<String> m_addToWhereClauseTables;
	private boolean m_bSkipMainIDField;

        /**
         * Returns null for a table without a hidden filter. The String overload of
         * createHideInternalWhereClause returns "" instead.
         */
        public static String getHiddenFilter (String tablename) {
            return HIDDENFILTERS.get(tablename);
        }

        /**
         * Creates a set of the tables which have a deleted field
         */
        private static final Set<String> DELETABLETABLES = new HashSet<String> ();
        static {
                String tname;
                Set<String> tmp;
                // A table counts as deletable when a column whose database name is the table name
                // plus "_D" belongs to that table's own column set.
                for (int i = 0; i < IMBaseFieldManager.ALLTABLES.size(); i++) {
                    tname = IMBaseFieldManager.ALLTABLES.get(i);
                    tmp = IMBaseFieldManager.getColidsForDBName(tname+"_D");
                    if (tmp != null && tmp.size() > 0) {
                        tmp.retainAll(IMBaseFieldManager.getColidSet (tname));
                        if (tmp.size() > 0) {
                            DELETABLETABLES.add(tname);
                        }
                    }
                }
        }

	private static final Map<String, String> HIDDENFILTERS;

	static {
		HIDDENFILTERS = new HashMap<String, String> ();
		// Every value starts with " AND" so it can be appended straight onto the restriction
		// string.
		HIDDENFILTERS.put ("SchedulerProcedure", " AND "+IMBaseFieldManager.staticGetDbName("0HBL")+" = 'no'");
		//the field 0EBL can be "yes" even if it is not related to emergency and the 0EID is not null !!!
		HIDDENFILTERS.put ("SchedulerDeviceProcedure", " AND ( "+IMBaseFieldManager.staticGetDbName("0EBL")+" = 'no' OR "+IMBaseFieldManager.staticGetDbName("0EID")+" is NULL )");
	}
	/**
	 * Set to true, if the m_mainIDFieldDB field value should not be fetched with the records.
	 * @param skip
	 */
	public void setSkipMainIDField(boolean skip) {
	    m_bSkipMainIDField = skip;
	}

	private boolean m_bIgnoreGlobalRestriction = false;
	/**
	 * the globalrestriction is automatically included in a list.
	 * this call cancels this.
	 */
	public void ignoreGlobalRestriction() {
		m_bIgnoreGlobalRestriction = true;
	}
	public DBLDSWrapperSqlResult (TableDescriptor tDesc, DBLayoutDataSource dataSource) throws IMException {
		this (tDesc, dataSource, true, true);
	}
	/**
	 * 
	 * @param tDesc
	 * @param dataSource
	 * @param bHideInternalRecords
	 * @param bHideDeletedRecords "deleted" state is filtered out
	 * @throws IMException
	 */
	public DBLDSWrapperSqlResult (TableDescriptor tDesc, DBLayoutDataSource dataSource, boolean bHideInternalRecords, boolean bHideDeletedRecords) throws IMException {
		// Every field, filter key and sort field is validated before any member is set. An unknown
		// one aborts construction.
		super (IMFieldManager.DEFAULTFIELDMANAGER,  tDesc.getTableParams(), null); 

		//collect the fields of the tableDescriptor
		Set<String> fields = new HashSet<String>();
		fields.addAll(Arrays.asList(tDesc.getFields()));
		fields.addAll(Arrays.asList(tDesc.getFilters().keySet().toArray(new String[0])));
		//put individual sort fields into the field list too
		String[] sort = tDesc.getSort(); 
	 	for (int i = 0; sort != null && i < sort.length; i++) {
	 		//cut "?.", which means asc or desc
	 		String col = sort[i];
	 		// Sort entries are a two-character direction prefix plus a four-character field id, so
	 		// the last four characters are kept. For example "d_0HBL" becomes "0HBL". Entries
	 		// shorter than four characters throw.
	 		col = col.substring(col.length() - 4, col.length());
	 		fields.add(col);
	 	}
	 	//check for invalid fields
	 	String uiname;
	 	String listTypeParam;
	 	for (String col : fields) {
	 	    try {
	 	        uiname = IMBaseFieldManager.staticGetUiName(col);
	 	    } catch (RuntimeException e) {
	 	        // a calculated field whose expression is malformed: the evaluator's message
	 	        if (e.getCause() instanceof IMException)
	 	            throw (IMException) e.getCause();
	 	        throw e;
	 	    }
	 	    if (uiname == null) {
	 	    	listTypeParam = "";
	 	    	// If the list type cannot be read, the link is built without the parameter. Any
	 	    	// Throwable here is swallowed.
	 	    	try {
	 	    		listTypeParam = "?cListType="+dataSource.getSession().imRequest.getListDescriptor().getListType();
	 	    	} catch (Throwable t) {}
	 	    	throw new IMGeneralException("Unknown field in context: "+col+
	 	    			" most likely you tried to open an old list that references a field that no longer exists in the database.<br>"+
	 	    			" If this is the case, please delete and re-create this list.", 
	 	    			null, null, "/cases/lists.jsp"+listTypeParam);
	 	    }
	 	}
		m_hideInternalRecords = bHideInternalRecords;
		m_hideDeletedRecords = bHideDeletedRecords;
		m_tDesc = tDesc;
		m_dataSource = dataSource;
		//set the main table ID because we need it for nextRow()
		m_mainIDFieldID = m_dataSource.getIDField(m_dataSource.getMainTable()).m_sfieldID;
		m_mainIDFieldDB = IMFieldManager.staticGetDbName(m_mainIDFieldID);
		m_actRecord = new HashMap<String, String[]>();
		m_addToWhereClause = null;
	}
	public DBLDSWrapperSqlResult (TableDescriptor tDesc, DBLayoutDataSource dataSource, boolean bHideDeletedRecords) throws IMException {
		this(tDesc, dataSource, true, bHideDeletedRecords);
	}
	public void setRequiredFields(String[] fields) {
		m_requiredFields = fields;
	}

	/**
	 * Fills a list with a list of table names that are involved in the select query
	 * from the table given as string tbl to the main table.
	 * @param list the list to be filled with <code>String[]</code>
	 * @param tbl the table from which to perform the walk to the parent tables
	 */
	protected void addTable (List<Set<String>> list, String tbl) {
		List<String> tmp = new ArrayList<String>();
		tmp.add(tbl);
		tbl = m_dataSource.getParentOf(tbl);
		while (tbl != null) {
			tmp.add(0, tbl);
			tbl = m_dataSource.getParentOf(tbl);
		}

		// The list is indexed by depth from the root table. It is padded so every depth on this
		// path has a set. For example, with C under B under A, the path is [A,B,C], so A goes into
		// level 0, B into level 1 and C into level 2. The same table added twice lands in the same
		// set.
		for (int i = list.size(); i < tmp.size(); i++) {
			list.add(new HashSet<String>());
		}

		for (int i = 0; i < tmp.size(); i++) {
			list.get(i).add(tmp.get(i));
		}
	}
	private String getCalcSelClausePart (String fid) {
	    return ","+
	    	 "("+IMBaseFieldManager.staticGetSqlExpression(fid)+") as "+IMBaseFieldManager.staticGetDbName (fid);

	}

	/**
	 * create select part of sql clause
	 */
	protected String createSelectClause(List<Set<String>> selectTables) {
		return m_mainIDFieldDB;
	}

	/**
	 * create from part of sql clause
	 */
	protected abstract String createFromClause(List<Set<String>> selectTables);

	/**
	 * Adds a where clause string that is appended to every query, after those added before.
	 * The myclause String shall start with " AND", like the other filter parts.
	 * @param myclause
	 */
	public void addToWhereClause (String myclause) {
		// Appends rather than replaces. Each call's clause must begin with " AND" because
		// createQuery strips the first four characters.
		m_addToWhereClause = m_addToWhereClause == null ? myclause : m_addToWhereClause + myclause;
	}
	/**
	 * if the where clause requires the existence of a table,
	 * which is not involved in the other query parts, the table
	 * must be inserted here
	 * @param addTables
	 */
	public void addToWhereClauseTables (Set<String> addTables) {
		// Replaces any set given before instead of merging with it.
		m_addToWhereClauseTables = addTables;
	}

	private String expandCalcs (String query) {
	    String dbname;
	    String sqlexpression;
	    Set<String> cfields = IMBaseFieldManager.getAllCalcFields(m_dataSource.getMainTable());
	    for (String fid : cfields) {
	        dbname = IMBaseFieldManager.staticGetDbName(fid);
	        sqlexpression = IMBaseFieldManager.staticGetSqlExpression(fid);
	        // Plain text replacement of each calculated field's database name by its parenthesised
	        // SQL expression. It covers only calculated fields of the main table.
	        query = Helper.replace(query, dbname, "("+sqlexpression+")");
	    }
	    return query;
	}

	/**
	 * Create select and from query
	 * selectQuery to fetch all IDs
	 * countQuery to count all fetched IDs
	 */
	protected void createQuery() {
		String orderByQuery;

		List<Set<String>> selectTables = new ArrayList<Set<String>>();
		List<Set<String>> countTables = new ArrayList<Set<String>>();
		// Count and select joins are tracked separately because sort fields join tables that the
		// count does not need.
		addTable(countTables, m_dataSource.getMainTable());
		addTable(selectTables, m_dataSource.getMainTable());

		// create order by query
		String[] sort = m_tableParams.getSort();
		orderByQuery = "";
		if (sort != null) {
			for (int i = 0; i < sort.length; i++) {
				// Strips the "a_"/"d_" style prefix. Only "d_" means descending.
				String fid = sort[i].substring(2);
				String dbname = IMFieldManager.staticGetDbName(fid);
				// A calculated field sorts by its SQL expression and joins the tables of every
				// column it depends on.
				if (IMBaseFieldManager.staticIsCalculated(fid)) {
				    dbname = IMFieldManager.staticGetSqlExpression(fid);
				    Iterator<String> it = IMBaseFieldManager.staticGetDependingColids(fid).iterator();
				    while (it.hasNext()) {
				        addTable(selectTables, m_dataSource.getTableFor(it.next()));
				    }
				} else {
				    addTable(selectTables, m_dataSource.getTableFor(fid));
				}
				String dir = sort[i].startsWith("d_") ? " DESC" : "";
				int k = 0;
				int l = -1;
				// a calculated field's SQL is one term, whatever commas it holds
				while (!IMBaseFieldManager.staticIsCalculated(fid) && -1 != (l = dbname.indexOf(',', k))) {
					orderByQuery += "," + dbname.substring(k, l) + dir;
					k = l + 1;
				}
				orderByQuery += "," + dbname.substring(k) + dir;
			}
			if (!"".equals(orderByQuery)) {
				// substring(1) drops the leading comma that every term is prefixed with.
				orderByQuery = " ORDER BY " + orderByQuery.substring(1);
			}
		}

		// create restriction query
		Properties filters = m_tableParams.getFilters();

		String restriction = "";
		for (Enumeration enumx = filters.propertyNames(); enumx.hasMoreElements(); ) {
			String key = (String) enumx.nextElement();
			//add in selectTables and countTables any table that is 
			//involved in the filtering operation.
			String filterValue = filters.getProperty(key);
			// Filtered tables go into both lists, because the filter narrows the count as well.
			if (IMBaseFieldManager.staticIsCalculated(key)) {
			    Iterator<String> it = IMBaseFieldManager.staticGetDependingColids(key).iterator();
			    while (it.hasNext()) {
			        String tname = m_dataSource.getTableFor(it.next());
			        addTable (selectTables, tname);
			        addTable (countTables, tname);
			    }
			} else {
				String tname = m_dataSource.getTableFor(key);
				addTable (selectTables, tname);
				addTable (countTables, tname);
			}
			restriction += IMBaseFieldManager.DEFAULTFIELDMANAGER.
					       getFilterAndClause(filterValue, key);
		}
		Enumeration checkEnum;
		String colid;
		IMProperties prop;
                int listType = DBLayoutFactory.getListType(m_dataSource.getLayoutType());
		// -1 means the layout has no list type, so no global access restriction applies.
		if (listType != -1 && !m_bIgnoreGlobalRestriction) {
			String accessfile = GenericUserList.getListFileName(listType, m_dataSource.getSession().regID, ".access");
			restriction += IMType.createFilterClause (accessfile);

                        prop = new IMProperties();
			prop.recRead(accessfile);

			for (checkEnum = prop.keys(); checkEnum.hasMoreElements(); ) {
				colid = (String)checkEnum.nextElement();
				// Only keys prefixed "qf_" name restricted columns. The prefix is removed to get
				// the column id.
				if (!colid.startsWith("qf_"))
				    continue;
				colid = colid.substring(3);
				if (IMBaseFieldManager.staticIsCalculated(colid)) {
				    Set<String> deps = IMBaseFieldManager.staticGetDependingColids(colid);
				    String tname;
				    //for some colids it is possible, that they are present in more than one table
				    //this check verifies whether this is the case or not
				    for (String d : deps) {
				        Set<String> tablenames = IMBaseFieldManager.staticGetTableNames(d);
				        // Each column must resolve to exactly one table to know which table to
				        // join. Otherwise the query is refused.
				        if (tablenames.size() != 1) {
				            throw new RuntimeException ("Invalid COLID in global restriction: "+colid+" present in "+tablenames.size()+" tables.");
				        }
				        tname = tablenames.iterator().next();
				        addTable(selectTables, tname);
				        addTable(countTables, tname);
				    }
				} else {
				    Set<String> tablenames = IMBaseFieldManager.staticGetTableNames(colid);
				    String tname;
				    if (tablenames.size() != 1) {
				        throw new RuntimeException ("Invalid COLID in global restriction: "+colid+" present in "+tablenames.size()+" tables.");
				    }
				    tname = tablenames.iterator().next();
			        addTable(selectTables, tname);
			        addTable(countTables, tname);
				}
			}
		}


		//hide hidden entries, like planned procedures
		if (m_hideInternalRecords) {
			// Only tables already collected at this point are checked for hidden filters. Tables
			// added later by addToWhereClauseTables are not.
			String hideInternalWhereClause = createHideInternalWhereClause(selectTables, countTables);
			if (hideInternalWhereClause.length() > 0) {
				restriction += hideInternalWhereClause;
			}
		}

		if (m_hideDeletedRecords) {
			String hideDeletedWhereClause = createHideDeletedWhereClause (selectTables, countTables);
			if (hideDeletedWhereClause.length() > 0) {
				restriction += hideDeletedWhereClause;
			}
		}

		if (m_addToWhereClause != null && !m_addToWhereClause.equals("")) {
			restriction += m_addToWhereClause;
		}
		if (m_addToWhereClauseTables != null) {
		    String tname;
		    Iterator<String> it = m_addToWhereClauseTables.iterator();
		    while (it.hasNext()) {
		        tname = it.next();
		        addTable(selectTables, tname);
		        addTable(countTables, tname);
		    }
		}
		//we have almost all stuff. Only the restriction needs to be prepared
		if (restriction.length() > 0) {
			// Replaces the leading " AND" of the first part. For example " AND x='1' AND y='2'"
			// becomes " WHERE x='1' AND y='2'".
			restriction = " WHERE" + restriction.substring(4);
		}
		String limitQuery = createLimitClause();

		// The left joins to child tables repeat the main row once per child row. Distinct and
		// count(distinct) keep one row per main ID.
		m_selectQuery = "select distinct " + createSelectClause(selectTables)
				+ " from " + createFromClause(selectTables)
				+ expandCalcs(restriction + orderByQuery) + limitQuery;
		m_countQuery = "select count(distinct " + m_mainIDFieldDB + ") as NUMOFREC" + " from " + createFromClause(countTables)
				+ expandCalcs(restriction);
		Helper.DEBUG("NatSQL:createQuery", "select query=" + m_selectQuery);
		Helper.DEBUG("NatSQL:createQuery", "count query=" + m_countQuery);
	}


	String createHideInternalWhereClause (List<Set<String>> selectTables, List<Set<String>> countTables) {
		StringBuffer whereClause = new StringBuffer();
		String filter;
		String tname;
		Set<String> tables = new HashSet<String>();
		for (int i = 0; i < selectTables.size(); i++) {
			tables.addAll(selectTables.get(i));
		}
		for (Iterator<String> it = tables.iterator(); it.hasNext(); ) {
			tname = it.next();
			filter = HIDDENFILTERS.get(tname);
			if (filter != null) {
			    // The filtered table is also added to the count joins so the filter's column
			    // exists in that query.
			    addTable(countTables, tname);
			    whereClause.append (filter);
			}
		}
		return whereClause.toString();
	}

	/**
	 * Returns the hidden filter of the given table, or an empty string if it has none.
	 * @return
	 */
	public static String createHideInternalWhereClause (String tname) {
	    String filter = HIDDENFILTERS.get(tname);
	    if (filter != null)
	        return filter;
	    return "";
	}
	/** this implementation does not use the save way using filter tables
	 * but it appends
	 * another filter clause for each involved and deletable table
	 * danger: a level structure must be in place */
	public static String createHideDeletedWhereClause (String tname) {
	    // A null or non-deletable table yields "", so the result can always be appended.
	    if (tname != null && DELETABLETABLES.contains(tname)) {
	        return " AND "+tname+"_D = 'no'";
	    }
	    return "";
	}
    	/** this implementation does not use the save way using filter tables
    	 * but it appends
    	 * another filter clause for each involved and deletable table
    	 * danger: a level structure must be in place */
	protected String createHideDeletedWhereClause (List<Set<String>> selectTables, List<Set<String>> countTables) {
	    StringBuffer whereClause = new StringBuffer();
	    String mainTableName = m_dataSource.getMainTable();
	    // Walks from the main table up through every parent. Each deletable ancestor is both
	    // filtered and joined into both queries, so its "_D" column is available.
	    while (mainTableName != null) {
	        if (DELETABLETABLES.contains(mainTableName)) {
	            whereClause.append(" AND "+mainTableName+"_D = 'no'");
	            addTable (countTables, mainTableName);
	            addTable (selectTables, mainTableName);
	        }
	        mainTableName = m_dataSource.getParentOf(mainTableName);
	    }
	    return whereClause.toString();
	}
	//wrapper way to access the original base method. Some classes need this.
	protected String getSuperFieldValue (String key, String dfv) {
		return super.getFieldValue (key, dfv);
	}
	//is only called by getFieldValue(String key)
	protected String getFieldValue(String key, String defaultValue) {
		String[] vals = getFieldValues(key);
		// Gives the first value. The default is returned when the key is unknown or has no values.
		if (vals == null || vals.length == 0) {
			return defaultValue;
		} else {
			return vals[0];
		}
	}
	protected abstract String[] getFieldValues (String key);

	//this is called when the next record is fetched
	protected boolean nextRow() {
		return super.nextRow();
	}

	public String[] getIDFields() {
		return new String [] {m_dataSource.getIDField().m_sfieldID};
	}
	/**
	 * 	fills the <code>actRecord</code> with the current record 
	 * 	from the database.
	 * 
	 *	@	param mainID
	 *	The record id of the record to be filled
	 * 
	 *  @   param injectTable
	 *  If <code>true</code> then the tables of the fields are added to the fields,
	 *  to avoid ambigous field names. If <code>false</code>, then the field names
	 *  are not enhanced.
	 */
	protected void fillRecord(String mainID, boolean injectTable) {
	    List<Set<String>> tables = new ArrayList<Set<String>>();
	    String key = "";
	    String dbcol;
	    ResultSet rs;
	    String keyParam = null;
	    boolean bindKey = false;
	    addTable (tables, m_dataSource.getTableFor(m_mainIDFieldID));
	    // A single-column ID is bound as a parameter. A composite ID such as "A,B" is matched
	    // through the filter clause, with its leading " AND" stripped.
	    if (m_mainIDFieldDB.indexOf(',') == -1) {
	        key = " WHERE "+m_mainIDFieldDB + "=?";
	        keyParam = mainID;
	        bindKey = true;
	    } else {
	        key = " WHERE" + IMFieldManager.DEFAULTFIELDMANAGER.getFilterAndClause(mainID,m_mainIDFieldID).substring(4);
	    }
		String sqlExpr = "select " + createFullSelectClause (tables, injectTable) + " from " +
				createFromClause(tables) +
		key;
		Helper.DEBUG("SQL:fillRecord","query="+sqlExpr);
		Set<String> fields = new HashSet<String> ();
		fields.addAll(Arrays.asList(m_tDesc.getFields()));
		//all possible fields are added to the result for not loosing values
		//e.g. race values from multiple join lines.
		//this muti value handling should in the future considered
		//but not now, since it affects all data structure concepts
		if (m_requiredFields != null) {
			fields.addAll(Arrays.asList(m_requiredFields));
		}
		try {
			// Cleared first, so a failed query leaves an empty record rather than the previous
			// one.
			m_actRecord.clear();
			Map<String, List<String>> valueLists = new HashMap<String,List<String>> ();
			for (Iterator<String> it = fields.iterator(); it.hasNext(); ) {
			    valueLists.put(it.next(), new ArrayList<String>());
			}
			if (bindKey) {
			    PreparedStatement ps = IMEnv.getDB().prepareStatement(sqlExpr);
			    ps.setString(1, keyParam);
			    rs = ps.executeQuery();
			} else {
			    rs = IMEnv.getDB().createStatement().executeQuery(sqlExpr);
			}
			//akt. Rechnerdatensatz holen
			try {
				StringTokenizer st;
				String token;
				String db;
				String table;
				while (rs.next()) {
				for (Iterator<String> it = fields.iterator(); it.hasNext(); ) {
				    key = it.next();
				    	String value = null;
				    	db = m_sqlFilter.getDbName(key);
				        table = m_dataSource.getTableFor(key);
				        if (db != null) {
				            // The columns of a composite database name are joined with "_", with
				            // null read as "". For example, values "1" and null give "1_".
				            st = new StringTokenizer(db, ",");
				            value = "";
				            while (st.hasMoreTokens()) {
				        	    token = st.nextToken();
				        	    dbcol = rs.getString((injectTable ? table+"." : "")+token);
				        	    value += "_" + ((dbcol != null) ? dbcol : ""); 
				            }
				            if (value.length() > 0 )
				                value = value.substring(1);
				        }
				        // Each distinct value is kept once, in first-seen order, across the joined
				        // rows. A field without a database name contributes nothing.
				        if (value != null && !valueLists.get(key).contains(value) ) {
				            valueLists.get(key).add(value);
				     }
				}
				}} catch (Throwable t) {Helper.DEBUG("SQL:fillRecord", Helper.throwable2String(t));}
				for (Iterator<String> it = fields.iterator(); it.hasNext(); ) {
				    key = it.next();
				    // Every requested field gets an array, which is empty when no row supplied a
				    // value.
				    m_actRecord.put(key, valueLists.get(key).toArray(new String[0]));
				}
				// Under JDBC, closing the statement also closes its result set.
				rs.getStatement().close(); // closes rs too
		} catch (SQLException exc) {Helper.DEBUG("SQL:fillRecord", Helper.throwable2String(exc));}
	}

	public String createFullSelectClause (List<Set<String>> selectTables, boolean injectTable) {
	    String fid, tname, db;
		String[] fields = m_tDesc.getFields();
		Set<String> fields_fids = new HashSet<String>();
		if (fields != null && fields.length > 0) {
			fields_fids.addAll(Arrays.asList(fields));
		}

		if (!m_bSkipMainIDField)
		    fields_fids.add(m_mainIDFieldID);
		if (m_requiredFields != null) {
			fields_fids.addAll(Arrays.asList(m_requiredFields));
		}

		StringBuffer select = new StringBuffer("");
		for (Iterator<String> it = fields_fids.iterator(); it.hasNext(); ) {
		    fid = it.next();
		    if (IMBaseFieldManager.staticIsCalculated(fid)) {
		        Iterator<String> it2 = IMBaseFieldManager.staticGetDependingColids(fid).iterator(); 
		        while (it2.hasNext()) {
		            tname = m_dataSource.getTableFor(it2.next());
		            addTable (selectTables, tname);
		        }
		        select.append(getCalcSelClausePart(fid));
		    } else {
				tname = m_dataSource.getTableFor(fid);
				addTable(selectTables, tname);
                db = IMFieldManager.DEFAULTFIELDMANAGER.getDbName(fid);
			    db = ","+db;
			    if (injectTable) {
			        // Qualifies every column of the name with its table. For example ",A,B"
			        // becomes ",T.A,T.B".
			        db = Helper.replace(db, ",", ","+tname+".");
			    }
			    select.append(db);
		    }
		}
		// Drops the leading comma. At least one field must have been collected, or the empty
		// buffer throws here.
		return select.substring(1);
	}

	public String getLayoutType () {
	    return m_dataSource.getLayoutType();
	}
}
