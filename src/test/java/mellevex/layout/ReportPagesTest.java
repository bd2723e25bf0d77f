/*
 * Checks reportview.jsp as rights and posts change what it shows, and editReportXml.jsp as it
 * adds, moves, removes, saves and chooses layout parts. setUp empties and refills the study,
 * report, access and device tables once for the class, and tests then change those rows: approval
 * sets R.1.9 to 100 and edits rewrite report text. R.3 is added inside its own test so its
 * approval starts from fresh rows. Posts go through request and page reads through get.
 */
package mellevex.layout;

import static mellevex.TestDb.sql;
import static mellevex.TestDb.value;
import static mellevex.TestPages.get;
import static mellevex.TestPages.request;
import static mellevex.TestPages.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.TestPages;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The report page and the layout editor. R.1 has a transcribed report and an addendum that is only
 * created, R.2 no report. rita may approve (R), adam has the right A, tina neither; ella edits.
 */
public class ReportPagesTest
{
    static final String EDITOR = "/cases/editReportXml.jsp";

    @BeforeClass
    public static void setUp() throws Exception
    {
        TestPages.setUp();
        // R.1's report R.1.9 has status 50 and type 1, and its addendum R.1.8 has status 0 and
        // type 2. The Dcdevserv row gives the HL7 box a device.
        sql("delete from Dcstudy", "delete from Dcreport", "delete from Dcaccess", "delete from Dcdevserv",
            "insert into Dcaccess (ID, AGROUP, RIGHTS) values ('rita','Radiologist','R'),('adam','Admin','A'),('tina','Transcriptionist','T'),"
                + "('ella','Radiologist','')",
            "insert into Dcstudy (STYIUID, PNAME, PID, MODALITY, THEDATE, THETIME, REPORTST) values "
                + "('R.1','Doe^John','P1','CT','20240105','083000',50),('R.2','Roe^Ann','P2','MR','20240106','090000',0)",
            "insert into Dcreport (STYIUID, SOPIUID, STATID, TYPEID, INTID, SRIUID, REPORTTEXT) values "
                + "('R.1','R.1.9',50,1,'R.1.9.1','R.1.9.2','No acute findings.'),('R.1','R.1.8',0,2,'R.1.8.1','R.1.8.2','An addendum.')",
            "insert into Dcdevserv (DEVICE, SERVICE) values ('RIS','RepU')");
    }

    static int count(String page, String s)
    {
        // Pattern.quote makes s literal, and -1 keeps trailing empty pieces, so matches are pieces
        // minus one: "aXbX" split on "X" gives "a", "b", "" and a count of 2.
        return page.split(java.util.regex.Pattern.quote(s), -1).length - 1;
    }

    @Test
    public void theReportShowsItsStudyTextAndButtonsAndApproveMakesItFinal() throws Exception
    {
        String page = get("/cases/reportview.jsp?cUser=rita&cGr=R.1");
        // The name is shown as "Doe, John" from Doe^John, and the date and time come from THEDATE
        // and THETIME.
        assertTrue(page.contains(">Doe, John<") && page.contains(">2024-01-05 08:30:00<") && page.contains("No acute findings.")
                && page.contains("An addendum.") && page.contains("> Preliminary<") && page.contains("<A href=\"#section_R.1.8.1\">"));
        // the report's buttons (the addendum is not transcribed) and its HL7 box
        assertEquals(1, count(page, "<FORM action=\"/cases/reportview.jsp\" name=\"approveForm"));
        assertEquals(1, count(page, "<FORM action=\"/cases/redictate.jsp\""));
        assertTrue(page.contains("name=\"int0_sopiuid\" value=\"R.1.9\"") && page.contains("name=\"cGr\" value=\"R.1\"")
                && page.contains("<select name='HL7TestMisc_0'") && page.contains("/cases/sendReportHL7.jsp?cStudy=R.1&cSRUid=R.1.9.2&cDevice="));
        // tina has only the T right, so no approve form appears.
        assertFalse(get("/cases/reportview.jsp?cUser=tina&cGr=R.1").contains("approveForm"));

        // Status 100 is what makes the report final.
        page = request("/cases/reportview.jsp", "cUser=rita&cGr=R.1&cOp=Approve&int0_sopiuid=R.1.9&int0_typeid=1&int0_statid=100");
        assertTrue(page.contains(">Final<") && !page.contains("approveForm") && !page.contains("redictate.jsp"));
        // The concat checks the report row and the study's REPORTST in one query: both must be
        // 100.
        assertEquals("100 100", value("select concat(STATID, ' ', (select REPORTST from Dcstudy where STYIUID='R.1')) from Dcreport where SOPIUID='R.1.9'"));
        // adam's A right shows the unfinal link on a final report; rita's R right does not.
        assertTrue(get("/cases/reportview.jsp?cUser=adam&cGr=R.1").contains("<A HREF=\"/cases/unfinal.jsp?cSOPIUID=R.1.9\""));
        assertFalse(get("/cases/reportview.jsp?cUser=rita&cGr=R.1").contains("unfinal.jsp"));

        // editing: the approved report is shown, the addendum (row 1) is an input, posted without its sopiuid
        page = get("/cases/reportview.jsp?cUser=adam&cGr=R.1&cEdit=true");
        // Only the addendum is an input because the approved row 0 is shown as text.
        assertTrue(page.contains("<FORM name=\"saveForm\"") && page.contains("name=\"int1_reporttext\"") && !page.contains("name=\"int0_reporttext\"")
                && !page.contains("unfinal.jsp"));
        // Only the row 1 fields are posted, and the addendum row R.1.8 takes the new text.
        assertTrue(request("/cases/reportview.jsp", "cUser=adam&cGr=R.1&int1_reporttext=Changed&int1_reporttextwc=1").contains("Changed"));
        assertEquals("Changed", value("select REPORTTEXT from Dcreport where SOPIUID='R.1.8'"));

        assertTrue(get("/cases/reportview.jsp?cUser=rita&cGr=R.2").contains(">Empty<"));
        assertTrue(get("/cases/reportview.jsp?cUser=rita&cGr=R.9").contains("There is no study R.9."));
    }

    @Test
    public void theEditFormHoldsNoOtherFormSoSaveDoesNotApprove() throws Exception
    {
        sql("insert into Dcstudy (STYIUID, PNAME, REPORTST) values ('R.3','Poe^Ed',50)",
            "insert into Dcreport (STYIUID, SOPIUID, STATID, TYPEID, INTID) values ('R.3','R.3.9',50,1,'R.3.9.1')");
        // the forms as a browser parses the page (it drops a FORM tag opened within another form) and posts them
        org.jsoup.nodes.Document page = org.jsoup.Jsoup.parse(get("/cases/reportview.jsp?cUser=rita&cGr=R.3&cEdit=true"));
        // Setting the textarea's text puts the edited value into the data formData collects.
        page.selectFirst("textarea[name=int0_reporttext]").text("Edited.");
        request("/cases/reportview.jsp", formData(page, "saveForm"));
        assertEquals("Edited. 50", value("select concat(REPORTTEXT, ' ', STATID) from Dcreport where SOPIUID='R.3.9'"));
        // The approve form is posted from the page fetched before the save.
        request("/cases/reportview.jsp", formData(page, "approveForm"));
        assertEquals("100", value("select STATID from Dcreport where SOPIUID='R.3.9'"));
    }

    static String formData(org.jsoup.nodes.Document page, String form) throws Exception
    {
        StringBuilder data = new StringBuilder();
        // The name selector matches by prefix, so a form whose name begins with the given one is
        // found. Keys and values are URL-encoded, and the result keeps a trailing '&'.
        for (org.jsoup.Connection.KeyVal kv : ((org.jsoup.nodes.FormElement) page.selectFirst("form[name^=" + form + "]")).formData())
            data.append(java.net.URLEncoder.encode(kv.key(), "UTF-8")).append('=').append(java.net.URLEncoder.encode(kv.value(), "UTF-8")).append('&');
        return data.toString();
    }

    @Test
    public void eachAddendumCarriesTheAnchorThatTheIndicatorLinksTo() throws Exception
    {
        String page = get("/cases/reportview.jsp?cUser=tina&cGr=R.1");
        // The link and its target must share the addendum's intid.
        assertTrue(page.contains("<A href=\"#section_R.1.8.1\">") && page.contains("<A name=\"section_R.1.8.1\">"));
    }

    @Test
    public void aNameFormatShowsATwoPartName() throws Exception
    {
        new File(root, "templates/report").mkdirs();
        // The copy differs from the default layout only by ListNameFormat on the patient name
        // field, and cTemplate=listname picks it.
        String layout = new String(Files.readAllBytes(new File("src/main/resources/mellevex/layout/defaults/default_report.xml").toPath()));
        Files.write(new File(root, "templates/report/listname.xml").toPath(),
                layout.replace("content=\"study_PANM\"", "content=\"study_PANM\" format=\"ListNameFormat\"").getBytes());
        assertTrue(get("/cases/reportview.jsp?cUser=tina&cGr=R.1&cTemplate=listname").contains(">Doe, John<"));
    }

    @Test
    public void theEditorChangesTheWorkingCopyWhichATemplateKeepsForItsUser() throws Exception
    {
        String page = get(EDITOR + "?cUser=ella&cLayoutType=report");
        // cPrevID is empty for the slot before the first child.
        assertTrue(page.contains("<a href=\"editReportXml.jsp?cLayoutType=report&amp;cID=ReportRoot&amp;cPrevID=&amp;cOp=addForm\">[add]</a>"));
        // The form proposes part1 as the id of the new part.
        assertTrue(get(EDITOR + "?cLayoutType=report&cID=ReportRoot&cPrevID=text&cOp=addForm").contains("<INPUT name=\"cProp_id\" value=\"part1\">"));
        String add = "cUser=ella&cOp=add&cLayoutType=report&cID=ReportRoot&";
        // Adds a label after text, then a table after that label, so the order is text, own,
        // ownTable.
        request(EDITOR, add + "cPrevID=text&cChildType=LabelMacro&cProp_id=own&cProp_text=Own+label");
        request(EDITOR, add + "cPrevID=own&cChildType=reporttable&cProp_id=ownTable&cProp_text=");
        // bck moves ownTable ahead of own, checked by their places in the escaped XML shown.
        page = get(EDITOR + "?cLayoutType=report&cID=ReportRoot&cChildID=ownTable&cOp=bck");
        assertTrue(page.indexOf("id=&quot;ownTable&quot;") < page.indexOf("id=&quot;own&quot;"));
        page = get(EDITOR + "?cLayoutType=report&cID=ReportRoot&cChildID=addendumIndicator&cOp=remove");
        assertFalse(page.contains("addendumIndicator"));
        page = request(EDITOR, "cOp=props&cLayoutType=report&cID=ownTable&cProp_colcount=2&cProp_id=ownTable");
        assertTrue(page.contains("reporttable  colcount=&quot;2&quot; id=&quot;ownTable&quot;"));

        // The layout is saved and chosen as mine; ella's page then uses it, while tina's still
        // uses the built-in one with the addendum text.
        assertTrue(request(EDITOR, "cOp=save&cLayoutType=report&cName=mine").contains("Saved as mine."));
        assertTrue(get(EDITOR + "?cLayoutType=report&cOp=choose&cName=mine").contains("cName=mine\">mine</A> (chosen)"));
        page = get("/cases/reportview.jsp?cUser=ella&cGr=R.1");
        assertTrue(page.contains("Own label") && page.contains("<!--ownTable-->") && !page.contains("The report contains an addendum"));
        page = get("/cases/reportview.jsp?cUser=tina&cGr=R.1");
        assertTrue(!page.contains("Own label") && page.contains("The report contains an addendum"));
        // The preview links the list parameter URL-encoded, @ as %40 and / as %2F.
        assertTrue(get(EDITOR + "?cUser=ella&cLayoutType=notify&cPreview=true&cList_0=@system/default")
                .contains("/cases/reportview.jsp?cGr=R.2&cList_0=%40system%2Fdefault"));
    }

    @Test
    public void theEditorShowsErrorsAndRefusesNamesOutsideTheTemplates() throws Exception
    {
        String add = "cUser=adam&cOp=add&cLayoutType=report&cID=ReportRoot&cPrevID=&cChildType=";
        // A study field that does not exist and a missing required content property each get their
        // own message.
        assertTrue(request(EDITOR, add + "TextLabelMacro&cProp_id=bad&cProp_content=study_XXXX")
                .contains("Layout error: Invalid fieldName (XXXX) for a study-source TextLabelMacro!"));
        assertTrue(request(EDITOR, add + "TextLabelMacro&cProp_id=bad2").contains("Required property \"content\" missing in TextLabelMacro bad2!"));
        // Giving bad a valid content property clears its layout error.
        assertFalse(request(EDITOR, "cOp=props&cLayoutType=report&cID=bad&cProp_content=study_PAID").contains("Layout error"));
        // An invalid colcount is refused, and buttons keeps its value of 5.
        assertTrue(request(EDITOR, "cOp=props&cLayoutType=report&cID=buttons&cProp_colcount=x").contains("Invalid value of \"colcount\" in reporttable buttons: x"));
        assertTrue(get(EDITOR + "?cLayoutType=report").contains("colcount=&quot;5&quot; id=&quot;buttons&quot;"));
        // Names with .. or a leading slash are refused on save and on choose, and no file is
        // written.
        assertTrue(request(EDITOR, "cOp=save&cLayoutType=report&cName=../x").contains("Invalid layout name: ../x.xml"));
        assertTrue(request(EDITOR, "cOp=save&cLayoutType=report&cName=/tmp/x").contains("Invalid layout name: /tmp/x.xml"));
        assertTrue(get(EDITOR + "?cLayoutType=report&cOp=choose&cName=../../users/adam/x").contains("Invalid layout name: ../../users/adam/x.xml"));
        assertFalse(new File("/tmp/x.xml").exists() || new File(root, "x.xml").exists());

        new File(root, "templates/report").mkdirs();
        // The template holds a part type the parser does not know.
        Files.write(new File(root, "templates/report/broken.xml").toPath(),
                "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<layout type=\"report\">\n<Block id=\"ReportRoot\">\n<Nothing/>\n</Block>\n".getBytes());
        get(EDITOR + "?cLayoutType=report&cOp=choose&cName=broken");
        String page = get("/cases/reportview.jsp?cUser=adam&cGr=R.1");
        // The page still ends its HTML after showing the layout error.
        assertTrue(page.contains("Unknown layout part: &lt;Nothing/&gt;") && page.endsWith("</BODY></HTML>\n"));
        // clear goes back to the built-in layout, so the addendum text shows again.
        assertTrue(get(EDITOR + "?cLayoutType=report&cOp=clear").contains("cOp=clear\">built-in</A> (chosen)"));
        assertTrue(get("/cases/reportview.jsp?cUser=adam&cGr=R.1").contains("The report contains an addendum"));
        // a table given the id of another part keeps it, shown with the error
        page = request(EDITOR, "cUser=tina&cOp=props&cLayoutType=report&cID=buttons&cProp_colcount=5&cProp_id=text");
        // The duplicate id is reported, yet the table keeps its new id and colcount.
        assertTrue(page.contains("Duplicate ID: \"text\"") && page.contains("colcount=&quot;5&quot; id=&quot;text&quot;"));
    }
}
