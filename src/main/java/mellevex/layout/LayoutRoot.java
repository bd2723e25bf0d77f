package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.validator.Validator;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * This is the part that serves as the root of the tree-like structure of a
 * layout definition.
 *
 */
public class LayoutRoot extends LayoutPart {
    /**
     * The type line must match exactly, with no extra attributes or spaces, because the
     * constructor finds the layout type by string equality against this form.
     */
    private static final String TYPE_XML_LINE_PREFIX = "<layout type=\"";
    private static final String TYPE_XML_LINE_SUFFIX = "\">";
    private static String getXmlLayoutLine(String in_sType) {
        return TYPE_XML_LINE_PREFIX + in_sType + TYPE_XML_LINE_SUFFIX;
    }

    public static final LayoutRoot createLayoutRoot(String in_fullLayoutType) {
       return new LayoutRoot(getXmlLayoutLine(getShortLayoutType(in_fullLayoutType)), in_fullLayoutType);
    }


    /**
     * Reads a layout definition file and returns a LayoutRoot containing all
     * the information from the file. This method also invokes the init()
     * methods in all the parts in the layout tree.
     *
     * @param in_sFileName the name of the file to read
     * @throws IMException if something goes wrong in the parsing
     */
    public static LayoutRoot parseFile(String in_sFileName, String in_fullLayoutType) throws Exception {
        DEBUG("parseFile");

        // The file is read as ISO-8859-1 so that reading matches writeFile, which encodes with the
        // same charset.
        BufferedReader buffy = new BufferedReader(new InputStreamReader(new FileInputStream(in_sFileName), "ISO-8859-1"));
        LayoutRoot result;
        try {
            String head = buffy.readLine();
            // A file with no lines makes readLine return null, so this check fails with a
            // NullPointerException rather than an IMException.
            if (!head.trim().startsWith("<?xml version=\"1.0\"")) {
                  throw new IMException("Incorrect header in file \"" + in_sFileName + "\"");
            }
            String line = readLine(buffy);

            // A file without a type line is read as a "report" layout, and the line already read is
            // then passed on as the first line of the body.
            String typeLine = getXmlLayoutLine("report"); //force some legal value to default to
            if (line.startsWith(TYPE_XML_LINE_PREFIX)) {
                typeLine = line;
                line = readLine(buffy);
            }

            //the new LayoutRoot
            result = new LayoutRoot(typeLine, in_fullLayoutType);

            //now, we parse everything up to the matching </layout> in this new root
            result.parseXML(line, buffy);
        }
        finally {
            buffy.close();
        }
        result.setMissingIDs(result);
        // init() runs only after the whole tree has been parsed, so parts can rely on their
        // children being present.
        result.init();
        result.setXmlFileName(in_sFileName);

        return result;
    }



    /** Gives each part below part that has no id the first free one of part1, part2, ..., as the editor names a new part. */
    private void setMissingIDs(LayoutPart part) throws IMException {
        for (LayoutPart child : part.getChildren()) {
            for (int i = 1; child.getID() == null; i++)
                if (getDescendant("part" + i) == null)
                    child.setID("part" + i);
            setMissingIDs(child);
        }
    }

    public static void writeFile(LayoutRoot in_root, String in_sFileName)throws IOException  {
        DEBUG("writeFile");
        // The declared encoding must match the bytes written just below. Characters outside
        // ISO-8859-1 are turned into '?' by getBytes.
        String towrite = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n" + in_root.generateXML("");

        FileOutputStream fos = new FileOutputStream(in_sFileName);
        try {
            fos.write(towrite.getBytes("ISO-8859-1"));
        }
        finally {
            fos.close();
        }
        in_root.setXmlFileName(in_sFileName);
    }

    /**
     * Returns the lowest non-negative integer whose string is not yet a RENDERMAP key, and takes
     * it with empty properties so that no other render gets it. For example, with keys "0" and
     * "2" taken it returns "1". Ids freed by destructRenderStuff are reused.
     */
    protected static String generateRenderID() {
        synchronized (RENDERMAP) {
            int i;
            for( i = 0 ; RENDERMAP.containsKey("" + i) ; i++) {}
            RENDERMAP.put("" + i, new Properties());

            return i + "";
        }
    }

    protected static void destructRenderStuff(String in_sID) {
        RENDERMAP.remove(in_sID);
    }

    /** Escapes a value so it can be placed inside a double-quoted JavaScript string in HTML. */
    private static String escapeJsString(String in_s) {
        StringBuffer result = new StringBuffer(in_s.length());
        for (int i = 0; i < in_s.length(); i++) {
            char c = in_s.charAt(i);
            if (c == '\\' || c == '"' || c == '\'') {
                result.append('\\').append(c);
            }
            else if (c == '<') {
                result.append("\\u003c");
            }
            else if (c == '>') {
                result.append("\\u003e");
            }
            else if (c == '\n') {
                result.append("\\n");
            }
            else if (c == '\r') {
                result.append("\\r");
            }
            else {
                result.append(c);
            }
        }
        return result.toString();
    }

    private String m_layoutType = null;
    private Validator m_validator;
    private String m_fileName = null;
    private String m_shortFileName = null;
    private final List<LayoutPart> children = new ArrayList<LayoutPart>();
    private final String m_sFullLayoutType;//for sub-type stuff

    public LayoutRoot(final String typeLine, String in_sFullLayoutType) {
        super(null, null);
        // Only a type line built from one of LAYOUTTYPES is accepted. Any other line leaves
        // m_layoutType null and leads to the exception below.
        for (int i = 0; i < LAYOUTTYPES.size(); i++) {
            if (getXmlLayoutLine(getShortLayoutType(LAYOUTTYPES.get(i))).equals(typeLine)) {
                m_layoutType = getShortLayoutType(LAYOUTTYPES.get(i));
                break;
            }
        }
        //sub-type: for non-sub-typed objects it is the same as the ordinary layout type
        m_sFullLayoutType = in_sFullLayoutType != null ? in_sFullLayoutType : m_layoutType;

        if (m_layoutType == null) {
            throw new RuntimeException("unrecognized layout descriptor: " + typeLine);
        }

        // The root always has exactly one child, an AreaGroup whose id is the layout type with its
        // first letter capitalized plus "Root". For example, "report" gives "ReportRoot". parseXML
        // later replaces this child.
        LayoutPart child = new AreaGroup(this);

        try {
            String layoutType = getLayoutType();
            char first = layoutType.charAt(0);

            String newid =  Character.toUpperCase(first) + layoutType.substring(1);

            child.setID(newid + "Root");
        }
        catch(IMException in_exc) {
            throw new RuntimeException("This shouldn't have happened!!!");
        }

        children.add(0, child);

    }

    protected String getNewForm(IMSession session, String tprefix) {
        StringBuffer dest = new StringBuffer(tprefix + "<form method=post name=\"addChildForm\" id=\"addChildForm\" action=\"editReportXml.jsp\">\n");
        String prefix = indent(tprefix);
        dest.append(prefix + "<input type=hidden name=\"cOp\" value=\"add\">\n");
        dest.append(prefix + "<input type=hidden name=\"scrollx\" value=\"0\">\n");
        dest.append(prefix + "<input type=hidden name=\"scrolly\" value=\"0\">\n");
        dest.append(prefix + "<input type=hidden name=\"cLayoutType\" value=\"" + getLayoutType() +"\">\n");
        dest.append(getCFileNameLine(session, prefix));
        dest.append(prefix + "<input type=hidden name=\"cID\" value=\"" + getID() + "\">\n");
        dest.append(prefix + "<input type=hidden name=\"cPrevID\" value=\"\">\n");
        dest.append(prefix + "<input type=hidden name=\"cChildType\" value=\"\">\n");
        dest.append(unIndent(prefix) + "</form>\n");

        return dest.toString();
    }

    public String getLayoutType() {
        return m_layoutType;
    }
 //for sub-type stuff
    public String getFullLayoutType() {
        return m_sFullLayoutType;
    }

    private String getXmlLayoutLine() {
        return getXmlLayoutLine(getLayoutType());
    }

    public final String getXmlFileName() {
        return m_fileName;
    }

    public final String getShortXmlFileName() {
        return m_shortFileName;
    }

    /**
     * The short name is the text after the last '/'. For example, "a/b/x.xml" gives "x.xml", and a
     * name without '/' is kept whole. A null name throws NullPointerException.
     */
    public final void setXmlFileName(String dest) {
        m_fileName = dest;
        m_shortFileName = dest;
        int indy = dest.lastIndexOf('/');
        if (indy > -1) m_shortFileName = dest.substring(indy + 1);
    }

    public void setValidator(Validator in_val) {
        m_validator = in_val;
    }

    public Validator getValidator() {
        return m_validator;
    }

    public LayoutRoot getRoot() {
        return this;
    }

    public List<LayoutPart> getChildren() {
        return children;
    }

    /**
     * Checks the whole layout tree and stores any error message in the top part.
     * It should of course be called several times during layout construction,
     * not only in the end. But it should be called at least once before
     * generating the HTML for the layout.
     */
    public void check() throws IMException {
        // A check error is stored on the single child instead of being thrown, and a successful
        // check clears the stored error.
        LayoutPart child = children.get(0);
        try {
            child.check();
            child.m_serror = null;
        }
        catch (IMException exc) {
            child.m_serror = exc.getMessage();
        }
    }


    /** Generates the XML to put into a layout file.
     */
    public String generateXML(String prefix) {
        return getXmlLayoutLine() + "\n" + children.get(0).generateXML(prefix);
    }


   public String getHtml(String in_sPrefix, String in_sOperatingMode, LayoutDataSource in_dataSource) {
      return getHtml(in_sPrefix, in_sOperatingMode, in_dataSource, null);
   }


   /**
    * The properties are stored under a fresh render id so parts can reach them while rendering.
    * The id is removed again at the end of getHtml.
    */
   public String getHtml(String in_sPrefix, String in_sOperatingMode, Properties in_prop, LayoutDataSource in_dataSource) {

      String renderId = generateRenderID();
      RENDERMAP.put(renderId, in_prop);

      return getHtml(in_sPrefix, in_sOperatingMode, in_dataSource, renderId);
   }


   private StringBuffer jsCommands;

   /**
    * jsCommands is created only at the start of getHtml, so calling this before any getHtml call
    * throws NullPointerException.
    */
   public void addJSCommand(String in_sJSCode) {
      jsCommands.append("  " + in_sJSCode + "\n");
   }


   public void writeJSCommands(IMSession in_sess)throws IOException {
      if( jsCommands == null || jsCommands.length() == 0 ) {
         return;
      }

      in_sess.out.println("<script language=javascript>\n"
                          + jsCommands
                          + "</script>");
   }


    /**
     *
     * @param prefix prefix for beautifying ! can of course be null if not interested in pretty output ;)
     * @param in_sOperatingMode
     * @param in_dataSource the stuff to work against
     * @param renderId is the id tha this LayoutRoot shall use for render related stuff...
     * @return HTML (as a string) which can be viewed in a web browser, for example by pasting it into an HTML file and opening
     * that into the browser.
     */
    public String getHtml(String prefix, String in_sOperatingMode, LayoutDataSource in_dataSource, String renderId) {

        // This resets the JavaScript commands on every render, so commands from an earlier render
        // are not written again.
        jsCommands = new StringBuffer();

        // Outside XML editing a validator is set up for this layout from the data source.
        // m_validator is then used only if it is non-null.
        if (!"xml editing".equals(in_sOperatingMode)) {
            Validator.getValidator(in_dataSource, this);
        }
        if (m_validator != null) m_validator.doPreValidation();

        String stylesheetbase = "LayoutStyles";

       String sStyleSheet;
         if( "viewonly".equals(in_sOperatingMode) ) {
            sStyleSheet  = stylesheetbase + "View";
         }
         else if( "editonly".equals(in_sOperatingMode) ) {
            sStyleSheet  = stylesheetbase + "Edit";
         }
         else if( "printfriendly".equals(in_sOperatingMode)) {
            sStyleSheet  = stylesheetbase + "Printfriendly";
         }
         else if( "xml editing".equals(in_sOperatingMode) ) {
            sStyleSheet  = stylesheetbase + "XMLEdit";
         }
         else if( "batch approving".equals(in_sOperatingMode) ) {
            sStyleSheet  = stylesheetbase + "BatchReportSign";
         }
         else {
            // Any mode other than the five listed ends the render before anything is produced.
            throw new RuntimeException("Unhandled operatingMode: " + in_sOperatingMode);
         }


        String newform = "";
        if ("xml editing".equals(in_sOperatingMode)) {
            newform = getNewForm(in_dataSource.getSession(), prefix);
        }

        String stylesheets = "<LINK REL=StyleSheet HREF=\"/cases/" + sStyleSheet + ".css\" TYPE=\"text/css\">\n";

        String reposition = "";
        String element = in_dataSource.getSession().imRequest.getVal("state_focused_element", "");
        if (element.length() > 0) {
            // The focused-element value comes from the request and is escaped before being put
            // into the script.
            reposition = "<script language=javascript>try {my_getelementbyid(\"" + escapeJsString(element) + "\").focus();} catch (e){}</script>";
        }

        if (renderId == null) {
            renderId = generateRenderID();
        }

        String mainpart = children.get(0).getHtml(prefix, in_sOperatingMode, in_dataSource, renderId);


        //see if some special extras need to be added
        Properties prop = getRenderStuff(renderId);
        String extraPart = prop.getProperty("afterPart", "");

        destructRenderStuff(renderId);

        return stylesheets + newform + mainpart + reposition + extraPart;
    }

    public void save() throws IOException {
        writeFile(this, getXmlFileName());
    }

    public void save(String filename) throws IOException {
        writeFile(this, filename);
    }


    public void init() {
    }


    /**
     * The given first line and the reader are handed to a single part built from that line. That
     * part then replaces the default child.
     */
    public void parseXML(String firstLine, BufferedReader reader) throws IMException {
        LayoutPart child = getPart(firstLine, this);
        child.parseXML(firstLine, reader);
        child.init();

        children.clear();
        children.add(child);
    }


    public boolean isInType(final String in_sSource) {
        return false;
    }

    public String getPropertiesForm(String in_sPrefix, IMSession in_sess) {
        throw new RuntimeException("This method has no meaning for LayoutRoots!!!");
    }


    protected boolean isVisible(String in_sOperatingMode, LayoutDataSource in_dataSource) {
        throw new RuntimeException("This method has no meaning for LayoutRoots!!!");
    }


    public void fwdChild(String in_sChildID) throws IMException {
        throw new RuntimeException("This method has no meaning for LayoutRoots!!!");
    }


    public void addChild(String in_sPrevID, String in_sType, IMRequest in_request) throws IMException {
        throw new RuntimeException("This method has no meaning for LayoutRoots!!!");
    }


    public void bckChild(String in_sChildID) throws IMException {
        throw new RuntimeException("This method has no meaning for LayoutRoots!!!");
    }


    public void removeChild(String in_sChildID) throws IMException {
        throw new RuntimeException("This method has no meaning for LayoutRoots!!!");
    }


    public LayoutPart clone(LayoutPart in_parent) throws IllegalArgumentException,
            InstantiationException,
            IllegalAccessException,
            InvocationTargetException {
        throw new RuntimeException("This method has no meaning for LayoutRoots!!!");
    }

    public void checkProperties()  throws IMException {
    }

    public void checkMandatory(Validator in_validator) {
        children.get(0).checkMandatory(in_validator);
    }

    public void checkErrorMessages()throws IMException {
        children.get(0).checkErrorMessages();
    }

}
