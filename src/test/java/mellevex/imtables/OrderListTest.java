package mellevex.imtables;

import static mellevex.TestDb.sql;
import static mellevex.TestDb.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import mellevex.TestPages;
import mellevex.exception.IMException;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.tables.Table;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The order layout's list as the scheduler sends it (SchedulerInterface.sendTable): a calculated
 * column of an expression file, and a long note cut with its link to the whole value.
 */
public class OrderListTest
{
    static File fields;

    @BeforeClass
    public static void setUp() throws Exception
    {
        TestPages.setUp();
        File data = Files.createTempDirectory("data").toFile();
        System.setProperty("DATA", data.getPath());
        fields = new File(data, "calculated_fields/schOrder");
        fields.mkdirs();
        sql("insert into SchedulerOrder (ACCESSIONNO, STARTTIME, NOTE) values ('CF-1','20240105_100000',concat('A long note ',repeat('x',88))),"
                + "('CF-2','20240103_083000','short'),('CF-3','20240104_235000',NULL)",
                "insert ignore into Dcaccess (ID, AGROUP, RIGHTS) values ('cal','Scheduler','RW')");
        expression("x3EN", "Add(0ZSS,'01:00:00')");
    }

    @AfterClass
    public static void tearDown()
    {
        System.clearProperty("DATA");
    }

    static void expression(String colid, String expr) throws Exception
    {
        Files.write(new File(fields, colid + ".exp").toPath(), expr.getBytes());
    }

    /** The result of this test's orders with the fields, the sort and the filter (colid=value). */
    static DBLDSWrapperNatSqlResult result(TableDescriptor td, String[] fields, String sort, String filter) throws IMException
    {
        TableParams tp = new TableParams();
        tp.setFields(fields);
        tp.setSort(new String[] {sort});
        Properties filters = new Properties();
        filters.setProperty("0ZAN", "~CF-");
        if (filter != null)
            filters.setProperty(filter.substring(0, filter.indexOf('=')), filter.substring(filter.indexOf('=') + 1));
        tp.setFilters(filters);
        IMFieldManager fm = new IMFieldManager();
        fm.setTableName("SchedulerOrder");
        td.setTableParams(tp);
        td.setFieldManager(fm);
        DBLDSWrapperNatSqlResult r = new DBLDSWrapperNatSqlResult(td, DBLayoutFactory.getDefaultDBLDS(null, "schOrder"), 2, false, true);
        r.ignoreGlobalRestriction();
        td.setResult(r);
        return r;
    }

    /** The rows of the list, tab-separated as the scheduler's client reads them. */
    static String list(String sort, String filter) throws Exception
    {
        TableDescriptor td = new TableDescriptor();
        result(td, new String[] {"0ZAN", "x3EN"}, sort, filter);
        StringWriter out = new StringWriter();
        new Table(td).printTabSepPageContent(out, true);
        return out.toString();
    }

    @Test
    public void aCalculatedColumnShowsTheStartAnHourLaterAndSortsAndFiltersOnIt() throws Exception
    {
        assertEquals("CF-2\t20240103_093000\nCF-3\t20240105_005000\nCF-1\t20240105_110000\n", list("a_x3EN", null));
        assertEquals("CF-1\t20240105_110000\nCF-3\t20240105_005000\nCF-2\t20240103_093000\n", list("d_x3EN", null));
        assertEquals("CF-1\t20240105_110000\nCF-3\t20240105_005000\n", list("a_0ZAN", "x3EN=(20240105-20240105)()()"));
    }

    @Test
    public void aMalformedExpressionGivesTheEvaluatorsText() throws Exception
    {
        expression("x3BD", "Add(0ZSS,");
        try {
            result(new TableDescriptor(), new String[] {"0ZAN", "x3BD"}, "a_0ZAN", null);
            fail();
        } catch (IMException e) {
            assertEquals("Error in expression 'Add(0ZSS,' at position 10: a function, a field or a literal expected", e.getMessage());
        }
        // a list without it still shows
        assertEquals("CF-1\nCF-2\nCF-3\n", list("a_0ZAN", null).replaceAll("\t.*", ""));
        new File(fields, "x3BD.exp").delete();
    }

    @Test
    public void aLongNoteIsCutWithALinkToItsWholeValue() throws Exception
    {
        TableDescriptor td = new TableDescriptor();
        DBLDSWrapperNatSqlResult r = result(td, new String[] {"0ZAN", "0ZNO"}, "a_0ZAN", null);
        assertTrue(r.next());
        String cell = td.getFieldManager().display(r.getValue("0ZNO"), "0ZNO", r, null, null);
        Matcher link = Pattern.compile("IMpopup\\('([^']+)'.*>(.*)</A>").matcher(cell);
        assertTrue(cell, link.find());
        assertEquals("A long note xxxxxxxxxxxxxxxxxxxx", link.group(2));
        assertEquals("/cases/displayLongValue.jsp?cRowID=" + value("select ORDERID from SchedulerOrder where ACCESSIONNO='CF-1'")
                + "&cField=0ZNO&cLayoutType=schOrder", link.group(1));
        TestPages.get("/cases/index.jsp?cUser=cal");
        assertTrue(TestPages.get(link.group(1)).contains("<P>A long note " + new String(new char[88]).replace('\0', 'x') + "</P>"));
    }
}
