package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.layout.validator.Validator;
import mellevex.util.Helper;
import mellevex.util.Syslog;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A node of a layout definition: a container (AreaGroup, LayoutTable) or a macro. A part is one
 * element of the layout file, whose attributes are its properties; the element's tag names the
 * part's class (PARTCLASSES). A container's element holds its children's elements on the lines up
 * to its end tag.
 */
public abstract class LayoutPart {
    public static final List<String> LAYOUTTYPES = Collections.unmodifiableList(Arrays.asList("report", "notify",
            "generic", "schPrint", "schOrder", "schPatient", "schProcedure", "schDevice", "schFacility", "schInsurer",
            "schReferrer"));

    /** Render id -> the properties of that render (LayoutRoot.getHtml). */
    public static final Map<String, Properties> RENDERMAP = Collections.synchronizedMap(new HashMap<String, Properties>());

    /** The tag of each part class; a LabelMacro with type="genericLabelMacro" is a GenericDBLabelMacro. */
    private static final Map<String, String> PARTCLASSES = new LinkedHashMap<String, String>();
    static {
        // A LinkedHashMap: getTagName returns the first tag put for a class. GenericDBLabelMacro
        // is put under "genericLabelMacro" here before "GenericDBLabelMacro", so it is written
        // back as genericLabelMacro.
        PARTCLASSES.put("Block", "mellevex.layout.AreaGroup");
        PARTCLASSES.put("reporttable", "mellevex.layout.LayoutTable");
        PARTCLASSES.put("DataSourceNester", "mellevex.layout.DataSourceNester");
        PARTCLASSES.put("genericLabelMacro", "mellevex.layout.macro.label.GenericDBLabelMacro");
        // The first entry of each row is the package, the rest are its classes: {"counter",
        // "CounterMacro"} gives mellevex.layout.macro.counter.CounterMacro.
        String[][] macros = {
            {"button", "ApproveButtonMacro", "CancelButtonMacro", "DictationButtonMacro", "PopupAddRecordButtonMacro",
                "PrintButtonMacro", "RecordButtonMacro", "RedictationButtonMacro", "SaveAndCreateCloneButtonMacro",
                "SaveAndCreateNewButtonMacro", "SaveAndCreateOrderButtonMacro", "SaveAndScheduleButtonMacro",
                "SaveConfirmButtonMacro", "UnfinalButtonMacro", "UploadButtonMacro"},
            {"input", "GenericDBInputMacro", "TextAreaInputMacro", "TypeAheadInputMacro"},
            {"label", "LabelMacro", "AddendumIndicatorMacro", "CurrentDTLabelMacro", "DateTimeLabelMacro",
                "GenericDBLabelMacro", "ListLabelMacro", "ReportStatusMacro", "StudyCommentMacro", "TextLabelMacro"},
            {"misc", "HL7TestMiscMacro"},
            {"url", "OpenURLMacro", "QuickViewURLMacro", "ReportURLMacro"},
            {"counter", "CounterMacro"}};
        for (String[] pack : macros)
            for (int i = 1; i < pack.length; i++)
                PARTCLASSES.put(pack[i], "mellevex.layout.macro." + pack[0] + "." + pack[i]);
    }
    /**
     * name = value, in double quotes (group 3) or single quotes (group 4); a value cannot hold its
     * own quote sign unencoded.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w.:-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");
    private static Syslog s_logger;

    protected LayoutPart m_parent;
    protected Properties properties = new Properties();
    protected final Map<String, Object> m_validProps;
    /** The error of the last check of the tree below this part, kept by LayoutRoot.check(). */
    String m_serror;

    protected LayoutPart(LayoutPart parent, Map<String, Object> validProps) {
        m_parent = parent;
        m_validProps = validProps;
    }

    protected static void DEBUG(String msg) {
        // The logger is made on the first debug message.
        if (s_logger == null)
            s_logger = new Syslog("Layout", 0, IMEnv.getEnv("LOG_FACILITY"));
        s_logger.syslog(Syslog.LOG_DEBUG, msg);
    }

    /** The next line of the layout file that is not blank, trimmed; null at its end. */
    protected static String readLine(BufferedReader reader) throws IOException {
        String line;
        // Blank lines are skipped, so a blank line never ends an element.
        while ((line = reader.readLine()) != null && line.trim().length() == 0) {}
        return line == null ? null : line.trim();
    }

    /** The tag of an element line: "<Block id=..>" gives "Block", "</Block>" gives "/Block". */
    protected static String getTag(String line) {
        // Null for a line that does not start with "<".
        Matcher m = Pattern.compile("^<\\s*(/?[\\w.:-]+)").matcher(line);
        return m.find() ? m.group(1) : null;
    }

    /** Builds the part that the element line names, as a child of parent; its properties are not read yet. */
    public static LayoutPart getPart(String line, LayoutPart parent) throws IMException {
        String tag = line == null ? null : getTag(line);
        String type = line == null ? null : parseAttributes(line).getProperty("type");
        // A type attribute that names a part class wins over the tag: <LabelMacro
        // type="genericLabelMacro"/> builds a GenericDBLabelMacro. Any other type falls back to
        // the tag.
        String name = PARTCLASSES.get(type != null && PARTCLASSES.containsKey(type) ? type : tag);
        if (name == null)
            throw new IMException("Unknown layout part: " + line);
        try {
            // Every part class needs a public constructor taking the parent LayoutPart.
            return (LayoutPart) Class.forName(name).getConstructor(LayoutPart.class).newInstance(parent);
        } catch (InvocationTargetException e) {
            throw new IMException("Can not create " + tag + ": " + e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IMException("Can not create " + tag + ": " + e);
        }
    }

    /** The tags of the part classes, for the layout editor's choice of a new part. */
    public static Set<String> getPartTags() {
        return Collections.unmodifiableSet(PARTCLASSES.keySet());
    }

    /** The tag that getPart reads for this part's class. */
    protected String getTagName() {
        for (Map.Entry<String, String> e : PARTCLASSES.entrySet())
            if (e.getValue().equals(getClass().getName()))
                return e.getKey();
        // The simple class name is only a fallback; getPart does not read it unless it is a key
        // too.
        return getClass().getSimpleName();
    }

    /** The attributes of an element line. */
    protected static Properties parseAttributes(String line) {
        Properties p = new Properties();
        Matcher m = ATTRIBUTE.matcher(line);
        while (m.find())
            p.setProperty(m.group(1), xmlDecode(m.group(3) != null ? m.group(3) : m.group(4)));
        return p;
    }

    protected static String xmlEncode(String s) {
        // The apostrophe is encoded too, so the value also holds in a single-quoted attribute.
        return Helper.htmlEncode(s, true).replace("'", "&apos;");
    }

    private static String xmlDecode(String s) {
        // &amp; is decoded last, so "&amp;lt;" gives "&lt;" and not "<".
        return s.replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    /** "schPatient.CheckIn" gives "schPatient". */
    public static String getShortLayoutType(String layoutType) {
        // Cut at the first dot: "a.b.c" gives "a". A null type throws NullPointerException.
        int i = layoutType.indexOf('.');
        return i < 0 ? layoutType : layoutType.substring(0, i);
    }

    public static String indent(String prefix) {
        // Each level adds two spaces; a null prefix gives "".
        return prefix == null ? "" : prefix + "  ";
    }

    public static String unIndent(String prefix) {
        // A prefix shorter than two characters gives "".
        return prefix == null || prefix.length() < 2 ? "" : prefix.substring(2);
    }

    /** The properties of the render, made when the render has none yet. */
    public static Properties getRenderStuff(String renderId) {
        // The lock on the synchronized map keeps two threads from each making Properties for the
        // same render id.
        synchronized (RENDERMAP) {
            Properties p = RENDERMAP.get(renderId);
            if (p == null) {
                p = new Properties();
                RENDERMAP.put(renderId, p);
            }
            return p;
        }
    }

    public String getID() {
        return getProperty("id");
    }

    /**
     * An id is one or more word characters, dots or hyphens: "a b" is refused. Null removes the
     * id.
     */
    public void setID(String id) throws IMException {
        if (id == null)
            properties.remove("id");
        else if (id.length() == 0 || !id.matches("[\\w.-]+"))
            throw new IMException("Invalid ID: \"" + id + "\"");
        else
            properties.setProperty("id", id);
    }

    public LayoutRoot getRoot() {
        return m_parent == null ? null : m_parent.getRoot();
    }

    public LayoutPart getParent() {
        return m_parent;
    }

    public String getLayoutType() {
        return getRoot().getLayoutType();
    }

    public List<LayoutPart> getChildren() {
        return Collections.emptyList();
    }

    /** The part of this subtree with the id, or null. */
    public LayoutPart getDescendant(String id) {
        // Depth first, in child order: when ids repeat, the first part found wins.
        if (id == null)
            return null;
        if (id.equals(getID()))
            return this;
        for (LayoutPart child : getChildren()) {
            LayoutPart found = child.getDescendant(id);
            if (found != null)
                return found;
        }
        return null;
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    public String getProperty(String name, String dflt) {
        return properties.getProperty(name, dflt);
    }

    /** The part type (parttype): normal, editonly, viewonly or printfriendly. */
    public String getType() {
        return getProperty("parttype", "normal");
    }

    /** Whether the part renders its children without a table around them. */
    public boolean isTablelessMode(String mode, LayoutDataSource dataSource) {
        return false;
    }

    /** Whether the part lies in a block that repeats over the source (AreaGroup's "repeat"). */
    public boolean isInType(String source) {
        return m_parent != null && m_parent.isInType(source);
    }

    /** The source that the nearest repeating block above the part repeats over, or null. */
    public SourcePointer getRepeatingType() {
        return m_parent == null ? null : m_parent.getRepeatingType();
    }

    /** The CSS class of the part's cell, or null. */
    public String getStyleClass(String stylePrefix) {
        return getProperty("styleClass");
    }

    protected String getFieldUIName(String colid) {
        return IMBaseFieldManager.staticGetUiName(colid);
    }

    protected boolean isVisible(String mode, LayoutDataSource dataSource) {
        return true;
    }

    public abstract String getHtml(String prefix, String mode, LayoutDataSource dataSource, String renderId);

    public void init() throws IMException {
    }

    public void check() throws IMException {
        checkProperties();
    }

    /** Checks the properties against the valid ones, when the part names them. */
    public void checkProperties() throws IMException {
        // A part without valid properties takes any property.
        if (m_validProps == null)
            return;
        for (String name : properties.stringPropertyNames()) {
            Object valid = m_validProps.get(name);
            String value = properties.getProperty(name);
            // "type" is always allowed, because getPart reads it to choose the class.
            if (valid == null && !"type".equals(name))
                throw new IMException("Invalid property \"" + name + "\" in " + getTagName() + " " + getID());
            // A Map holds the valid value for each layout type; a type that is not in it gives
            // null, and the value is not checked.
            if (valid instanceof Map)
                valid = ((Map<?, ?>) valid).get(getLayoutType());
            // Long marks an integer property (optional minus, then digits); a non-empty Set lists
            // the allowed values. An empty Set or any other value allows anything.
            if (valid instanceof Long && !value.matches("-?\\d+")
                    || valid instanceof Set && !((Set<?>) valid).isEmpty() && !((Set<?>) valid).contains(value))
                throw new IMException("Invalid value of \"" + name + "\" in " + getTagName() + " " + getID() + ": " + value);
        }
    }

    public void checkErrorMessages() throws IMException {
        if (m_serror != null)
            throw new IMException(m_serror);
    }

    public void checkMandatory(Validator validator) {
        singleCheckMandatory(validator);
    }

    /** Tells the validator about this part alone; only inputs have something to tell. */
    protected void singleCheckMandatory(Validator validator) {
    }

    /** Reads the part's properties from its element line; a container reads its children up to its end tag. */
    public void parseXML(String firstLine, BufferedReader reader) throws IMException {
        // Replaces all properties, so a property left out of the line is dropped.
        properties = parseAttributes(firstLine);
    }

    protected String generatePropertiesXML() {
        StringBuilder sb = new StringBuilder();
        // Sorted by name, so the same properties always give the same XML.
        for (String name : new java.util.TreeSet<String>(properties.stringPropertyNames()))
            sb.append(" " + name + "=\"" + xmlEncode(properties.getProperty(name)) + "\"");
        return sb.toString();
    }

    public String generateXML(String prefix) {
        return prefix + "<" + getTagName() + generatePropertiesXML() + "/>\n";
    }

    /** The layout editor's form of the part's properties. */
    public String getPropertiesForm(String prefix, IMSession session) {
        return getPropertiesForm(prefix, session, m_validProps, null, null);
    }

    /**
     * The form that changes the part's properties through the layout editor (cOp=props): one input
     * a property, in order (or those set, when there are no valid properties), a choice for a set.
     */
    public String getPropertiesForm(String prefix, IMSession session, Map<String, Object> validProps, List<String> order, String extra) {
        // The given order comes first, then the valid names, then the names set.
        List<String> names = order != null ? order : validProps != null ? new ArrayList<String>(validProps.keySet())
                : new ArrayList<String>(properties.stringPropertyNames());
        StringBuilder sb = new StringBuilder(prefix + "<form method=post name=\"propertiesForm\" action=\"editReportXml.jsp\">\n");
        String p = indent(prefix);
        sb.append(p + "<input type=hidden name=\"cOp\" value=\"props\">\n");
        sb.append(p + "<input type=hidden name=\"cLayoutType\" value=\"" + getLayoutType() + "\">\n");
        sb.append(getCFileNameLine(session, p));
        sb.append(p + "<input type=hidden name=\"cID\" value=\"" + xmlEncode(getID() == null ? "" : getID()) + "\">\n");
        sb.append(p + "<table>\n");
        for (String name : names) {
            Object valid = validProps == null ? null : validProps.get(name);
            if (valid instanceof Map)
                valid = ((Map<?, ?>) valid).get(getLayoutType());
            String value = getProperty(name, "");
            sb.append(p + "<tr><td>" + name + "</td><td>");
            if (valid instanceof Set && !((Set<?>) valid).isEmpty()) {
                // The empty first option lets the editor clear the property; setProperties then
                // drops it.
                sb.append("<select name=\"cProp_" + name + "\"><option value=\"\"></option>");
                for (Object o : (Set<?>) valid)
                    sb.append("<option" + (o.equals(value) ? " selected" : "") + ">" + o + "</option>");
                sb.append("</select>");
            } else
                sb.append("<input name=\"cProp_" + name + "\" value=\"" + xmlEncode(value) + "\">");
            sb.append("</td></tr>\n");
        }
        sb.append(p + "</table>\n" + p + "<input type=submit value=\"Apply\">\n");
        return sb.append(prefix + "</form>\n").toString();
    }

    /** The editor's properties from the request (cProp_<name>); an empty value drops the property. */
    public void setProperties(IMRequest request) throws IMException {
        List<String> names = new ArrayList<String>();
        for (java.util.Enumeration<String> e = request.getParameterNames(); e.hasMoreElements();) {
            String n = e.nextElement();
            // "cProp_" has six characters.
            if (n.startsWith("cProp_"))
                names.add(n.substring(6));
        }
        for (String name : names) {
            String value = request.getVal("cProp_" + name, "");
            // An empty id removes the id; an invalid one throws.
            if ("id".equals(name))
                setID(value.length() == 0 ? null : value);
            else if (value.length() == 0)
                properties.remove(name);
            else
                properties.setProperty(name, value);
        }
    }

    /** The editor form's hidden input with the layout file, when the layout has one. */
    protected String getCFileNameLine(IMSession session, String prefix) {
        LayoutRoot root = getRoot();
        String name = root == null ? null : root.getShortXmlFileName();
        // No hidden input when the part has no root or the root has no file name.
        return name == null ? "" : prefix + "<input type=hidden name=\"cFileName\" value=\"" + xmlEncode(name) + "\">\n";
    }

    public void addChild(String prevID, String type, IMRequest request) throws IMException {
        // Parts without children refuse the editor's child operations.
        throw new IMException(getTagName() + " has no children.");
    }

    public void fwdChild(String childID) throws IMException {
        throw new IMException(getTagName() + " has no children.");
    }

    public void bckChild(String childID) throws IMException {
        throw new IMException(getTagName() + " has no children.");
    }

    public void removeChild(String childID) throws IMException {
        throw new IMException(getTagName() + " has no children.");
    }

    /** A copy of the part, with its properties, under the new parent. */
    public LayoutPart clone(LayoutPart newParent) throws IllegalArgumentException, InstantiationException,
            IllegalAccessException, InvocationTargetException {
        try {
            // Needs the same constructor as getPart; its absence is turned into an
            // InstantiationException to fit the declared exceptions.
            LayoutPart copy = getClass().getConstructor(LayoutPart.class).newInstance(newParent);
            // Properties.clone copies the table; its values are strings, so changes to the copy
            // leave this part alone.
            copy.properties = (Properties) properties.clone();
            return copy;
        } catch (NoSuchMethodException e) {
            throw new InstantiationException(e.toString());
        }
    }
}
