package mellevex.imtables;

import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterDate;
import mellevex.filters.IMFilterNumber;
import mellevex.filters.IMFilterPNString;
import mellevex.filters.IMFilterPersonName;
import mellevex.filters.IMFilterSearch;
import mellevex.filters.IMFilterSearchSelect;
import mellevex.filters.IMFilterSelect;
import mellevex.filters.IMFilterString;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypeEnum;
import mellevex.types.flag.IMTypeFlag;
import mellevex.util.Helper;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class IMFieldManager extends IMBaseFieldManager implements DCMFilter {
  
  /**
   * Builds a parenthesised OR over table names and extra column ids; substring(4) drops the
   * leading " or ". Example: tables {"A"}, extras {"X"} give "(TABLENAME='A' or COLID='X')". Both
   * null or empty gives "".
   */
  protected String createOrClauseFromTableNames() {
  	String retval="";
  	
  	if (m_tableNames!=null)
    	for (int i=0;i<m_tableNames.length;i++)
    		retval+=" or TABLENAME='"+m_tableNames[i]+"'";
    
  	if (m_extraFields!=null)
  		for (int i=0;i<m_extraFields.length;i++)
  			retval+=" or COLID='"+m_extraFields[i]+"'";	

    if (!"".equals(retval))
      retval="("+retval.substring(4)+")";
    
    return retval;
  }  

  /**
   * The superclass descriptors are loaded first and RPDT is added on top. Any failure is only
   * logged, so the manager may end up without RPDT or with a partial field set.
   */
  protected void initFieldManager(String fields, String types) {
	  try{  
	    super.initFieldManager(fields,types);
	  	
	    //add field RPDT (Date of report) with its 2 tables
	    Set tableSet = new HashSet();
	    tableSet.add("Dcobject");
	    tableSet.add("QR");
	    // RPDT spans two columns and two tags joined by "_", with one width per column ("10,16").
	    // Its table set has two entries, so isSortable reports it as sortable.
	    DBFieldDescriptor fdNew = new DBFieldDescriptor("o2.IMGDATE,o2.IMGTIME", "CHAR,CHAR", 
	    		"Report date", "DA_TM","0008,0023_0008,0033","","",tableSet,"10,16",0);
	    m_fieldDescriptors.put("RPDT",fdNew);
	  }catch(Throwable t) {
	  	Helper.DEBUG("IMFieldManager.initIMFieldManager",Helper.throwable2String(t));
	  }
  }
  
  public IMFieldManager() {
  	this(IMEnv.getEnv("FIELDSTBL"), IMEnv.getEnv("TYPESTBL"));
  }

  public IMFieldManager(String fields, String types) {
  	this(fields, types, (String[])null, null);	
  }
  
  public IMFieldManager(String fields, String types, String[] tableNames) {
  	this(fields, types, tableNames, null);	
  }
  
  public IMFieldManager(String fields, String types, String tableName) {
  	this(fields, types, new String[] {tableName}, null);	
  }
  
  //@param extraFields - sets additional fields which should be added to the (... or COLID= ) clause in field select query.
  public IMFieldManager(String fields, String types, String[] tableNames, String[] extraFields) {
  	super();	
    m_tableNames=tableNames;
    m_extraFields=extraFields;
    initFieldManager(fields, types);
  }  
  
  //same constructor as above which gets a single table name instead of an array of names
  public IMFieldManager(String fields, String types, String tableName, String[] extraFields) {
  	this(fields, types, new String[] {tableName}, extraFields);	
  }
  
  
  /**
   * A field is unsortable when it has no table set or lives only in Dcobject.
   */
  public boolean isSortable(String fieldID) {
  	Set tableNames = getTableNames(fieldID);
  	
  	if (tableNames==null) return false;
  	if (tableNames.size()==1 && tableNames.contains("Dcobject"))
  		return false;
  	else
  		return true;
  }

  public boolean isFilterable(String fieldID) {
    if ( "IMSZ".equals(fieldID) ) return false;
    return true;
  }

  public final static String SUB_LEVEL_REPORT="REPORT";
  public final static String SUB_LEVEL_OBJECT="OBJECT";
  /**
   * Only STAT, SCHD and PRST are report-level fields; every other id, including unknown ones, is
   * object-level.
   */
  public String getFieldSubLevel(String fieldID) {
  	if ("STAT".equals(fieldID)||"SCHD".equals(fieldID)||"PRST".equals(fieldID))
  		return SUB_LEVEL_REPORT;
  	
  	return SUB_LEVEL_OBJECT;
  }
  
  //adds field "RPDT" to the fields of the superclass
  public String[] getFields() {
  	Vector<String> v = new Vector<String>();
  	v.addAll(Arrays.asList(super.getFields())); //superfields
  	v.add("RPDT");

  	return v.toArray(new String[0]);
  }
  
  public String inputFilter (IMSession session, 
                            String fieldID, 
                            String filterName, 
                            Properties currentFilters) {

    if (!isFilterable(fieldID)) return "";

    String VR=getVR(fieldID);
    IMType typ=IMType.getTypeFor(fieldID,VR);
    IMFilter filter=typ.getFilter(m_filterMode);

    //set UIName for the filter
    Properties props=new Properties();
    // A missing descriptor shows up as a NullPointerException here and is rethrown naming the
    // field.
    try {
      props.setProperty("UIName",getHeaderName(fieldID));
    }catch(NullPointerException e) {
      throw new RuntimeException("No descriptor found for "+fieldID);
    }

    boolean isDate=filter instanceof IMFilterDate;
    boolean isNumber=filter instanceof IMFilterNumber;
    boolean isSearch=filter instanceof IMFilterSearch;
    boolean isPersonName=filter instanceof IMFilterPersonName;

    // Date, number and search filters get only UIName; they return before VR and options are set.
    if (isDate||isNumber||isSearch) {
      return filter.input(fieldID, VR, filterName, props);
    }

    //configuring other filters
    boolean isSelect=filter instanceof IMFilterSelect;
    boolean isFlag=typ instanceof IMTypeFlag;
    boolean isSearchSelect=filter instanceof IMFilterSearchSelect;
    boolean isStrictEnum=false;
    
    props.setProperty("VR",VR);

	// Enum values fill Option_0 to Option_(n-1). Values read from the database continue numbering
	// from n, so optionsCounter starts at enumLength.
	String[] enumeration=null; //to have it outside "if" in order to use later    
    int enumLength=0,optionsCounter=0; 

    //selects and flags get their options from enumerated types
    if (isSelect || isFlag) {

	IMType type=IMType.getTypeFor(fieldID,VR);
	if (type instanceof IMTypeEnum) {
	  enumeration=((IMTypeEnum)type).enumValues(this);
	  isStrictEnum=((IMTypeEnum)type).isStrictEnum();
	}

	if (enumeration!=null) {
	  optionsCounter=enumLength=enumeration.length;
	  for (int externalCounter=0; externalCounter<enumLength; externalCounter++) {
	    props.setProperty("Option_"+String.valueOf(externalCounter),
			      enumeration[externalCounter]);
	  }
	}
    }

    // A strict enum never queries the database, so its only options are the enum values.
    if (!isStrictEnum && ( isSelect || isSearchSelect || isPersonName)) {
      int maxOptions=Integer.MAX_VALUE;

      //handling IMFilterSearchSelect and IMFilterPersonName 
      //check the maximum options number for dropdown lists
	  if (isSearchSelect || isPersonName){
          try{
		       	// A missing or unparsable OptLimit becomes -1, which means no limit. A limit of 0
		       	// skips the option list entirely.
		       	maxOptions = Integer.parseInt(currentFilters.getProperty("OptLimit","-1"));
		    }catch(Throwable t){
		    }
		    if (maxOptions==0){
		    	  if (isSearchSelect) 
		    		return (new IMFilterSearch(0)).input(fieldID, VR, filterName, props);
		    	  if (isPersonName) 
                            return filter.input(fieldID, VR, filterName, props);
		    }	    
		    //if less than 0 - no limit 
		    if (maxOptions<0)
		    	maxOptions=Integer.MAX_VALUE;
	  }

      String dbField=getDbName(fieldID);
      String dbTable=getTableName(fieldID);

      String query="SELECT DISTINCT "+dbField
	+" FROM "+dbTable
	+" WHERE "+dbField+" IS NOT NULL";

      // Enum values already listed are excluded so no option appears twice. Quotes are added only
      // for char columns. Example: values A, B give " AND col NOT IN ('A','B')".
      if (0<enumLength) {
	String quote=isChar(fieldID) ? "'" : ""; //check if we are searching for strings
	String notInClause=" AND "+dbField+" NOT IN ("+quote+Helper.sqlEncode(enumeration[0]);
	for (int externalCounter=1; externalCounter<enumLength; externalCounter++) {
	  notInClause+=quote+","+quote+Helper.sqlEncode(enumeration[externalCounter]);
	}
	query+=notInClause+quote+")";
      }

	  if (isSearchSelect || isPersonName){
		  // GlobRestriction is appended right after the WHERE conditions, so it must start with
		  // its own connector such as " AND".
		  query += currentFilters.getProperty("GlobRestriction","");
	  }

      // On the study table, options are limited to the current folder; without cFolder, only rows
      // with FOLDER='' match.
      if (IMEnv.getEnv("STUDYTBL").equals(dbTable)) {
	String folderID=currentFilters.getProperty("cFolder");
	if (folderID==null) folderID="";
	query+=" AND FOLDER='"+Helper.sqlEncode(folderID)+"'";
      }


      query+=" ORDER BY "+dbField;
      try (Statement st=IMEnv.getDB().createStatement()) {
	  

          ResultSet rs=st.executeQuery(query);
	  
      
      // Counts rows by jumping to the last one; beforeFirst below rewinds before options are read.
      rs.last(); //go to the last record
      int actualRowsCount =rs.getRow();//how many rows returned from DB
      // Exceeding the limit returns early only for search or person-name styles. Otherwise every
      // row is still added as an option.
      if(actualRowsCount > maxOptions)//do not add Options to filter drop-down and quit
      {
		   //force input field if general string search is possible
	     if(isPersonName 
	    	 && ( IMFilterString.isFilterSearchStyle(filterName) || IMFilterPNString.isFilterPNStyle(filterName)  ) ) 
	    	 return filter.input(fieldID, VR, filterName, props);

	     if(isSearchSelect && IMFilterString.isFilterSearchStyle(filterName))
		      return (new IMFilterSearch(0)).input(fieldID, VR, filterName, props);
	  }
      rs.beforeFirst(); //rewind back to the first record
      while(rs.next()) {
	//TODO: handle non-string designators
	props.setProperty("Option_"+String.valueOf(optionsCounter++),rs.getString(1));
      }

      }catch (Throwable t) {
	// On a database error, the filter is still built with the options gathered before the failure.
	Helper.DEBUG("IMFieldManager.inputFilter",Helper.throwable2String(t));
      }
    }

    // The total covers both enum and database options.
    props.setProperty("OptionsCounter",String.valueOf(optionsCounter));
    return filter.input(fieldID,VR,filterName,props);
  }

  //from fieldID and value for the Field find dicom tag, VR, create from them correct query
  public String getDicomQueryEntry(String fieldValue, String fieldID){
	  String tag = getDicomTag(fieldID);
	  //if looking for date, then use "0008,0020" and "0008,0030" (study date and time) as tags
	  if("DATE".equals(fieldID))
		   tag = "0008,0020_0008,0030";
	  
	  if(tag == null || "".equals(tag)) return "";
	  
	  String defaultVR = getVR(fieldID);
	  //get Type
	  IMType type = IMType.getTypeFor(fieldID,defaultVR);
	  return type.createQRClause(tag, fieldValue);
  }

  //from propertySet create Dicom query
  public String getDicomQuery(Properties props){
	  String dicomQuery=""; 
	    Enumeration e=props.propertyNames();
	    while(e.hasMoreElements()){
	      String fieldID=(String)e.nextElement();
	      String fieldValue  = props.getProperty(fieldID);//get field Value
	      dicomQuery  += getDicomQueryEntry(fieldValue, fieldID);
	    }
	    return dicomQuery;
  }

}
