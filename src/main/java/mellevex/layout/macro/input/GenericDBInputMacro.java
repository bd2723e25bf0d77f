package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.types.IMType;
import mellevex.util.Helper;

/**
 * The input of a database field (property "content": [table_]colid): editing an editable field, the
 * type's own input (IMType.input, beside the value as it is), else a text input with the value as the
 * user reads it, whose change shows the form again with what the validator derives from it
 * (doRefresh); else that value.
 */
public class GenericDBInputMacro extends InputMacro {
    protected FieldPointer m_field;

    public GenericDBInputMacro(LayoutPart parent) {
        super(parent);
    }

    public void checkProperties() throws IMException {
        String content = getProperty("content");
        if (content == null)
            throw new IMException("Required property \"content\" missing in " + getClass().getSimpleName() + " " + getID() + "!");
        // Parsing content here sets m_field before getHtml runs; a missing content fails while the
        // layout is built.
        m_field = new FieldPointer(this, content);
    }

    public FieldPointer getFieldPointer() {
        return m_field;
    }

    protected String getFieldName() {
        // Falls back to the colid when the field has no UI name.
        String ui = getFieldUIName(m_field.m_sfieldID);
        return ui != null ? ui : m_field.m_sfieldID;
    }

    protected String getValue(LayoutDataSource dataSource) {
        return dataSource.getValue(m_field);
    }

    public String getHtml(String prefix, String mode, LayoutDataSource dataSource, String renderId) {
        // Values and form input names come from the database record, so only a DBLayoutDataSource
        // will do.
        if (!(dataSource instanceof DBLayoutDataSource))
            throw new RuntimeException("GenericDBInputMacro should be used with a DBLayoutDataSource.");
        IMType type = IMType.getTypeForColid(m_field.m_sfieldID);
        // raw is the stored value; value is its display text, which is what the user reads.
        String raw = getValue(dataSource), value = type.displayText(raw);
        // Read-only, or not editing: the display text, HTML-encoded.
        if (!"editonly".equals(mode) || !dataSource.isEditable(m_field))
            return Helper.htmlEncode(value);
        String name = dataSource.getFormInputName(m_field), own;
        try {
            // The type's own input is named "qi_" + name, so the hidden input under the plain name
            // can carry the raw value.
            own = type.input("qi_" + name, raw, false, dataSource.getSession(), null);
        } catch (java.io.IOException ex) {
            throw new RuntimeException(ex);
        }
        if (own != null)
            return own + "<input type=\"hidden\" name=\"" + name + "\" value=\"" + Helper.htmlEncode(raw, true) + "\">";
        // The width is the inputLength property, else the colid's input length capped at 40: a
        // length of 60 gives 40, and 12 gives 12.
        int length = IMType.getInputLength(m_field.m_sfieldID, null);
        return "<input type=\"text\" name=\"" + name + "\" value=\"" + Helper.htmlEncode(value, true)
                + "\" size=\"" + getProperty("inputLength", "" + Math.min(length, 40)) + "\" onchange=\"doRefresh(this)\">";
    }
}
