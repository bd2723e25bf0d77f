package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

/**
 * A result whose rows a subclass makes (createTextFile) and keeps, with its meta data (the
 * fields, the filters and other values), in the text file of its result id under TMP. A file that
 * holds the result's fields (checkTextFile) and filters (isFilteredCorrectly) is read instead
 * (readContent). The rows are the table params' fields; filterContent keeps those whose values
 * pass the filters as the worklist's SQL applies them (checkValue). Each result has an id of its
 * own.
 */
public abstract class TextFileResult extends Result
{
    protected String[] m_fields;
    protected String[][] m_content;
    protected int m_firstRow;
    protected int m_endRow;
    protected int m_currentRow = -1;
    protected Properties m_filters;
    protected String m_resultID = System.currentTimeMillis() + "_" + Helper.getCounter();
    protected MetaData m_metaData = new MetaData();
    private Properties m_file;

    /** The fields of the content, its filters ("f." keys) and other values ("m." keys). */
    public static class MetaData extends Properties
    {
        static final long serialVersionUID = 0;

        public void setFields(String[] fields)
        {
            setProperty("fields", String.join("\t", fields));
        }

        public String[] getFields()
        {
            // With limit -1, trailing empty fields are kept, e.g. "a\t\tb\t" gives four fields.
            return getProperty("fields", "").split("\t", -1);
        }

        public void setMetaValue(String key, String value)
        {
            setProperty("m." + key, value);
        }

        public String getMetaValue(String key)
        {
            return getProperty("m." + key);
        }

        public void setFilters(Properties filters)
        {
            // Each filter is stored under "f." + its column. getFilters strips those two
            // characters again.
            for (String colid : filters.stringPropertyNames())
                setProperty("f." + colid, filters.getProperty(colid));
        }

        public Properties getFilters()
        {
            Properties filters = new Properties();
            for (String key : stringPropertyNames())
                if (key.startsWith("f."))
                    filters.setProperty(key.substring(2), getProperty(key));
            return filters;
        }
    }

    public TextFileResult(TableDescriptor td)
    {
        this(td.getFieldManager(), td.getTableParams(), null);
    }

    public TextFileResult(FieldManager fm, TableParams tp, String[] keyFields)
    {
        super(fm, tp, keyFields);
        m_fields = tp.getFields();
        m_filters = tp.getFilters();
    }

    /** Reads the rows from the file when it fits, else makes them, filters them and writes the file. */
    protected void objectInit()
    {
        // The file is used only when its fields match exactly. Otherwise the rows are made anew.
        if (checkTextFile()) {
            readContent();
            return;
        }
        // A fresh MetaData, so values loaded from a file that didn't fit are not written back.
        m_metaData = new MetaData();
        if (createTextFile()) {
            filterContent();
            writeContent();
        }
    }

    /** Makes the rows (m_content) and the meta data; false when there are none to show. */
    protected abstract boolean createTextFile();

    protected void filterContent()
    {
    }

    protected String getTextFileName()
    {
        return IMEnv.getEnv("TMP") + "/result." + m_resultID + ".txt";
    }

    /** Whether the result's file can be read and holds its fields. */
    protected boolean checkTextFile()
    {
        m_file = new Properties();
        // A missing or unreadable file counts as not fitting.
        try (InputStream in = new FileInputStream(getTextFileName())) {
            m_file.load(in);
        } catch (IOException e) {
            return false;
        }
        m_metaData = new MetaData();
        // Everything but the cells ("r<row>.<column>", e.g. "r3.0") and the row count is meta
        // data.
        for (String key : m_file.stringPropertyNames())
            if (!key.matches("r\\d+\\.\\d+|rows"))
                m_metaData.setProperty(key, m_file.getProperty(key));
        // The fields must match in the same order, joined by tabs as setFields joins them.
        return String.join("\t", m_fields).equals(m_metaData.getProperty("fields"));
    }

    /** Whether the file's rows were filtered by the result's filters. */
    protected boolean isFilteredCorrectly()
    {
        return m_metaData != null && m_metaData.getFilters().equals(m_filters);
    }

    /** Takes the rows of the file that checkTextFile read. */
    protected void readContent()
    {
        // A cell the file lacks stays null. A non-numeric "rows" throws NumberFormatException.
        m_content = new String[Integer.parseInt(m_file.getProperty("rows", "0"))][m_fields.length];
        for (int i = 0; i < m_content.length; i++)
            for (int j = 0; j < m_fields.length; j++)
                m_content[i][j] = m_file.getProperty("r" + i + "." + j);
    }

    protected void writeContent()
    {
        Properties file = new Properties();
        file.putAll(m_metaData);
        // "rows" is written even with no content, so readContent finds 0.
        file.setProperty("rows", String.valueOf(m_content == null ? 0 : m_content.length));
        for (int i = 0; m_content != null && i < m_content.length; i++)
            for (int j = 0; j < m_content[i].length; j++)
                if (m_content[i][j] != null)
                    file.setProperty("r" + i + "." + j, m_content[i][j]);
        // A failed write is only logged. The rows stay in memory.
        try (OutputStream out = new FileOutputStream(getTextFileName())) {
            file.store(out, null);
        } catch (IOException e) {
            DEBUG(Helper.throwable2String(e));
        }
    }

    /**
     * Whether the value passes the field's filter as the worklist's SQL applies it (the value of a
     * field of several columns split at '_'); true without a filter.
     */
    protected boolean checkValue(FieldManager fm, String field, String value)
    {
        String filter = m_filters.getProperty(field);
        IMBaseFieldManager bfm = (IMBaseFieldManager) fm;
        // No filter, or a field without database columns, lets every value pass.
        if (filter == null || bfm.getDbName(field) == null)
            return true;
        String[] columns = bfm.getDbName(field).split(",");
        // The limit keeps any further '_' in the last part, e.g. two columns and "a_b_c" give "a"
        // and "b_c". Missing parts are bound as "".
        String[] values = (value == null ? "" : value).split("_", columns.length);
        String select = "";
        // This builds ", ? AS c1, ? AS c2". substring(2) then drops the leading ", ".
        for (String column : columns)
            select += ", ? AS " + column;
        try {
            // A one-row derived table of the value's columns lets the database apply the
            // worklist's own filter clause to it.
            PreparedStatement st = IMEnv.getDB().prepareStatement("SELECT 1 FROM (SELECT " + select.substring(2) + ") t WHERE 1=1"
                    + bfm.getFilterAndClause(filter, field));
            for (int i = 0; i < columns.length; i++)
                st.setString(i + 1, i < values.length ? values[i] : "");
            boolean match = st.executeQuery().next();
            st.close();
            return match;
        } catch (SQLException e) {
            DEBUG(Helper.throwable2String(e));
            // A query error counts as not passing.
            return false;
        }
    }

    public int countAll()
    {
        return m_content == null ? 0 : m_content.length;
    }

    protected boolean nextRow()
    {
        // m_currentRow starts at -1, so the first call moves to row 0. Rows end before m_endRow.
        return ++m_currentRow < m_endRow;
    }

    protected String getFieldValue(String field, String dflt)
    {
        // Looks the field up by position in m_fields. A null cell gives the default.
        for (int i = 0; i < m_fields.length; i++)
            if (m_fields[i].equals(field) && m_content[m_currentRow][i] != null)
                return m_content[m_currentRow][i];
        return dflt;
    }

    protected void DEBUG(String text)
    {
        Helper.DEBUG(getClass().getSimpleName(), text);
    }
}
