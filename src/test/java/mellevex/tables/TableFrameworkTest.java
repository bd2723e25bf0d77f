/*
 * Loads five study rows into Dcstudy once and runs the table framework over them through one
 * shared TableDescriptor. The rows helper packs fields, sort keys, a filter string, page size and
 * page number into TableParams, puts them on that descriptor, reads an SQLResult field by field,
 * and returns the page together with the filtered total. The tab-separated test first calls rows
 * to set the descriptor up, then prints from it.
 */
package mellevex.tables;

import static mellevex.TestDb.sql;
import static org.junit.Assert.assertEquals;

import mellevex.TestDb;
import mellevex.imtables.IMFieldManager;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The table framework on the study table: the rows of a page, their order, the filters, the sort
 * links and the tab-separated form.
 */
public class TableFrameworkTest
{
    /**
     * Shared by all tests, and every test puts fresh TableParams on it before reading, so no test
     * depends on what an earlier one left behind.
     */
    static TableDescriptor td;

    @BeforeClass
    public static void setUp() throws Exception
    {
        TestDb.setUp();
        // One study has a NULL time and one has zero objects, so later checks can see how DATE
        // renders without a time and how a count range treats small values.
        sql("delete from Dcstudy", "insert into Dcstudy (STYIUID, PNAME, MODALITY, NUMOFOBJ, THEDATE, THETIME) values "
                + "('S.1','Ames','CT',3,'20240105','083000'),('S.2','Bell','MR',10,'20240120','143000'),"
                + "('S.3','Cole','CT',0,'20231231',NULL),('S.4','Dunn','CT',5,'20240201','101500'),('S.5','Eck','MR',1,'20240210','091000')");
        IMFieldManager fm = new IMFieldManager();
        fm.setTableName("Dcstudy");
        td = new TableDescriptor();
        td.setFieldManager(fm);
    }

    /** The result of the fields, sort, filters and page, as "value,value;value,value". */
    static String rows(String[] fields, String[] sort, String filters, int pageSize, int page)
    {
        TableParams tp = new TableParams();
        tp.setFields(fields);
        tp.setSort(sort);
        Properties f = new Properties();
        // Splits at each '&' and then at the first '=', so a value may hold further '=' signs; an
        // empty filter string gives one empty piece, which is skipped.
        for (String kv : filters.split("&"))
            if (kv.length() > 0)
                f.setProperty(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        tp.setFilters(f);
        tp.setPageSize(pageSize);
        tp.setDefaultPage(page);
        td.setTableParams(tp);
        SQLResult r = new SQLResult(td.getFieldManager(), tp, new String[] {"SYUI"});
        List<String> rows = new ArrayList<String>();
        while (r.next()) {
            String row = "";
            for (String field : fields)
                row += "," + r.getValue(field);
            rows.add(row.substring(1));
        }
        // List.toString gives "[row, row]", so rows are separated by ", " and the fields inside a
        // row by a bare comma; countAll is the total after filtering, whatever page is shown.
        return rows + " of " + r.countAll();
    }

    @Test
    public void pagesSortAndFilter()
    {
        String[] pn = {"PANM"};
        // Sorted by name, page 2 of size 2 holds the third and fourth rows and page 3 only the
        // fifth; in the next two checks a page size of 0 or -1 returns all five.
        assertEquals("[Cole, Dunn] of 5", rows(pn, new String[] {"a_PANM"}, "", 2, 2));
        assertEquals("[Eck] of 5", rows(pn, new String[] {"a_PANM"}, "", 2, 3));
        assertEquals("[Eck, Dunn, Cole, Bell, Ames] of 5", rows(pn, new String[] {"d_PANM"}, "", 0, 1));
        assertEquals("[Dunn,CT, Ames,CT, Cole,CT, Eck,MR, Bell,MR] of 5", rows(new String[] {"PANM", "MODA"}, new String[] {"a_MODA", "d_DATE"}, "", -1, 1));
        // DATE joins date and time with '_', and shows the date alone where the time is NULL.
        assertEquals("[Cole,20231231, Dunn,20240201_101500] of 5", rows(new String[] {"PANM", "DATE"}, new String[] {"a_SYUI"}, "", 2, 2));
        // the filters of each kind; a field of another table is left out
        assertEquals("[Dunn] of 1", rows(pn, null, "MODA=CT&NOBJ=4:&OBID=7", 20, 1));
        // The date range keeps the two studies whose dates lie inside it; in the check above, the
        // count range "4:" kept the CT study with 5 objects and dropped those with 3 and 0.
        assertEquals("[Bell, Dunn] of 2", rows(pn, new String[] {"a_PANM", "a_FNAM"}, "DATE=(20240110-20240205)()()", 20, 1));
        // The two names matching none of the patterns come back, so "!" turns the pattern list
        // into an exclusion.
        assertEquals("[Ames, Cole] of 2", rows(pn, null, "PANM=<pnfilter!>b*;d*;e*^^^^</pnfilter>", 20, 1));
    }

    @Test
    public void sortLinks()
    {
        TableParams tp = new TableParams();
        tp.setSort(new String[] {"a_MODA", "d_DATE"});
        td.setTableParams(tp);
        // A first link puts the field's ascending key ahead of the current keys; for a field that
        // is already sorted it moves that key to the front with its direction kept, while the
        // change link flips only its direction in place.
        assertEquals("?cSort=a_PANM&cSort=a_MODA&cSort=d_DATE", tp.getSortLinkFirst("PANM", td));
        assertEquals("?cSort=d_DATE&cSort=a_MODA", tp.getSortLinkFirst("DATE", td));
        assertEquals("?cSort=a_MODA&cSort=a_DATE", tp.getSortLinkChange("DATE", td));
    }

    @Test
    public void tabSeparatedForm() throws Exception
    {
        rows(new String[] {"PANM", "DATE"}, new String[] {"a_PANM"}, "MODA=MR", 20, 1);
        td.setResult(new SQLResult(td));
        StringWriter out = new StringWriter();
        new Table(td).printTabSepFieldsRow(out);
        new Table(td).printTabSepPageContent(out, false);
        // Rewinds the result so the same two rows print again, this time as stored values instead
        // of display text.
        td.getResult().reset();
        new Table(td).printTabSepPageContent(out, true);
        assertEquals("PANM\tDATE\nBell\t2024-01-20 14:30:00\nEck\t2024-02-10 09:10:00\nBell\t20240120_143000\nEck\t20240210_091000\n",
                out.toString());
    }
}
