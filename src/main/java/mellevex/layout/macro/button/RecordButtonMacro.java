package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.DBLDSRecord;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.RecordPointer;
import mellevex.util.Button;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * <p>Title: RecordButtonMacro</p>
 * <p>Description: Class to maintain buttons to insert or delete records to or from a table.</p>
 */
public class RecordButtonMacro extends ButtonMacro{

    /**
     * Parses cOp as "Record<type>_<encoded field instance pointer>" and applies Add or Del to the
     * data source entry, then sets the refresh properties on imRequest. Returns false on any
     * malformed or unknown input before anything is changed.
     */
    public static boolean doRecordOperation(DBLayoutDataSource ds, IMSession session){
        String oper = session.request.getParameter("cOp");
        String v_sColid = session.request.getParameter("cFIDColid");
        if (!(oper!=null && oper.startsWith("Record"))){// Check for consistency
            Helper.DEBUG("RecordButtonMacro.doRecordOperation","The parameter \"cOp\" does not seem to contain a valid operDescriptor. (0)");
            return false;
        }
        Helper.DEBUG("RecordButtonMacro.doRecordOperation","oper=\"" + oper + "\"");
        // Drops the 6-character "Record" prefix, so "RecordAdd_xyz" becomes "Add_xyz".
        String fiPRaw = oper.substring(6);// Determine field instance pointer it operates on
        // Only the first underscore splits type from pointer, so the encoded pointer may itself
        // contain underscores.
        int i = fiPRaw.indexOf('_');
        if (i < 0){
            Helper.DEBUG("RecordButtonMacro.doRecordOperation","The parameter \"cOp\" does not seem to contain a valid operDescriptor. (1)");
            return false;
        }

        // A null result means the pointer could not be decoded and the request is rejected below.
        FieldInstancePointer fiP = DBLayoutDataSource.decomposeFormInputName(fiPRaw.substring(i+1));
        Helper.DEBUG("RecordButtonMacro.doRecordOperation","fp=\"" + fiP + "\"");
        if (fiP == null){
            Helper.DEBUG("RecordButtonMacro.doRecordOperation","The parameter \"cOp\" does not seem to contain a valid FieldPointer.");
            return false;
        }
        String v_sTable = fiP.m_source.m_stable;
        String v_sRowID = fiP.m_srowID;
        String v_sFieldID = fiP.m_sfieldID;
        // The operation type is the text before the first underscore, e.g. "Add".
        String v_sType = fiPRaw.substring(0,i);
        if (!VALIDOPERSET.contains(v_sType)){
            Helper.DEBUG("RecordButtonMacro.doRecordOperation","The parameter \"cOp\" contains an invalid operation \"" + v_sType + "\"");
            return false;
        }
        String v_sNewRowID = null;
        String v_sTargetRowID = null;
        // Get stuff from session
        DBLDSEntry entry = ds.getEntry();
        // Do the work and form the return message
        DBLDSRecord v_parentRecord;
        List v_commonFields;
        if (RECORDOPERDEL.equals(v_sType)){
            // For Del the pointer's field ID names the child table and its row ID the row to
            // delete, matching how getHtml builds it. The parent is read before the record is
            // flagged so the refresh can still target it.
            v_parentRecord = entry.getRecord(v_sFieldID, v_sRowID).getParent();
            // Get the common fields for the record to be deleted, will use it later
            v_commonFields = v_parentRecord == null ? new ArrayList() : IMBaseFieldManager.getCommonFields(v_parentRecord.m_stable, v_sFieldID);
            entry.getRecord(v_sFieldID, v_sRowID).setDeleted();
            session.imRequest.setProperty("refreshType", "recDel");
            // A record without a parent leaves common fields empty, so neither refreshingRecParent
            // nor refreshingField is set.
            if (v_parentRecord != null)
            session.imRequest.setProperty("refreshingRecParent", new RecordPointer(v_parentRecord.m_stable, v_parentRecord.m_srowID).encode());
        } else if (RECORDOPERADD.equals(v_sType)){
            session.imRequest.setProperty("refreshType", "recAdd");
            // For Add the pointer's table and row ID name the parent record, and its field ID
            // names the child table to add to.
            v_parentRecord = entry.getRecord(v_sTable, v_sRowID);
            session.imRequest.setProperty("refreshingRecParent", new RecordPointer(v_parentRecord.m_stable, v_parentRecord.m_srowID).encode());
            v_commonFields = IMBaseFieldManager.getCommonFields(v_parentRecord.m_stable, v_sFieldID);

            Helper.DEBUG("RecordButtonMacro.doRecordOperation"," \"" + v_sType + "\"");
            // Get repeatable values if provided
            String[] v_sColVals = session.imRequest.getVals("cID");
            // Each cID value adds one child with column cFIDColid set to that value. Three values
            // give three children and three encoded pointers in refreshingRecs.
            if (v_sColVals != null && v_sColVals.length != 0){
                List refreshingRecs = new ArrayList();
                // Produce a branch of record(s)
                for (int v_i=0;v_i<v_sColVals.length;v_i++){
                    DBLDSRecord child = entry.addRecord(v_sFieldID, v_parentRecord);
                    child.setValue(v_sColid, v_sColVals[v_i]);
                    refreshingRecs.add(new RecordPointer(child.m_stable, child.m_srowID).encode());
                }
                v_parentRecord.setID(v_parentRecord.m_srowID);
                session.imRequest.setProperty("refreshingRecs", (String[])refreshingRecs.toArray(new String[0]));
            }else{
                // Without cID values exactly one child is added, and refreshingRecs is a single
                // string rather than an array.
                DBLDSRecord child = entry.addRecord(v_sFieldID, v_parentRecord);
                session.imRequest.setProperty("refreshingRecs", new RecordPointer(child.m_stable, child.m_srowID).encode());
            }
        } else
            return false;
        // Store it in the response variables
        if (v_commonFields.size() > 0){
            // There is at least one common field, take first one to refer to it as the refering field of refreshingRec
            FieldInstancePointer fiP_refreshingField = new FieldInstancePointer(v_parentRecord.m_stable, v_parentRecord.m_srowID, ((String[])v_commonFields.get(0))[1]);
            // Only the first common field is used; index 1 of its String array serves as the field
            // ID.
            session.imRequest.setProperty("refreshingField", DBLayoutDataSource.composeFormInputName(fiP_refreshingField));
        }
        return true;
    };

    // Valid operations
    protected static final String RECORDDESC = "table";
    public static final String EDITRECORDOPER = "oper";// Property holding the record operation
    protected static final String RECORDOPERADD = "Add";
    public static final String RECORDOPERDEL = "Del";
    /**
     * The same set validates both request operations and the "oper" layout property.
     */
    private static Set<String> VALIDOPERSET = new HashSet<>();
    private static Properties IMAGENAMES = new Properties();// Maps each operation to an image base name
    static {
        VALIDOPERSET.add(RECORDOPERADD);
        VALIDOPERSET.add(RECORDOPERDEL);
        IMAGENAMES.setProperty(RECORDOPERADD, "recadd");
        IMAGENAMES.setProperty(RECORDOPERDEL, "recdelete");
    }

    // The grand parent, parent or the table that this button is intended for
    private String m_sparentTable;
    private String m_sjoinedTable;
    private String m_soper;

    protected boolean isTableConnectionChecked = false;

    public RecordButtonMacro(LayoutPart owner){
        super(owner);
    }
    /**
     * "oper" must be Add or Del. "table" may be omitted only for Del, where it defaults to the
     * repeating type's table. The parent table is left unresolved here.
     */
    public void checkProperties() throws IMException{
        String suffix = getID();
        if (suffix==null) suffix = "";
        else suffix = " " + suffix;
        m_soper = getProperty(EDITRECORDOPER);// Get oper
        if(m_soper == null){
            // Report, but in other environment
            throw new IMException("Required property \"" + EDITRECORDOPER+ "\" missing in RecordButtonMacro" + suffix + "!");
        }
        if(!VALIDOPERSET.contains(m_soper)){
            // Report, but in other environment
            throw new IMException("The property \"" + EDITRECORDOPER+ "\" contains an invalid value (" + m_soper + "), valid values are " + Helper.array2String(VALIDOPERSET.toArray()));
        }
        String v_stable = getProperty(RECORDDESC);
        if (v_stable == null && RECORDOPERDEL.equals(m_soper)) // In case of deletion, use self table as default value for table property
            v_stable = getRepeatingType().m_stable;
        if(v_stable == null){
            // Report, but in other environment
            throw new IMException("Required property \"" + RECORDDESC+ "\" missing in RecordButtonMacro" + suffix + "!");
        }
        m_sjoinedTable = v_stable;
        // Don't check connection of m_joinedTable, this happens in getHTML when the layout is complete and all macros are declared/initialized!
        m_sparentTable = null;// If not determined yet, it will be when isTableConnectionChecked == false
        isTableConnectionChecked = false;// Do determine (when getHTML is first invoked) and check parent_child relationship
    }
    public void init() throws IMException{
    }
    /**
     * The first call resolves the parent table once and throws if none exists. This runs before
     * the mode check, so it happens in every mode.
     */
    public String getHtml(String indent, String editType, LayoutDataSource ds, String renderId){
        if (!(ds instanceof DBLayoutDataSource)) throw new RuntimeException("GenericDBInputMacro should be used with a DBLayoutDataSource.");
        DBLayoutDataSource dbds=(DBLayoutDataSource) ds;
        if (!(isTableConnectionChecked)){// do check in phase 3rd instead of init!!!
            if (m_sparentTable == null){// Try to determine parent at getHTML time!!!
                m_sparentTable = dbds.getParentOf(m_sjoinedTable);
                if (m_sparentTable == null)// hmm, this time no parent is determined
                    throw new RuntimeException("Invalid value of property \"" + RECORDDESC+ "\" (" +  m_sjoinedTable + "), parent table could not be determined in AddRecordButtonMacro " + getID() + "!");
            }
            isTableConnectionChecked = true;
        }
        String ret = "&nbsp;";
        if(!editType.equals("editonly")) // button only in edit only
            return ret;
        // Add takes the row ID from the parent table so the new child hangs under the current
        // parent row. Del takes it from the joined table, i.e. the current row.
        FieldInstancePointer fiP = new FieldInstancePointer(m_sparentTable,
            dbds.getIDFieldVal(RECORDOPERADD.equals(m_soper) ? m_sparentTable : m_sjoinedTable ), m_sjoinedTable);// Table MUST be the current rows' table
        // This string must match the format parsed by doRecordOperation.
        String arg = "Record" + m_soper + "_" + DBLayoutDataSource.composeFormInputName(fiP);
        StringBuffer v_sb = new StringBuffer(1024);
        v_sb.append(indent + "<A HREF=\"javascript:doSubmit(self.document.saveForm,'" + arg + "');\" ");
        v_sb.append("onMouseOver=\"window.status='" + m_soper + " record'; return true\">");
        v_sb.append(Button.getJsButton(dbds.getSession(),IMAGENAMES.getProperty(m_soper)," alt=\\\"" + m_soper + " record\\\""));
        v_sb.append("</a>\n");
        ret = v_sb.toString();
        return ret;
    }
}
