/*
 * Container part of a layout that reads its child parts from the layout file, writes them back as
 * XML, renders them one after another and lets the layout editor add, move and remove them. The
 * "repeat" property becomes m_repeat only in checkProperties, so check or init must run before
 * rendering. Once set, getHtml renders the children once per row of that source, and isInType and
 * getRepeatingType report it to every part below. The children list is shared by parsing,
 * rendering, the editor operations and clone.
 */
package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.layout.validator.Validator;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A group of parts (element "Block"), shown one under the other. With the property "repeat" (a
 * source, e.g. a joined table or "addendum") it shows its parts once for each row of the source,
 * each time with the source's repeat pointer on that row.
 */
public class AreaGroup extends LayoutPart {
    /**
     * Every value is an empty string, neither a Long nor a Set, so LayoutPart.checkProperties
     * accepts any value for these names and rejects any other name except "type".
     */
    private static final Map<String, Object> VALIDPROPS = new HashMap<String, Object>();
    static {
        VALIDPROPS.put("id", "");
        VALIDPROPS.put("repeat", "");
        VALIDPROPS.put("styleClass", "");
    }

    /**
     * Children in display order; the editor operations reorder this list in place.
     */
    protected final List<LayoutPart> children = new ArrayList<LayoutPart>();
    /**
     * Null until checkProperties has run, and null again once the "repeat" property is removed.
     */
    private SourcePointer m_repeat;

    public AreaGroup(LayoutPart parent) {
        this(parent, VALIDPROPS);
    }

    /**
     * Lets subclasses such as DataSourceNester keep the child handling but allow other properties.
     */
    protected AreaGroup(LayoutPart parent, Map<String, Object> validProps) {
        super(parent, validProps);
    }

    public List<LayoutPart> getChildren() {
        return children;
    }

    public void checkChildren() throws IMException {
        for (LayoutPart child : children)
            child.check();
    }

    /**
     * Children are checked before this part's own properties, so a fault deep in the tree is
     * reported first.
     */
    public void check() throws IMException {
        checkChildren();
        checkProperties();
    }

    public void checkProperties() throws IMException {
        super.checkProperties();
        String repeat = getProperty("repeat");
        // Rebuilt on each call, so an edited "repeat" takes effect without reparsing.
        m_repeat = repeat == null ? null : new SourcePointer(this, repeat);
    }

    /** Checks and initialises the children, once the whole tree is read. */
    public void init() throws IMException {
        for (LayoutPart child : children) {
            // Properties are checked before init, so a nested group has its m_repeat set before
            // anything renders it.
            child.checkProperties();
            child.init();
        }
    }

    public void checkErrorMessages() throws IMException {
        super.checkErrorMessages();
        for (LayoutPart child : children)
            child.checkErrorMessages();
    }

    public void checkMandatory(Validator validator) {
        singleCheckMandatory(validator);
        for (LayoutPart child : children)
            child.checkMandatory(validator);
    }

    public boolean isInType(String source) {
        // True when this block or any block above it repeats over the source.
        return m_repeat != null && m_repeat.m_stable.equals(source) || super.isInType(source);
    }

    public SourcePointer getRepeatingType() {
        return m_repeat != null ? m_repeat : super.getRepeatingType();
    }

    public void parseXML(String firstLine, BufferedReader reader) throws IMException {
        parseXML(firstLine, reader, "Block", null);
    }

    /** Reads the properties of the element line and the children up to the end tag. */
    protected void parseXML(String firstLine, BufferedReader reader, String tagName, Map<String, Object> validProps) throws IMException {
        // Reads this element's attributes; clearing the children first keeps a second parse from
        // adding duplicates.
        super.parseXML(firstLine, reader);
        children.clear();
        // A self-closing element such as "<Block/>" has no body and so no children.
        if (firstLine.endsWith("/>"))
            return;
        try {
            String line;
            // A null line also enters the loop so that the missing end tag is reported; "</Block>"
            // gives the tag "/Block" and ends the loop.
            while ((line = readLine(reader)) == null || !("/" + tagName).equals(getTag(line))) {
                if (line == null)
                    throw new IMException("Missing </" + tagName + ">");
                LayoutPart child = getPart(line, this);
                // The child consumes its own lines, including any nested end tags, before this
                // loop reads on.
                child.parseXML(line, reader);
                children.add(child);
            }
        } catch (IOException e) {
            throw new IMException(e.toString());
        }
    }

    public String generateXML(String prefix) {
        return generateXML(prefix, "Block");
    }

    protected String generateXML(String prefix, String tagName) {
        // Each nesting level indents its children by two more spaces than its own tag.
        StringBuilder sb = new StringBuilder(prefix + "<" + tagName + generatePropertiesXML() + ">\n");
        for (LayoutPart child : children)
            sb.append(child.generateXML(indent(prefix)));
        return sb.append(prefix + "</" + tagName + ">\n").toString();
    }

    public String getHtml(String prefix, String mode, LayoutDataSource dataSource, String renderId) {
        // In the editor every group draws its frame instead of its content.
        if ("xml editing".equals(mode))
            return getXMLEditorHtml(prefix, dataSource, renderId);
        if (m_repeat == null)
            return getChildrenHtml(prefix, mode, dataSource, renderId);
        StringBuilder sb = new StringBuilder();
        // The current row is saved and restored afterwards, so enclosing parts that read the same
        // source see their own row again; with a count of 3 the children render with the pointer
        // at 0, 1 and 2.
        int old = dataSource.getRepeatPointer(m_repeat);
        for (int i = 0; i < dataSource.getRepeatCount(m_repeat); i++) {
            dataSource.setRepeatPointer(m_repeat, i);
            // Each addendum row gets an anchor named "section_" followed by that row's intid.
            if ("addendum".equals(m_repeat.m_stable)) // the anchor that AddendumIndicatorMacro links to
                sb.append(prefix + "<A name=\"section_" + dataSource.getValue(new FieldPointer("addendum", "intid")) + "\"></A>\n");
            sb.append(getChildrenHtml(prefix, mode, dataSource, renderId));
        }
        dataSource.setRepeatPointer(m_repeat, old);
        return sb.toString();
    }

    private String getChildrenHtml(String prefix, String mode, LayoutDataSource dataSource, String renderId) {
        StringBuilder sb = new StringBuilder();
        for (LayoutPart child : children)
            sb.append(getTD(prefix, child, mode, "", renderId, false, dataSource));
        return sb.toString();
    }

    /** One child's cell: a td (createTable), else its HTML alone; in XML editing its place in the editor. */
    protected String getTD(String prefix, LayoutPart child, String mode, String addStyle, String renderId, boolean createTable,
            LayoutDataSource dataSource) {
        String html;
        // Non-group children are shown in the editor as their tag and properties plus links; group
        // children reach getXMLEditorHtml through their own getHtml.
        if ("xml editing".equals(mode) && !(child instanceof AreaGroup))
            html = "<span class=\"XMLPart\">" + child.getTagName() + " " + xmlEncode(child.generatePropertiesXML()) + "</span>"
                    + getXMLEditorLinks(child);
        else
            html = child.getHtml(indent(prefix), mode, dataSource, renderId);
        // Both callers in this class pass false, so the children are simply stacked.
        if (!createTable)
            return html + "\n";
        String styleClass = child.getStyleClass("");
        // The class attribute is written only when the child has a styleClass; addStyle is
        // appended as given.
        return prefix + "<td valign=top" + (styleClass != null ? " class=\"" + styleClass + "\"" : "") + addStyle + ">"
                + html + "</td>\n";
    }

    /** The editor's links of a part: properties, add after, forward, back, remove. */
    protected String getXMLEditorLinks(LayoutPart part) {
        // A part without an id yields an empty cID. The props link targets the part itself, while
        // the other links target this group with the child's id, because addChild, fwdChild,
        // bckChild and removeChild run on the parent.
        String id = part.getID() == null ? "" : part.getID();
        String base = "editReportXml.jsp?cLayoutType=" + getRoot().getFullLayoutType() + "&amp;cID=";
        return " <a href=\"" + base + id + "&amp;cOp=propsForm\">[props]</a>"
                + " <a href=\"" + base + getID() + "&amp;cPrevID=" + id + "&amp;cOp=addForm\">[add after]</a>"
                + " <a href=\"" + base + getID() + "&amp;cChildID=" + id + "&amp;cOp=fwd\">[fwd]</a>"
                + " <a href=\"" + base + getID() + "&amp;cChildID=" + id + "&amp;cOp=bck\">[bck]</a>"
                + " <a href=\"" + base + getID() + "&amp;cChildID=" + id + "&amp;cOp=remove\">[remove]</a>";
    }

    /** The part in the layout editor: a frame with its tag and links (and [add]: a first child) around its children. */
    protected String getXMLEditorHtml(String prefix, LayoutDataSource dataSource, String renderId) {
        // A nested group takes its move and remove links from its parent; [add] sends an empty
        // cPrevID, which addChild turns into index 0.
        String links = (getParent() instanceof AreaGroup ? ((AreaGroup) getParent()).getXMLEditorLinks(this) : "")
                + " <a href=\"editReportXml.jsp?cLayoutType=" + getRoot().getFullLayoutType() + "&amp;cID=" + getID()
                + "&amp;cPrevID=&amp;cOp=addForm\">[add]</a>";
        return prefix + "<div style=\"border: 2px solid " + getXMLBorderColor() + "; padding: 2px\"><span class=\"XMLPart\">"
                + getTagName() + " " + xmlEncode(generatePropertiesXML()) + "</span>" + links + "\n"
                + getXMLEditorInnerHtml(indent(prefix), dataSource, renderId, null, null) + prefix + "</div>\n";
    }

    public String getXMLEditorInnerHtml(String prefix, LayoutDataSource dataSource, String renderId, String formID, String hiddens) {
        StringBuilder sb = new StringBuilder();
        for (LayoutPart child : children)
            sb.append(prefix + "<div>" + getTD(prefix, child, "xml editing", "", renderId, false, dataSource) + "</div>\n");
        return sb.toString();
    }

    protected int getColCount(String mode, LayoutDataSource dataSource) {
        // One column, because parts are stacked rather than placed side by side.
        return 1;
    }

    public String getBorder() {
        return getProperty("border");
    }

    /** The colour of the part's frame in the editor, darker the deeper the part lies. */
    public String getXMLBorderColor() {
        int depth = 0;
        // Counts ancestors; a part with a parent and a grandparent has depth 2 and gets the third
        // colour, and the colours repeat every four levels.
        for (LayoutPart p = getParent(); p != null; p = p.getParent())
            depth++;
        return new String[] {"#4060c0", "#40a040", "#c08020", "#a040a0"}[depth % 4];
    }

    private int indexOf(String childID) throws IMException {
        // Returns the first child with that id; a null or unknown id throws, so the editor
        // operation leaves the list unchanged.
        for (int i = 0; i < children.size(); i++)
            if (childID != null && childID.equals(children.get(i).getID()))
                return i;
        throw new IMException("No part \"" + childID + "\" in " + getTagName() + " " + getID());
    }

    /** A new child of the tag type after the child prevID (first when prevID is empty), with the request's properties. */
    public void addChild(String prevID, String type, IMRequest request) throws IMException {
        // The type becomes the tag of a self-closing element. Invalid properties throw before
        // insertion, and so does an unknown prevID, leaving the tree unchanged.
        LayoutPart child = getPart("<" + type + "/>", this);
        child.setProperties(request);
        child.checkProperties();
        child.init();
        children.add(prevID == null || prevID.length() == 0 ? 0 : indexOf(prevID) + 1, child);
    }

    public void fwdChild(String childID) throws IMException {
        int i = indexOf(childID);
        // For children [a, b, c], moving b forward removes index 1 and inserts it at 2, giving [a,
        // c, b]; the last child stays in place.
        if (i + 1 < children.size())
            children.add(i + 1, children.remove(i));
    }

    public void bckChild(String childID) throws IMException {
        int i = indexOf(childID);
        // The first child stays in place.
        if (i > 0)
            children.add(i - 1, children.remove(i));
    }

    public void removeChild(String childID) throws IMException {
        children.remove(indexOf(childID));
    }

    public LayoutPart clone(LayoutPart newParent) throws IllegalArgumentException, InstantiationException,
            IllegalAccessException, InvocationTargetException {
        // The copy is built through the constructor, so its m_repeat stays null until its
        // checkProperties runs; each child is cloned with the copy as its parent.
        AreaGroup copy = (AreaGroup) super.clone(newParent);
        for (LayoutPart child : children)
            copy.children.add(child.clone(copy));
        return copy;
    }
}
