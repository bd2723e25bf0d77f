package mellevex.layout.validator;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.datasource.DBLDSRecord;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The rules of a layout type's records. preValidate marks the mandatory fields and sets derived
 * values (each time the form is shown); validate finds the errors, which keep a record from being
 * saved, and the warnings, which keep it until the user confirms them (cIgnoreWarns=true). The
 * class of a type is <VALIDATOR_PREFIX>_<type>Validator where the setting VALIDATOR_PREFIX names
 * a site's prefix, else Default<type>Validator (a sub-type "t.S" first as "tS", then as "t"),
 * else DefaultValidator.
 */
public abstract class Validator {
    /**
     * Holds the latest validator made for each data source, so makeLogs can log the warnings it
     * found. The weak keys let a data source that is no longer used go away with its entry.
     * WeakHashMap is not thread-safe, hence the locks.
     */
    private static final Map<LayoutDataSource, Validator> LAST = new WeakHashMap<LayoutDataSource, Validator>();

    protected IMSession m_session;
    protected LayoutDataSource m_dataSource;
    protected String m_layoutType;
    protected MessageList m_errors = new MessageList();
    protected MessageList m_warnings = new MessageList();

    public abstract String getValue(String colid);

    protected abstract void preValidate();

    protected abstract void validate();

    /** Shows the errors; true when there are none. */
    protected abstract boolean doErrors(IMSession session, LayoutDataSource dataSource, MessageList errors, String layoutType);

    /** Shows the warnings, with the way to save anyway through the operation op. */
    protected abstract void doWarnings(IMSession session, LayoutDataSource dataSource, MessageList warnings, String layoutType, String op);

    protected abstract void noWarnings(IMSession session, LayoutDataSource dataSource, String layoutType);

    /** Writes the audit log of a saved record, with the warnings that were confirmed. */
    protected abstract void makeLogs(IMSession session, LayoutDataSource dataSource, MessageList warnings, String layoutType, String action);

    /** Adds the messages of the mandatory fields that are empty. */
    protected void checkMandatoryFields() {
    }

    /** "schPatient.CheckIn" gives "schPatientCheckIn". */
    public static String getDotlessLayoutType(String layoutType) {
        return layoutType.replace(".", "");
    }

    public String getFullLayoutType() {
        return m_layoutType;
    }

    private static Validator create(String layoutType, IMSession session, LayoutDataSource dataSource) {
        String prefix = IMEnv.getEnv("VALIDATOR_PREFIX");
        // Tried in this order; without VALIDATOR_PREFIX the first two are null and skipped. For
        // "schPatient.CheckIn" the third name is "DefaultschPatientCheckIn", and the last,
        // "Default", gives DefaultValidator.
        String[] names = {prefix == null ? null : prefix + "_" + getDotlessLayoutType(layoutType),
            prefix == null ? null : prefix + "_" + LayoutPart.getShortLayoutType(layoutType),
            "Default" + getDotlessLayoutType(layoutType), "Default" + LayoutPart.getShortLayoutType(layoutType), "Default"};
        Validator v = null;
        // The loop stops at the first name whose class loads and instantiates with a no-argument
        // constructor. If none does, names[5] throws ArrayIndexOutOfBoundsException.
        for (int i = 0; v == null; i++) {
            try {
                if (names[i] != null)
                    v = (Validator) Class.forName("mellevex.layout.validator." + names[i] + "Validator").newInstance();
            } catch (ReflectiveOperationException e) {
            }
        }
        // These are set only after construction, so a subclass constructor cannot use them.
        v.m_session = session;
        v.m_dataSource = dataSource;
        v.m_layoutType = layoutType;
        // Every create replaces the entry, including one made by getValidator for the same data
        // source.
        synchronized (LAST) {
            LAST.put(dataSource, v);
        }
        return v;
    }

    /** The validator of the root's layout type over the data source, which the root keeps. */
    public static Validator getValidator(LayoutDataSource dataSource, LayoutRoot root) {
        Validator v = create(root.getFullLayoutType(), dataSource.getSession(), dataSource);
        root.setValidator(v);
        return v;
    }

    public void doPreValidation() {
        // Messages are cleared so a validator that is prevalidated again does not repeat them.
        m_errors.clear();
        m_warnings.clear();
        preValidate();
    }

    /**
     * Validates the entry of the data source as a record of the layout type and shows the
     * messages (as "#Key=value" lines when the request's cDisplayType is TextOnly). True when the
     * record may be saved: no errors, and no warnings or cIgnoreWarns=true.
     */
    public static boolean doValidation(IMSession session, String layoutType, DBLayoutDataSource lds, String childTable, DBLDSRecord childRecord) {
        Validator v = create(layoutType, session, lds);
        v.doPreValidation();
        v.validate();
        // Mandatory fields are checked after validate. Errors are shown before warnings are looked
        // at, so with any error the warnings are not shown.
        v.checkMandatoryFields();
        if (!v.doErrors(session, lds, v.m_errors, layoutType))
            return false;
        // Only the exact value "true" confirms the warnings.
        if (!v.m_warnings.isEmpty() && !"true".equals(session.imRequest.getVal("cIgnoreWarns"))) {
            v.doWarnings(session, lds, v.m_warnings, layoutType, session.imRequest.getVal("cOp"));
            return false;
        }
        v.noWarnings(session, lds, layoutType);
        return true;
    }

    /** Writes the audit log of the record that the last validation of the data source let save. */
    public static void makeLogs(IMSession session, DBLayoutDataSource lds, String layoutType) {
        Validator v;
        synchronized (LAST) {
            v = LAST.get(lds);
        }
        // With no validation of this data source, a fresh validator has no warnings, so the log
        // action is "Save".
        if (v == null)
            v = create(layoutType, session, lds);
        v.makeLogs(session, lds, v.m_warnings, layoutType, v.m_warnings.isEmpty() ? "Save" : "PassWarning");
    }
}
