/*
 * Checks the scheduler order list against three orders, CF-1 to CF-3, with different start times.
 * Each calculated column is an expression file written under data/calculated_fields/schOrder in
 * the page root before the page is requested. Tests render the list through page and flatten its
 * rows with rows, then compare the cells. The tests cover sorting and filtering on a calculated
 * column, whole-number and interval arithmetic, the evaluator's error text, and a long note cut to
 * a link.
 */
package mellevex.imtables;

import static mellevex.TestDb.sql;
import static mellevex.TestDb.value;
import static mellevex.TestPages.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mellevex.TestPages;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The order list (/scheduler/orders.jsp) with a calculated column of an expression file, and a
 * long note cut with its link to the whole value.
 */
public class OrderListTest
{
    /**
     * Folder of the order list's expression files; each file's name is a colid followed by ".exp".
     */
    static File fields;

    @BeforeClass
    public static void setUp() throws Exception
    {
        TestPages.setUp();
        fields = new File(TestPages.root, "data/calculated_fields/schOrder");
        fields.mkdirs();
        // x3EN adds one hour to 0ZSS. CF-3 starts at 23:50 on the 4th, so its value moves to 00:50
        // on the 5th.
        expression("x3EN", "Add(0ZSS,'01:00:00')");
        sql("insert into SchedulerOrder (ACCESSIONNO, STARTTIME, STATE, NOTE) values ('CF-1','20240105_100000',10,concat('A long note ',repeat('x',88))),"
                + "('CF-2','20240103_083000',10,'short'),('CF-3','20240104_235000',10,NULL)",
                "insert ignore into Dcaccess (ID, AGROUP, RIGHTS) values ('cal','Scheduler','RW')");
        get("/scheduler/orders.jsp?cUser=cal");
    }

    static void expression(String colid, String expr) throws Exception
    {
        // Overwrites any earlier file of the same colid.
        Files.write(new File(fields, colid + ".exp").toPath(), expr.getBytes());
    }

    /** The page of this test's orders with the parameters. */
    static String page(String params) throws Exception
    {
        // Lists all orders, filtered on 0ZAN by "~CF-", with the test's own parameters appended.
        return get("/scheduler/orders.jsp?cOrderScheduleMode=All+Orders&qf_0ZAN=~CF-&" + params);
    }

    /** The rows of the list, "cell|cell;". */
    static String rows(String params) throws Exception
    {
        String rows = "";
        // Splits the page at each row's opening tag and keeps the pieces whose first cell starts
        // with CF-. Cell boundaries become "|" and the remaining tags are stripped, so a row reads
        // as "CF-2|2024-01-03 09:30:00;".
        for (String row : page(params).split("<TR bgcolor=\"[^\"]*\">"))
            if (row.startsWith("<TD>CF-"))
                rows += row.substring(0, row.indexOf("</TR>")).replace("</TD><TD>", "|").replaceAll("<[^>]*>", "") + ";";
        return rows;
    }

    @Test
    public void aCalculatedColumnShowsTheStartAnHourLaterAndSortsAndFiltersOnIt() throws Exception
    {
        String fields = "cFields=0ZAN&cFields=x3EN&";
        // Ascending on the calculated value puts CF-3 (00:50 on the 5th) between CF-2 and CF-1,
        // where its raw start on the 4th would also place it.
        assertEquals("CF-2|2024-01-03 09:30:00;CF-3|2024-01-05 00:50:00;CF-1|2024-01-05 11:00:00;", rows(fields + "cSort=a_x3EN"));
        assertEquals("CF-1|2024-01-05 11:00:00;CF-3|2024-01-05 00:50:00;CF-2|2024-01-03 09:30:00;", rows(fields + "cSort=d_x3EN"));
        // The date filter on the 5th keeps CF-3 only because the added hour carries it past
        // midnight.
        assertEquals("CF-1|2024-01-05 11:00:00;CF-3|2024-01-05 00:50:00;", rows(fields + "cSort=a_0ZAN&qf_x3EN=(20240105-20240105)()()"));
    }

    @Test
    public void aDivisionIsOfWholeNumbersAndOfIntervals() throws Exception
    {
        sql("update SchedulerOrder set AMOUNT=250, ENDTIME='20240103_090000' where ACCESSIONNO='CF-2'");
        expression("x3DA", "Div(0ZAM,'4')");
        expression("x3DI", "Div(Sub(0ZSE,0ZSS),'2')");
        expression("x3DG", "Div(Age(0ZSS,'20000315_000000'),'2')");
        // 250 divided by 4 gives 62, a whole number. End 09:00 minus start 08:30 is 30 minutes,
        // halved to 00:15:00. The age from 2000-03-15 to 2024-01-03 is 23, halved to 11.
        assertTrue(rows("cFields=0ZAN&cFields=x3DA&cFields=x3DI&cFields=x3DG").contains("CF-2|62|00:15:00|11;"));
    }

    @Test
    public void theDelayAndTheDurationHHMMSSAreIntervals() throws Exception
    {
        sql("insert into SchedulerProcedure (PROCNAME, PROCDURATION) values ('CF Knee','004500')",
                "update SchedulerOrder set DELAY='001000', PROCEDUREID=LAST_INSERT_ID() where ACCESSIONNO='CF-2'");
        expression("x3SD", "Sub(0ZSS,0ZTI)");
        expression("x3DD", "Div(0ZTI,'4')");
        expression("x3AH", "Add(0ZSS,0HTI)");
        // The 10-minute DELAY taken from 08:30 gives 08:20, and divided by 4 gives 00:02:30. The
        // 45-minute procedure duration added to 08:30 gives 09:15.
        assertTrue(rows("cFields=0ZAN&cFields=x3SD&cFields=x3DD&cFields=x3AH").contains("CF-2|2024-01-03 08:20:00|00:02:30|2024-01-03 09:15:00;"));
    }

    @Test
    public void aMalformedExpressionGivesTheEvaluatorsText() throws Exception
    {
        expression("x3BD", "Add(0ZSS,");
        // The page shows the evaluator's message, including the expression and the position of the
        // error.
        assertTrue(page("cFields=0ZAN&cFields=x3BD").contains("Error in expression 'Add(0ZSS,' at position 10: a function, a field or a literal expected"));
        // a list without it still shows
        assertEquals("CF-1;CF-2;CF-3;", rows("cFields=0ZAN&cSort=a_0ZAN"));
        // Removes the bad expression so later requests in this class don't load it.
        new File(fields, "x3BD.exp").delete();
    }

    @Test
    public void aLongNoteIsCutWithALinkToItsWholeValue() throws Exception
    {
        // Captures the popup link's target and its visible text.
        Matcher link = Pattern.compile("IMpopup\\('([^']+)'[^>]*>([^<]*)</A>").matcher(page("cFields=0ZAN&cFields=0ZNO&cSort=a_0ZAN"));
        assertTrue(link.find());
        // The visible text is the note's first 32 characters: "A long note " plus 20 x's out of
        // 88.
        assertEquals("A long note xxxxxxxxxxxxxxxxxxxx", link.group(2));
        assertEquals("/cases/displayLongValue.jsp?cRowID=" + value("select ORDERID from SchedulerOrder where ACCESSIONNO='CF-1'")
                + "&cField=0ZNO&cLayoutType=schOrder", link.group(1));
        // Builds a string of 88 x's; the linked page must show the note whole.
        assertTrue(get(link.group(1)).contains("<P>A long note " + new String(new char[88]).replace('\0', 'x') + "</P>"));
    }
}
