/*
 * Describes the fields of the "Logs" table with a fixed, built-in set of descriptors instead of
 * the ones the parent loads from the database. The constructor lets the parent initialize against
 * the "Logs" table, then swaps in the static descriptor table, so lookups by field ID go through
 * LOGSFIELDDESCRIPTORS. Field listing, table lookup, sorting and filtering are overridden so that
 * every log field behaves the same way.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnv;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class IMLogsFieldManager extends IMFieldManager 
{	
	public final static String FID_TASKDT  = "TaskDT";  //Task Date & Time
	public final static String FID_PROG    = "Prog";    //Program 
	public final static String FID_TYPE    = "TTYP";    //Task Type
	public final static String FID_LEVEL   = "TLVL";    //Task Level
	public final static String FID_ACTION  = "ACTN";    //Action 
	public final static String FID_USER    = "USID";    //User ID of the initiating user
	public final static String FID_FNAME   = "FNAM";    //Subject filename 
	public final static String FID_STUDY   = "SYUI";    //Study Instance UID 
	public final static String FID_PATIENT = "PANM";    //Patient Name 
	public final static String FID_PATIENTID = "PAID";
	public final static String FID_ACCNO   = "ACCN";
	public final static String FID_STUDYDT = "DATE";
	public final static String FID_MODALITY= "MODA";
	public final static String FID_HOST    = "Host";    //Peer device 
	public final static String FID_SIZE    = "OSIZ";    //Object Size
	public final static String FID_CHANGES = "Changes"; //Changed value 	
	public final static String FID_MESSAGE = "Message"; //Log Message 
	public final static String FID_TASKID =  "TaskID";  //Task ID	
	
	/**
	 * Fixed order of the fields returned by getFields(); TaskID comes first and holds 15 entries.
	 */
	static final String[] m_fid = new String[]{
		FID_TASKID,FID_TASKDT,FID_PROG,FID_TYPE,FID_LEVEL,FID_ACTION,FID_USER,FID_FNAME,FID_STUDY,
		FID_PATIENT,FID_MODALITY,FID_HOST,FID_SIZE,FID_CHANGES,FID_MESSAGE
	};
	
	/**
	 * Shared by every instance through m_fieldDescriptors, so anything put into the descriptor map
	 * of one manager lands in this static table for all of them.
	 */
	static final Hashtable<String, FieldDescriptor> LOGSFIELDDESCRIPTORS = new Hashtable<String, FieldDescriptor>();
	static{
		// Every descriptor below shares this one set, so each log field reports "Logs" as its only
		// table.
		Set tableSet = new HashSet();
		tableSet.add("Logs");
		LOGSFIELDDESCRIPTORS.put(FID_TASKID,new DBFieldDescriptor("", "CHAR", "Task ID", "LO",   "","","",tableSet,"64",0));
		LOGSFIELDDESCRIPTORS.put(FID_TASKDT,new DBFieldDescriptor("", "CHAR", "Log Date", "DA_TM",   "","","",tableSet,"64",0));
		LOGSFIELDDESCRIPTORS.put(FID_PROG,  new DBFieldDescriptor("", "CHAR", "Program",  "LO",   "","","",tableSet,"64",0));
		LOGSFIELDDESCRIPTORS.put(FID_TYPE,  new DBFieldDescriptor("", "CHAR", "Task type", "LO",   "","","",tableSet,"64",0));
		LOGSFIELDDESCRIPTORS.put(FID_LEVEL, new DBFieldDescriptor("", "CHAR", "Task level", "LO",   "","","",tableSet,"64",0));
		LOGSFIELDDESCRIPTORS.put(FID_ACTION,new DBFieldDescriptor("", "CHAR", "Action",    "LO",   "","","",tableSet,"64",0));
		LOGSFIELDDESCRIPTORS.put(FID_USER,  new DBFieldDescriptor("", "CHAR", "Initiating user","ui",   "","","",tableSet,"64",0));
		LOGSFIELDDESCRIPTORS.put(FID_FNAME, new DBFieldDescriptor("", "CHAR", "Filename",  "LO",   "","","",tableSet,"64",0));
		LOGSFIELDDESCRIPTORS.put(FID_STUDY, new DBFieldDescriptor("", "CHAR", "Study",     "LO",   "","","",tableSet,"64",0));
		LOGSFIELDDESCRIPTORS.put(FID_PATIENT,new DBFieldDescriptor("","CHAR", "Patient Name","PN",   "","","",tableSet,"64",0));
		LOGSFIELDDESCRIPTORS.put(FID_MODALITY,new DBFieldDescriptor("","CHAR","Modality",  "CS",   "","","",tableSet,"64",0));
		LOGSFIELDDESCRIPTORS.put(FID_HOST,  new DBFieldDescriptor("", "CHAR", "Peer device","LO",   "","","",tableSet,"64",0));
		LOGSFIELDDESCRIPTORS.put(FID_SIZE,  new DBFieldDescriptor("", "CHAR", "Object Size","US",   "","","",tableSet,"64",0));
		LOGSFIELDDESCRIPTORS.put(FID_CHANGES,new DBFieldDescriptor("","CHAR", "Changed value","LO",  "","","",tableSet,"64",0));
		LOGSFIELDDESCRIPTORS.put(FID_MESSAGE,new DBFieldDescriptor("","CHAR", "Message",     "LO",  "","","",tableSet,"64",0));
	}
		
	/**
	 * Constructor call order matters: the parent constructor runs initFieldManager, which adds
	 * RPDT to whatever map m_fieldDescriptors holds at that moment. The map is replaced
	 * afterwards, so RPDT is not among the log descriptors.
	 */
	public IMLogsFieldManager()
	{
		//assuming all log fields are located in one table - "Logs"
		super(IMEnv.getEnv("FIELDSTBL"), IMEnv.getEnv("TYPESTBL"), new String[]{"Logs"});
		// Selects the filter variant that inputFilter gets through IMType.getFilter.
		m_filterMode=0;
		m_fieldDescriptors = LOGSFIELDDESCRIPTORS; //local name-value pairs descriptors for fields
	}
	
	//return set of field names
	public String[] getFields()
	{
		// Returns the static array itself, not a copy; callers must not modify it.
		return m_fid;
	}
	
	public String getTableName(String fid)
	{
		// Ignores fid and returns "Logs" as passed by the constructor, so inputFilter builds its
		// SELECT DISTINCT queries against that table for every field.
		return m_tableNames[0];
	}
	
	//all log fields are sortable
	public boolean isSortable(String fid)
	{
		return true;
	}
	
	//all log fields are filterable
	public boolean isFilterable(String fid)
	{
		return true;
	}
}
