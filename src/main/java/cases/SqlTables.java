/*
 * Creates or updates a set of database tables so that they match a column, type and index
 * specification held in other tables. runCommand picks the table names, either the three defaults
 * or those given as arguments through parseArguments, and skips any name without a row in
 * Dctables. A table that does not exist is built by createTable and then seeded by onCreateTable.
 * An existing table is compared with its live metadata by checkAndFixTableFields, which runs ALTER
 * statements and then has onTableChanged fill in data for columns it added or changed. All methods
 * use the connection from IMEnv.getDB() and the shared static logger.
 */
package cases;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.IMScript;
import mellevex.util.Syslog;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Create the SQL Tables if they have not been created, else make sure that they have all required fields
 *
 */
public class SqlTables extends IMScript
{
    /**
     * Mode passed to onTableChanged for a column that was just added. CONVERT_MODE_CHANGE marks a
     * column whose definition was altered.
     */
    static final int CONVERT_MODE_ADD = 1;
    static final int CONVERT_MODE_CHANGE = 2;

    /**
     * Default table list, resolved from the environment once when the class loads; runCommand uses
     * it when no table names are given as arguments.
     */
    static String [] m_tables = {
            IMEnv.getEnv("STUDYTBL"),
            IMEnv.getEnv("OBJECTTBL"),
            IMEnv.getEnv("REPORTTBL")
    };

    /**
     * Assigned in the static block below; if the Syslog constructor throws, the field stays null
     * and the failure is only reported through Helper.DEBUG.
     */
    static Syslog logger;

    static {
        try
        {
            logger = new Syslog( "SqlTables", 0, IMEnv.getEnv("LOG_FACILITY"));
        } catch( Throwable t ) {
            Helper.DEBUG("SqlTables", Helper.throwable2String(t));
        }
    }

    /**
     * Builds and runs a single CREATE TABLE statement. Each spec row becomes a column definition,
     * each FLDNDXTBL row becomes an index clause, and a closing UNIQUE clause covers the
     * auto-increment column. It returns true whenever it completes; every failure reaches the
     * caller as an exception.
     */
    static boolean createTable( String tablename ) throws SQLException, IOException
    {
        int numfields = 0;
        StringBuffer fields = new StringBuffer();
        // Set to "ID" when a spec column is named ID, or to the column flagged AUTO_INC. If it is
        // still null after the loop, a BIGINT ID column is prepended.
        String auto_inc_field = null;

        Connection db = IMEnv.getDB();
        // Joins the field spec, the type spec and Dctables for this table, ordered by f.ID so the
        // columns are created in spec order.
        PreparedStatement pstmt = db.prepareStatement(
                "SELECT f.DBNAME, f.ISNOTNULL, t.DBTYPE, t.LEN, f.MAXLEN, t.DEFVAL, tab.AUTO_INC FROM "+
                        IMEnv.getEnv("FIELDSTBL")+" as f, "+IMEnv.getEnv("TYPESTBL")+" as t, Dctables as tab WHERE "+
                        "f.VR=t.VR and f.COLID=tab.COLID AND tab.TABLENAME='"+tablename+"' ORDER BY f.ID"
        );

        ResultSet rs = pstmt.executeQuery();

        while( rs.next() ) {
            String  dbname   = rs.getString("f.DBNAME");
            if ("ID".equals(dbname)) auto_inc_field = "ID";
            String  notnull  = rs.getString("f.ISNOTNULL");
            String  dbtype   = rs.getString("t.DBTYPE");
            int     len      = rs.getInt("t.LEN");
            int     max_len  = rs.getInt("f.MAXLEN");
            String  defval   = rs.getString("t.DEFVAL");
            String  autoInc  = rs.getString("tab.AUTO_INC");	// auto_increment ?

            // A nonzero MAXLEN can only shorten the type's length: LEN 64 with MAXLEN 20 gives 20,
            // while MAXLEN 0 or 100 keeps 64.
            if( max_len != 0 && max_len < len )
                len = max_len;

            String quote = "";
            // The length goes right after the type keyword and any suffix is kept, so "VARCHAR
            // BINARY" with length 20 becomes "VARCHAR(20) BINARY". Only CHAR and VARCHAR types get
            // their default wrapped in quotes.
            if( dbtype.startsWith("CHAR") ) { dbtype = "CHAR("+len+")"+dbtype.substring(4); quote="'"; }
            else if( dbtype.startsWith("VARCHAR") ) { dbtype = "VARCHAR("+len+")"+dbtype.substring(7); quote="'"; };

            String sql = dbname+" "+dbtype;

            if( "Y".equals(notnull))
                sql += " NOT NULL";
            if ( "Y".equals(autoInc) ) {
                sql += " auto_increment";
                auto_inc_field = dbname;
            }

            // A non-empty default is passed through Helper.sqlEncode. A NOT NULL column without
            // one gets the raw value, so an empty default on a CHAR column yields DEFAULT ''.
            // Auto-increment columns never get a DEFAULT.
            if( defval != null && !"".equals(defval) && !"Y".equals(autoInc) )
                sql += " DEFAULT "+quote+Helper.sqlEncode(defval)+quote;
            else if( "Y".equals(notnull) && !"Y".equals(autoInc) )
                sql += " DEFAULT "+quote+defval+quote;

            // Each column ends with a comma, because the UNIQUE clause appended later closes the
            // list.
            fields.append( sql+",\n" );

            numfields++;
        }
        rs.close();

        String indexSQL = "SELECT NAME, NDX, TYPE FROM "+IMEnv.getEnv("FLDNDXTBL")+" WHERE TABLENAME='"+tablename+"'";
        PreparedStatement statement = db.prepareStatement(indexSQL);
        logger.syslog(Syslog.LOG_DEBUG, indexSQL );
        ResultSet indexResult = statement.executeQuery();
        while(indexResult.next()){
            String index_name = indexResult.getString("NAME");
            String index_ndx  = indexResult.getString("NDX");
            String index_type = indexResult.getString("TYPE");
            logger.syslog(Syslog.LOG_DEBUG, index_name+", "+index_ndx+", "+index_type);
            // A null NAME produces an unnamed index clause and a null TYPE falls back to a plain
            // INDEX. NDX is inserted verbatim as the column list.
            if( index_name == null ) index_name = "";
            if( index_type == null ) index_type = "INDEX";

            fields.append( index_type+" "+index_name+"("+index_ndx+"),\n" );
        }
        indexResult.close();

        StringBuffer sql = new StringBuffer();

        sql.append( "Create Table "+tablename+"(\n" );

        // Guarantees that the table always has an auto-increment key for the UNIQUE clause below.
        if ( auto_inc_field == null ) {
            sql.append("ID BIGINT NOT NULL auto_increment,\n");
            auto_inc_field = "ID";
        }

        // With the field "ID" this appends "UNIQUE xID(ID)\n)". checkAndFixTableFields skips
        // indexes named with this "x" prefix, so they are never dropped or re-added.
        fields.append( "UNIQUE x"+auto_inc_field+"("+auto_inc_field+")\n)" );

        sql.append( fields );

        logger.syslog( Syslog.LOG_INFO, sql.toString() );

        PreparedStatement pstmt2 = db.prepareStatement( sql.toString() );
        pstmt2.execute();

        return true;
    }

    /**
     * Rewinds the result set with beforeFirst and scans it. On a match it returns true with the
     * cursor left on the matching row, and checkAndFixTableFields relies on this to read that
     * column's metadata. Any SQLException, including one from a result set that cannot scroll
     * back, yields false.
     */
    static boolean find( ResultSet rs, String label, String value )
    {
        try
        {
            rs.beforeFirst();
            while( rs.next() )
                if( value.equals(rs.getString(label)) )
                    return true;
        } catch( SQLException e ) {}

        return false;
    }

    /**
     * One index during reconciliation: its ordered column list, its type (UNIQUE or INDEX), its
     * name, and a flag that records whether a counterpart was found on the other side.
     */
    public static class IndexProp {
        private LinkedList<String> namelist = new LinkedList<String>();
        private String indextype;
        private boolean matched = false;
        private String m_name;
        
        public void addColumn(String col) {
            this.namelist.add(col);
        }
        
        /**
         * Joins the columns with commas, e.g. [A, B] gives "A,B". With an empty list, substring(1)
         * on "" throws StringIndexOutOfBoundsException.
         */
        public String getColumns() {
            String str = "";
            Iterator iter = this.namelist.iterator();
            while(iter.hasNext()) {
                str += "," + iter.next();
            }
            return str.substring(1);
        }
        
        public void setType(String type) {
            this.indextype = type;
        }
        
        public void setMatched(boolean flag) {
            this.matched = flag;
        }
        
        public boolean isMatched() {
            return this.matched;
        }
        
        public void setName(String name) {
            this.m_name = name;
        }
        
        public String getName() {
            return this.m_name;
        }
        
        public String getType() {
            return this.indextype;
        }
        
        /**
         * Compares type, column order and the matched flag, but not the name, so a database index
         * and a spec index are compared by content alone. Because the flags must agree, a database
         * index that has already been matched cannot match a second unmatched spec.
         */
        public boolean equals(Object object) {
            if(object instanceof IndexProp && this.indextype.equals (((IndexProp)object).indextype)
                    && this.namelist.equals(((IndexProp)object).namelist) && this.matched == ((IndexProp)object).matched){
                return true;
            }else {
                return false;
            }
        }
        
        public String toString() {
            return this.getName() + ":" + this.indextype + " : [" + this.getColumns() + "] : " + this.matched; 
        }
        
    }
    /**
     * Reconciles an existing table with its spec. It queues ADD or CHANGE statements for missing
     * or differing columns, DROP statements for columns not in the spec, and index drops and adds.
     * It then runs every statement and calls onTableChanged for the affected columns. It returns
     * false if any queued statement failed.
     */
    static boolean checkAndFixTableFields( String tablename ) throws SQLException
    {
        Connection db = IMEnv.getDB();
        DatabaseMetaData meta = db.getMetaData();
        Vector<String> alter_sql = new Vector<String>();
        HashSet<String> addColumns = new HashSet<String>();
        HashSet<String> changeColumns = new HashSet<String>();
        HashSet<String> existsColumns = new HashSet<String>();

        // existsColumns starts with every live column. Columns found in the spec are removed from
        // it, and whatever remains is dropped later.
        ResultSet columns = meta.getColumns( null, null, tablename, "" );
        while( columns.next() )
            existsColumns.add( columns.getString("COLUMN_NAME") );

        // Previous spec column, so a new column is placed FIRST or AFTER it and spec order is
        // kept.
        String prev_dbname = null;

        PreparedStatement pstmt = db.prepareStatement(
                "SELECT f.DBNAME, f.ISNOTNULL, t.DBTYPE, t.LEN, f.MAXLEN, t.DEFVAL, tab.AUTO_INC FROM "+
                        IMEnv.getEnv("FIELDSTBL")+" as f, "+IMEnv.getEnv("TYPESTBL")+" as t, Dctables as tab WHERE "+
                        "f.VR=t.VR and f.COLID=tab.COLID AND tab.TABLENAME='"+tablename+"' ORDER BY f.ID"
        );

        ResultSet rs = pstmt.executeQuery();
        while( rs.next() )
        {
            String  dbname   = rs.getString("f.DBNAME");
            boolean notnull  = "Y".equals(rs.getString("f.ISNOTNULL"));
            String  dbtype   = rs.getString("t.DBTYPE");
            int     len      = rs.getInt("t.LEN");
            int     max_len  = rs.getInt("f.MAXLEN");
            String  defval   = rs.getString("t.DEFVAL");
            boolean autoInc  = "Y".equals(rs.getString("tab.AUTO_INC"));	// auto_increment ?

            if( max_len != 0 && max_len < len )
                len = max_len;

            // When find succeeds, the cursor sits on this column's metadata row, which the else
            // branch reads.
            if( !find( columns, "COLUMN_NAME", dbname ) )
            {
                String quote = "";
                if( dbtype.startsWith("CHAR") ) { dbtype = "CHAR("+len+")"+dbtype.substring(4); quote="'"; }
                else if( dbtype.startsWith("VARCHAR") ) { dbtype = "VARCHAR("+len+")"+dbtype.substring(7); quote="'"; };

                String sql = "ALTER TABLE "+tablename+" ADD "+dbname+" "+dbtype;
                if( notnull )
                    sql += " NOT NULL";
                if( autoInc )
                    sql += " auto_increment";

                if( defval != null && !"".equals(defval) && !autoInc )
                    sql += " DEFAULT "+quote+Helper.sqlEncode(defval)+quote;
                else if( notnull && !autoInc )
                    sql += " DEFAULT "+quote+defval+quote;

                if( prev_dbname == null )
                    sql += " FIRST";
                else
                    sql += " AFTER "+prev_dbname;

                addColumns.add(dbname);
                alter_sql.add(sql);
            }
            else
            {
                boolean e_notnull = "NO".equals(columns.getString("IS_NULLABLE"));
                String  e_dbtype  = columns.getString("TYPE_NAME");
                int     e_len     = columns.getInt("COLUMN_SIZE");
                String  e_defval  = columns.getString("COLUMN_DEF");

                boolean notnullOK = (e_notnull==notnull);
                // The live TYPE_NAME is compared with the spec type before any length is inserted,
                // e.g. "varchar" against "VARCHAR" is accepted.
                boolean typeOK    = (e_dbtype.compareToIgnoreCase(dbtype)==0);
                boolean lengthOK  = (e_len==len);
                boolean defaultOK = false;
                // A default matches when both are absent, or when the live default equals the raw
                // spec value; a live null against a non-empty spec default is a mismatch.
                if( e_defval == null && (defval==null || "".equals(defval)) )
                    defaultOK=true;
                else if( e_defval != null )
                    defaultOK = e_defval.equals(defval);
                // For INT and BIGINT the reported COLUMN_SIZE need not equal the spec LEN, so
                // length is not compared once the type matches.
                if ( typeOK && ("INT".equals(dbtype) || "BIGINT".equals(dbtype)) )
                    lengthOK = true;

                if( !notnullOK || !typeOK || !lengthOK || !defaultOK )
                {
                    logger.syslog( Syslog.LOG_DEBUG, "notNullOK: "+notnullOK+"; typeOK: "+typeOK+"; lengthOK: "+lengthOK+
                            "; defaultOK: "+defaultOK+"; type: "+e_dbtype+"; ftype: "+dbtype );
                    String quote = "";
                    if( dbtype.startsWith("CHAR") ) { dbtype = "CHAR("+len+")"+dbtype.substring(4); quote="'"; }
                    else if( dbtype.startsWith("VARCHAR") ) { dbtype = "VARCHAR("+len+")"+dbtype.substring(7); quote="'"; };

                    // CHANGE with the same old and new name redefines the column in place.
                    String sql = "ALTER TABLE "+tablename+" CHANGE "+dbname+" "+dbname+" "+dbtype;
                    if( notnull )
                        sql += " NOT NULL";
                    if( autoInc )
                        sql += " auto_increment";

                    if( defval != null && !"".equals(defval) && !autoInc )
                        sql += " DEFAULT "+quote+Helper.sqlEncode(defval)+quote;
                    else if( notnull && !autoInc )
                        sql += " DEFAULT "+quote+defval+quote;

                    changeColumns.add(dbname);
                    alter_sql.add(sql);
                }

                // Keeps a column that is in the spec off the drop list.
                existsColumns.remove(dbname);
            }
            prev_dbname = dbname;
        }

        // Make sure the ID of OBJECTTBL is a bigint auto_increment field
        if (tablename.equals(IMEnv.getEnv("OBJECTTBL")) && find(columns, "COLUMN_NAME", "ID")
                && "bigint".compareToIgnoreCase( columns.getString("TYPE_NAME") ) != 0) {
            // The preceding find left the cursor on the ID row, so TYPE_NAME is the type of ID.
            alter_sql.add("ALTER TABLE "+tablename+" CHANGE ID ID BIGINT NOT NULL auto_increment");
        }

        // Drops every live column that has no spec row, except ID.
        for( String field : existsColumns ) {
            if (!"ID".equals(field)) {	// ID is never dropped
                alter_sql.add("ALTER TABLE "+tablename+" DROP COLUMN "+field);
            }
        }
        
        /* Compare the indexes found in the database with the ones specified in FLDNDXTBL:
         * database indexes without a matching spec are dropped, spec indexes without a
         * matching database index are added.
         */
        Map<String, IndexProp> dbindexprops = new TreeMap<String, IndexProp>();
        List<IndexProp> specindexprops = new LinkedList<IndexProp>();
        // Finds the spec's auto-increment column so that its "x"-prefixed unique index, along with
        // "xID" and unnamed entries, is left out of the index comparison.
        rs = db.createStatement().executeQuery("select DBNAME from Dctables natural join Dcfields where TABLENAME='" + tablename + "' AND AUTO_INC='Y'");
        String autoincfield = null;
        if(rs.next()) {
            autoincfield = rs.getString("DBNAME" );
        }
        rs.close();
        // getIndexInfo returns one row per indexed column, so the rows of one INDEX_NAME add their
        // columns in the order they arrive. A NON_UNIQUE value of "false" marks the index as
        // UNIQUE.
        rs = meta.getIndexInfo(null, null, tablename, false, false);
        
        while(rs.next()){
            String name = rs.getString("INDEX_NAME");
            if("".equals(name) || "xID".equals(name) || (autoincfield != null && ("x"+autoincfield).equals(name)))
                continue;
            if(null == dbindexprops.get(name)) {
                dbindexprops.put(name, new IndexProp());
            }
            dbindexprops.get(name).addColumn(rs.getString("COLUMN_NAME"));
            dbindexprops.get(name).setType("false".equals(rs.getString("NON_UNIQUE"))?"UNIQUE":"INDEX");
        }        
        
        pstmt = db.prepareStatement("SELECT NAME, NDX, TYPE FROM "+IMEnv.getEnv("FLDNDXTBL")+" WHERE TABLENAME='"+tablename+"'");
        rs = pstmt.executeQuery();
        while(rs.next()) {
            // Spec indexes split NDX on commas. A named spec is matched only against the database
            // index with the same name. An unnamed spec is matched against any unmatched database
            // index with the same type and columns.
            String name = null == rs.getString("NAME")?"":rs.getString("NAME");
            IndexProp indexProp = new IndexProp();
            String[] ndxs = rs.getString("NDX").split(",");
            for(int i = 0; i < ndxs.length; i++){
                indexProp.addColumn(ndxs[i]);
            }
            indexProp.setType(rs.getString("TYPE"));
            indexProp.setName(name);
            specindexprops.add(indexProp);
            if(!"".equals(name)) {
                IndexProp dbprop = dbindexprops.get(name);
                if(null != dbprop) {
                    if(dbprop.equals(indexProp)) {
                        dbprop.setMatched(true);
                        indexProp.setMatched(true);
                    }else {
                        dbprop.setMatched(false);
                        indexProp.setMatched(false);
                    }
                }else {
                    indexProp.setMatched(false);
                }
                continue;
            }else {
                for(String key: dbindexprops.keySet()){
                    IndexProp dbprop = dbindexprops.get(key);
                    if("".equals(name) && dbprop.equals(indexProp) && !indexProp.isMatched()) {
                        dbprop.setMatched(true);
                        indexProp.setMatched(true);
                    }
                }
            }
            
        }
        // Each unmatched database index gets a DROP inserted at the front of the queue, so drops
        // run before the column statements.
        for(String key:dbindexprops.keySet()){
            if(!dbindexprops.get(key).isMatched()){
                alter_sql.add(0, "ALTER TABLE " + tablename + " DROP INDEX " + key);
            }
        }
        // Each unmatched spec index gets an ADD at the end of the queue. TYPE "UNIQUE", NAME "k",
        // NDX "A,B" gives "ALTER TABLE t ADD UNIQUE k (A,B)". A named index with different columns
        // is therefore dropped first and re-added last.
        for(IndexProp indexProp: specindexprops){
            if(!indexProp.isMatched()) {
                alter_sql.add("ALTER TABLE " + tablename + " ADD " + indexProp.getType() + " " + indexProp.getName() + " (" + indexProp.getColumns() + ")");
            }
        }        

        boolean retVal = true;

        if( alter_sql.size()>0 ) {
            // Runs the statements in queue order. A failure is logged and sets the result to
            // false, but the remaining statements still run.
            while( alter_sql.size()>0 ) {
                String sql = alter_sql.remove( 0 );
                try {
                    logger.syslog( Syslog.LOG_INFO, sql );
                    PreparedStatement pstmt2 = db.prepareStatement( sql );
                    pstmt2.execute();
                } catch( SQLException ex ) {
                    logger.syslog( Syslog.LOG_ERR, "SQLTables exception: "+Helper.throwable2String(ex) );
                    retVal = false;
                }
            }
            try {
                // Issues a select on ID after the changes; its result is not read and any failure
                // is ignored.
                String autoinc_test = "select ID from "+tablename+" limit 1";
                logger.syslog( Syslog.LOG_INFO, autoinc_test );
                PreparedStatement pstmt2 = db.prepareStatement( autoinc_test );
                pstmt2.execute();
            } catch( SQLException ex) { }
        }

        // Exceptions from filling added columns propagate and end this method, while those for
        // changed columns are swallowed. HashSet iteration order is unspecified.
        Iterator<String> iter;
        iter = addColumns.iterator();
        while( iter.hasNext() ) {
            onTableChanged( tablename, iter.next(), CONVERT_MODE_ADD );
        }

        iter = changeColumns.iterator();
        while( iter.hasNext() ) {
            try {
                onTableChanged( tablename, iter.next(), CONVERT_MODE_CHANGE );
            } catch( SQLException ex ) {}
        }

        return retVal;
    }

    /**
     * Fills in data after a column was added or changed, choosing the action by table, column and
     * mode. Any combination not listed here does nothing.
     */
    static void onTableChanged( String tableName, String colName, int mode ) throws SQLException
    {
        logger.syslog( Syslog.LOG_INFO, "onTableChanged "+tableName+"("+colName+":"+mode+")" );

        Connection db = IMEnv.getDB();

        if( tableName.equals(IMEnv.getEnv("STUDYTBL")) ) {
            // For each study, stores the smallest SOPIUID among its objects with positive IROWS
            // and ICOLUMNS. When none exists, MIN returns null and "ZZZZZZZ" is stored instead.
            if( "MINSOPIUID".equals(colName) && mode == CONVERT_MODE_ADD ) {
                PreparedStatement ps = db.prepareStatement("select STYIUID from "+IMEnv.getEnv("STUDYTBL"));
                ResultSet rs = ps.executeQuery();

                while( rs.next() ) {
                    String styiuid = rs.getString("STYIUID");

                    String sql =
                            "select MIN(SOPIUID) as MINSOPI "+
                                    "from "+IMEnv.getEnv("OBJECTTBL")+
                                    " where STYIUID='"+styiuid+"' and IROWS>0 and ICOLUMNS>0";

                    ps = db.prepareStatement(sql);
                    ResultSet rs2 = ps.executeQuery();

                    if( rs2.next() ) {
                        String minsopi = rs2.getString("MINSOPI");
                        if( minsopi == null || "".equals(minsopi) )
                            minsopi = "ZZZZZZZ";
                        sql = "update "+IMEnv.getEnv("STUDYTBL")+" set MINSOPIUID='"+minsopi+"' where STYIUID='"+styiuid+"'";
                        logger.syslog( Syslog.LOG_INFO, sql );
                        ps = db.prepareStatement(sql);
                        ps.execute();
                    }
                    rs2.close();
                }
                rs.close();
            }
            else if( "PRIORITY".equals(colName) && mode == CONVERT_MODE_ADD ) {
                // A newly added PRIORITY column gets 20 wherever it is null.
                String sql = "update "+IMEnv.getEnv("STUDYTBL")+" set PRIORITY=20 where PRIORITY IS NULL";
                logger.syslog( Syslog.LOG_INFO, sql );
                PreparedStatement ps = db.prepareStatement(sql);
                ps.execute();
            }
            else if( "REPORTST".equals(colName) && mode == CONVERT_MODE_CHANGE ) {
                // A changed REPORTST column gets 0 wherever it is null.
                String sql = "update "+IMEnv.getEnv("STUDYTBL")+" set REPORTST=0 where REPORTST IS NULL";
                logger.syslog( Syslog.LOG_INFO, sql );
                PreparedStatement ps = db.prepareStatement(sql);
                ps.execute();
            }
            else if( "NUMOFOBJ".equals(colName) && mode == CONVERT_MODE_ADD ) {
                // Counts objects per study and stores the count; studies without objects do not
                // appear in the grouped result and stay untouched.
                String sql = "select STYIUID, count(*) as NUMOBJS from "+IMEnv.getEnv("OBJECTTBL")+" group by STYIUID";
                logger.syslog( Syslog.LOG_INFO, sql );
                PreparedStatement ps = db.prepareStatement(sql);
                ResultSet  rs = ps.executeQuery();
                while( rs.next() ) {
                    String styiuid  = rs.getString("STYIUID");
                    int    numobjs  = rs.getInt("NUMOBJS");
                    sql = "update "+IMEnv.getEnv("STUDYTBL")+" set NUMOFOBJ="+numobjs+" where STYIUID='"+styiuid+"'";
                    logger.syslog( Syslog.LOG_INFO, sql );
                    ps = db.prepareStatement(sql);
                    ps.executeUpdate();
                }
                rs.close();
            }
        }
        else if( tableName.equals(IMEnv.getEnv("OBJECTTBL")) ) {
            // When SIZE is added, NOOFFRAMES is set to 0 for objects whose SOPCLUID equals the
            // PBREPORT_SOPCLASS setting.
            if( "SIZE".equals(colName) && mode == CONVERT_MODE_ADD ) {
                String sql = "update "+IMEnv.getEnv("OBJECTTBL")+" set NOOFFRAMES=0 where SOPCLUID='"+
                        IMEnv.getEnv("PBREPORT_SOPCLASS")+"'";
                logger.syslog( Syslog.LOG_INFO, sql );
                PreparedStatement ps = db.prepareStatement(sql);
                ps.execute();
            }
            else if( "OMODALITY".equals(colName) && mode == CONVERT_MODE_ADD ) {
                // The database builds one UPDATE string per study with CONCAT, copying the study's
                // MODALITY to its objects with nonzero IROWS and ICOLUMNS. The Java "\\'" becomes
                // an escaped quote inside the SQL literal. Each string is run on its own, and
                // failures are ignored.
                PreparedStatement ps = db.prepareStatement(
                        "select "+
                                "CONCAT('update "+IMEnv.getEnv("OBJECTTBL")+" SET OMODALITY=\\'',MODALITY,'\\' where STYIUID=\\'',STYIUID,'\\' "+
                                "AND IROWS<>0 AND ICOLUMNS<>0') as Q "+
                                "from "+IMEnv.getEnv("STUDYTBL")
                );
                ResultSet rs = ps.executeQuery();

                while( rs.next() ) {
                    try {
                        String sql = rs.getString("Q");
                        logger.syslog( Syslog.LOG_INFO, sql );
                        PreparedStatement ps2 = db.prepareStatement(sql);
                        ps2.execute();
                    } catch( SQLException ex ) {}
                }
                rs.close();
            }
        }
        else if( tableName.equals(IMEnv.getEnv("REPORTTBL")) ) {

        }
        else if( tableName.equals(IMEnv.getEnv("ARCHIVETBL")) ) {
            // Counts the regular files in ARCHIVE_DIR/ARCHDIR/STYIUID. With ARCHIVE_DIR "/a",
            // ARCHDIR "d1" and study "1.2" the path is "/a/d1/1.2". Each update matches every row
            // of the study, so a study listed under several ARCHDIR values keeps the count of the
            // last one processed.
            if( "NUMOFOBJ".equals(colName) && mode == CONVERT_MODE_ADD ) {
                String sql = "select distinct STYIUID,ARCHDIR from "+IMEnv.getEnv("ARCHIVETBL");
                logger.syslog( Syslog.LOG_INFO, sql );
                PreparedStatement ps = db.prepareStatement(sql);
                ResultSet  rs = ps.executeQuery();
                while( rs.next() ) {
                    String styiuid  = rs.getString("STYIUID");
                    String archdir  = IMEnv.getEnv("ARCHIVE_DIR")+"/"+rs.getString("ARCHDIR")+"/"+styiuid;
                    File f = new File(archdir);
                    // listFiles returns null when the directory is missing, which counts as no
                    // files.
                    File[] files = f.listFiles(
                            new FileFilter() {
                                public boolean accept(File file) { return file.isFile(); }
                            }
                    );
                    int numfiles = files == null ? 0 : files.length;

                    sql = "update "+IMEnv.getEnv("ARCHIVETBL")+" set NUMOFOBJ="+numfiles+" where STYIUID='"+styiuid+"'";
                    logger.syslog( Syslog.LOG_INFO, sql );
                    ps = db.prepareStatement(sql);
                    ps.executeUpdate();
                }
                rs.close();
            }
        }
        else if( tableName.equals(IMEnv.getEnv("ACCESSTBL")) ) {

        }
    }

    /**
     * Looks the name up in the metadata as type TABLE. Any SQLException yields false, which leads
     * runCommand to attempt creation.
     */
    static boolean existsTable( String tablename )
    {
        boolean exists = false;

        try
        {
            Connection db = IMEnv.getDB();
            DatabaseMetaData dbm = db.getMetaData();
            ResultSet rs = dbm.getTables( null, null, tablename, new String[]{"TABLE"} );
            exists = rs.next();
            rs.close();
        } catch( SQLException e ) {}

        return exists;
    }

    /**
     * Seeds GROUPSTBL with fixed group rows, and only when that table has just been created; other
     * tables get nothing. A single catch covers all inserts, so one failure skips those after it.
     */
    static void onCreateTable( String tablename )
    {
        // Add default groups
        if( tablename.equals(IMEnv.getEnv("GROUPSTBL")) )
        {
            try
            {
                IMEnv.getDB().createStatement().execute("INSERT INTO "+IMEnv.getEnv("GROUPSTBL")+" (ID, RIGHTS) VALUES('Admin','ASBQDEFORTPHWopdsbclxe')");
                IMEnv.getDB().createStatement().execute("INSERT INTO "+IMEnv.getEnv("GROUPSTBL")+" (ID, RIGHTS) VALUES('Generalist','')");
                IMEnv.getDB().createStatement().execute("INSERT INTO "+IMEnv.getEnv("GROUPSTBL")+" (ID, RIGHTS) VALUES('Physician','')");
                IMEnv.getDB().createStatement().execute("INSERT INTO "+IMEnv.getEnv("GROUPSTBL")+" (ID, RIGHTS) VALUES('Radiologist','')");
                IMEnv.getDB().createStatement().execute("INSERT INTO "+IMEnv.getEnv("GROUPSTBL")+" (ID, RIGHTS) VALUES('Technologist','')");
                IMEnv.getDB().createStatement().execute("INSERT INTO "+IMEnv.getEnv("GROUPSTBL")+" (ID, RIGHTS) VALUES('Transcriptionist','T')");
                IMEnv.getDB().createStatement().execute("INSERT INTO "+IMEnv.getEnv("GROUPSTBL")+" (ID, RIGHTS) VALUES('Scheduler','Hopdsbclxev')");
            } catch( SQLException e ) {
                logger.syslog( Syslog.LOG_ERR, "SQL error inserting default groups into GROUPS table" );
            }
        }
    }

    /**
     * Each argument becomes a property key with value "on", after stripping everything up to the
     * first colon: "table:Foo" becomes "Foo". A null array leaves the properties empty, which
     * selects the default tables.
     */
    protected boolean parseArguments( String[] args, Properties p )
    {
        if( args != null )
        {
            int i = 0;
            while( i < args.length )
            {
                try
                {
                    String option = args[i];
                    int pos = option.indexOf( ':' );
                    if( pos != -1 )
                        option = option.substring(pos+1);
                    p.setProperty( option, "on" );
                    ++i;
                }
                catch( Throwable e )
                {
                    logger.syslog( Syslog.LOG_ERR, "Exception while parsing arguments : "+e.toString() );
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Property names replace the default table list; Properties enumeration order is unspecified.
     * Each table must have a Dctables row, and unknown names are logged and skipped without
     * affecting the result. It returns 0 on success and -1 if any check, creation or SQL step
     * failed; an IOException is logged but does not change the result.
     */
    protected int runCommand( Properties p, int failed_count )
    {
        boolean okFlag = true;
        String [] TABLES = m_tables;
        if( !p.isEmpty() ) {
            Vector v = new Vector();
            Enumeration e = p.propertyNames();
            while( e.hasMoreElements() )
                v.add((String)e.nextElement());
            TABLES = (String[])v.toArray(new String[0]);
        }
        for( int i=0; i<TABLES.length; ++i )
        {
            try
            {
                PreparedStatement stmt = IMEnv.getDB().prepareStatement("select * from Dctables where TABLENAME=?");
                stmt.setString(1, TABLES[i]);
                if( !stmt.executeQuery().first() )
                {
                    logger.syslog( Syslog.LOG_ERR, "Skipping unknown table: "+ TABLES[i]);
                }
                else
                {
                    // An existing table is reconciled, while a missing one is created and then
                    // seeded.
                    if( existsTable(TABLES[i]) ) {
                        if( !checkAndFixTableFields(TABLES[i]) )
                            okFlag=false;
                    } else if( createTable(TABLES[i]) ) {
                        onCreateTable(TABLES[i]);
                    } else {
                        okFlag = false;
                    }
                }
            }
            catch( SQLException e )
            {
                okFlag = false;
                logger.syslog( Syslog.LOG_ERR, "SQL Exception: "+ Helper.throwable2String(e) );
            }
            catch( IOException e )
            {
                logger.syslog( Syslog.LOG_ERR, "IO Exception: "+ e.toString() );
            }
        }

        return okFlag?0:-1;
    }

    /**
     * A nonzero result is turned into an uncaught RuntimeException, so the JVM exits with a
     * failure status.
     */
    public static void main( String[] args )
    {
        int ret = new SqlTables().run( args, 0 );
        logger.syslog( Syslog.LOG_INFO, "Return "+ret );
        if( ret != 0 )
            throw new RuntimeException();
    }

}
