package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMFieldManager;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.layout.datasource.ReportDataSource;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The report of a study for the report layouts: the study's row and its report rows (REPORTTBL,
 * in the order of their ID: the report, then its addenda), each row's columns under their
 * lower-case names (sopiuid, typeid, statid, intid, sriuid, soundreference, reporttext, ...), and
 * the changes that the report forms post as int<N>_<field>.
 */
public class ReportToolbox
{
    /** The states of a report row (its column STATID) and the names that the layouts read as statid. */
    private static final String[][] STATES = {{"0", "CREATED"}, {"50", "TRANSCRIBED"}, {"100", "APPROVED"}};
    /**
     * Matches whole names, e.g. "int0_reporttext" gives row "0" and field "reporttext".
     */
    private static final Pattern INPUT = Pattern.compile("int(\\d+)_(\\w+)");

    /** The hidden inputs that every report form posts: the study (cGr). */
    public static String getCommonHidden(IMSession global, String indent)
    {
        return indent + "<INPUT type=\"hidden\" name=\"cGr\" value=\"" + Helper.htmlEncode(global.imRequest.getVal("cGr", ""), true) + "\">";
    }

    /** The study (its row current), or with no uid the first study of the request's list (cList_0). */
    public static WorklistResult getStudy(IMSession global, String uid) throws IMException
    {
        TableDescriptor td = new TableDescriptor();
        // Without a uid, the list's params apply. With one, empty params filtered by SYUI.
        td.setTableParams(uid == null ? new WorklistTableParams(global) : new TableParams());
        if (uid != null)
            td.getTableParams().getFilters().setProperty("SYUI", uid);
        IMFieldManager fm = new IMFieldManager();
        fm.setTableName(IMEnv.getEnv("STUDYTBL"));
        td.setFieldManager(fm);
        WorklistResult study = new WorklistResult(td);
        // An empty uid is rejected. next() makes the first matching study current.
        if ("".equals(uid) || !study.next())
            throw new IMException("There is no study " + (uid == null ? "in the list" : uid) + ".");
        return study;
    }

    /** The report of the study; its report rows are null when it has none. */
    public static ReportDataSource getReportDataSource(IMSession global, String uid) throws IMException, SQLException
    {
        WorklistResult study = getStudy(global, uid);
        PreparedStatement st = IMEnv.getDB().prepareStatement("SELECT * FROM " + IMEnv.getEnv("REPORTTBL") + " WHERE STYIUID=? ORDER BY ID");
        // The SYUI of the current study.
        st.setString(1, study.getValue("SYUI"));
        ResultSet rs = st.executeQuery();
        ResultSetMetaData md = rs.getMetaData();
        Vector<Properties> interpretations = new Vector<Properties>();
        while (rs.next()) {
            Properties row = new Properties();
            for (int i = 1; i <= md.getColumnCount(); i++)
                if (rs.getString(i) != null)
                    row.setProperty(md.getColumnLabel(i).toLowerCase(), rs.getString(i));
            // A STATID outside STATES keeps its number.
            for (String[] state : STATES)
                if (state[0].equals(row.getProperty("statid")))
                    row.setProperty("statid", state[1]);
            // 0-based position in ID order, the N that the forms post as int<N>_.
            row.setProperty("InterpretationNum", String.valueOf(interpretations.size()));
            interpretations.add(row);
        }
        st.close();
        return new ReportDataSource(global, interpretations.isEmpty() ? null : interpretations, new Vector<Properties>(), study);
    }

    /**
     * Applies the posted int<N>_<field> values to the study's report row that int<N>_sopiuid
     * names, else to its row N, in the columns that the row has; then the study's report status
     * (RPST) is its report's state. False when nothing was posted.
     */
    public static boolean applyFormData(IMSession global, String uid) throws SQLException
    {
        // Groups the values by N. The keys sort as strings.
        Map<String, Properties> posted = new TreeMap<String, Properties>();
        for (Enumeration<String> e = global.imRequest.getParameterNames(); e.hasMoreElements();) {
            String name = e.nextElement();
            Matcher m = INPUT.matcher(name);
            if (m.matches()) {
                if (!posted.containsKey(m.group(1)))
                    posted.put(m.group(1), new Properties());
                // Field names are lowercased to match the lowercased column labels.
                posted.get(m.group(1)).setProperty(m.group(2).toLowerCase(), global.imRequest.getVal(name));
            }
        }
        String table = IMEnv.getEnv("REPORTTBL");
        for (Map.Entry<String, Properties> e : posted.entrySet()) {
            Properties values = e.getValue();
            // Removed so sopiuid only selects the row and is never written.
            String sopiuid = (String) values.remove("sopiuid");
            PreparedStatement st = IMEnv.getDB().prepareStatement("SELECT * FROM " + table + " WHERE STYIUID=?"
                    + (sopiuid != null ? " AND SOPIUID=? ORDER BY ID" : " ORDER BY ID LIMIT " + e.getKey() + ",1"));
            st.setString(1, uid);
            if (sopiuid != null)
                st.setString(2, sopiuid);
            ResultSet rs = st.executeQuery();
            if (!rs.next())
                continue;
            String id = rs.getString("ID");
            Set<String> columns = new HashSet<String>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                columns.add(rs.getMetaData().getColumnLabel(i).toLowerCase());
            st.close();
            // The row's id and study are never changed.
            columns.remove("id");
            columns.remove("styiuid");
            // Only posted names that are columns of the row are written. So column names in the
            // UPDATE come from the table, not the request.
            columns.retainAll(values.stringPropertyNames());
            for (String column : columns) {
                st = IMEnv.getDB().prepareStatement("UPDATE " + table + " SET " + column + "=? WHERE ID=?");
                st.setString(1, values.getProperty(column));
                st.setString(2, id);
                st.executeUpdate();
                st.close();
            }
        }
        if (posted.isEmpty())
            return false;
        // The status is the STATID of the study's first report row by ID, or 0 when it has none.
        PreparedStatement st = IMEnv.getDB().prepareStatement("UPDATE " + IMEnv.getEnv("STUDYTBL") + " SET REPORTST=COALESCE((SELECT STATID FROM "
                + table + " WHERE STYIUID=? ORDER BY ID LIMIT 1),0) WHERE STYIUID=?");
        st.setString(1, uid);
        st.setString(2, uid);
        st.executeUpdate();
        st.close();
        return true;
    }
}
