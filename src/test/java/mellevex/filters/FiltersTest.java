/*
 * Inserts studies F.1 to F.4 and orders F1 to F3 into the shared test database, writes the
 * calculated field x3DL, and builds one IMFieldManager for all tests. rows() chooses the table by
 * whether the colid belongs to Dcstudy, appends the filter's clause to a key condition, and lists
 * the matching keys sorted. roundTrip renders the filter form, collects its inputs and selected
 * options the way a browser posts them, and parses them back through processFilter. The tests
 * compare selected rows, displayFilter text, round-tripped filter strings and DICOM query text.
 */
package mellevex.filters;

import static mellevex.TestDb.sql;
import static org.junit.Assert.assertEquals;

import mellevex.TestDb;
import mellevex.imsession.IMEnv;
import mellevex.imtables.IMFieldManager;
import mellevex.jsputil.FilterClauseToolbox;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each filter kind: the SQL of an expression on rows of the study and order tables, its display
 * text, and the round trip of the filter form (IMFieldManager.inputFilter, then processFilter).
 */
public class FiltersTest
{
    /**
     * Set once in setUp before any test and shared by all of them.
     */
    static IMFieldManager fm;

    @BeforeClass
    public static void setUp() throws Exception
    {
        TestDb.setUp();
        // F.4 is the only row dated today, which is what the "()(0)()" filter in dateRange
        // selects.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // F.4 has a null name, modality, description and time, so each filter's treatment of nulls
        // shows in its result.
        sql("insert into Dcstudy (STYIUID, PNAME, MODALITY, STYDESCR, NUMOFOBJ, THEDATE, THETIME, FOLDER) values "
                + "('F.1','Doe^John','CT','Chest CT',3,'20240105','083000',''),"
                + "('F.2','Doe^Jane','MR','Head MR',10,'20240120','143000',''),"
                + "('F.3','Smith^John','CT','Abdomen',0,'20231231','235959',''),"
                + "('F.4',NULL,NULL,NULL,0,'" + today + "',NULL,'')",
            "insert into SchedulerOrder (ACCESSIONNO, STARTTIME, BLOCK, STATE) values "
                + "('F1','20240105_080000','yes',-40),('F2','20240105_120000','no',-30),('F3','20240106_090000','no',-80)");
        File calc = new File(IMEnv.getEnv("DATA"), "calculated_fields/schOrder"); // an interval field (no column is one)
        calc.mkdirs();
        Files.write(new File(calc, "x3DL.exp").toPath(), "Sub(0ZSS,'20240105_075900')".getBytes());
        fm = new IMFieldManager();
    }

    /** The keys of the test rows that the colid's filter selects. */
    static String rows(String colid, String filter) throws Exception
    {
        // The key column and its LIKE prefix differ by table: STYIUID 'F.%' for studies and
        // ACCESSIONNO 'F%' for orders.
        boolean study = fm.isInTable("Dcstudy", colid);
        // The clause is appended right after the key condition, so it carries its own connective.
        // An empty search filter adds nothing, and all four studies match.
        ResultSet rs = IMEnv.getDB().createStatement().executeQuery(study
                ? "select STYIUID from Dcstudy where STYIUID like 'F.%'" + fm.getFilterAndClause(filter, colid) + " order by 1"
                : "select ACCESSIONNO from SchedulerOrder where ACCESSIONNO like 'F%'" + fm.getFilterAndClause(filter, colid) + " order by 1");
        List<String> keys = new ArrayList<String>();
        while (rs.next())
            keys.add(rs.getString(1));
        return keys.toString();
    }

    /** The filter form of the colid for the expression, submitted as a browser would, and read back. */
    static String roundTrip(String colid, String filter) throws Exception
    {
        String html = fm.inputFilter(null, colid, filter, new Properties());
        Map<String, List<String>> form = new HashMap<String, List<String>>();
        Matcher in = Pattern.compile("<INPUT([^>]*)>").matcher(html);
        while (in.find()) {
            String a = in.group(1);
            // Unchecked checkboxes are skipped as a browser skips them. Checked ones send "on",
            // and every other input sends its value attribute.
            if (!a.contains("checkbox") || a.contains("CHECKED"))
                add(form, attr(a, "name"), a.contains("checkbox") ? "on" : attr(a, "value"));
        }
        // (?s) lets .*? span lines inside a SELECT. Only SELECTED options are sent, so a multiple
        // select can yield several values under one name.
        Matcher sel = Pattern.compile("(?s)<SELECT name=\"([^\"]*)\".*?</SELECT>").matcher(html);
        while (sel.find()) {
            Matcher opt = Pattern.compile("<OPTION value=\"([^\"]*)\" SELECTED").matcher(sel.group());
            while (opt.find())
                add(form, sel.group(1), opt.group(1));
        }
        // The lists are turned into arrays, the shape of a servlet's parameter map.
        Map<String, String[]> params = new HashMap<String, String[]>();
        for (Map.Entry<String, List<String>> e : form.entrySet())
            params.put(e.getKey(), e.getValue().toArray(new String[0]));
        return fm.processFilter(colid, params);
    }

    static String attr(String tag, String name)
    {
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(tag);
        // A missing attribute gives "". &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and
        // not "<".
        return m.find() ? m.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : "";
    }

    static void add(Map<String, List<String>> form, String name, String value)
    {
        // Repeated names keep all their values, in order.
        if (!form.containsKey(name))
            form.put(name, new ArrayList<String>());
        form.get(name).add(value);
    }

    @Test
    public void stringSelectAndSearch() throws Exception
    {
        // "CT;MR" selects either modality. "!CT" leaves out both CT and F.4's null, "CT;" lets the
        // empty alternative match the null, and "!" alone matches every row.
        assertEquals("[F.1, F.2, F.3]", rows("MODA", "CT;MR"));
        assertEquals("[F.2]", rows("MODA", "!CT"));
        assertEquals("[F.1, F.3, F.4]", rows("MODA", "CT;"));
        assertEquals("[F.1, F.2, F.3, F.4]", rows("MODA", "!"));
        assertEquals("[F.1, F.2, F.3, F.4]", rows("DSCR", "<searchfilter></searchfilter>"));
        // The matching is case-insensitive: "~ch" matches "Chest CT", "*mr" matches "Head MR", and
        // "!~mr" gives F.1 and F.3 but not the null F.4.
        assertEquals("[F.1]", rows("DSCR", "<searchfilter~>ch</searchfilter>"));
        assertEquals("[F.2]", rows("DSCR", "<searchfilter>*mr</searchfilter>"));
        assertEquals("[F.1, F.3]", rows("DSCR", "<searchfilter!~>mr</searchfilter>"));
        assertEquals("!CT", fm.displayFilter("!CT", "MODA"));
        // The empty alternative of "CT;" is shown as "CT; ".
        assertEquals("CT; ", fm.displayFilter("CT;", "MODA"));
        assertEquals("~ch", fm.displayFilter("<searchfilter~>ch</searchfilter>", "DSCR"));
        assertEquals("!CT", roundTrip("MODA", "!CT"));
        assertEquals("CT;MR", roundTrip("MODA", "CT;MR"));
        Properties stale = props("MODA", "CT");
        stale.setProperty("XXXX", "CT");
        // An unknown key such as XXXX adds nothing to the clause built from the properties.
        assertEquals(fm.getFilterAndClause("CT", "MODA"), FilterClauseToolbox.createFilterClause(stale));
        // The escaped separator "\;" survives the form and is not split into alternatives.
        assertEquals("<searchfilter!>*mr;a\\;b</searchfilter>", roundTrip("DSCR", "<searchfilter!>*mr;a\\;b</searchfilter>"));
        // The contains search becomes a DICOM value wrapped in * on both sides, for example
        // [*ch*].
        assertEquals("(0008,1030) [*ch*]\n", fm.getDicomQueryEntry("<searchfilter~>ch</searchfilter>", "DSCR"));
    }

    @Test
    public void personName() throws Exception
    {
        // Name filters are family^given^^^. With ~, "doe^j" matches both Doe^John and Doe^Jane,
        // while without it "doe^john" matches only F.1, whatever the case.
        assertEquals("[F.1, F.2]", rows("PANM", "<pnfilter~>doe^j^^^</pnfilter>"));
        assertEquals("[F.1]", rows("PANM", "<pnfilter>doe^john^^^</pnfilter>"));
        // "^j*n" matches any family and a given name from j to n, which is John in F.1 and F.3.
        assertEquals("[F.1, F.3]", rows("PANM", "<pnfilter>^j*n^^^</pnfilter>"));
        // "!~doe" excludes both Doe rows and does not match the null name of F.4.
        assertEquals("[F.3]", rows("PANM", "<pnfilter!~>doe^^^^</pnfilter>"));
        // Alternatives in the family part combine with a negated given name: Doe or Smith, but not
        // John, leaves F.2.
        assertEquals("[F.2]", rows("PANM", "<pnfilter>doe;smith^!john^^^</pnfilter>"));
        // A plain value without tags matches the name as written.
        assertEquals("[F.1]", rows("PANM", "Doe^John"));
        assertEquals("~doe^jo", fm.displayFilter("<pnfilter~>doe^jo^^^</pnfilter>", "PANM"));
        assertEquals("<pnfilter~>doe;smith^jo^^^</pnfilter>", roundTrip("PANM", "<pnfilter~>doe;smith^jo^^^</pnfilter>"));
        assertEquals("Doe^John", roundTrip("PANM", "Doe^John"));
    }

    @Test
    public void personNameSearchStyleShows() throws Exception
    {
        assertEquals("!~oe", fm.displayFilter("!~oe", "PANM"));
    }

    @Test
    public void numberRange() throws Exception
    {
        // "1:10" includes both ends, so 3 and 10 match and 0 doesn't. "4:" has only a lower bound,
        // and "!1:" keeps values below 1, which are the two zeros.
        assertEquals("[F.1, F.2]", rows("NOBJ", "1:10"));
        assertEquals("[F.2]", rows("NOBJ", "4:"));
        assertEquals("[F.3, F.4]", rows("NOBJ", "!1:"));
        // Alternatives mix an exact value with a range: -40 or from -30 up gives F1 and F2,
        // leaving out F3 at -80.
        assertEquals("[F1, F2]", rows("0ZST", "-40;-30:"));
        // A comma is not read as a decimal point, so "1,5" selects no rows, while "0.0001:" below
        // does.
        assertEquals("[]", rows("NOBJ", "1,5"));
        assertEquals("[F.1, F.2]", rows("NOBJ", "0.0001:"));
        // The displayed range uses "-" where the filter uses ":".
        assertEquals("1-10", fm.displayFilter("1:10", "NOBJ"));
        assertEquals("1:10", roundTrip("NOBJ", "1:10"));
        assertEquals(":5", roundTrip("NOBJ", ":5"));
    }

    @Test
    public void dateRange() throws Exception
    {
        // A date filter has three parenthesised parts: dates, a middle value and times.
        // "(-20240105)" includes its end, so it selects F.1 (20240105) and F.3.
        assertEquals("[F.1, F.2]", rows("DATE", "(20240101-20240131)()()"));
        assertEquals("[F.1, F.3]", rows("DATE", "(-20240105)"));
        // A date-time start excludes F.1 at 08:30 on the 5th and includes F.2 and today's F.4.
        assertEquals("[F.2, F.4]", rows("DATE", "(20240105_090000-)()()"));
        // The time part applies on every date: 08:30 and 14:30 fall inside 08:00 to 15:00.
        assertEquals("[F.1, F.2]", rows("DATE", "(20240101-20240131)()(080000-150000)"));
        assertEquals("[F.4]", rows("DATE", "()(0)()"));
        assertEquals("[F.1]", rows("DATE", "20240105_083000"));
        // F1 and F2 start on 20240105; negating that whole day leaves F3, which starts on the 6th.
        assertEquals("[F1, F2]", rows("0ZSS", "(20240105-20240105)()()"));
        assertEquals("[F3]", rows("0ZSS", "!(20240105_000000-20240105_235959)()()"));
        assertEquals("2024-01-01 - 2024-01-31, 08:00:00 - 15:00:00", fm.displayFilter("(20240101-20240131)()(080000-150000)", "DATE"));
        // An end date-time, the middle value 7 and an open-ended time range all survive the form.
        assertEquals("(20240101-20240131_120000)(7)(080000-)", roundTrip("DATE", "(20240101-20240131_120000)(7)(080000-)"));
        // The DICOM query splits the filter into a date range under (0008,0020) and a time range
        // under (0008,0030).
        assertEquals("(0008,0020) [20240101-20240131]\n(0008,0030) [080000-150000]\n",
                fm.getDicomQuery(props("DATE", "(20240101-20240131)()(080000-150000)")));
    }

    @Test
    public void dateTimeInterval() throws Exception
    {
        // Interval seconds are shown as hours, minutes and seconds: 60 is 00:01:00 and 3600 is
        // 01:00:00.
        assertEquals("00:01:00-01:00:00", fm.displayFilter("60:3600", "x3DL"));
        // 90061 seconds is 86400 + 3600 + 60 + 1, one day and 01:01:01, and it comes back in
        // seconds.
        assertEquals("90061:", roundTrip("x3DL", "90061:"));
    }

    @Test
    public void flagAndEnum() throws Exception
    {
        // The flag matches the BLOCK column: only F1 has "yes", and negating it gives F2 and F3.
        assertEquals("[F1]", rows("0ZBL", "yes"));
        assertEquals("[F2, F3]", rows("0ZBL", "!yes"));
        assertEquals("yes", fm.displayFilter("yes", "0ZBL"));
        assertEquals("!no", roundTrip("0ZBL", "!no"));
    }

    static Properties props(String key, String value)
    {
        Properties p = new Properties();
        p.setProperty(key, value);
        return p;
    }
}
