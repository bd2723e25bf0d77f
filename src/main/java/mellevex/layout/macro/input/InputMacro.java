package mellevex.layout.macro.input;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.macro.Macro;

/**
 * An input of a field: editing, a form input named by the data source; else the field's value.
 */
public abstract class InputMacro extends Macro {
    public InputMacro(LayoutPart parent) {
        super(parent);
    }

    /**
     * The field this input edits; CounterMacro names its count inputs after it.
     */
    public abstract FieldPointer getFieldPointer();

    /** The name of the field the user reads. */
    protected abstract String getFieldName();

    /**
     * The field's value as the data source gives it.
     */
    protected abstract String getValue(LayoutDataSource dataSource);

    public abstract String getHtml(String prefix, String mode, LayoutDataSource dataSource, String renderId);
}
