/*
 * Checks how IMType picks a class from a colid, a VR or a type name, and how the types show stored
 * values, turn typed input back into stored form, build filters and write HTML inputs and links.
 * The request helper fakes a servlet request with a dynamic proxy, and session wraps one in an
 * IMSession with given rights and page uri, because several types change their output with the
 * page and the user's rights. Two tests write a config or list file and delete it in a finally
 * block, so later tests see no trace of it.
 */
package mellevex.types;

import static mellevex.TestDb.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.TestDb;
import mellevex.imsession.IMSession;
import mellevex.lists.GenericUserList;
import mellevex.tables.Result;
import mellevex.tables.SingleRowResult;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.enumeration.IMTypeCHGD;
import mellevex.types.enumeration.IMTypeos;
import mellevex.types.flag.IMTypeod;
import mellevex.types.flag.IMTypeur;
import mellevex.types.string.IMType0UPI;
import mellevex.types.string.IMTypeLLST;
import mellevex.types.string.IMTypePAID;
import mellevex.types.string.IMTypeString;
import mellevex.types.string.IMTypewa;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The types: found by colid and VR, and how they show, canonize and render their input.
 */
public class TypesTest
{
    @BeforeClass
    public static void setUp() throws Exception
    {
        TestDb.setUp();
    }

    /** A request to the page uri with the parameters. */
    static HttpServletRequest request(final String uri, final Map<String, String[]> params)
    {
        // Only the methods named below answer; any other call returns null, and getSession hands
        // back a session proxy whose every method returns null.
        return (HttpServletRequest) Proxy.newProxyInstance(TypesTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, m, a) -> {
                    switch (m.getName()) {
                        case "getRequestURI": return uri;
                        case "getParameterValues": return params.get(a[0]);
                        case "getParameter": return params.containsKey(a[0]) ? params.get(a[0])[0] : null;
                        case "getParameterMap": return params;
                        case "getSession": return Proxy.newProxyInstance(TypesTest.class.getClassLoader(),
                                new Class<?>[] {HttpSession.class}, (p, m2, a2) -> null);
                        case "getScheme": return "http";
                        case "getServerName": return "host";
                        case "getServerPort": return 8080;
                        default: return null;
                    }
                });
    }

    static IMSession session(String uri, String rights)
    {
        // The cContext parameter reappears inside the encoded back link checked in the validator
        // test.
        IMSession s = new IMSession(request(uri, Collections.singletonMap("cContext", new String[] {"c1"})), null, null);
        s.regRights = rights;
        s.sessionVariables.setProperty("usetabs", "true");
        return s;
    }

    @Test
    public void typesAreFoundByColidThenVR()
    {
        // A known colid decides the class before the VR does; an unknown colid falls back to
        // IMTypeString.
        assertTrue(IMType.getTypeFor("PAID", "LO") instanceof IMTypePAID);
        assertTrue(IMType.getTypeFor("0UPI", "LO") instanceof IMType0UPI);
        assertTrue(IMType.getTypeFor("DA_TM") instanceof IMTypeDA_TM);
        assertEquals(IMTypeString.class, IMType.getTypeFor("XXXX", "LO").getClass());
        assertTrue(IMType.getTypeForColid("DATE") instanceof IMTypeDA_TM);
        assertTrue(IMType.getTypeForColid("0DOD") instanceof IMTypeod);
        assertEquals(IMTypeString.class, IMType.getTypeForColid("XXXX").getClass());
    }

    @Test
    public void datesShowAndCanonize()
    {
        IMType da = IMType.getTypeFor("DA"), date = IMType.getTypeFor("Date");
        // A valid day is shown with dashes, an impossible day of month is shown as stored, and
        // null becomes empty.
        assertEquals("2024-01-31", da.displayText("20240131"));
        assertEquals("20240231", da.displayText("20240231"));
        assertEquals("", da.displayText(null));
        assertEquals("20240131", da.canonize(" 2024-01-31 "));
        assertEquals("20240131", da.canonize("20240131"));
        assertEquals("083000", da.canonize("083000"));
        assertEquals("2024-01-31 08:30:00", date.displayText("20240131_083000"));
        // The combined type joins date and time with '_'; canonizing pads the hour to two digits
        // and adds zero seconds.
        assertEquals("20240131_083000", date.canonize("2024-01-31 8:30"));
        // Separate date and time values are joined and the fraction of a second is dropped; an
        // empty time leaves the date alone.
        assertEquals("2024-01-31 08:30:00", ((IMTypeDA_TM) IMType.getTypeFor("DA_TM")).displayTextFromTypes("20240131", "083000.12"));
        assertEquals("2024-01-31", ((IMTypeDA_TM) IMType.getTypeFor("DA_TM")).displayTextFromTypes("20240131", ""));
    }

    @Test
    public void personNamesShowAndCanonize()
    {
        IMType pn = IMType.getTypeFor("PN");
        // Caret-separated components show as family name, comma, then the rest joined by spaces;
        // with an empty family name the comma is left out, and canonizing turns the display form
        // back into carets.
        assertEquals("Doe, John M", pn.displayText("Doe^John^M"));
        assertEquals("John", pn.displayText("^John"));
        assertEquals("Doe^John^M", pn.canonize("Doe, John M"));
        assertEquals("Doe^J", pn.canonize("Doe^J"));
    }

    @Test
    public void numbersAndIntervals()
    {
        IMType interval = IMType.getTypeFor("DateTimeInterval");
        // 90061 seconds is 86400 + 3600 + 60 + 1, shown as one day and 01:01:01; text that is not
        // a number shows as empty.
        assertEquals("1 d. 01:01:01", interval.displayText("90061"));
        assertEquals("", interval.displayText("soon"));
        assertEquals("-01:00:00", interval.displayFilter(":3600"));
        // K and M multiply by 1024 and 1024 * 1024, so 2M becomes 2097152, and both ends of the
        // range are inclusive.
        assertEquals(" AND ( SIZE>=1024.0 AND SIZE<=2097152.0 ) ", IMType.getTypeFor("Number").filterSQLClauseAND("SIZE", "1K-2M"));
    }

    @Test
    public void weekdays() throws Exception
    {
        IMTypeod od = (IMTypeod) IMType.getTypeFor("od");
        // Each digit is a weekday, 1 for Mon through 7 for Sun, joined by " ; " in short text and
        // by newlines in long text.
        assertEquals("Mon ; Fri", od.displayText("15"));
        assertEquals("Mon\nWed\nFri", od.displayLongText("135"));
        // With a null value the form still carries the hidden qo_ marker, and day 5 is checked
        // while day 6 is not.
        String fresh = od.input("qi_0DOD", null, false, null, null);
        assertTrue(fresh.contains("<input name=\"qo_0DOD\" value=\"X\" type=\"hidden\">"));
        assertTrue(fresh.contains("value=\"5\" CHECKED> Fri") && fresh.contains("value=\"6\"> Sat"));
        assertTrue(od.input("qi_0DOD", "7", false, null, null).contains("value=\"7\" CHECKED> Sun"));
        // The checked values arrive under the input name with "_r" added, and their digits are
        // concatenated in order.
        assertEquals("13", od.convertNewValue(request("/scheduler/devices.jsp",
                Collections.singletonMap("qi_0DOD_r", new String[] {"1", "3"})), "0DOD"));
    }

    @Test
    public void rights() throws Exception
    {
        IMTypeur ur = (IMTypeur) IMType.getTypeFor("ur");
        assertEquals("AX", ur.displayText("A@"));
        // On the user page, a session holding only right A gets the group-rights switch and sees
        // the stored E checked, but is not offered the scheduling or support choices.
        String user = ur.input("qi_URGT", "AE", false, session("/imadmin/chuser.jsp", "A"), null);
        assertTrue(user.contains("value=\"g\" id=\"checker\" onclick=\"change()\"> Use Group Rights"));
        assertTrue(user.contains("value=\"E\" CHECKED> Edit"));
        assertFalse(user.contains("Scheduling") || user.contains("Scheduler:") || user.contains("Support"));
        assertTrue(ur.input("qi_URGT", "", false, session("/imadmin/chuser.jsp", "@"), null).contains("value=\"@\"> Support"));
        assertTrue(ur.input("qi_URGT", null, false, session("/imadmin/chuser.jsp", "A"), null).contains("value=\"E\"> Edit"));
        // On the group page there is no group-rights switch, and Support is shown after a cross
        // image.
        String group = ur.input("qi_GRGT", "", false, session("/imadmin/chgroup.jsp", "@"), null);
        assertTrue(group.contains("<img src=\"/imadmin/art/cross.gif\">Support") && !group.contains("Use Group Rights"));

        File cfg = new File("var/conf/rightsForce.cfg");
        // With A forced off and T forced on, the forced-rights step drops A and adds T, and the
        // input shows A as a hidden value beside a cross image instead of a checkbox.
        Files.write(cfg.toPath(), "A=\"off\"\nT=\"on\"\n".getBytes());
        try {
            assertEquals("gET", IMTypeur.applyForcedRights("EAg"));
            assertTrue(ur.input("qi_URGT", "", false, session("/imadmin/chuser.jsp", "A"), null)
                    .contains("<INPUT type=\"hidden\" name=\"qi_URGT_r\" value=\"A\"> <img src=\"/imadmin/art/cross.gif\"> Admin"));
        } finally {
            cfg.delete();
        }
    }

    @Test
    public void enumerations() throws Exception
    {
        // A known code maps to its label, an unknown one comes back unchanged, and enumValues
        // lists three codes in this order.
        assertEquals("Scheduled", IMTypeos.getDisplayedValue("-40"));
        assertEquals("-35", IMTypeos.getDisplayedValue("-35"));
        assertEquals("[-80, -40, -30]", Arrays.toString(new IMTypeos().enumValues()));
        sql("insert into Dcstudy (STYIUID, CHANGED) values ('T.1','yes'),('T.2','no')");
        // Only the row whose CHANGED is 'yes' counts; 'no' and a study with no row both give
        // false.
        assertTrue(IMTypeCHGD.isIndicatedAsChanged("T.1"));
        assertFalse(IMTypeCHGD.isIndicatedAsChanged("T.2"));
        assertFalse(IMTypeCHGD.isIndicatedAsChanged("T.3"));
    }

    @Test
    public void linksOfPatientNumbersAndValidations() throws Exception
    {
        IMSession s = session("/scheduler/orders.jsp", "");
        Properties row = new Properties();
        row.setProperty("0ZID", "5");
        Result order = new SingleRowResult(null, row);
        IMType0UPI upi = (IMType0UPI) IMType.getTypeFor("0UPI", "LO");
        // With an order row the patient number links to the cases page with its value URL-encoded;
        // with no result it stays plain text.
        assertEquals("<A href=\"/cases/index.jsp?qf_PAID=P%2F1\">P/1</A>", upi.displayField("P/1", "0UPI", order, null, s));
        assertEquals("P/1", upi.displayField("P/1", "0UPI", null, null, s));
        IMTypewa wa = (IMTypewa) IMType.getTypeFor("wa");
        // The part before '&' decides the text: warning shows as yes, and error as error.
        assertEquals("yes", wa.displayText("warning&schOrder"));
        assertEquals("error", wa.displayText("error&schOrder"));
        assertEquals("no", wa.displayField("no", "0ZWA", order, null, s));
        // An error for the schOrder layout with an order row becomes a validator link carrying the
        // layout, the order id taken from 0ZID, and cBack, the encoded URL of the current request
        // built from scheme, server name, port, uri and cContext.
        assertEquals("<A href=\"/scheduler/orders.jsp?cOp=SeeValidator&cLayout=schOrder&c0ZID=5&cBack="
                + "http%3A%2F%2Fhost%3A8080%2Fscheduler%2Forders.jsp%3FcContext%3Dc1\">error</A>",
                wa.displayField("error&schOrder", "0ZWA", order, null, s));
        // Without a result row, or for another layout, the same error stays plain text.
        assertEquals("error", wa.displayField("error&schOrder", "0ZWA", null, new Properties(), s));
        assertEquals("error", wa.displayField("error&schOther", "0ZWA", order, null, s));

        row.setProperty("LUSR", "anna");
        File list = new File(GenericUserList.getListFileName(0, "anna", "both"));
        // The user's list file holds a value with markup and a line break; the rendering escapes
        // the markup and joins the lines with '+'.
        Files.write(list.toPath(), "cCompoundLists=\"a<b>\nc\"\n".getBytes());
        try {
            assertTrue(((IMTypeLLST) IMType.getTypeFor("LLST")).displayField("both", "LLST", order, null, s).endsWith("</A> : a&lt;b&gt;+c"));
        } finally {
            list.delete();
        }
    }
}
