package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.macro.Macro;
import mellevex.util.Helper;

/**
 * A text of a layout; the element LabelMacro itself shows its property "text", such as the name
 * of the field beside it.
 */
public class LabelMacro extends Macro {
    public LabelMacro(LayoutPart parent) {
        super(parent);
    }

    public void checkProperties() throws IMException {
    }

    public String getHtml(String prefix, String mode, LayoutDataSource dataSource, String renderId) {
        // A missing text shows as empty; it is encoded so that it appears literally.
        return Helper.htmlEncode(getProperty("text", ""));
    }

    /** The value of the field of the source. */
    protected String getValue(String source, String field, LayoutDataSource dataSource) {
        // For subclasses that name the source and field directly rather than through content.
        return dataSource.getValue(new FieldPointer(source, field));
    }

    public String getStyleClass(String stylePrefix) {
        // The same class whatever the prefix.
        return "LayoutLabel";
    }
}
