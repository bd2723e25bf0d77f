/*
 * Lays out its child parts as a grid of colcount columns filled row by row, and hides any column
 * in which no child is visible in the current operating mode, except in xml editing where every
 * column is shown. getHtml first drops the table entirely when its part type does not match the
 * mode, then getChildrenHTML emits the optional table tag, the colgroup from getColumnHTML and one
 * cell per visible child, or bare cell contents when no table is created. The allowed properties
 * live in the static VALIDPROPS and PROPSLIST tables that parsing and the properties form share.
 * check validates children, properties, the parent's type, colcount and id uniqueness, in that
 * order.
 */
package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.validator.Validator;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class LayoutTable extends AreaGroup {

    protected static final String COLUMNWIDTHS = "columnwidths";
    private static final Map<String, Object> VALIDPROPS = new HashMap<String, Object>();
    private static final List<String> PROPSLIST = new ArrayList<String>();
    static {
        // Maps every known layout type to its allowed part types: report allows four, notify only
        // normal, and every other type an empty set; report and notify must be among LAYOUTTYPES
        // or the get calls below return null.
        Map<String, Set<String>> partTypes = new HashMap<String, Set<String>>();
        for (int i = 0; i < LAYOUTTYPES.size(); i++) {
            partTypes.put(LAYOUTTYPES.get(i), new HashSet<String>());
        }
        partTypes.get("report").add("normal");
        partTypes.get("report").add("editonly");
        partTypes.get("report").add("viewonly");
        partTypes.get("report").add("printfriendly");
        partTypes.get("notify").add("normal");
        VALIDPROPS.put("parttype", partTypes);
        PROPSLIST.add("parttype");
        // PROPSLIST receives the same names as VALIDPROPS in the same order, keeping an ordering
        // that the HashMap itself does not keep.
        VALIDPROPS.put("colcount", new Long(0));
        PROPSLIST.add("colcount");
        VALIDPROPS.put(COLUMNWIDTHS, "");
        PROPSLIST.add(COLUMNWIDTHS);
        VALIDPROPS.put("styleClass", "");
        PROPSLIST.add("styleClass");
        VALIDPROPS.put("bgcolor", "");
        PROPSLIST.add("bgcolor");
        VALIDPROPS.put("border", new Long(0));
        PROPSLIST.add("border");
        VALIDPROPS.put("padding", new Long(0));
        PROPSLIST.add("padding");
        VALIDPROPS.put("spacing", new Long(0));
        PROPSLIST.add("spacing");
        VALIDPROPS.put("id", "");
        PROPSLIST.add("id");
    }

    /**
     * Returns null when no columnwidths property is set; otherwise exactly colcount entries, taken
     * from the comma-separated list, ignoring extra tokens and padding with "*". For example,
     * colcount 3 and "20%,80%" give ["20%", "80%", "*"]; colcount 1 and "10,20" give ["10"].
     */
    private String[] columnWidths() {
        String widths = getProperty(COLUMNWIDTHS);
        int colCount = -1;
        try {
            colCount = (int) getColCount();
        }
        catch (NumberFormatException exc) {
            throw new RuntimeException("LayoutTable with invalid colcount property!");
        }

        if (widths != null) {
            String[] result = new String[colCount];

            StringTokenizer tokenizer = new StringTokenizer(widths, ",");

            int i = 0;
            while (i < colCount && tokenizer.hasMoreTokens()) {
                result[i] = tokenizer.nextToken();
                i++;
            }
            while (i < colCount) {
                result[i] = "*";
                i++;
            }
            return result;
        }
        else {
            return null;
        }
    }


    public LayoutTable(LayoutPart in_parent) {
        super(in_parent, VALIDPROPS);
    }

    /**
     * Children and properties are checked before the table's own placement, so the first failing
     * rule decides the message that is thrown.
     */
    public void check() throws IMException {

        checkChildren();
        checkProperties();

        LayoutPart parent = getParent();
        if (parent == null) {
            throw new IMException("LayoutTable must be inside of another AreaGroup/LayoutTable!");
        }
        if (!(parent instanceof AreaGroup)) {
            throw new IMException("LayoutTable may be inside other AreaGroup/LayoutTable ONLY! (not " + parent.getClass().getName() + ")");
        }

        try {
            // Only parsed to see whether colcount is a number; a missing colcount still passes,
            // since it defaults to 1.
            getColCount();
        }
        catch (NumberFormatException exc) {
            throw new IMException("LayoutTable without colcount property!");
        }

        //id should be properly unique !!!
        String id = getID();
        // getDescendant would otherwise find this table itself, so its own id is cleared for the
        // search and restored afterwards; any remaining match is another part with the same id.
        setID(null);//temporarily, to get rid of "us"
        boolean duplicate = getRoot().getDescendant(id) != null;
        setID(id);//put it back
        if (duplicate) {
            throw new IMException("Duplicate ID: \"" + id + "\"!");
        }
    }


    public String generateXML(String prefix) {
        return generateXML(prefix, "reporttable");
    }


    public void parseXML(String firstLine, BufferedReader reader) throws IMException {
        parseXML(firstLine, reader, "reporttable", VALIDPROPS);
    }

    /**
     * Counts columns that have at least one visible child; with colcount 3 and visibility [true,
     * false, true] it returns 2.
     */
    protected int getColCount(String in_sOperatingMode, LayoutDataSource in_dataSource) {
        int result = 0;
        final boolean[] visible = checkColumnVisibility(in_sOperatingMode, in_dataSource);
        for (int i = 0; i < visible.length; i++) {
            result += visible[i] ? 1 : 0;
        }
        return result;
    }

    /**
     * The form id becomes the id attribute of the table tag, and the hiddens are written right
     * after the colgroup, both only when a table is created.
     */
    public String getXMLEditorInnerHtml(String in_sPrefix, LayoutDataSource in_dataSource, String in_sRenderId, String in_sFormID, String in_sHiddens) {
        return getChildrenHTML(in_sPrefix, "xml editing", in_dataSource, in_sRenderId, !isTablelessMode("xml editing", in_dataSource), in_sFormID, in_sHiddens);
    }

    private String getChildrenHTML(String prefix, String in_sOperatingMode, LayoutDataSource in_dataSource, String in_sRenderId, boolean in_bCreateTable, String in_sFormID, String in_sHiddens) {

        // The id, wrapped in an HTML comment, is placed after both the opening and closing table
        // tags.
        String comment = getID() == null ? "" : ("<!--" + getID() + "-->");
        StringBuffer result = new StringBuffer(300);

        final String padding = getProperty("padding", "0");
        final String spacing = getProperty("spacing", "0");
        final String styleclass = getProperty("styleClass");

        String addstyle = "";

        if (in_bCreateTable) {
            result.append(prefix + "<table cellpadding=" + padding + " cellspacing=" + spacing);
            prefix = indent(prefix);
            if (in_sFormID != null && in_sFormID.length() > 0) {
                result.append(" id=\"" + in_sFormID + "\"");
            }
            if (styleclass != null && styleclass.length() > 0) {
                result.append(" class=\"" + styleclass + "\"");
            }

            final String border = getBorder();
            // In xml editing no border attribute is written; instead every cell gets an outset
            // border style through addstyle, which is passed on to getTD.
            if (in_sOperatingMode.equals("xml editing")) {
                addstyle = " style=\"border: 4px outset " + getXMLBorderColor() + ";\"";
            }
            else if (border != null && !in_sOperatingMode.equals("printfriendly")) {
                result.append(" border=\"" + border + "\"");
            }

            result.append(" width=\"100%\"");
            final LayoutPart parent = getParent();
            // Full height is only requested when the parent itself renders as a table.
            if (parent != null && !parent.isTablelessMode(in_sOperatingMode, in_dataSource)) {
                result.append(" height=\"100%\"");
            }

            final String bgcolor = getProperty("bgcolor");

            if (bgcolor != null && !in_sOperatingMode.equals("printfriendly")) {
                result.append(" bgcolor=\"" + bgcolor + "\"");
            }

            result.append(">" + comment + "\n");

            result.append(getColumnHTML(prefix, in_sOperatingMode, in_dataSource));
            if (in_sHiddens != null) {
                result.append(prefix + in_sHiddens);
            }
        }

        // j indexes the children in row-major order and is advanced for hidden columns too, so
        // skipping a column still skips the child in that slot; slots past the last child become
        // filler cells.
        int j = 0;
        final boolean[] visible = checkColumnVisibility(in_sOperatingMode, in_dataSource);

        for (int i = 0; i < getRowCount(in_sOperatingMode, in_dataSource); i++) {
            if (in_bCreateTable) {
                result.append(prefix + "<tr>\n");
            }
            final String celPrefix = indent(prefix);
            for (int k = 0; k < getColCount(); k++) {
                if (!visible[k]) {
                    j++;
                    continue;
                }
                if (j < children.size()) {
                    result.append(getTD(celPrefix, children.get(j), in_sOperatingMode, addstyle, in_sRenderId, in_bCreateTable, in_dataSource));
                }
                else {
                    if (in_bCreateTable) {
                        result.append(celPrefix + "<td>&nbsp;</td>\n");
                    }
                    else {
                        result.append(celPrefix + "&nbsp;\n");
                    }
                }
                j++;
            }
            // celPrefix is one indent deeper than the row, so unindenting it brings prefix back to
            // the row level for the closing tr.
            prefix = unIndent(celPrefix);
            if (in_bCreateTable) {
                result.append(prefix + "</tr>\n");
            }
        }
        // Undoes the indent added after the opening table tag.
        if (in_bCreateTable) {
            prefix = unIndent(prefix);
            result.append(prefix + "</table>" + comment + "\n");
        }
        return result.toString();
    }

    public String getHtml(String prefix, String in_sOperatingMode, LayoutDataSource in_dataSource, String in_sRenderId) {
        StringBuffer result = new StringBuffer(300);
        final boolean useTable = !isTablelessMode(in_sOperatingMode, in_dataSource);

        // Editing is handled first, so the editor shows tables of every part type.
        if (in_sOperatingMode.equals("xml editing")) {
            return getXMLEditorHtml(prefix, in_dataSource, in_sRenderId);
        }

        // A table of type printfriendly, editonly or viewonly renders nothing outside its own
        // mode; viewonly tables also show in batch approving.
        if (getType().equals("printfriendly") && !in_sOperatingMode.equals("printfriendly")) {
            return "";
        }
        else if (getType().equals("editonly") && !in_sOperatingMode.equals("editonly")) {
            return "";
        }
        else if (getType().equals("viewonly") && !(in_sOperatingMode.equals("viewonly") || in_sOperatingMode.equals("batch approving"))) {
            return "";
        }

        result.append(getChildrenHTML(prefix, in_sOperatingMode, in_dataSource, in_sRenderId, useTable, null, null));

        return result.toString();
    }

    /**
     * Column i collects the children at positions i, i + colcount, i + 2 * colcount and so on, and
     * is visible if any of them is visible. For example, with colcount 3 and 7 children, children
     * 0, 3 and 6 decide column 0.
     */
    private boolean[] checkColumnVisibility(final String in_sOperatingMode, LayoutDataSource in_dataSource) {
        final int columnCount = (int) getColCount();

        boolean[] result = new boolean[columnCount];
        final boolean editing = in_sOperatingMode.equals("xml editing");

        for (int i = 0; i < result.length; i++) {
            result[i] = editing;
        }

        // All columns are already true here, so asking the children would change nothing.
        if (editing) {//the rest of this method serves no purpose any more...
            return result;
        }

        int columnindex = 0;
        for (int i = 0; i < children.size(); i++) {
            result[columnindex] |= children.get(i).isVisible(in_sOperatingMode, in_dataSource);
            columnindex++;
            if (columnindex == columnCount) {
                columnindex = 0;
            }
        }

        return result;
    }


    /**
     * The colgroup is left out when no widths are set or no column is visible; widths are looked
     * up by the original column index, so a hidden column's width is skipped with it.
     */
    private String getColumnHTML(String prefix, String in_sOperatingMode, LayoutDataSource in_dataSource) {
        final String[] widths = columnWidths();
        if (widths == null) {
            return "";
        }

        StringBuffer result = new StringBuffer(100);
        result.append(prefix + "<colgroup>\n");
        prefix = indent(prefix);

        boolean atLeastOneCol = false;
        final boolean[] visible = checkColumnVisibility(in_sOperatingMode, in_dataSource);
        for (int i = 0; i < getColCount(); i++) {
            if (!visible[i]) {
                continue;
            }
            atLeastOneCol = true;
            result.append(prefix + "<col width=\"" + widths[i] + "\">\n");
        }
        if (!atLeastOneCol) {
            return "";
        }

        prefix = unIndent(prefix);
        result.append(prefix + "</colgroup>\n");
        return result.toString();
    }


    /**
     * A missing colcount means a single column; a non-numeric value throws NumberFormatException,
     * which check and columnWidths turn into their own exceptions.
     */
    private long getColCount() {
        String colcount = getProperty("colcount");
        if (colcount == null) {
            return 1;
        }
        else {
            return Long.parseLong(colcount);
        }
    }


    /**
     * Rows are the child count divided by colcount, rounded up. For example, 5 children and
     * colcount 2 give (5 - 1) / 2 + 1 = 3 rows; with no children, (0 - 1) / 2 truncates to 0, so
     * one empty row is still produced.
     */
    private long getRowCount(String in_sOperatingMode, LayoutDataSource in_dataSource) {
        long colCount = getColCount();
        return (children.size() - 1) / colCount + 1;
    }


    public String getPropertiesForm(String prefix, IMSession session) {
        return getPropertiesForm(prefix, session, VALIDPROPS, PROPSLIST, null);
    }

    public void checkMandatory(Validator in_validator) {
        singleCheckMandatory(in_validator);
    }
}
