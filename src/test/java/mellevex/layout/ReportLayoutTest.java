/*
 * Checks that layout XML survives parsing and regeneration, that the built-in layouts give every
 * part an id, that a cached layout reports a broken file on each read, and how report macros
 * render in print-friendly, view-only and edit-only modes. session builds an IMSession over proxy
 * request and session objects that answer with defaults. row builds the Properties that stand for
 * report rows.
 */
package mellevex.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import mellevex.TestDb;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.cache.LayoutCacheElement;
import mellevex.layout.datasource.ReportDataSource;
import mellevex.layout.macro.button.ApproveButtonMacro;
import mellevex.layout.macro.button.DictationButtonMacro;
import mellevex.layout.macro.label.AddendumIndicatorMacro;
import mellevex.layout.macro.label.ReportStatusMacro;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Layout files read and written again, and the report macros' rules over reports without a study
 * row, in a session of a request without parameters.
 */
public class ReportLayoutTest
{
    /**
     * The XML declaration that files begin with; generateXML leaves it out, so comparisons add it.
     */
    static final String HEADER = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n";

    @BeforeClass
    public static void setUp() throws Exception
    {
        TestDb.setUp();
    }

    @Test
    public void aParsedLayoutGeneratesItsFileAgain() throws Exception
    {
        for (String type : new String[] {"report", "notify"}) {
            String file = LayoutCache.getBuiltinXmlFileName(type);
            // The file is decoded as ISO-8859-1, the encoding the declaration names, before being
            // compared.
            assertEquals(new String(Files.readAllBytes(new File(file).toPath()), "ISO-8859-1"), HEADER + LayoutRoot.parseFile(file, type).generateXML(""));
        }
        // Covers a nested repeat block, all five entity escapes in one attribute and an empty
        // reporttable, with two spaces of indent for each level.
        String xml = "<layout type=\"report\">\n<Block id=\"ReportRoot\">\n  <Block id=\"addenda\" repeat=\"addendum\">\n"
                + "    <LabelMacro id=\"l\" text=\"a &quot;b&quot; &amp; &lt;c&gt; &apos;d&apos;\"/>\n  </Block>\n"
                + "  <reporttable colcount=\"2\" id=\"t\">\n  </reporttable>\n</Block>\n";
        File f = File.createTempFile("layout", ".xml");
        Files.write(f.toPath(), (HEADER + xml).getBytes("ISO-8859-1"));
        LayoutRoot root = LayoutRoot.parseFile(f.getPath(), "report");
        // Parsing turns the entities into plain characters; writeFile must escape them again for
        // the second parse to match.
        assertEquals("a \"b\" & <c> 'd'", root.getDescendant("l").getProperty("text"));
        LayoutRoot.writeFile(root, f.getPath());
        assertEquals(xml, LayoutRoot.parseFile(f.getPath(), "report").generateXML(""));
        f.delete();
    }

    @Test
    public void everyPartOfABuiltInLayoutHasAnIdForTheEditor() throws Exception
    {
        // Types without a built-in file are skipped. A line opening a tag other than layout, such
        // as "  <Block id=\"x\">", must carry an id; closing tags like "</Block>" are ignored.
        for (String type : LayoutPart.LAYOUTTYPES) {
            String file = LayoutCache.getBuiltinXmlFileName(type);
            if (new File(file).exists())
                for (String line : LayoutRoot.parseFile(file, type).generateXML("").split("\n"))
                    assertTrue(line, !line.matches("\\s*<(?!layout |/)\\w.*") || line.contains(" id=\""));
        }
    }

    @Test
    public void aLayoutFileCutBeforeItsEndTagGivesItsParseErrorOnEveryRead() throws Exception
    {
        File f = File.createTempFile("layout", ".xml");
        Files.write(f.toPath(), Files.readAllBytes(new File(LayoutCache.getBuiltinXmlFileName("notify")).toPath()));
        // The empty braces make an anonymous subclass of LayoutCacheElement.
        LayoutCacheElement cached = new LayoutCacheElement("notify", f.getPath()) {};
        // This first read caches the valid copy, so later reads have stale content they could fall
        // back to.
        cached.getContent();
        Files.write(f.toPath(), (HEADER + "<layout type=\"notify\">\n<Block id=\"NotifyRoot\">\n").getBytes());
        // Moves the modification time 2 s past the first read's, so the cache sees the file as
        // changed.
        f.setLastModified(f.lastModified() + 2000);
        // Two reads check that the parse error comes back each time rather than only on the first
        // read.
        for (int i = 0; i < 2; i++)
            try {
                cached.getContent();
                fail();
            } catch (IMException e) {
                assertEquals("Missing </Block>", e.getMessage());
            }
        f.delete();
    }

    static IMSession session()
    {
        // Every proxied method returns 0 when its return type is int, an empty map for
        // getParameterMap, and null for anything else.
        final InvocationHandler none = (p, m, a) -> m.getReturnType() == int.class ? 0
                : m.getName().equals("getParameterMap") ? new HashMap<String, String[]>() : null;
        final HttpSession http = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] {HttpSession.class}, none);
        // The request answers getSession with the session proxy and otherwise falls back to the
        // same defaults.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> m.getName().equals("getSession") ? http : none.invoke(p, m, a));
        IMSession s = new IMSession(request, null, null);
        // Sets the approve right in the session variables directly.
        s.sessionVariables.setProperty("bApproveRight", "true");
        return s;
    }

    static Properties row(String... keyValues)
    {
        Properties p = new Properties();
        for (int i = 0; i < keyValues.length; i += 2)
            p.setProperty(keyValues[i], keyValues[i + 1]);
        return p;
    }

    @Test
    public void printFriendlyPagesAndEmptyReportsHideTheirParts() throws Exception
    {
        IMSession s = session();
        Vector<Properties> rows = new Vector<Properties>();
        // A transcribed report with a sound file and a created addendum with intid I.1, numbered 0
        // and 1.
        rows.add(row("statid", "TRANSCRIBED", "soundreference", "/sound/1.wav", "intid", "I.0", "InterpretationNum", "0"));
        rows.add(row("statid", "CREATED", "intid", "I.1", "InterpretationNum", "1"));
        ReportDataSource report = new ReportDataSource(s, rows, new Vector<Properties>(), null);
        // In print-friendly mode the buttons and indicator shrink to a non-breaking space.
        assertEquals("&nbsp;", new DictationButtonMacro(null).getHtml("", "printfriendly", report, null));
        assertTrue(new DictationButtonMacro(null).getHtml("", "viewonly", report, null).startsWith("<A HREF=\"/sound/1.wav\""));
        assertEquals("&nbsp;", new AddendumIndicatorMacro(null).getHtml("", "printfriendly", report, null));
        assertTrue(new AddendumIndicatorMacro(null).getHtml("", "viewonly", report, null).contains("<A href=\"#section_I.1\">"));

        // Null rows stand for a report that has no rows yet.
        ReportDataSource empty = new ReportDataSource(s, null, new Vector<Properties>(), null);
        assertEquals("Empty", new ReportStatusMacro(null).getHtml("", "viewonly", empty, null));
        // The edit-only status text starts with a space.
        assertEquals(" Preliminary", new ReportStatusMacro(null).getHtml("", "editonly", empty, null));
        assertEquals("", new ApproveButtonMacro(null).getHtml("", "viewonly", empty, null));
        assertTrue(new DictationButtonMacro(null).getHtml("", "viewonly", empty, null).contains("getImage(\"ListenDictation.d\""));
    }
}
