package mellevex.scheduler;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Finds records that loosely match a request by running one query per configured rule and merging
 * the hits. The rule file is parsed lazily and parsed again whenever its modification time moves
 * past the one recorded at the last parse.
 */
public class LooseMatching
{
    File   m_configFile;
    long   m_configFileTime;
    String m_queryFields[][];
    String m_displayFields[];
    String m_IDField;
    String m_plusAndClause  = "";
    /**
     * Each entry is appended after the main table as " natural left join <entry>", in array order;
     * null means no joins.
     */
    String m_plusTables[]   = null; //for every table we will add 
                                    //- " natural left join tablex"
    
    /**
     * Sets the configuration file, falling back to the default file
     * if the configured one does not exist.
     */
    private void initMatching(String configFileName, String defFileName) {
        // Reset so that a null name leaves the object unconfigured and every later match call
        // returns null.
        m_configFile = null;
        m_configFileTime = 0;
        m_queryFields = null;
        
        if (null != configFileName) {
            m_configFile = new File(configFileName);

            // The default file is taken without checking that it exists; a missing default makes
            // the parse yield null rules.
            if (!m_configFile.exists())
                m_configFile = new File(defFileName);
        }
    }

    /**
     * Constructor based on a configuration file name.
     *
     * @param configFileName name of the configuration.
     */
    public LooseMatching(String configFileName, String[] displayFields, 
                         String IDField, 
                         String plusAndClause, String[] plusTables) {
        m_displayFields = displayFields;
        m_IDField = IDField;

        m_plusAndClause = plusAndClause;
        m_plusTables = plusTables;

        // Both candidate paths are built from the same bare name, with the scheduler config
        // directory taking priority over the cfg directory under the scheduler home.
        String defFileName = IMEnv.getEnv("SCHEDULER_HOME") + "/cfg/" + 
                             configFileName;
        configFileName = IMEnv.getEnv("SCHEDULER_CONFIG") + "/" + 
                         configFileName;
        
        initMatching(configFileName, defFileName);
    }

    /**
     * Constructor based on a configuration file name.
     *
     * @param configFileName name of the configuration.
     */
    public LooseMatching(String configFileName, String[] displayFields, 
                         String IDField) {
        this(configFileName, displayFields, IDField, "", null);
    }

    /**
     * Parse config file, returns array of rules
     * each rule is array of fields to match separated by comma
     * For example if config file contains
     * "LastName,FirstName" - will match if LastName and FirstName equals
     * "LastName" - will match if LastName equals
     *
     * @param f - File
     */        
    private String[][] parseConfigFile(File f) {
        String[][] rules = null;

        Object matchRule[] =
            null;
        try {
            BufferedReader in = new BufferedReader(new FileReader(f));

            String line;
            Vector rulesVec = new Vector();

            // One rule per line: "LastName,FirstName" gives a two-field rule. Blank lines give
            // zero tokens and are skipped; tokens are not trimmed, so a space after a comma stays
            // part of the field name.
            while (null != (line = in.readLine())) {
                StringTokenizer tokens = new StringTokenizer(line, ",");

                int ruleSize = tokens.countTokens();
                if (ruleSize > 0) {
                    int i = 0;
                    matchRule = new String[ruleSize];
                    while (tokens.hasMoreTokens()) {
                        matchRule[i++] = tokens.nextToken();
                    }
                    rulesVec.add(matchRule);
                }
            }
            //copy to 2 dimension array of Strings
            if (!rulesVec.isEmpty()) {
                // Stays null when the file has no non-blank lines, which checkConfig reports as no
                // configuration.
                rules = (String[][])rulesVec.toArray(new String[0][]);
            }
        } catch (IOException ioe) {
        }

        return rules;
    }

    /**
     * Checks the config
     */        
    private boolean checkConfig() {
        boolean bParse = (null != m_configFile);

        // Parsing is skipped only when rules already exist and the file is no newer than the last
        // parse. A null result is always parsed again on the next call.
        if (null != m_queryFields && bParse)
            //parsed and exists - condition
            //if file is unchanged - no need to parse
            if (m_configFile.lastModified() <= m_configFileTime)
                bParse = false;

        if (bParse) {
            //parse
            m_queryFields = parseConfigFile(m_configFile);
            //set last modified time for the file

            m_configFileTime = m_configFile.lastModified();
        }

        if (m_queryFields==null) Helper.DEBUG("LooseMatching", "queryFields: NULL");
        else Helper.DEBUG("LooseMatching", "queryFields length: " + m_queryFields.length);

        return (null != m_queryFields);
    }
    
    /** 
     * Create and clause
     */
    private String createAndClause(String[] queryFields, IMRequest r) {
        String and_clause = "";
        for (int i = 0; i < queryFields.length; i++) {
            Helper.DEBUG("LooseMatching", "createAndClause, field: " + queryFields[i]);
            String val = r.getVal(queryFields[i]);
            Helper.DEBUG("LooseMatching", "createAndClause, value: " + val);
            
            //if value is null or empty - then can not compare - the rule is skipped
            if (val == null || "".equals(val)) {
                return "";
            }
            String fldName = IMBaseFieldManager.staticGetDbName(queryFields[i]);

            if (i != 0) {
                and_clause += " AND ";
            }
            //the value is bound as a statement parameter
            and_clause += fldName + "=?";
        }

        // The extra clause is appended to the rule's clause; a rule without a value of one of its
        // fields has returned "" above, which createQuery takes as no query.
        if (!"".equals(m_plusAndClause))
        {
            if (!"".equals(and_clause))
                and_clause += " AND ";
            and_clause += m_plusAndClause;            
        }
        return and_clause;
    }

    /**
     * Values of the rule fields, in the order of their placeholders
     */
    private String[] queryValues(String[] queryFields, IMRequest r) {
        // Must list the values in the same order as createAndClause emits its "=?" placeholders,
        // one per field.
        String[] values = new String[queryFields.length];
        for (int i = 0; i < queryFields.length; i++) {
            values[i] = r.getVal(queryFields[i]);
        }
        return values;
    }

    /** 
     * Create Query from the rule
     */
    private String createQuery(IMRequest r, String tableName, 
                               String[] queryFields) {
        //if one of the query fields is not defined or array size zero - 
        // then return null

        if (null == queryFields) return null;

        try {
            Helper.DEBUG("LooseMatching", "createQuery, tableName: " + tableName);
            
            String and_clause = createAndClause(queryFields, r);
            // Null tells the caller to run no query for this rule.
            if ("".equals(and_clause))
                return null;

            String query = "select * from " + tableName;
            
            if (m_plusTables!=null)
            {
                for (int i=0;i<m_plusTables.length;i++)
                {
                    query += " natural left join " + m_plusTables[i];
                }
            }
            
            query += " where " + and_clause;
            return query;
        } catch (Throwable t) {
            Helper.DEBUG("EXCEPTION in LooseMatching.createQuery:", 
                         t.toString());
        }

        return null;
    }

    /*
        *save the result to the Vector of Strings,
        *skipping records whose ID was already added.
    */
    private void addQueryResultToVector(String query, Vector matches, Vector ids) {
        addQueryResultToVector(query, new String[0], matches, ids);
    }

    private void addQueryResultToVector(String query, String[] values,
                                        Vector matches, Vector ids) {
        try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(query)) {
            for (int p = 0; p < values.length; p++) {
                stmt.setString(p + 1, values[p]);
            }
            ResultSet   results =
                stmt.executeQuery();
                
            while (results.next()) {
                String ID = results.getString(
                                    IMBaseFieldManager.staticGetDbName(m_IDField));
                // Records sharing an ID with an earlier hit, from this rule or an earlier one, are
                // skipped, so the first rule to find a record decides its position.
                if (ID!=null && !ids.contains(ID)) {
                    ids.add(ID);
                    //construct the match string;
                    String matchRec = "";
                    for (int i=0;i<m_displayFields.length;i++) {
                        String value = results.getString(
                                       IMBaseFieldManager.staticGetDbName(m_displayFields[i]));
                        // Empty display fields are omitted. The separator test uses the field
                        // index, so if the first field is empty the string starts with " \ ".
                        if ( value != null && !"".equals(value) ) {
                            if (i != 0) {
                                matchRec += " \\ ";
                            }
                            IMType type = IMType.getTypeForColid(
                                                 m_displayFields[i]);
                            matchRec += type.displayText(value);
                        }
                    }
                    matches.add(matchRec);
                }
            }

            results.close();                
        } catch (SQLException sqle) {
            throw new RuntimeException(Helper.throwable2String(sqle));
        }
    }

    /*
        *Main routine to get matches for the request
        *@param r request holding the values to match.
        *@param tableName table to search in.
        *@return array of the matching IDs and array of the display strings.
    */
    public String[][] getMatchingObjects(IMRequest r, String tableName) {
        // Null here means no usable rule file; an empty match gives a two-element array of nulls
        // instead.
        if (!checkConfig()) {               
            return null;
        }

        String[] matches = null;
        String[] ids = null;
        Vector   matchVec = new Vector();
        Vector   idVec = new Vector();

        //run the query of every rule and collect the matches
        if (null != m_queryFields) {               
            for (int i = 0; i < m_queryFields.length; i++) {
                String query = createQuery(r, tableName, m_queryFields[i]);
                
                Helper.DEBUG("LooseMatching", "query: " + query);
                if (query != null) {
                    addQueryResultToVector(query, 
                                           queryValues(m_queryFields[i], r),
                                           matchVec, idVec);
                }
            } //for
        }

        //convert the Vectors to arrays
        if (!matchVec.isEmpty()) {
            matches = (String[])matchVec.toArray(new String[0]);
        }

        if (!idVec.isEmpty()) {
            ids = (String[])idVec.toArray(new String[0]);
        }

        // Index 0 holds IDs and index 1 display strings, parallel because both are added together
        // per record; either is null when nothing matched.
        String[][] allResults = new String[2][];

        allResults[0] = ids;
        allResults[1] = matches;

        return allResults;
    } // getMatchingObjects()
}
