/*
 * Exercises the case worklist and the saved-lists pages against five fixed study rows. The tests
 * read patient names from the rendered rows, follow the sort and paging links the page itself
 * produced, filter with qf_ parameters, and save lists through lists.jsp. Setup fills the access
 * table with users of different groups and rights, which decide which saves are allowed. Saved
 * lists are .rec files under the users folder of the test root, and the tests also write such
 * files directly to give a user a default list or a broken one.
 */
package mellevex.lists;

import static mellevex.TestDb.sql;
import static mellevex.TestPages.get;
import static mellevex.TestPages.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.TestPages;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The worklist and lists pages.
 */
public class WorklistPagesTest
{
    /**
     * Folder of per-user list files under the test root; the tests write .rec files into it
     * directly.
     */
    static File users;

    @BeforeClass
    public static void setUp() throws Exception
    {
        TestPages.setUp();
        // Both tables are emptied before the inserts, so the counts and row orders asserted below
        // come from exactly these five studies.
        sql("delete from Dcstudy", "delete from Dcaccess",
            "insert into Dcaccess (ID, AGROUP, RIGHTS) values ('anna','Radiologist','RW'),('tom','Radiologist','R'),('root','Admin','g'),('gus','CT/MR','RW')",
            "insert into Dcstudy (STYIUID, PNAME, PID, MODALITY, STYDESCR, NUMOFOBJ, THEDATE, THETIME) values "
                + "('W.1','Doe^John','P1','CT','Chest CT',3,'20240105','083000'),('W.2','Doe^Jane','P2','MR','Head MR',10,'20240120','143000'),"
                + "('W.3','Smith^John','P3','CT','Abdomen',0,'20231231','235959'),('W.4','Brown^Bob','P4','US','Liver',5,'20240201','101500'),"
                + "('W.5','Miller^Ann','P5','CR','Chest XR',1,'20240210','091000')");
        users = new File(TestPages.root, "users");
    }

    /** The patient names of the page's rows. */
    static List<String> names(String page)
    {
        List<String> names = new ArrayList<String>();
        // Only white-background data rows match. The first cell holds the patient name as "Last,
        // First".
        Matcher m = Pattern.compile("<TR bgcolor=\"#FFFFFF\"><TD>([^<]*)</TD>").matcher(page);
        while (m.find())
            names.add(m.group(1));
        return names;
    }

    /** The first link of the page that matches the pattern. */
    static String link(String page, String regex)
    {
        // The caller's regex is inserted unquoted, so '?' and '+' in a URL must be escaped by the
        // caller. When nothing matches, the test fails with the regex as its message.
        Matcher m = Pattern.compile("href=\"(" + regex + ")\"").matcher(page);
        assertTrue(regex, m.find());
        return m.group(1);
    }

    /** The filter text that the column's header shows. */
    static String filterText(String page, String colid)
    {
        // The header link of a filtered column carries cField=colid, and its text is the shown
        // filter. The result is null when no such link exists.
        Matcher m = Pattern.compile("cField=" + colid + "&[^>]*>([^<]*)</A>").matcher(page);
        return m.find() ? m.group(1) : null;
    }

    @Test
    public void theWorklistShowsSortsPagesAndFilters() throws Exception
    {
        String page = get("/cases/index.jsp?cUser=anna");
        assertTrue(page.contains("&nbsp;Patient name&nbsp;") && page.contains("&nbsp;Objects&nbsp;"));
        // The default order is newest study first.
        assertEquals("[Miller, Ann, Brown, Bob, Doe, Jane, Doe, John, Smith, John]", names(page).toString());
        page = get(link(page, "[^\"]*cSort=a_PANM[^\"]*"));
        assertEquals("[Brown, Bob, Doe, Jane, Doe, John, Miller, Ann, Smith, John]", names(page).toString());
        page = get(link(page, "[^\"]*cSort=d_PANM[^\"]*"));
        assertEquals("[Smith, John, Miller, Ann, Doe, John, Doe, Jane, Brown, Bob]", names(page).toString());
        // The ascending-modality link keeps d_PANM as a second key: CR, then the two CT rows with
        // Smith before Doe by descending name, then MR and US.
        page = get(link(page, "[^\"]*cSort=a_MODA&cSort=d_PANM[^\"]*"));
        assertEquals("[Miller, Ann, Smith, John, Doe, John, Doe, Jane, Brown, Bob]", names(page).toString());
        // With page size 2, page 2 holds rows 3 and 4 of the default order, and the link to page 3
        // leaves only the fifth row.
        page = get("/cases/index.jsp?cPageSize=2&cPage=2");
        assertEquals("[Doe, Jane, Doe, John]", names(page).toString());
        assertTrue(page.contains("Rows 3-4 of 5"));
        assertEquals("[Smith, John]", names(get(link(page, "[^\"]*cPage=3"))).toString());

        page = get("/cases/index.jsp?qf_MODA=CT");
        assertEquals("[Doe, John, Smith, John]", names(page).toString());
        assertEquals("CT", filterText(page, "MODA"));
        // The URL-encoded pnfilter name filter matches both Doe rows, and the header shows it
        // shortened to "~doe".
        page = get("/cases/index.jsp?qf_PANM=%3Cpnfilter~%3Edoe%5E%5E%5E%5E%3C/pnfilter%3E");
        assertEquals("[Doe, Jane, Doe, John]", names(page).toString());
        assertEquals("~doe", filterText(page, "PANM"));
        // "4:" is an open range from 4 up, so the studies with 5 and 10 objects match and those
        // with 3, 0 and 1 don't. The header shows it as "4-".
        page = get("/cases/index.jsp?qf_NOBJ=4:");
        assertEquals("[Brown, Bob, Doe, Jane]", names(page).toString());
        assertEquals("4-", filterText(page, "NOBJ"));
        // A date range with two empty trailing groups keeps only the two studies inside the range,
        // and the header shows the range with dashed dates.
        page = get("/cases/index.jsp?qf_DATE=(20240101-20240131)()()");
        assertEquals("[Doe, Jane, Doe, John]", names(page).toString());
        assertEquals("2024-01-01 - 2024-01-31", filterText(page, "DATE"));
    }

    @Test
    public void aNoticesOpenAndQuickViewLinksShowTheirStudyAlone() throws Exception
    {
        // Both cOpen and cQV narrow the system default list to the single named study, even for
        // the read-only user.
        assertEquals("[Doe, Jane]", names(get("/cases/index.jsp?cUser=tom&cOpen=W.2&cList_0=%40system%2Fdefault")).toString());
        assertEquals("[Doe, Jane]", names(get("/cases/index.jsp?cQV=W.2&cList_0=%40system%2Fdefault")).toString());
    }

    /** Saves the page's list as the user's list of the owner and name. */
    static String save(String user, String page, String owner, String name) throws Exception
    {
        // The page's hidden cContext value carries the list being shown. It is posted with
        // savetype=new, so the list is stored under the owner and name given.
        Matcher m = Pattern.compile("name=\"cContext\" value=\"([^\"]*)\"").matcher(page);
        assertTrue(m.find());
        return request("/cases/lists.jsp", "cUser=" + user + "&cContext=" + m.group(1) + "&cListUser=" + owner
                + "&savetype=new&cListName=" + name + "&cOper=Save&cListType=0");
    }

    @Test
    public void listsAreSavedChosenAndChecked() throws Exception
    {
        // A custom list of two fields sorted by modality and limited to studies with at least one
        // object.
        String custom = "&cFields=PANM&cFields=MODA&cSort=a_MODA&qf_NOBJ=1:";
        String page = get("/cases/index.jsp?cUser=anna" + custom);
        assertTrue(save("anna", page, "anna", "by+modality").contains("Saved the list anna/by modality."));
        // anna may save under her own name but not for the Radiologist group. root in Admin may
        // save both for a group and for @system.
        assertTrue(save("anna", page, "%23Radiologist", "x").contains("You may not save this list."));
        page = get("/cases/index.jsp?cUser=root" + custom.replace("NOBJ=1:", "MODA=CT"));
        assertTrue(save("root", page, "%23Radiologist", "ct").contains("Saved the list #Radiologist/ct."));
        assertTrue(save("root", page, "@system", "ct").contains("Saved the list @system/ct."));
        // another group's list links to that group's lists; a group whose folder of lists can't be made has none
        assertTrue(get("/cases/index.jsp?cList_0=%23Radiologist%2Fct").contains("<OPTION value=\"%23Radiologist%2Fct\" selected>ct"));
        assertTrue(get("/cases/index.jsp?cUser=gus&cFields=PANM").contains("<TD>Doe, Jane</TD>"));
        // compound lists named without an owner are the user's, whose default list still applies
        new File(users, "tom/filters").mkdirs();
        Files.write(new File(users, "tom/filters/default.rec").toPath(), "cFields=\"PANM\"\nqf_MODA=\"MR\"\n".getBytes());
        // tom's default list filters on MR, and only the single MR study is left, which shows the
        // default applies alongside the owner-less compound list.
        assertEquals("[Doe, Jane]", names(get("/cases/index.jsp?cUser=tom&cCompoundLists=ct")).toString());

        page = get("/cases/lists.jsp?cUser=anna");
        assertTrue(page.contains(">by modality</A>") && page.contains(">ct</A>"));
        // The '?' and '+' in the link are escaped because link treats its argument as a regex.
        page = get(link(page, "/cases/index.jsp\\?cList_0=anna%2Fby\\+modality"));
        // The saved filter drops the study with 0 objects, and the saved sort gives CR, CT, MR,
        // US.
        assertEquals("[Miller, Ann, Doe, John, Doe, Jane, Brown, Bob]", names(page).toString());
        // A chosen saved list shows no save form.
        assertFalse(page.contains("savForm"));
        assertTrue(page.contains("<OPTION value=\"anna%2Fby+modality\" selected>by modality")
                && page.contains("<OPTION value=\"%23Radiologist%2Fct\">ct"));
        assertEquals("[Doe, John, Smith, John]", names(get("/cases/index.jsp?cList_0=@system%2Fct")).toString());

        // The quoted field list spans two lines, and its second entry is an unknown field id. The
        // page must report that id rather than show a table.
        Files.write(new File(users, "anna/filters/old.rec").toPath(), "cFields=\"PANM\nXXXX\"\n".getBytes());
        assertTrue(get("/cases/index.jsp?cList_0=anna%2Fold").contains("Unknown field in context: XXXX"));
    }
}
