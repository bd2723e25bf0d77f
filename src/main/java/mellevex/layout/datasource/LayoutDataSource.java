package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;

/**
 * The data that a layout shows: field values of the current rows of its sources, the number of
 * rows of a repeating source and the row that is current, and the names of the form inputs.
 */
public interface LayoutDataSource {
    String getValue(FieldPointer pointer);

    /** The value, or dflt when there is none. */
    String getValue(FieldPointer pointer, String dflt);

    /**
     * The name of the field's form input; CounterMacro adds "wc" and "cc" to it for its own
     * inputs.
     */
    String getFormInputName(FieldPointer pointer);

    int getRepeatCount(SourcePointer source);

    /**
     * The current row of a repeating source, which setRepeatPointer moves; getValue reads that
     * row.
     */
    int getRepeatPointer(SourcePointer source);

    void setRepeatPointer(SourcePointer source, int pointer);

    IMSession getSession();

    boolean isEditable(FieldPointer pointer);
}
