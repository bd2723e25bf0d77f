/*
 * Serves the scheduler client over a line-based text protocol and keeps the order table in step
 * with it. Handlers write '#Key=value' status lines, and the order-changing ones finish by
 * streaming the order table through sendOrderTable and sendTable as '#Columns=', '#Table=' and
 * '#Tableend'. Scheduling, unscheduling and block creation load an order through a layout data
 * source, set new values, run Validator and save. They then write a log row through
 * makeLogFieldsFromOrder and logIntoTable, and may notify PACS through OrderImport depending on
 * the old and new state. Class loading stamps m_adminVersion, makes sure blocking procedure and
 * device-procedure rows exist, and fills m_neededColids from two config files; addNeededFields
 * later adds those colids to the order columns.
 */
package mellevex.scheduler;

import mellevex.dcprocessing.OrderImport;
import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.ConfigFileResult;
import mellevex.imtables.DBLDSWrapperNatSqlResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.IMFieldManager;
import mellevex.imtables.IMMergeResult;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.DBLDSRecord;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.validator.Validator;
import mellevex.lists.ListDescriptor;
import mellevex.tables.Result;
import mellevex.tables.SQLResult;
import mellevex.tables.Table;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.tables.TableProperties;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA;
import mellevex.types.enumeration.IMTypeos;
import mellevex.types.string.IMTypePN;
import mellevex.util.Button;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.JSHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Scheduler interface
 */
public class SchedulerInterface {

    /**
     * Appended to an existing where clause, so it starts with AND. sendTable adds it in the
     * unscheduled-orders pass for the schOrder package, which keeps only rows whose STATE is below
     * -40.
     */
    public static final String m_unscheduledWhereClause
        = " AND (STATE < -40) ";

    /**
     * Also starts with AND so it can be appended. It keeps STATE values from -40 upward but leaves
     * out -35, the same state that unScheduleOrder handles on its own.
     */
    public static final String m_scheduledWhereClause 
        = " AND (STATE >= -40) AND (STATE != -35) ";

    /**
     * Restricts an order query to rows whose BLOCK column holds 'no'. Written with a leading AND
     * like the other clause fragments.
     */
    public static final String m_notBlockWhereClause 
        = " AND (BLOCK = 'no') ";

    /**
     * The column name for colid 0HBL is looked up through IMBaseFieldManager when the class
     * initializes, so the clause follows the configured database name rather than a fixed column.
     */
    public static final String m_notBlockProcedureWhereClause
        = " AND (" + IMBaseFieldManager.staticGetDbName("0HBL") + " = 'no') ";

    /**
     * Only this name and the three below are accepted by sendConfig. This one goes through
     * sendPropertiesConfig, which filters menu sections by user rights before sending.
     */
    private final static String m_propertiesConfigFileName = "properties.config";
    /**
     * Sent unchanged by sendOrigConfig, and also scanned during class initialization by
     * getNeededColids for $colid$ markers.
     */
    private final static String m_bubbleConfigFileName = "bubble.config";
    /**
     * Handled like the bubble config: sent unchanged on request and scanned for $colid$ markers at
     * class load.
     */
    private final static String m_infoPanelConfigFileName = "infopanel.config";
    /**
     * Sent unchanged by sendOrigConfig; it is not scanned for colids.
     */
    private final static String m_GUIConfigFileName = "ui.config";


    /**
     * Overwritten by setNewAdminVersion in the static initializer, so clients see the load time of
     * the class. checkAdminVersion compares a client-supplied value against this one.
     */
    private static String m_adminVersion = "19700101_000000";

    /**
     * Written only from getNeededColids in the static initializer and read by addNeededFields.
     * Being a set, a colid named in both config files is kept once.
     */
    private static Set<String> m_neededColids = new HashSet<String>();
    
    static {
        // The steps run in a fixed order. The admin version is stamped first. The blocking
        // procedure must exist before any device-procedure rows can point to it.
        // fixDevProcBlocking flags existing rows before createBlockingDevProcRecordWhereNeeded
        // looks for flagged rows, so a device that already has an unflagged blocking row is not
        // given a second one.
        try {
            setNewAdminVersion();
            createBlockingProcedure();
            getNeededColids( m_bubbleConfigFileName );
            getNeededColids( m_infoPanelConfigFileName );
            fixDevProcBlocking();
            createBlockingDevProcRecordWhereNeeded();
        } catch( Throwable t ) {
            Helper.ERRORLOG( "SchedulerInterface::static",
                             Helper.throwable2String( t ) );
        }
    } //static {

    /**
     * Returns the where clause to get only non deleted records
     */
    public static String getNoDeletedWhereClause( String tableName ) {
        // No leading AND, unlike the constant clauses above. For a table named T the result is "
        // (T_D = 'no') ", which matches the '_D' column that orderDelete and deleteRecord set to
        // 'yes'.
        return " ("+tableName+"_D = 'no') ";
    }

    
    /** Subroutine to collect and send the order table for the UI.
     * @param session IMSession
     * @param td TableDescriptor in which the table parameters are set up 
     * @param tp TableParams in which the table parameters (page etc.) are set up
     * @param timeFrom start of the time range
     * @param timeTo end of the time range
     */
    public static boolean sendOrderTable(IMSession session, 
                                         TableDescriptor td, TableParams tp,
                                         String timeFrom, 
                                         String timeTo)
      throws java.io.IOException, IMException {
        // The base column list for the order grid. addNeededFields may add colids collected from
        // the bubble and info panel configs and drops duplicates.
        String[] fields = {"0ZID", "0ZSS", "0ZSE", "0ZST", "0ZPI",
                           "0ZNO", "0ZVE", "0ZDP", "0ZBL", "0NAM", 
                           "0BDT","0SEX", "0SSN", "0EDI", "0DNA", 
                           "0EPI", "0HNA", "0ETI", "0ZRI", 
                           "0ZAN", "0UPI", "0ZGR", "0ZWF", "0ZTI"};   
        String[] sort = {};
        fields = addNeededFields(fields, session, "schOrder");
        
        // orders starting in the time range
        Properties props = new Properties();
        // Builds the range filter for 0ZSS as "(from-to)()()". The upper bound is timeTo minus
        // one, so with timeFrom "500" and timeTo "1000" the filter is "(500-999)()()". A missing
        // or non-numeric timeTo leaves the upper end empty, e.g. "(500-)()()".
        String query = "(";
        if (timeFrom != null)
            query = query + timeFrom;
        query = query + "-";
        if (timeTo != null) {
            try {
                int timeToInt = Integer.parseInt(timeTo);
                query = query + (timeToInt-1);
            } catch (Throwable t) {
                Helper.DEBUG("sendOrderTable","Cannot convert to int "
                        + "(timeTo):" + timeTo);
            }
        }
        query = query + ")()()";
        Helper.DEBUG("getstate.jsp", "Query:" + query);
        props.setProperty("0ZSS", query);
        query = "-40;-30:";
        Helper.DEBUG("getstate.jsp", "State Query:" + query);
        // The first and second passes both use this same 0ZST filter string, so they select the
        // same set of states.
        props.setProperty("0ZST", query);
        // orders starting before and ending after the start of the time range
        Properties startProps = new Properties();
        // Second pass: orders that began before the range and are still running at its start. With
        // timeFrom "500" the filters are 0ZSS "(-499)()()" and 0ZSE "(500-)()()". An order
        // starting exactly at 500 is left out here because the first pass already returns it.
        String startQuery = "(-";
        if (timeFrom != null) {
            try {
                int timeFromInt = Integer.parseInt(timeFrom);
                startQuery = startQuery + (timeFromInt-1);
            } catch (Throwable t) {
                Helper.DEBUG("sendOrderTable","Cannot convert to int "
                        + "(timeFrom):" + timeFrom);
            }
        }
        startQuery = startQuery + ")()()";
        Helper.DEBUG("getstate.jsp", "Query15 (Start):" + startQuery);
        startProps.setProperty("0ZSS", startQuery);
        startQuery = "(";
        if (timeFrom != null)
            startQuery = startQuery + timeFrom;
        startQuery = startQuery + "-)()()";
        Helper.DEBUG("getstate.jsp", "Query15 (End):" + startQuery);
        startProps.setProperty("0ZSE", startQuery);
        startProps.setProperty("0ZST", "-40;-30:");

        // An empty but non-null Properties object is passed on purpose. sendTable runs its third,
        // unscheduled-orders pass only when emptyFilters is not null, and for schOrder that pass
        // builds its parameters from the request instead of these filters.
        Properties empty = new Properties();
       
        String orderTbl = IMEnv.getEnv("SCHEDULERORDERTBL");
        // Returns whatever sendTable returns. That is true whenever it completes, because
        // sendTable either returns true or throws.
        return sendTable(session, orderTbl , "0ZID", td, tp, fields,
                         sort, "schOrder",
                         props, empty, startProps);
    } //public static boolean sendOrderTable(


    /**
     * A one-pass table sender for tables other than orders. It uses a fresh descriptor with page 1
     * and page size -1, and a field manager bound to the given table.
     */
    public static boolean sendOtherTable(IMSession session, String table, String colID,
                                         String[] fields, String[] sort, Properties filters,  String packName )
      throws java.io.IOException, IMException {
	
	TableDescriptor tDesc = null;
	TableParams tp        = new TableParams(); 
	
        tp.setDefaultPage(1);
        tp.setDefaultPageSize(-1);
        
        tDesc = new TableDescriptor();
        tDesc.setTableParams(tp);
        tDesc.setTablePackage("mellevex.imtables");
        tDesc.setTableProperties(new TableProperties());
        IMFieldManager fm = new IMFieldManager();
        fm.setTableName(table);
        tDesc.setFieldManager(fm);
	// The OK status line goes out before the table is built, ahead of the '#Columns=' header that
	// sendTable writes.
	session.out.println("#Result=OK");
	return sendTable(session, table , colID, tDesc, tp, fields, sort, packName, filters);
    }
    
    public static boolean sendTable
        (IMSession session,
         String table, String colID,
         TableDescriptor td, TableParams tp, 
         String[] fields, String[] sort, String packageName, Properties filters )
        throws java.io.IOException, IMException {
        // Passing null for both extra filter sets means only the main pass is printed between
        // '#Table=' and '#Tableend'.
        return sendTable(session, table, colID, td, tp, fields, sort,
                         packageName, filters, null, null);
    }

    /** Main subroutine to collect and send a table for the UI. 
     * @param session IMSession
     * @param table String with the name of the table
     * @param colID String with the name of the ID field
     * @param td TableDescriptor in which the table parameters are set up 
     * @param tp TableParams in which the table parameters (page etc.) are set up
     * @param fields String array specifying the fields to be sent
     * @param sort String array specifying sorting
     * @param packageName name of the layout package
     * @param filters Properties in which the filters are set up
     * @param emptyFilters Properties in which filters are set up for the 
     * unscheduled records
     * @param startFilters Properties in which filters are set up, getting all 
     * the records which start/end in the given valid range
     */
    public static boolean sendTable ( IMSession session, String table, String colID,
                                      TableDescriptor td, TableParams tp, 
                                      String[] fields, String[] sort, String packageName, 
                                      Properties filters, Properties emptyFilters, Properties startFilters)
      throws java.io.IOException, IMException {

        // The caller's tp is changed in place. Its filters are replaced again for the start and
        // empty passes, so after return it holds whichever filters the last pass used.
        tp.setFilters(filters);
        tp.setSort(sort);
        tp.setFields(fields);

        // Only the schProcedure package turns the global restriction off. Every result built below
        // checks this flag, including the extra passes.
        int globalRestriction = 1;
        if ("schProcedure".equals(packageName)) {
            globalRestriction = 0;
        }
       
        // One layout data source is reused for all passes, so every pass reads through the same
        // package layout.
        DBLayoutDataSource lds = DBLayoutFactory.getDefaultDBLDS(session, packageName);
        DBLDSWrapperNatSqlResult result = 
            new DBLDSWrapperNatSqlResult(td, lds, DBLDSWrapperNatSqlResult.SQL_11_MODE, false, true);

        //do not use global restriction for procedure tables:
        if ( globalRestriction == 0 )
            result.ignoreGlobalRestriction();

        td.setResult(result);
        Table tbl = new Table(td);
        // The column header is printed once. Later passes print only page content, so every pass
        // has to use the same field list for the rows to line up with it.
        session.out.print("#Columns=");
        tbl.printTabSepFieldsRow(session.out);
        session.out.println("#Table=");
        tbl.printTabSepPageContent(session.out,true);

        //sending orders which start/end in the given period
        if (startFilters != null) {
            // A new result and a new Table are created after the filters change. td.setResult must
            // come before new Table(td), since the Table is built from td.
            tp.setFilters(startFilters);
            result = new DBLDSWrapperNatSqlResult(td, lds, DBLDSWrapperNatSqlResult.SQL_11_MODE, false, true);
            //do not use global restriction for procedure tables:
            if ( globalRestriction == 0 )
                result.ignoreGlobalRestriction();
            td.setResult(result);
            tbl = new Table(td);
            tbl.printTabSepPageContent(session.out,true);
        }
        //sending unscheduled orders
        if (emptyFilters != null) {
            // For schOrder, td gets a new TableParams built from the request after mergeContext,
            // and only its field list is copied from the caller. The result is then built from
            // those request settings plus m_unscheduledWhereClause, using the four-argument
            // constructor rather than the five-argument one the other passes use.
            tp.setFilters(emptyFilters);
            if ("schOrder".equals(packageName)) {
                session.imRequest.mergeContext();
                TableParams newTp = new TableParams(session.imRequest);
                newTp.setFields(fields);
                td.setTableParams(newTp);
                result = new DBLDSWrapperNatSqlResult
                    (td, lds, DBLDSWrapperNatSqlResult.SQL_11_MODE);

                // Adds " AND (STATE < -40) " to the where clause, so this pass lists only orders
                // whose state is below -40.
                result.addToWhereClause(SchedulerInterface.m_unscheduledWhereClause);

                if ( globalRestriction == 0 )
                    result.ignoreGlobalRestriction();
            } else {
                result = new DBLDSWrapperNatSqlResult
                    (td, lds, DBLDSWrapperNatSqlResult.SQL_11_MODE, false, true);
                //do not use global restriction for procedure tables:
                if ( globalRestriction == 0 )
                    result.ignoreGlobalRestriction();
            } // if-else ("schOrder".equals(packageName) ...

            td.setResult(result);
            tbl = new Table(td);
            tbl.printTabSepPageContent(session.out,true);
        }
        
        // Ends the block opened by '#Columns='. It is written after all passes, so the client
        // reads every pass as one table.
        session.out.println("#Tableend");
        return true;
    }
    
   /**
     * Schedule an order
     */
    public static void schedule(IMSession session,
                                String orderID, 
                                String version, 
                                String devProcID, 
                                String start, String end, boolean alreadyscheduled, boolean becauseFuture,
                                boolean deviceChanged, String reason, String timeFrom, String timeTo, boolean ignoreWarns)
        throws java.io.IOException, IMException {
        // Field ids are fixed colids in the order table. The joined device-procedure table is
        // found through 0ZDP.
        String orderTbl = IMEnv.getEnv("SCHEDULERORDERTBL");
        String devProcTbl = IMEnv.getEnv("SCHEDULERDEVPROCTBL");
        String orderIDFld ="0ZID";
        String devProcFld ="0ZDP";
        String result="OK";

        // The descriptor and params are used only to resend the order table, which every exit path
        // of this method does.
        TableDescriptor td = null;
        TableParams tp        = new TableParams();
       
        tp.setDefaultPage(1);
        tp.setDefaultPageSize(-1);
        
        td = new TableDescriptor();
        td.setTableParams(tp);
        td.setTablePackage("mellevex.imtables");
        td.setTableProperties(new TableProperties());
        td.setFieldManager(IMBaseFieldManager.DEFAULTFIELDMANAGER);
       
	// Loads the order by its id with the device-procedure table joined, so state, version and
	// block flag can be read before any change.
	DBLayoutDataSource lds = new DBLayoutDataSource(session, null, orderTbl, orderIDFld, orderID);
	lds.addJoinTable(orderTbl, devProcTbl, devProcFld);
	
        // An unknown order id produces an error pair of lines and the current table, and nothing
        // is changed.
        if ((lds.getRepeatCount( orderTbl))==0) {
            session.out.println("#Result=ERROR");
            session.out.println("#Error=No matching order found");
            sendOrderTable(session, td, tp, timeFrom, timeTo);
            return;
        }

        // A missing 0ZST is treated as -80. A value that is present but not numeric makes parseInt
        // throw NumberFormatException out of this method before anything is written.
        int oldState = -80; //cancel
        String tmpOldState = lds.getValue(new FieldPointer(orderTbl, "0ZST"));
        if (tmpOldState != null)
            oldState = Integer.parseInt(tmpOldState);
        //if currently cancelled, mark it scheduled
        int newState = oldState;
        // Only -80 is remapped, to -40. Every other state is kept, so rescheduling an order
        // already at -40 leaves it at -40 and is logged as "Reschedule".
        switch (oldState) {
            case -80:  newState = -40;
        }
        		
        // check that the order has not been changed in the meantime
        String versionFromDB = lds.getValue(new FieldPointer(orderTbl, "0ZVE"));
        // Optimistic concurrency check: the version the client last saw must equal 0ZVE in the
        // database. A null version in the database skips the check. On a mismatch the client gets
        // NOTCURRENT and a fresh table.
        if (versionFromDB != null && !versionFromDB.equals(version)) {
            session.out.println("#Result=NOTCURRENT");
            sendOrderTable(session, td, tp, timeFrom, timeTo);
            return;
        }
        boolean doValidation = true;
        boolean block = false;
        // The block flag is read here and used after saving. Blocks are saved and logged like
        // orders, but no PACS message is sent for them.
        String blockFromDB = lds.getValue(new FieldPointer(orderTbl, "0ZBL"));
        if (blockFromDB != null && blockFromDB.equals("yes"))
            block = true;
       
        boolean doUpdate = true;
        
        //validation:
        if(doValidation){
            try {
                String schemaName = "schOrder";
                // Validation and saving go through a separate layout data source for schOrder,
                // loaded from the database by order id. The lds above is only used for the checks.
                DBLayoutDataSource dbLDS = 
                    DBLayoutFactory.getDefaultDBLDS(session, schemaName);
                
                DBLDSEntry entry = new DBLDSEntry(dbLDS);
                dbLDS.setEntry(entry);
                entry.initFromDB(orderID);
                
                //put everything on a text form:
                session.imRequest.setProperty("cDisplayType", "TextOnly");

                Helper.DEBUG("checkintest", "Validation");

                // ignore validation warnings if requested
                if (ignoreWarns) {
                    session.imRequest.setProperty("cIgnoreWarns", "true");
                    Helper.DEBUG("checkintest", "with IgnoreWarns");
                }

                //apply changes on rootRecord...
                DBLDSRecord rr = entry.getRootRecord();
                // The new values are written onto the root record before Validator runs, so the
                // rules check the proposed start, end, device-procedure and state.
                rr.setValue("0ZSS", start);
                rr.setValue("0ZSE", end);
                rr.setValue("0ZDP", devProcID);
                rr.setValue("0ZST", ""+newState);
                // Loads the child device-procedure records from the database into the root record
                // before validation.
                rr.collectChildrenFromDB(IMEnv.getEnv("SCHEDULERDEVPROCTBL"
                                                      ), true);
                // A fresh version stamp in YYYYMMDD_hhmmss form. After saving, any client still
                // holding the old 0ZVE gets NOTCURRENT on its next change.
                rr.setValue("0ZVE",
                            SchedulerInterface.calcDayTimeStr(new GregorianCalendar()));

                // The reason is stored in 0ZRC only when the order was already at -40. A first
                // scheduling from -80 does not store it, although the reason is still passed to
                // the log row below.
                if (reason != null && !"".equals(reason) && (oldState == -40) ) {
                    rr.setValue("0ZRC", reason);
                }
                // A false result means nothing is saved and no '#Result' line comes from this
                // method; only the table is sent.
                boolean valid = Validator.doValidation(session, schemaName, dbLDS,
                                                /*childTableName*/null, 
                                                /*childRecord*/null);
                //update db:
                if (!valid) {
                    doUpdate = false;
                } else {
                    // The modification time is stamped just before saving so it is part of the
                    // same write.
                    setLastModified(entry, "0ZMT");
                    entry.saveToDB();
                    //log into OrderLog table:
      
                    Properties pr = new Properties();
                    // The action label depends only on the old state: -80 is logged as "Schedule"
                    // and any other state as "Reschedule".
                    if (-80 == oldState) {  // typical schedule
                        pr.setProperty("0LAC", "Schedule");
                    } else {
                        pr.setProperty("0LAC", "Reschedule");
                    }
                    // The log fields are read back from the database after saveToDB, so the log
                    // row shows the new start, end, state and device.
                    SchedulerInterface.makeLogFieldsFromOrder(session, orderID, pr, reason );
                    SchedulerInterface.logIntoTable(session, pr);
                    Validator.makeLogs(session, dbLDS, schemaName);
                    if (!block) {
                        // Whether a message goes out, and which kind, depends on checkStatusToPACS
                        // for both the new and the old state.
                        sendOrderMessageToPacsBasedOnState("" + newState, "" + oldState, orderID, session);
                    }
                }
                
            } catch (Throwable t) {
                Helper.DEBUG("Schedule", "Exception in validation:" +
                        Helper.toString(t));
                doUpdate = false;
            }
        }

        // "#Result=OK" is written only when validation passed and nothing threw.
        if (doUpdate == true) {
                session.out.println("#Result=" + result);
        }
        // The table is resent on success and on failure, so the client always refreshes its view.
        sendOrderTable(session, td, tp, timeFrom, timeTo);
    } //schedule

    /** Creates a Calendar with the given string with conversion
     * @param date String containing the date in YYYYmmdd_hhMMss format
     */
    public static GregorianCalendar getCalendarFromDate(String date)
        throws NumberFormatException, StringIndexOutOfBoundsException {
        // Fields stay 0 when parsing stops early. The calendar is lenient, so day 0 becomes the
        // last day of the previous month.
        int day  = 0;
        int month= 0;
        int year = 0;
        int hour = 0;
        int minute = 0;
        int second = 0;
        
        // Expects YYYYMMDD or YYYYMMDD_hhmmss. Characters 0-3 are the year, 4-5 the month, 6-7 the
        // day, and after the separator at index 8, characters 9-14 are hour, minute and second.
        // The month is reduced by one because Calendar months start at 0.
        try {
            year = Integer.parseInt(date.substring(0,4));
            month = Integer.parseInt(date.substring(4,6))-1;
            day = Integer.parseInt(date.substring(6,8));
            if (date.length() > 8) {
                hour = Integer.parseInt(date.substring(9,11));
                minute = Integer.parseInt(date.substring(11,13));
                second = Integer.parseInt(date.substring(13,15));
            }
        } catch (Throwable t) {
        }
        return new GregorianCalendar(year, month, day, hour, minute, second);
    } //getCalendarFromDate(


    /** Creates a Calendar with the given string with conversion
     * @param time String containing the time in hhmmss format
     */
    public static GregorianCalendar getCalendarFromTime(String time)
        throws NumberFormatException, StringIndexOutOfBoundsException {
        int hour   = 0;
        int minute = 0;
        int second = 0;
        int day = 0;
        int month = 0;
        int year = 0;
	
        // Only the time of day is meaningful. Year, month and day stay 0, and addTimes formats
        // only the time part of the result.
        try {
            hour   = Integer.parseInt(time.substring(0,2));
            minute = Integer.parseInt(time.substring(2,4));
            second = Integer.parseInt(time.substring(4,6));
        } catch (Throwable t) {
        }
        // Null or short input leaves the failing field and the ones after it at 0 instead of
        // throwing.
        return new GregorianCalendar(year, month, day, hour, minute, second);
    }

    /** Returns the number of seconds from an hhmmss-time
     * @param time String containing the time in hhmmss format
     */
    public static int getSecondsFromTime(String time)
      throws NumberFormatException, StringIndexOutOfBoundsException {
        int hour   = 0;
        int minute = 0;
        int second = 0;
	
        // Example: "013000" gives 1*3600 + 30*60 + 0 = 5400. For "01xx00" the minute parse throws
        // after the hour is set, so the result is 3600.
        try {
            hour   = Integer.parseInt(time.substring(0,2));
            minute = Integer.parseInt(time.substring(2,4));
            second = Integer.parseInt(time.substring(4,6));
        } catch (Throwable t) {
        }
        return (hour*3600+minute*60+second);
    }

    /** Give YYYYMMDD_HHmmss and seconds: returns YYYYMMDD_HHmmss that many
     * seconds later.
     */
    public static String addToDateTime(String dateTime, int seconds) {
        // Round-trips through getCalendarFromDate and calcDayTimeStr, so day, month and year
        // boundaries carry over. "..._235959" plus 1 second gives the next day at "000000".
        GregorianCalendar cal = getCalendarFromDate(dateTime);
        cal.add(Calendar.SECOND, seconds);
        return calcDayTimeStr(cal);
    }

    /** Give HHmmss and delta HHmmss: returns HHmmss that delta later
     */
    public static String addTimes(String time, String delta) {
        // Overflow past midnight wraps, because only the time is formatted. "230000" plus "020000"
        // gives "010000".
        GregorianCalendar cal = getCalendarFromTime(time);
        cal.add(Calendar.SECOND, getSecondsFromTime(delta));
        return calcTimeStr(cal);
    }


    /** Checks for collision on a device.
     * @param session IMSession object, used to connect to the database
     * @param devID String with the DEVICE.ID to be checked
     * @param chkID ID of an order to be excluded from the check
     * @param td TableDescriptor in which the result parameters are set up
     * @param tp TableParams in which the  parameters (page etc.) are set up
     * @param orderTbl String with the name of the ORDER  table
     * @param start the calculated start time in the form of YYYYmmdd_HHmmss
     * @param end the calculated end time in the form of YYYYmmdd_HHmmss
     */
    public static IMMergeResult checkCollision(IMSession session, String devID,
        String chkID, 
        TableDescriptor td, 
        TableParams tp,
        String orderTbl, String start, String end) throws IMException {
	
        // Holds the two overlap queries, which IMMergeResult combines into one result with 0ZID as
        // the unique field.
        SQLResult[] resultlist = new SQLResult[2];
       	
        IMFieldManager fm = null;
        String[] fieldNames =  {"0ZID", "0ZPI", "0ZBL", "0ZST"};
        String[] uniqueFields = {"0ZID"};
	
        Properties prop;
        String query;
       

        //add 1 second on start and substract one second on end
        String start1 = addToDateTime(start, +1);
        String end1 = addToDateTime(end, -1);
        
        //1st query: orders starting within the range, state -40 or later,
        //on the given device
        prop = new Properties();
        // First query: orders whose start lies inside the interval. An order starting exactly at
        // end is not matched, because the upper bound is end1.
        query = "(" + start;
        query = query + "-";
        query = query + end1 ;
        query = query + ")()()";
        prop.setProperty("0ZSS", query);
        // The same "-40:" state filter is used in both queries.
        prop.setProperty("0ZST", "-40:");
        // A null devID leaves out the device filter, so orders on every device are checked.
        // makeNewBlock passes the device read from the device-procedure record.
        if (devID != null) {
        
            prop.setProperty("0EDI", devID );
        }
        if (chkID != null) {
	   
            // The '!' prefix excludes one order id from the check. makeNewBlock passes null, so
            // nothing is excluded there.
            prop.setProperty("0ZID", "!"+chkID);
        }

	// Changes the caller's tp, replacing its filters and its field list with the four columns read
	// by makeNewBlock.
	tp.setFilters(prop);
	tp.setFields(fieldNames);
        // Order, device-procedure (via 0ZDP) and device (via 0EDI) are joined so the 0EDI filter
        // can reach the device table from an order row.
        DBLayoutDataSource lds = new DBLayoutDataSource
            (session, null, IMEnv.getEnv("SCHEDULERORDERTBL"), "0ZID", null);
        lds.addJoinTable(orderTbl, IMEnv.getEnv("SCHEDULERDEVPROCTBL"), "0ZDP");
        lds.addJoinTable(IMEnv.getEnv("SCHEDULERDEVPROCTBL"), IMEnv.getEnv("SCHEDULERDEVICETBL"), "0EDI");
        resultlist[0] = new DBLDSWrapperNatSqlResult
            (td, lds, DBLDSWrapperNatSqlResult.SQL_11_MODE, false, true); //don't use global restriction

        td.setResult(resultlist[0]);
        //move to the first record once and reset the result
        if (resultlist[0].next()) {
            resultlist[0].reset();
        };

        //2nd query: orders starting before and ending after the start,
        //state -40 or later, on the given device
        prop = new Properties();
        // Second query: orders that start at or before start and end after it, i.e. ones already
        // running when the interval begins.
        query = "(-";                          
        query = query + start;
        query = query + ")()()";
        prop.setProperty("0ZSS", query);
        query = "(" + start1;
        query = query + "-";
        query = query + ")()()";
        prop.setProperty("0ZSE", query);
        prop.setProperty("0ZST", "-40:");
        if (devID != null) {
        
            prop.setProperty("0EDI", devID );
        }
        if (chkID != null) {
	   
            prop.setProperty("0ZID", "!"+chkID);
        }
	
	// tp is shared with the first result, so the new filters are set only after resultlist[0] has
	// been created and positioned.
	tp.setFilters(prop);
        resultlist[1] = new DBLDSWrapperNatSqlResult
            (td, lds, DBLDSWrapperNatSqlResult.SQL_11_MODE, false, true); //don't use global restriction
	
	// The field manager for the order table is put on td only after both queries exist, and the
	// merged result is built from it.
	fm = new IMFieldManager();
	fm.setTableName(orderTbl);
	td.setFieldManager(fm);
	
	IMMergeResult result = new IMMergeResult(resultlist, td.getFieldManager(),
                                                 tp,
                                                 uniqueFields);
	
        
	return  result;
        
    }//end of checkCollision
    
    /**
     * unschedule an order this version is used for scheduled items
     */
    public static boolean unScheduleOrder(IMSession session,
                                          DBLayoutDataSource lds,
                                          String orderTbl, String orderID) {
        // Convenience form used by makeNewBlock for colliding orders: no cancellation reason is
        // stored, and validation warnings are ignored.
        return unScheduleOrder(session, lds, orderTbl, orderID, null, true);
    }

    /**
     * unschedule an order
     */
    public static boolean unScheduleOrder(IMSession session,
                                          DBLayoutDataSource lds, 
                                          String orderTbl, String orderID,
                                          String cancellationReason, 
                                          boolean ignoreWarns) {
        // Returns true only when validation passed and saving and logging finished without any
        // Throwable.
        boolean doUpdate = true;
        String updated = SchedulerInterface.calcDayTimeStr(new GregorianCalendar());
        // The old state comes from the lds passed in, so the caller must have loaded that order
        // into it.
        String oldState = 
            lds.getValue(new FieldPointer(orderTbl, "0ZST"));
        String newState = "-80"; // Canceled order
        try {
                // Like schedule, the change goes through a fresh schOrder entry loaded from the
                // database, and the session request gets display and warning properties set on it.
                String schemaName = "schOrder";
                DBLayoutDataSource dbLDS = 
                    DBLayoutFactory.getDefaultDBLDS(session, schemaName);
                DBLDSEntry entry = new DBLDSEntry(dbLDS);
                dbLDS.setEntry(entry);
                entry.initFromDB(orderID);
                
                //put everything on a text form:
                session.imRequest.setProperty("cDisplayType", "TextOnly");

                // ignore validation warnings if requested
                if (ignoreWarns)
                    session.imRequest.setProperty("cIgnoreWarns", "true");

                //apply changes on rootRecord...
                DBLDSRecord rr = entry.getRootRecord();
                
                // A -35 order keeps its state and has both 0ZSS and 0ZSE set to "_".
                // makeLogFieldsFromOrder skips "_" values, so its log row carries no start or end.
                // Any other state is set to -80.
                if ("-35".equals(oldState)) {
                    newState = "-35";
                    rr.setValue("0ZST", "-35");
                    rr.setValue("0ZSS", "_"); // Start Seconds
                    rr.setValue("0ZSE", "_"); // End Seconds
                } else {
                    rr.setValue("0ZST", "-80"); // Canceled order
                }
                // A new version stamp, so clients holding the old 0ZVE get NOTCURRENT afterwards.
                rr.setValue("0ZVE", updated);   // Version
                // The literal string "NULL" is written to 0ZDP through setValue, detaching the
                // order from its device-procedure.
                rr.setValue("0ZDP", "NULL");    // Device/Procedure ID

                // An empty or null reason leaves the stored 0ZRC as it was.
                if (cancellationReason != null && !"".equals(cancellationReason))
                    rr.setValue("0ZRC", cancellationReason);

                boolean valid = Validator.doValidation(session, schemaName, dbLDS,
                                                /*childTableName*/null, 
                                                /*childRecord*/null);
                //update db:
                if (valid) {
                    setLastModified(entry, "0ZMT");
                    entry.saveToDB();
                    //log into OrderLog table:
                    Properties pr = new Properties();
                    pr.setProperty("0LAC", "Unschedule");
                    SchedulerInterface. makeLogFieldsFromOrder
                        (session, orderID, pr, cancellationReason);
                    logIntoTable(session, pr);
                    Validator.makeLogs(session, dbLDS, schemaName);
                    // Unlike schedule, there is no block check here. unSchedule deletes blocks
                    // instead of calling this, and makeNewBlock calls it only for non-block
                    // orders.
                    sendOrderMessageToPacsBasedOnState(newState, oldState, orderID, session);
                } else {
                    //there was a validation error
                    doUpdate = false;
                }

        } catch (Throwable t) {
            Helper.DEBUG("UnSchedule", "Exception in validation:" +
                         Helper.toString(t));
            doUpdate = false;
        }

        return doUpdate;
    } // unschedule


    /**
     * unschedule an order
     */
    public static void unSchedule(IMSession session,
                                         String orderID, String version, 
                                  String cancellationReason,
                                         String timeFrom, String timeTo,
                                  boolean ignoreWarns) 
                                    throws java.io.IOException, IMException {
        String orderTbl = IMEnv.getEnv("SCHEDULERORDERTBL");
        String orderIDFld ="0ZID";
        String result="OK";
        
        TableDescriptor td = null;
        TableParams tp        = new TableParams();
       
        tp.setDefaultPage(1);
        tp.setDefaultPageSize(-1);
        td = new TableDescriptor();
        td.setTableParams(tp);
        td.setTablePackage("mellevex.imtables");
        td.setTableProperties(new TableProperties());
        td.setFieldManager(IMBaseFieldManager.DEFAULTFIELDMANAGER);

        // Loads the order without joins; only the version, block flag and existence are read from
        // it.
        DBLayoutDataSource lds = new DBLayoutDataSource
            (session, null, orderTbl, orderIDFld, orderID);
        if ((lds.getRepeatCount( orderTbl))==0) {
            session.out.println("#Result=ERROR");
            session.out.println("#Error=No matching order found");
            sendOrderTable(session, td, tp, timeFrom, timeTo);
            return;
        }

        // check that the order has not been changed in the meantime
        String versionFromDB = 
            lds.getValue(new FieldPointer(orderTbl, "0ZVE"));

        // Same optimistic version check as in schedule. A null 0ZVE in the database skips it.
        if (versionFromDB != null && !versionFromDB.equals(version)) {
            session.out.println("#Result=NOTCURRENT");
            sendOrderTable(session, td, tp, timeFrom, timeTo);
            return;
        }
        boolean block = false;
        String blockFromDB = lds.getValue(new FieldPointer(orderTbl, "0ZBL"));
        if (blockFromDB != null && blockFromDB.equals("yes"))
            block = true;

        boolean doUpdate = true;
 
        // blocks are deleted instead of being unscheduled
        if (block == true) {
            // do block deletion
            Properties pr = new Properties();
            pr.setProperty("0LAC", "Delete");
            // and to distinguish, add an info field
            pr.setProperty("0LIN", "Block deleted");
            // No reason is passed and the action is "Delete", so makeLogFieldsFromOrder falls back
            // to the order's 0ZRC as the reason.
            SchedulerInterface.makeLogFieldsFromOrder(session, orderID, pr);
            SchedulerInterface.logIntoTable(session, pr);
            lds.deleteRecord(orderTbl, orderID);
        } else { // wasn't a block
            // A false return, from a validation failure or a caught Throwable, suppresses the OK
            // line; the table is still sent.
            if (SchedulerInterface.unScheduleOrder( session, lds, orderTbl, 
                                                    orderID, 
                                                    cancellationReason, 
                                                    ignoreWarns) ==false)
                doUpdate = false;
        }
       
        if (doUpdate == true) {
            session.out.println("#Result=" + result);
        } 
        sendOrderTable(session, td, tp, timeFrom, timeTo);
    } // unSchedule

    /** deleteBlocks()
     * delete blocks by group ID
     */
    public static void deleteBlocks (IMSession session)
      throws java.io.IOException, IMException {
        // Reads all its inputs from the raw request parameters. timeFrom and timeTo only set the
        // range of the table sent back.
        String timeFrom = session.request.getParameter("timeFrom");
        String timeTo =session.request.getParameter("timeTo");
        String orderTbl = IMEnv.getEnv("SCHEDULERORDERTBL");
        String orderIDFld ="0ZID";
        TableDescriptor td = null;
        TableParams tp        = new TableParams();
       
        tp.setDefaultPage(1);
        tp.setDefaultPageSize(-1);
        td = new TableDescriptor();
        td.setTableParams(tp);
        td.setTablePackage("mellevex.imtables");
        td.setTableProperties(new TableProperties());
        IMFieldManager fm = new IMFieldManager();
        fm.setTableName(orderTbl);
        td.setFieldManager(fm);
	String groupID = session.request.getParameter("groupID");

	// A missing or empty groupID ends the request with an error and the current table, and nothing
	// is deleted.
	if (groupID == null || "".equals(groupID)) {
	     session.out.println("#Result=Error");
	     session.out.println("#Error=groupID not found in deleteblocks");
	     SchedulerInterface.sendOrderTable(session, td, tp, timeFrom, timeTo);
	     return;
	}
	String deleteFrom = session.request.getParameter("deleteFrom");
	String deleteTo = session.request.getParameter("deleteTo");

        Properties props = new Properties();
        // A missing deleteFrom or deleteTo leaves that end open. With neither given, the filter is
        // "(-)()()" and covers every start time within the group.
        String query = "(";

        if (deleteFrom != null) {
            query = query + deleteFrom;
        }
        query = query + "-";
        if (deleteTo != null) {
            query = query + deleteTo;
        }
        query = query + ")()()";
        Helper.DEBUG("deleteblocks.jsp", "Query:" + query);
        props.setProperty("0ZSS", query);

	// The group id is used as both range bounds, so only that exact group matches, e.g.
	// "(G-G)()()".
	query = "(" + groupID + "-" + groupID + ")()()";
        Helper.DEBUG("deleteblocks.jsp", "GroupQuery:" + query);
        props.setProperty("0ZGR", query);
        // The 0ZBL filter limits deletion to block records, so ordinary orders that carry the
        // group id are kept.
        props.setProperty("0ZBL", "yes");

        String[] fields =  {"0ZID"};
        tp.setFilters(props);
        tp.setFields(fields);

	// The query runs through td, whose field manager is bound to the order table and whose params
	// carry the filters and the single 0ZID field.
	SQLResult result = new SQLResult(td);
	
	DBLayoutDataSource lds = new DBLayoutDataSource
	    (session, null, orderTbl, orderIDFld, null);
	String orderID=null;
	while(result.next()) {
	    orderID = result.getValue("0ZID","");
	    // Rows with an empty id are skipped instead of being passed to logging and deleteRecord.
	    if ("".equals(orderID))
		continue;
	    Properties pr = new Properties();
	    pr.setProperty("0LAC", "Delete");
	    // and to distinguish, add an info field
	    pr.setProperty("0LIN", "Block deleted by Group");
	    // Each block is logged before it is deleted, with "Block deleted by Group" to tell it
	    // apart from single-block deletion in unSchedule.
	    SchedulerInterface.makeLogFieldsFromOrder(session, orderID, pr);
	    SchedulerInterface.logIntoTable(session, pr);
	    lds.deleteRecord(orderTbl, orderID);
	}
	
        // OK is reported even when nothing matched. sendTable then replaces the filters and fields
        // on tp for the table pass.
        session.out.println("#Result=OK");
        SchedulerInterface.sendOrderTable(session, td, tp, timeFrom, timeTo);

    } //deleteBlocks



    // calcDayStr(cal),calcTimeStr(cal), calcDayTimeStr(cal): calculates the format 
    // for the database for the given Gregorian calendar
    /** Calculates the day-part of the calendar for the database
     */
    static public String calcDayStr(GregorianCalendar cal) {
        // Day and month are padded to two digits and the month gets +1, since Calendar months
        // start at 0. The year is not padded, so four-digit years give YYYYMMDD, the form
        // getCalendarFromDate reads.
        String dayStr = ""+cal.get(Calendar.DAY_OF_MONTH);
        if (dayStr.length() == 1) {
            dayStr = "0"+dayStr;
        }
        int monthInt = cal.get(Calendar.MONTH)+1;
        String monthStr = ""+monthInt;
        if (monthStr.length() == 1) {
            monthStr = "0"+monthStr;
        }
        String yearStr = ""+cal.get(Calendar.YEAR);
        return yearStr+monthStr+dayStr;
    };

    /** Calculates the time-part of the calendar for the database.
     */
    static public String calcTimeStr(GregorianCalendar cal) {
        // Uses HOUR_OF_DAY, so hours run 00-23. Example: 9:05:07 gives "090507".
        String hourStr = ""+cal.get(Calendar.HOUR_OF_DAY);
        if (hourStr.length() == 1) {
            hourStr = "0"+hourStr;
        }
        String minStr = ""+cal.get(Calendar.MINUTE);
        if (minStr.length() == 1) {
            minStr = "0"+minStr;
        }
        String secStr = ""+cal.get(Calendar.SECOND);
        if (secStr.length() == 1) {
            secStr = "0"+secStr;
        }
        return hourStr+minStr+secStr;
    };


    /** Calculates the day and time part and joins them in one string
     */
    static public String calcDayTimeStr(GregorianCalendar cal) {
        // Produces YYYYMMDD_hhmmss, the form used for version stamps, group ids, log dates and the
        // admin version, and the form getCalendarFromDate parses.
        return calcDayStr(cal)+"_"+calcTimeStr(cal);
    };

    /** Merges two block creation results, keeping the more severe one.
    */
    public static String mergeBlockResults(String current, String incoming) {
	// The ranking is OK < OCCUPIED < HEAVILYOCCUPIED. ("OCCUPIED","OK") gives OCCUPIED,
	// ("OK","OCCUPIED") gives OCCUPIED and ("OCCUPIED","HEAVILYOCCUPIED") gives HEAVILYOCCUPIED,
	// so argument order does not matter for these three. current must not be null.
	if (current.equals("HEAVILYOCCUPIED") ||
	    (current.equals("OCCUPIED") && incoming.equals("OK"))) {
	    return current;
	} else {
	    return incoming;
	}
    };
    

    /**
     * The block mode decides how the dates and times are read. "once" uses blockStartTime and
     * blockEndTime as full date-times. The repeating modes take dates from blockStartDate and
     * blockEndDate and times from characters 9-14 of the time arguments. Each block's result is
     * merged, and the table is sent at the end.
     */
    public static void createBlock (IMSession session,
				    String devproc,
				    String blockMode, String blockStartTime,
				    String blockEndTime, String blockStartDate, 
				    String blockEndDate, boolean removeOther, boolean internalUnSchedule, 
				    String message, String timeFrom, String timeTo)
        throws java.io.IOException, IMException {

        // group identifier for this block
        // should be unique for all blocks created in this session
        String groupID = null;
        String result = null;
 
	String blockStart;
	String blockEnd;

        TableDescriptor td = null;
        TableParams tp        = new TableParams();
       
        tp.setDefaultPage(1);
        tp.setDefaultPageSize(-1);

        td = new TableDescriptor();
        td.setTableParams(tp);
        td.setTablePackage("mellevex.imtables");
        td.setTableProperties(new TableProperties());
        td.setFieldManager(IMBaseFieldManager.DEFAULTFIELDMANAGER);

        // All blocks created by one call share this time-stamp group id, which deleteBlocks uses
        // to remove them together.
        groupID = SchedulerInterface.calcDayTimeStr(new GregorianCalendar());

	// Mode names are compared case-sensitively, and a null blockMode throws here.
	if (blockMode.equals("once")) {
	    result = makeNewBlock(session, td, tp, devproc,
				  blockStartTime, blockEndTime, removeOther,
				  internalUnSchedule, message, timeFrom,
				  timeTo, groupID);
            session.out.println("#Result=" + result);
	} else if (blockMode.equals("daily")) {
	    // Starts from OK so mergeBlockResults can only raise the reported result.
	    result = "OK";
            
            // split date into month, day, year
            int year  = Integer.parseInt(blockStartDate.substring(0,4));
            int month = Integer.parseInt(blockStartDate.substring(4,6))-1;
            int day   = Integer.parseInt(blockStartDate.substring(6,8));
            GregorianCalendar startDate = 
                new GregorianCalendar(year, month, day);
            year = Integer.parseInt(blockEndDate.substring(0,4));
            month= Integer.parseInt(blockEndDate.substring(4,6))-1;
            day  = Integer.parseInt(blockEndDate.substring(6,8));
            GregorianCalendar endDate = new GregorianCalendar(year, month, day);
          
            // The loop includes endDate: a range where both dates are the same day creates exactly
            // one block.
            while (!startDate.after(endDate)) {
                //take the time part of start and end time and combine it
                //with the current day
                String shortstart = blockStartTime.substring(9, 15);
                String shortend = blockEndTime.substring(9, 15);
		int start = Integer.parseInt(shortstart);
		int end = Integer.parseInt(shortend);
                String dayOut = SchedulerInterface.calcDayStr(startDate);
                blockStart = dayOut + "_" + shortstart;
                blockEnd = "";
                // When the end time is later than the start, the block ends on the same day.
                // Example: start "080000", end "120000" gives DAY_080000 to DAY_120000.
                if (end > start) {
                    blockEnd = dayOut + "_" + shortend;
                }
                //go to the next day 
                startDate.add(Calendar.DATE, 1);
                //a block not ending after its start time ends on the next day
                if (end <= start) {
                    dayOut = SchedulerInterface.calcDayStr(startDate);
                    blockEnd = dayOut + "_" + shortend;
                }
		result = mergeBlockResults(makeNewBlock(session, td, tp, devproc, blockStart,
				      blockEnd, 
				      removeOther, internalUnSchedule, message,
				      timeFrom, timeTo, groupID), result);
		}//while
	    session.out.println("#Result=" + result);
	} else if (blockMode.equals("weekly") || blockMode.equals("biweekly")) {
	    result = "OK";
            
            // split date into month, day, year
            int year  = Integer.parseInt(blockStartDate.substring(0,4));
            int month = Integer.parseInt(blockStartDate.substring(4,6))-1;
            int day   = Integer.parseInt(blockStartDate.substring(6,8));
            GregorianCalendar startDate = new GregorianCalendar(year, month, day);
            year = Integer.parseInt(blockEndDate.substring(0,4));
            month= Integer.parseInt(blockEndDate.substring(4,6))-1;
            day  = Integer.parseInt(blockEndDate.substring(6,8));
            GregorianCalendar endDate = new GregorianCalendar(year, month, day);
            
            // startDate acts as a weekly anchor. Each pass adds startDays, then endDays -
            // startDays, then 7 - endDays (14 for biweekly), so the anchor moves exactly one or
            // two weeks per pass.
            int startDays, endDays;
            
            while (!startDate.after(endDate)) {
                //day offsets of block start and end within the week
                startDays = Integer.parseInt(blockStartTime.substring(6, 8));
                endDays = Integer.parseInt(blockEndTime.substring(6, 8));
                String shortstart = blockStartTime.substring(9, 15);
                String shortend = blockEndTime.substring(9, 15);
		
                // Example with startDays 1 and endDays 2 from anchor D: the block runs from D+1 at
                // shortstart to D+2 at shortend, and the next anchor is D+2+5 = D+7.
                startDate.add(Calendar.DATE, startDays);
                String dayOut = SchedulerInterface.calcDayStr(startDate);
                blockStart = dayOut + "_" + shortstart;
                startDate.add(Calendar.DATE, endDays - startDays);
                dayOut = SchedulerInterface.calcDayStr(startDate);
                blockEnd = dayOut + "_" + shortend;
                // The check uses the block's end day, so a block whose start is in range but whose
                // end falls after endDate is not created.
                if (!startDate.after(endDate)) {
                    result = mergeBlockResults(makeNewBlock(session, td, tp, devproc, 
                                          blockStart,
                                          blockEnd, removeOther,
                                          internalUnSchedule, 
					  message, timeFrom, timeTo, groupID), result);
                }

                if (blockMode.equals("weekly")) {
                    startDate.add(Calendar.DATE, 7 - endDays);
                } else {  // a biweekly
                    startDate.add(Calendar.DATE, 14 - endDays);
                }
            } //while end
        
            session.out.println("#Result=" + result);
        } else {
            // An unknown mode changes nothing, but the order table is still sent below.
            session.out.println("#Result=Error");
            session.out.println("#Error=Illegal mode:" + blockMode
                                + " (legal modes are 'once', 'daily', 'weekly', 'biweekly')");
        }
        
        sendOrderTable(session, td, tp, timeFrom, timeTo);
    } // createBlock


    /**
     * The key is a new String array each time, and arrays use identity for hashing. A second call
     * for the same column therefore adds another entry instead of replacing the first. The stored
     * value has an empty first element and the value second.
     */
    public static void setColumn(Map<String[], String[]> h, String table, 
                                 String linkID, String column, String value) {
        h.put(new String[] {table, linkID, column}, new String[] {"", value});
    }

    public static String makeNewBlock(IMSession session,
                               TableDescriptor td, TableParams tp,
                               String devproc, String blockStart,
                               String blockEnd, boolean removeOther, 
                               boolean internalUnSchedule, 
			       String message, String timeFrom, String timeTo, 
			       String groupID)
        throws java.io.IOException, IMException {

        // Returns OK, OCCUPIED or HEAVILYOCCUPIED. A block is saved only when canDoBlock is still
        // true after all collisions have been examined.
        String orderTbl = IMEnv.getEnv("SCHEDULERORDERTBL");
        String orderIDFld ="0ZID";
        String result="OK";
        boolean canDoBlock = true;

        DBLayoutDataSource lds; 
              
        // Reads the device and procedure of the chosen device-procedure row. The device id limits
        // the collision check and the procedure id goes into 0ZRI of the new block.
        lds = new DBLayoutDataSource(session, null, 
                                     IMEnv.getEnv("SCHEDULERDEVPROCTBL"), "0EID", devproc);
        //get the device id from devproc record
        String devID = lds.getValue("0EDI");
        //get the procedure id from devproc record
        String procID = lds.getValue("0EPI");
        // No order is excluded from the check, since the block does not exist yet.
        IMMergeResult collMergeResult  =
            checkCollision(session, devID, null,
			   td, tp, orderTbl, blockStart, blockEnd);
        if (collMergeResult.getRowNum() != 0) {
            while (collMergeResult.next()) {
                boolean block = false; 
                String blockFromDB = collMergeResult.getValue("0ZBL", "");
                if (blockFromDB != null && blockFromDB.equals("yes"))
                    block = true;
                // Colliding blocks are ignored, so blocks may overlap other blocks. Only real
                // orders affect the result.
                if (block == false) {
                    // The first order collision raises OK to OCCUPIED. After HEAVILYOCCUPIED has
                    // been set, later collisions leave it there.
                    if (result.equals("OK" ))//first round
                        result = "OCCUPIED"; //order-order collision
                    // The state is parsed as an integer, so a collision row without a numeric 0ZST
                    // throws NumberFormatException out of makeNewBlock.
                    if ( Integer.parseInt(collMergeResult.getValue("0ZST")) >= -30) {
                        // orders with state -30 or later are never overwritten
                        result = "HEAVILYOCCUPIED";
                        canDoBlock = false;
                        continue;
                    }
                    // unschedule the colliding order if requested,
                    // otherwise do not create the block
                    if (removeOther == true) {
                        if (internalUnSchedule == true) {
                            String key = 
                                collMergeResult.getValue("0ZID");
                            if (key != null) {
                                // lds is reassigned here. The device-procedure data source is no
                                // longer needed because devID and procID were already read.
                                lds = new DBLayoutDataSource
                                    (session, null, orderTbl, orderIDFld, key);
                                SchedulerInterface.unScheduleOrder
                                    (session, lds, orderTbl, key);
                            }
			}// if (internalUnSchedule == true) {
                    } else { // if (removeOther == true) {
			// leave other scheduled orders alone
			canDoBlock = false;
		    }
		} //if (block == false) 
	    } //while (collMergeResult.next())
	} //if (collMergeResult.getRowNum()

       
        if (canDoBlock ==true) {

            //Add a new Block
            lds =  new DBLayoutDataSource(session, null, orderTbl, orderIDFld, null);
            DBLDSEntry entry = new DBLDSEntry(lds);
            lds.setEntry(entry);
            DBLDSRecord root = entry.addRecord(lds.getTable(), null);
           		
            root.setValue("0ZSS", blockStart);
            root.setValue("0ZSE", blockEnd);
            root.setValue("0ZST", "-40");
            root.setValue("0ZDP", devproc);
            root.setValue("0ZRI", procID);
            root.setValue("0ZBL", "yes");
            // Gets a version stamp like any order, so later schedule or unSchedule calls on the
            // block go through the same version check.
            root.setValue("0ZVE", SchedulerInterface.calcDayTimeStr(new GregorianCalendar()));
            root.setValue("0ZNO", message);
	    root.setValue("0ZGR", groupID); //groupID
		
            try {
                setLastModified(entry, "0ZMT");
                entry.saveToDB();
            } catch (Throwable t) {
                // Save errors are wrapped and thrown, which aborts createBlock before any
                // '#Result' line or table is sent.
                throw new RuntimeException(Helper.throwable2String(t));
            }

            //log into OrderLog table:
            String rowID = root.m_srowID;
		
            Properties pr = new Properties();
            pr.setProperty("0LAC", "Create");
            pr.setProperty("0LIN", "Block created");
            // If the saved record has no row id, the log row is written with only the action,
            // info, date and user fields.
            if (rowID != null) {
                SchedulerInterface.makeLogFieldsFromOrder(session, rowID, pr);
            } else {
                Helper.DEBUG("CreateNewBlock", "getIDFieldVal=null!!!");
            }
            SchedulerInterface.logIntoTable(session, pr);
	} //if
	    
        // The result is returned whether or not a block was created. HEAVILYOCCUPIED always means
        // no block was saved.
        return result;
    } //make NewBlock


    /**
     * Creates an order record
     */
    public static void createOrder(IMSession session, String p_state, String p_start,
				   String p_end, String p_patientID, String p_version,
				   String p_devproc)
        throws java.io.IOException {
        String orderTbl = IMEnv.getEnv("SCHEDULERORDERTBL");
        String orderIDFld ="0ZID";
	DBLayoutDataSource lds;
	
	HashMap<String[], String[]> hash = new HashMap<String[], String[]>();
	
	lds = new DBLayoutDataSource(session, null, orderTbl, orderIDFld, null);
	
	// Defaults the state to -80. The other columns are set only when their argument is not null,
	// so they keep their database defaults otherwise.
	if (p_state == null) 
	    p_state = "-80";
	setColumn(hash, orderTbl, "", "0ZST", p_state);
	if (p_start != null)
	    setColumn(hash, orderTbl, "", "0ZSS", p_start);
	if (p_end != null)
	    setColumn(hash, orderTbl, "", "0ZSE", p_end);
	if (p_patientID != null)
	    setColumn(hash, orderTbl, "", "0ZPI", p_patientID);
	if (p_version != null) 
	    setColumn(hash, orderTbl, "", "0ZVE", p_version);
	if (p_devproc != null) 
	    setColumn(hash, orderTbl, "", "0ZDP", p_devproc);
	// Writes the row through applyFormData and prints a plain status line instead of the '#Result'
	// protocol. No log row is written and no PACS message is sent.
	if (lds.applyFormData(hash)) {
	    session.out.println("Order created");	  
	} else {
	    session.out.println("Error!");	   
	}//end else
    }//end of createorder method
    
    
    /**
     * This overload and the three below only fill in null for the data source, reason or state and
     * forward to the full version.
     */
    public static void makeLogFieldsFromOrder(IMSession session, String id, Properties pr) {
        makeLogFieldsFromOrder(session, id, pr, null, null, null);
    }
    
    public static void makeLogFieldsFromOrder(IMSession session, String id, Properties pr, String reason, String state) {
        makeLogFieldsFromOrder(session, id, pr, null, reason, state);
    }
    
    public static void makeLogFieldsFromOrder(IMSession session, String id, Properties pr,
					      DBLayoutDataSource lds) {
        makeLogFieldsFromOrder(session, id, pr, lds, null, null);
    }
    
    public static void makeLogFieldsFromOrder(IMSession session, String id, Properties pr,
        String reason) {
        makeLogFieldsFromOrder(session, id, pr, null, reason, null);
    }
    

    public static void makeLogFieldsFromOrder(IMSession session, String id, Properties pr,
					      DBLayoutDataSource lds, String reason, String state) {
        String ordTbl = IMEnv.getEnv("SCHEDULERORDERTBL");
        String devProcTbl = IMEnv.getEnv("SCHEDULERDEVPROCTBL");
        String devTbl = IMEnv.getEnv("SCHEDULERDEVICETBL");
        
        // A data source passed in must already point at the order and join the device-procedure
        // and device tables, because 0DFA and 0EDI are read through it. When it is null, one is
        // built here with those joins.
        DBLayoutDataSource orderLds = lds;
        if (orderLds == null) {
            orderLds = new DBLayoutDataSource(session, null, ordTbl, "0ZID", id); 
            orderLds.addJoinTable(ordTbl, devProcTbl, "0ZDP");
            orderLds.addJoinTable(devProcTbl, devTbl, "0EDI");
        }
	
        if (id != null) 
            pr.setProperty("0LOI", id);
        String temp;
        // "_" is the placeholder unScheduleOrder writes for -35 orders, so such a start or end is
        // not copied into the log.
        if ((temp = orderLds.getValue(new FieldPointer(ordTbl, "0ZSS")))!= null) {
            if (!"_".equals(temp))
                pr.setProperty("0LSS", temp);
        }
        if ((temp = orderLds.getValue(new FieldPointer(ordTbl, "0ZSE")))!= null) {
            if (!"_".equals(temp))
                pr.setProperty("0LSE", temp);
        }
       	
        // An explicit state takes priority over the stored one. orderChangeState uses this to log
        // the incoming state before the update is written.
        if (state != null) {
            pr.setProperty("0LST", state);
        } else if ((temp = orderLds.getValue(new FieldPointer(ordTbl, "0ZST")))!= null) {
            pr.setProperty("0LST", temp);
        }
        // With no explicit reason, the source depends on the 0LAC action already in pr: Cancel
        // reads 0ZRF, Create reads 0ZRO, PassWarning reads none, and every other action reads
        // 0ZRC. pr must be filled with its action before this call.
        if (reason == null) {    
            if ("Cancel".equals(pr.getProperty("0LAC"))) {
                reason = orderLds.getValue(new FieldPointer(ordTbl, "0ZRF"));
            } else if ("Create".equals(pr.getProperty("0LAC"))) {
                reason = orderLds.getValue(new FieldPointer(ordTbl, "0ZRO"));
            } else if ("PassWarning".equals(pr.getProperty("0LAC"))) {
            } else { // (delete, schedule, arrive, complete, ...)
                reason = orderLds.getValue(new FieldPointer(ordTbl, "0ZRC"));
            }
        }
        if (reason != null) {
            pr.setProperty("0LRE", reason);
        }
        if ((temp = orderLds.getValue(new FieldPointer(ordTbl, "0ZPI")))!= null) {
            // The helpers below each set 0LTA to their own label and receive the same lds
            // argument, which may be null.
            makeLogFieldsFromPatient(session, temp, pr, lds);
        }
        String devProc = orderLds.getValue(new FieldPointer(ordTbl, "0ZDP"));
        if (devProc != null) {
            pr.setProperty("0LDP", devProc);
        }
        if ((temp = orderLds.getValue(new FieldPointer(ordTbl, "0ZRI")))!= null) {
            makeLogFieldsFromProcedure(session, temp, pr, lds);
        }
        // Facility and device fields are added only when the order has a device-procedure, since
        // both come through that join.
        if (devProc != null) {
            if ((temp = orderLds.getValue(new FieldPointer(devTbl, "0DFA")))!= null) {
                makeLogFieldsFromFacility(session, temp, pr, lds);
            }
            
            if ((temp = orderLds.getValue(new FieldPointer(devProcTbl, "0EDI")))!= null) {
                makeLogFieldsFromDevice(session, temp, pr, lds);
            }
        }
        // Has to come last: every helper called above sets 0LTA, and this call makes "Order" the
        // final value.
        pr.setProperty("0LTA", "Order");
    }
    
    
    
    public static void makeLogFieldsFromPatient(IMSession session, String id, Properties pr) {
        makeLogFieldsFromPatient(session, id, pr, null);
    }
    
    public static void makeLogFieldsFromPatient(IMSession session, String id, Properties pr,
						DBLayoutDataSource lds) {
        // Writes only the label and the patient id; no patient columns are read.
        pr.setProperty("0LTA", "Patient");
        if (id != null) {
            pr.setProperty("0LPI", id);
            Helper.DEBUG("logtest","patientID: " + id); 
        }       
    }
    
    
    public static void makeLogFieldsFromFacility(IMSession session, String id, Properties pr) {
        makeLogFieldsFromFacility(session, id, pr, null);
    }
    
    public static void makeLogFieldsFromFacility(IMSession session, String id, Properties pr,
						 DBLayoutDataSource lds) {
        // Writes the "Facility" label and, if present, the facility id into 0LFA.
        pr.setProperty("0LTA", "Facility");
        if (id != null)
            pr.setProperty("0LFA", id);
    }
    
    
    public static void makeLogFieldsFromProcedure(IMSession session, String id, Properties pr) {
        makeLogFieldsFromProcedure(session, id, pr, null);
    }
    
    public static void makeLogFieldsFromProcedure(IMSession session, String id, Properties pr,
						  DBLayoutDataSource lds) {
        // Writes the "Procedure" label and, if present, the procedure id into 0LEI.
        pr.setProperty("0LTA", "Procedure");
        if (id != null)
            pr.setProperty("0LEI", id);
    }
    
    
    public static void makeLogFieldsFromInsurer(IMSession session, String id, Properties pr) {
        makeLogFieldsFromInsurer(session, id, pr, null);
    }
    
    public static void makeLogFieldsFromInsurer(IMSession session, String id, Properties pr,
						DBLayoutDataSource lds) {
        // Writes the "Insurance Provider" label and, if present, the id into 0LII.
        pr.setProperty("0LTA", "Insurance Provider");
        if (id != null)
            pr.setProperty("0LII", id);
    }
    
    
    public static void makeLogFieldsFromICD9(IMSession session, String id, Properties pr) {
        makeLogFieldsFromICD9(session, id, pr, null);
    }
    
    public static void makeLogFieldsFromICD9(IMSession session, String id, Properties pr,
					     DBLayoutDataSource lds) {
        // Writes the "ICD9 Code" label and, if present, the id into 0L9I.
        pr.setProperty("0LTA", "ICD9 Code");
        if (id != null)
            pr.setProperty("0L9I", id);
    }
    
    
    public static void makeLogFieldsFromReferrer(IMSession session, String id, Properties pr) {
        makeLogFieldsFromReferrer(session, id, pr, null);
    }
    
    public static void makeLogFieldsFromReferrer(IMSession session, String id, Properties pr,
						 DBLayoutDataSource lds) {
        // Writes the "Referring Physician" label and, if present, the id into 0LRI.
        pr.setProperty("0LTA", "Referring Physician");
        if (id != null)
            pr.setProperty("0LRI", id);
    }
    
    
    public static void makeLogFieldsFromDevice(IMSession session, String id, Properties pr) {
        makeLogFieldsFromDevice(session, id, pr, null);
    }
    
    public static void makeLogFieldsFromDevice(IMSession session, String id, Properties pr,
					       DBLayoutDataSource lds) {
        String devTbl = IMEnv.getEnv("SCHEDULERDEVICETBL");
        
        // Without a data source, the device row is loaded by its 0DID so that its facility can be
        // looked up. When called from makeLogFieldsFromOrder with an order data source, 0DFA is
        // read through that source's device join instead.
        if (lds == null) {
            lds = new DBLayoutDataSource(session, null, devTbl, "0DID", id); 
        }
        if (id != null) 
            pr.setProperty("0LDI", id);
        String temp;
        if ((temp = lds.getValue(new FieldPointer(devTbl, "0DFA")))!= null) {
            makeLogFieldsFromFacility(session, temp, pr, lds);
        }
        // Set after the facility helper so "Device" replaces "Facility" as the label.
        // makeLogFieldsFromOrder later overwrites it with "Order".
        pr.setProperty("0LTA", "Device");
    }
    
    
    
    public static void logIntoTable(IMSession session, Properties prop){
        String tbl = IMEnv.getEnv("SCHEDULERLOGTBL");
        DBLayoutDataSource lds = new DBLayoutDataSource(session, null, tbl, "0LID", null);
        HashMap<String[], String[]> hash = new HashMap<String[], String[]>();       
        // fill the Map with value that have to be inserted in the db
        for (Enumeration names = prop.propertyNames(); names.hasMoreElements(); ) {
            String key = (String) names.nextElement();
            String value = prop.getProperty(key);
            if (value != null) setColumn(hash, tbl, "", key, value);            
        } 
	     	
        //do not forget to set date, and user
        setColumn(hash, tbl, "", "0LED", SchedulerInterface.calcDayTimeStr(new GregorianCalendar()));
        if (session != null) {
            setColumn(hash, tbl, "", "0LUI", session.getProfileUser());
        } else {
            setColumn(hash, tbl, "", "0LUI", "PACS");
        }
        lds.applyFormData(hash);
    }
    /**
     * Joins the order to patient, device-procedure, device, facility, procedure, referrer, insurer
     * and ICD9 tables, so sendOrderMessageToPacs can read all message fields through one data
     * source.
     */
    public static void joinAll(DBLayoutDataSource lds) {
        String ordTbl = IMEnv.getEnv("SCHEDULERORDERTBL");
        String patTbl = IMEnv.getEnv("SCHEDULERPATIENTTBL");
        String devProcTbl = IMEnv.getEnv("SCHEDULERDEVPROCTBL");
        String devTbl = IMEnv.getEnv("SCHEDULERDEVICETBL");
        String procTbl = IMEnv.getEnv("SCHEDULERPROCEDURETBL");
        String facTbl = IMEnv.getEnv("SCHEDULERFACILITYTBL");
        String refOrdTbl = IMEnv.getEnv("SCHEDULERORDERREFERRERTBL");
        String refTbl = IMEnv.getEnv("SCHEDULERREFERRERTBL");
        String patInsTbl = IMEnv.getEnv("SCHEDULERPATIENTINSURERTBL");
        String insTbl = IMEnv.getEnv("SCHEDULERINSURERTBL");
        String insOrdTbl = IMEnv.getEnv("SCHEDULERORDERINSURERTBL");
        String instTbl = IMEnv.getEnv("SCHEDULERINTERTBL");
        String icd9Tbl = IMEnv.getEnv("SCHEDULERICD9TBL");
        lds.addJoinTable(ordTbl, patTbl, "0PAI");
        lds.addJoinTable(ordTbl, devProcTbl, "0EID");
        lds.addJoinTable(devProcTbl, devTbl, "0DID");
        lds.addJoinTable(ordTbl, procTbl, "0HID");
        lds.addJoinTable(devTbl, facTbl, "0FID");
        lds.addJoinTable(ordTbl, refOrdTbl, "0YID");
        lds.addJoinTable(refOrdTbl, refTbl, "0XID");
        lds.addJoinTable(patTbl, patInsTbl, "0BID");
        lds.addJoinTable(ordTbl, insOrdTbl, "0QID");
        lds.addJoinTable(insOrdTbl, insTbl, "0IID");
        lds.addJoinTable(procTbl, instTbl, "0RID");
        lds.addJoinTable(ordTbl, icd9Tbl, "09ID");
    }


    /**
     * Sets the reason column of the order table in the given map.
     * @param lds data source
     * @param hash map with pairs of table-column names and corresponding 
     * values.
     * @param reason the reason to be stored
     * @param id the link id.
     */
    public static void appendReason(DBLayoutDataSource lds, Map<String[], String[]> hash, 
				    String reason, String id) {
        // Adds a 0ZRC entry for the given link id to the caller's map. Nothing is written until
        // the caller applies the map.
        String tbl = IMEnv.getEnv("SCHEDULERORDERTBL");

        setColumn(hash, tbl, id, "0ZRC", reason);
    
    } //appendreason

    public static boolean orderChangeState(String orderID, String state, 
                                           String reserved,
                                           String studyDate, String studyTime, String reportDate,
                                           String reportTime, String approvalDate, 
                                           String approvalTime) {
        // Null id or state returns false without touching the database.
        if (orderID == null || state == null) {
            return false;
        }
        try {
	    boolean rval = false;
            String orderTbl = IMEnv.getEnv("SCHEDULERORDERTBL");
            String pkfld = IMBaseFieldManager.staticGetDbName("0ZID");
            String statefld = IMBaseFieldManager.staticGetDbName("0ZST");
            String overriddenstatefld = IMBaseFieldManager.staticGetDbName("0ZCS");
            // Each matching row is logged and then updated in turn. The method returns true if any
            // update changed a row, or if a -20 was held back by the override below.
            PreparedStatement st = IMEnv.getDB().prepareStatement("select * from " + orderTbl
                                          + " where " + pkfld + " = ?");
            st.setString(1, orderID);
            ResultSet r = st.executeQuery();
	    
            String newState = state;
            while (r.next()) {
                 
                Properties pr = new Properties();
                pr.setProperty("0LAC", "PACSStateChange");
                // The log is written with the incoming state before the override rules run, so the
                // first log row shows what PACS sent.
                makeLogFieldsFromOrder(null, orderID, pr, null, newState);
                logIntoTable(null, pr);
                
                //keep an overridden state of 5
                if (newState.equals("-20") || newState.equals("-5") || 
                    newState.equals("0")) {
                    String oldPacsState = r.getString(statefld);
                    String oldState = r.getString(overriddenstatefld);
                    // The override applies only when both the stored state and 0ZCS are not null
                    // and 0ZCS is "5". Then an incoming -20 is logged as an override and not
                    // written, while an incoming -5 or 0 is written as 5. Example: state "-5" with
                    // 0ZCS "5" stores 5.
                    if (oldState != null && oldPacsState != null) { 
                        if (newState.equals("-20")) {
                            if (oldState.equals("5")) {
                                rval = true;
                                pr.setProperty("0LAC", "PACSStateChangeOverride");
                                makeLogFieldsFromOrder(null, orderID, pr);
                                logIntoTable(null, pr);
                                continue;
                            }
                        } else { // state is -5 or 0
                            if (oldState.equals("5")) {
                                newState = "5";
                                pr.setProperty("0LAC", "PACSStateChangeOverride");
                                makeLogFieldsFromOrder(null, orderID, pr, null, newState);
                                logIntoTable(null, pr);
                            }
                        }
                    }
                }
                // The SQL text and the parameter list are built in the same order, so the
                // positional setString calls below line up with the optional date and time columns
                // that were added.
                List<String> params = new ArrayList<String>();
                String sqlStr = "update " + orderTbl 
                    + " set " + IMBaseFieldManager.staticGetDbName("0ZST") + " = ?";
                params.add(newState);
                if (studyDate != null) {
                    sqlStr += " , ORDERSTUDYDATE=?";
                    params.add(studyDate);
                }
                if (studyTime != null) {
                    sqlStr += " , ORDERSTUDYTIME=?";
                    params.add(studyTime);
                }
                if (reportDate != null) {
                    sqlStr += " , ORDERREPORTDATE=?";
                    params.add(reportDate);
                }
                if (reportTime != null) {
                    sqlStr += " , ORDERREPORTTIME=?";
                    params.add(reportTime);
                }
                if (approvalDate != null) {
                    sqlStr += " , ORDERAPPROVALDATE=?";
                    params.add(approvalDate);
                }
                if (approvalTime != null) {
                    sqlStr += " , ORDERAPPROVALTIME=?";
                    params.add(approvalTime);
                }
                sqlStr += " where " + pkfld + " = ?";
                params.add(orderID);
                PreparedStatement stUpdate = IMEnv.getDB().prepareStatement(sqlStr);
                for (int i = 0; i < params.size(); i++) {
                    stUpdate.setString(i + 1, params.get(i));
                }
                int ret = stUpdate.executeUpdate();
                stUpdate.close();
                if (ret > 0) {
                    rval = true;
                }
            }
	    st.close();
	    return rval;

        } catch (Throwable t) {
            // Every failure, including SQL errors, is rethrown as an unchecked RuntimeException
            // carrying the formatted throwable.
            throw new RuntimeException(Helper.throwable2String(t));
        }
    }//orderChangeState

    //marks order as deleted
    public static boolean orderDelete(String orderID) {
        if (orderID == null) {
            return false;
        }
        try {
	    boolean rval = false;
            String orderTbl = IMEnv.getEnv("SCHEDULERORDERTBL");
            String pkfld = IMBaseFieldManager.staticGetDbName("0ZID");
            PreparedStatement st = IMEnv.getDB().prepareStatement("select * from " + orderTbl
                                          + " where " + pkfld + " = ?");
            st.setString(1, orderID);
            ResultSet r = st.executeQuery();
            // A soft delete: the row stays and its '<table>_D' column is set to 'yes', the flag
            // getNoDeletedWhereClause filters on.
            String deletedfld = orderTbl + "_D";
            PreparedStatement stUpdate = IMEnv.getDB().prepareStatement("update " + orderTbl
                                          + " set " + deletedfld + "='yes' where " + pkfld + " = ?");
            stUpdate.setString(1, orderID);
	    
            // The update is prepared once and run for each matching row, after that row's
            // "PACSDelete" log has been written with the order data still in place.
            while (r.next()) {
                 
                Properties pr = new Properties();
                pr.setProperty("0LAC", "PACSDelete");
                makeLogFieldsFromOrder(null, orderID, pr);
                logIntoTable(null, pr);
                int ret = stUpdate.executeUpdate(); 
                if (ret > 0) {
                    rval = true;
                }
            }
	    st.close();
	    stUpdate.close();
	    return rval;

        } catch (Throwable t) {
            throw new RuntimeException(Helper.throwable2String(t));
        }
    }//orderDelete

    /**
     * Orders are looked up by 0ZAN rather than by id, and a message with id 1 is sent for each
     * match. session goes on to sendOrderMessageToPacs, which calls getProfileUser on it when
     * importing.
     */
    public static boolean sendOrderIfExists(String accessionNumber, IMSession session) {
        if (accessionNumber == null) {
            return false;
        }
        try {
	    boolean rval = false;
            String orderTbl = IMEnv.getEnv("SCHEDULERORDERTBL");
            String accnfld = IMBaseFieldManager.staticGetDbName("0ZAN");
            String pkfld = IMBaseFieldManager.staticGetDbName("0ZID");
            PreparedStatement st = IMEnv.getDB().prepareStatement("select * from " + orderTbl
                                          + " where " + accnfld + " = ?");
            st.setString(1, accessionNumber);
            ResultSet r = st.executeQuery();
	    while (r.next()) {
                String orderID = r.getString(pkfld);
                if (orderID != null) {
                    sendOrderMessageToPacs(1, orderID, session);
                    rval = true;
                }
            }
            st.close();
            return rval;
	    
        } catch (Throwable t) {
            throw new RuntimeException(Helper.throwable2String(t));
        }
    }//sendOrderIfExists

    /** Returns the non-null values of a column, separated by ";".
     */
    public static String getAllValues(DBLayoutDataSource lds, String tbl, String colid ){
        // Null entries are skipped, but empty strings still add a separator. {"A", null, "B"}
        // gives "A;B", while {"A", "", "B"} gives "A;;B".
        String rval = "";
        String[] tmp = lds.getAllValues(new FieldPointer(tbl, colid));
        for (int i = 0; i < tmp.length; i++) {
            String item = tmp[i];
            if (item == null) {
                continue;
            }
            if (!"".equals(rval)) {
                rval += ";";
            }
            rval += item;
        }
        return rval;
    } //getAllValues


    // the accession number is read from the order
    public static void sendOrderMessageToPacs(int messageID, String orderID, IMSession session) { 
        // Passing null makes the accession number come from the order's 0ZAN.
        sendOrderMessageToPacs( messageID, orderID, session, null );
    }

    public static void sendOrderMessageToPacs(int messageID, String orderID, IMSession session, String accessionNumber) { 
        // info is filled step by step and passed to OrderImport.importOrder once per procedure.
        // The same object is reused, so a key set in an earlier iteration stays in it unless a
        // later one overwrites it.
        Properties info = new Properties();
        DBLayoutDataSource lds  = new DBLayoutDataSource
            (session, null, IMEnv.getEnv("SCHEDULERORDERTBL"), "0ZID", orderID);
        joinAll(lds);
        
        String orderTbl = IMEnv.getEnv("SCHEDULERORDERTBL");
        String patTbl = IMEnv.getEnv("SCHEDULERPATIENTTBL");
        String refTbl = IMEnv.getEnv("SCHEDULERREFERRERTBL");
        String devTbl = IMEnv.getEnv("SCHEDULERDEVICETBL");
        String procTbl = IMEnv.getEnv("SCHEDULERPROCEDURETBL");
        String combProc = IMEnv.getEnv("SCHEDULERCOMBPROCTBL");
        // Adds the combined-procedure table to the joins from joinAll, so every 0CPC value of the
        // order's procedure can be read.
        lds.addJoinTable(procTbl, combProc, "0CID");
        String tmp;
        
        //0ZAN
        String ACCNID = accessionNumber;
        if( ACCNID == null )
            ACCNID = lds.getValue(new FieldPointer(orderTbl, "0ZAN"));
            
        if (ACCNID != null) {
            info.setProperty("ACCN", ACCNID);
        }
        
        //0ZID
        info.setProperty("SONR", orderID);

        //0ZST
        int operationFlag = messageID;
        tmp = lds.getValue(new FieldPointer(orderTbl, "0ZST"));
        
        // State -35 switches the operation to 3 and sends no STAT; state 5 is sent as -5; any
        // other state is sent as it is.
        if (tmp != null) {
            String status = null;
            if (tmp.equals("-35")) {
                operationFlag = 3;
            } else if (tmp.equals("5")) {
                status = "-5";
            } else {
                status = tmp;
            }
            if (status != null) {
                info.setProperty("STAT", status);
                Helper.DEBUG("sendOrderMessageToPacs", "PACS status:" + status);
            }
        }

        try {
            // With operation 3, only the accession number, order id and per-procedure indexes are
            // sent, one import per combined procedure or a single import with index 0.
            if (operationFlag == 3) { 
                String[] pcpcArray = 
                    lds.getAllValues(new FieldPointer(combProc, "0CPC"));
                
                if (pcpcArray.length > 0) {
                    for (int i=0; i < pcpcArray.length; i++) {
                        info.setProperty("PRID", "" + i);
                        info.setProperty("SPSI", "" + i);
                        Helper.DEBUG("sendOrderMessageToPacs", 
                                     "importOrder called, PRID:" + i);
                        if (OrderImport.importOrder( operationFlag, info, 
                                                session.getProfileUser(), "SCHEDULER") == false) {
                            Helper.DEBUG("sendOrderMessageToPacs", 
                                         "importOrder returns BAD!");
                        }
                    }
                } else {
                    info.setProperty("PRID", "0");
                    info.setProperty("SPSI", "0");
                    if (OrderImport.importOrder( operationFlag, info, 
                                            session.getProfileUser(), "SCHEDULER") == false) {
                        Helper.DEBUG("sendOrderMessageToPacs", 
                                     "importOrder returns BAD!");
                    }
                }
            } else {
                    //0UPI
                    tmp = lds.getValue(new FieldPointer(patTbl, "0UPI"));
        
                    if (tmp != null) {
                        info.setProperty("PAID", tmp);
                    }
            
                    //0NAM
                    tmp = lds.getValue(new FieldPointer(patTbl, "0NAM"));
        
                    if (tmp != null) {
                        info.setProperty("PANM", tmp);
                    }
            
                    //0BDT
                    tmp = lds.getValue(new FieldPointer(patTbl, "0BDT"));
        
                    if (tmp != null) {
                        info.setProperty("PDOB", tmp);
                    }

                    //0SEX
                    tmp = lds.getValue(new FieldPointer(patTbl, "0SEX"));
        
                    if (tmp != null) {
                        info.setProperty("PSEX", tmp);
                    }
  
                    //0PAD
                    tmp = lds.getValue(new FieldPointer(patTbl, "0PAD"));
        
                    if (tmp != null) {
                        info.setProperty("PADD", tmp);
                    }

                    //0PHO
                    tmp = lds.getValue(new FieldPointer(patTbl, "0PHO"));
        
                    if (tmp != null) {
                        info.setProperty("PAPH", tmp);
                    }

                    //PMAL
                    String pmAlStr = "";
                    // Each of these patient columns that holds "yes" adds its UI label to PMAL,
                    // joined with a backslash. Two flagged columns give "LabelA\LabelB"; with none
                    // flagged, PMAL is not set.
                    String[] pmAlColIDs = {"0PAC", "0MET", "0HOC", "0HOB", "0WWM", "0PSU", "0CLA",
                                           "0DIA", "0MMY", "0PIV", "0PGL", "0PAH", "0PKP", "0PIP",
                                           "0PTB", "0PGB", "0PIE"};
                    for (int i = 0; i < pmAlColIDs.length; i++) {
                        String myColID = pmAlColIDs[i];
                        tmp = lds.getValue(new FieldPointer(patTbl, myColID));
                        if ("yes".equals(tmp)) {
                            String longText = IMBaseFieldManager.staticGetUiName(myColID);
                            if (longText != null) {
                                if (!"".equals(pmAlStr)) {
                                    pmAlStr += "\\";//pmAl - DICOM delimiter
                                }
                                pmAlStr += longText;
                            }
                        }
                    }
                    if (!"".equals(pmAlStr)) {
                        info.setProperty("PMAL", pmAlStr);
                    }

                    //PALL
                    String disAlStr = "";
                    // Built the same way as PMAL from the ten 0AL* columns into PALL.
                    String[] disAlColIDs = {"0AL1", "0AL2", "0AL3", "0AL4", "0AL5", "0AL6", "0AL7",
                                            "0AL8", "0AL9", "0AL0"};
                    for (int i = 0; i < disAlColIDs.length; i++) {
                        String myColID = disAlColIDs[i];
                        tmp = lds.getValue(new FieldPointer(patTbl, myColID));
                        if ("yes".equals(tmp)) {
                            String longText = IMBaseFieldManager.staticGetUiName(myColID);
                            if (longText != null) {
                                if (!"".equals(disAlStr)) {
                                    disAlStr += "\\";//disAl - DICOM delimiter
                                }
                                disAlStr += longText;
                            }
                        }
                    }
                    if (!"".equals(disAlStr)) {
                        info.setProperty("PALL", disAlStr);
                    }

                    //PHRF
                    tmp = lds.getValue(new FieldPointer(refTbl, "0XNA"));
        
                    if (tmp != null) {
                        info.setProperty("PHRF", tmp);
                    }            

                    //RPAD
                    tmp = lds.getValue(new FieldPointer(refTbl, "0XOA"));
        
                    if (tmp != null) {
                        info.setProperty("RPAD", tmp);
                    }
                    //RPPH
                    tmp = lds.getValue(new FieldPointer(refTbl, "0XOP"));
                    if (tmp != null) {
                        info.setProperty("RPPH", tmp);
                    }

                    //PSAE
                    tmp = lds.getValue(new FieldPointer(devTbl, "0DAE"));
        
                    if (tmp != null) {
                        info.setProperty("PSAE", tmp);
                    }

                    //0ZSS
                    tmp = lds.getValue(new FieldPointer(orderTbl, "0ZSS"));
        
                    if (tmp != null) {
                        info.setProperty("SCHD", tmp);
                    }

                    //0ZSE
                    tmp = lds.getValue(new FieldPointer(orderTbl, "0ZSE"));
        
                    if (tmp != null) {
                        info.setProperty("SCSD", tmp);
                    }

                    //0ZWF 
                    tmp = lds.getValue(new FieldPointer(orderTbl, "0ZWF"));
                    if (tmp != null) {
                        info.setProperty("WFLG", tmp); 
                    }
                    //0ZLM
                    tmp = lds.getValue(new FieldPointer(orderTbl, "0ZLM"));
                    if (tmp != null) {
                        info.setProperty("PLMD", tmp);
                    }
                    //0ZPR
                    tmp = lds.getValue(new FieldPointer(orderTbl, "0ZPR"));        
                    // 0ZPR "yes" maps to 3, "no" to 1, and anything else, including null, to 4.
                    if ( "yes".equals(tmp) ) {
                        info.setProperty( "PPRE", "3" );
                    } else if ( "no".equals(tmp) ) {
                        info.setProperty( "PPRE", "1" );
                    } else {
                        info.setProperty( "PPRE", "4" );
                    }

                    //0ZRO
                    tmp = lds.getValue(new FieldPointer(orderTbl, "0ZRO"));
                    if (tmp != null){
                        info.setProperty("REAS", tmp);
                    }
                    String studyID = lds.getValue(new FieldPointer(orderTbl, "0ZLA"));
                    String[] pcpcvals = 
                        lds.getAllValues(new FieldPointer(combProc, "0CPC"));
        
                    // One import per combined procedure. Each reads its own procedure row through
                    // a new data source keyed by the 0CPC value, and PRID and SPSI carry the loop
                    // index.
                    if (pcpcvals.length > 0) { 
                        // one message for each combined procedure
                        for (int i=0; i < pcpcvals.length; i++) {
                            String itemID = pcpcvals[i];
                            DBLayoutDataSource prcLDS =  new
                                DBLayoutDataSource
                                (session, null, procTbl, "0HID", itemID);
                            
                            //MODA
                            tmp = prcLDS.getValue
                                (new FieldPointer(procTbl, "0HTY"));
        
                            if (tmp != null) {
                                info.setProperty("MODA", tmp);
                            }
            
                            //CPT4
                            tmp = prcLDS.getValue
                                (new FieldPointer(procTbl, "0HCP"));
        
                            if (tmp != null) {
                                info.setProperty("CPT4", tmp);
                            }
                                
                            //PDSC
                            tmp = prcLDS.getValue
                                (new FieldPointer(procTbl, "0HNA"));
        
                            if (tmp != null) {
                                // The study id is appended as " - " plus 0ZLA unless it is null or
                                // "-". The same text goes into both PDSC and DSCR.
                                if (studyID != null && !"-".equals(studyID)) {
                                    tmp = tmp + " - " + studyID;
                                }
                                info.setProperty("PDSC", tmp);
                                //DSCR
                                info.setProperty("DSCR", tmp);
                            }

                            info.setProperty("PRID", "" + i);
                            info.setProperty("SPSI", "" + i);
                            Helper.DEBUG("sendOrderMessageToPacs", 
                                         "importOrder called, PRID:" + i);
                            if (OrderImport.importOrder
                                ( operationFlag, info, 
                                  session.getProfileUser(), "SCHEDULER") == false) {
                                Helper.DEBUG("sendOrderMessageToPacs", "importOrder returns BAD!");
                            }
                        } //for
                    } else { // no combined procedures: use the order's procedure
            
                        // Without combined procedures, a single import with index 0 uses the
                        // order's own joined procedure and also sends ICD9.
                        info.setProperty("PRID", "0");
                        info.setProperty("SPSI", "0");

                        //MODA
                        tmp = lds.getValue(new FieldPointer(procTbl, "0HTY"));
        
                        if (tmp != null) {
                            info.setProperty("MODA", tmp);
                        }
            
                        //CPT4
                        tmp = lds.getValue(new FieldPointer(procTbl, "0HCP"));
        
                        if (tmp != null) {
                            info.setProperty("CPT4", tmp);
                        }
                                
                        //PDSC
                        tmp = lds.getValue(new FieldPointer(procTbl, "0HNA"));
        
                        if (tmp != null) {
                            if (studyID != null && !"-".equals(studyID)) {
                                tmp = tmp + " - " + studyID;
                            }
                            info.setProperty("PDSC", tmp);
                            //DSCR
                            info.setProperty("DSCR", tmp);
                        }
		    
                        //ICD9
                        tmp = lds.getValue(new FieldPointer(orderTbl, "0ZI9"));
                        if (tmp != null) {
                            info.setProperty("ICD9", tmp);
                        }
		    
                        Helper.DEBUG("sendOrderMessageToPacs", "importOrder called");
                        if (OrderImport.importOrder
                            ( operationFlag, info, 
                              session.getProfileUser(), "SCHEDULER") == false) {
                            Helper.DEBUG("sendOrderMessageToPacs", "importOrder returns BAD!");
                        }
		    	    
                    }
            }
        } catch (IMException e) {
            Helper.DEBUG("sendOrderMessageToPacs", 
                         "EXCEPTION in sendOrderMessageToPacs:" + Helper.throwable2String(e));
        } 
    } //sendOrderMessageToPacs

    public static void setNewAdminVersion(){
        // Called from the static initializer. After a new call, any client still sending the old
        // version is rejected by checkAdminVersion.
        m_adminVersion = calcDayTimeStr(new GregorianCalendar());
    }

    public static String getAdminVersion(){
        return m_adminVersion;
    }

    //----------------------------------------------------
    public static boolean checkAdminVersion(IMSession session)
      throws java.io.IOException {
        String adminVersionFromReceiver = 
            session.request.getParameter("adminVersion");
     	
        // A request without adminVersion is always accepted. A mismatch writes the version needed
        // and returns false, and the caller decides what to do next.
        if (adminVersionFromReceiver == null) {
            return true; // no version sent
        }
        String adminVersion = 
            SchedulerInterface.getAdminVersion();
        if (adminVersion.equals
            (adminVersionFromReceiver)) {
            return true; // the current version 
        }
        session.out.println("#Result=ADMINVERSIONPROBLEM");
        session.out.println("#AdminVersionNeeded=" + adminVersion);
        return false;
    }

    //----------------------------------------------------
    public static void sendServerTime(IMSession session) 
      throws java.io.IOException {
        // Sent in the same YYYYMMDD_hhmmss form as version stamps, so the client can compare it
        // with them directly.
        session.out.println("#Servertime=" +
                            SchedulerInterface.calcDayTimeStr
                            (new GregorianCalendar()));
    }


    //----------------------------------------------------

    public static void sendFormats(IMSession session) 
      throws java.io.IOException {
            // After the OK line, each name-format entry is printed on its own line under its
            // header. The date format comes from IMTypeDA and the time format is fixed.
            session.out.println("#Result=OK");
            String[] strs = IMTypePN.getNameFormat("ListNameFormat");
            session.out.println("#NameListFormat=");
            for (int i = 0; i < strs.length; i++) {
                session.out.println(strs[i]);
            }
            strs = IMTypePN.getNameFormat("DefaultNameFormat");
            session.out.println("#NameCommonFormat=");
            for (int i = 0; i < strs.length; i++) {
                session.out.println(strs[i]);
            }
            session.out.println("#DateFormat=" + IMTypeDA.getFormat());
            session.out.println("#TimeFormat=hh:mm");

        }

    
    public static void sendLists(IMSession session) 
      throws java.io.IOException {
        final String defPrivateList = "default"; 
        final String defPublicList = "default"; 

        String currentPerson = session.getProfileUser();
        int filterType = ListDescriptor.LIST_SCHEDULERORDERSFILTER;
        String preSelList = null;
        ListDescriptor ld = session.imRequest.getListDescriptor();
        Helper.DEBUG("SendLists", "ld: " + ld);
        Helper.DEBUG("SendLists", "request: " + session.imRequest);
        // Chooses which list to mark as selected. A saved list owned by someone else is named
        // "owner/name". In the default state, a list of another owner becomes the current user's
        // name followed by "/default". An unnamed view is marked as "--- Unnamed ---".
        if (ld != null) {
            String ownerID = ld.getListOwner();
            if (ld.isStateSaved()) {
                String shortName = ld.getListName();
                if (shortName != null && ownerID != null) {
                    if (!currentPerson.equals(ownerID)) {
                        preSelList = ownerID + "/" + shortName;
                    } else { // quite simple
                        preSelList = shortName;
                    }
                }
            } else if (ld.isStateDefault()) {
                Helper.DEBUG("SendLists", "default state");
                if (ownerID == null || currentPerson.equals(ownerID)) {
                    preSelList = defPrivateList;
                } else { // default list of another owner
                    preSelList = currentPerson + "/" + defPublicList;
                }
            } else { // (unnamed) view state only
                Helper.DEBUG("SendLists", "unnamed state");
                preSelList = "--- Unnamed ---";
            }
        }
        session.out.print("#Lists=");

        FilenameFilter privateListFilter = 
            new FilenameFilter() {
                // Private lists are ".rec" files in the user's filter directory, excluding
                // "default.rec" and hidden files. The four-character extension is removed and
                // "default" is added once by name.
                public boolean accept(File dir, String name) {
                    return name.endsWith(".rec") &&
                    ! name.equals(defPrivateList + ".rec") &&
                    ! name.startsWith(".");
                }
            };
        ArrayList privateLists = new ArrayList();
        try {
            String privateListDir = IMType.getFilterDirectoryName(filterType, currentPerson);
            // File.list returns null when the directory is missing. The loop then throws into the
            // catch, and "default" is not added in that case.
            String[] files = (new File(privateListDir)).list(privateListFilter);
            for (int i = 0; i < files.length; i++) {
               privateLists.add(files[i].substring(0, files[i].length() - 4));
            }
            privateLists.add(defPrivateList);
        } catch (Throwable t) {
            Helper.DEBUG("SendLists", "Exception(1): " + t.toString());
        }
        FilenameFilter groupListFilter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith(".rec") 
                        && !name.startsWith(".");
                }
            };        
        String abbr = "";
        ArrayList groupLists = new ArrayList();		
        // The user's access group comes from the AGROUP column. Group lists are read from the
        // directory named "#group" and prefixed "#group/" so they differ from private names.
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT AGROUP FROM "
                + IMEnv.getEnv("ACCESSTBL")
                + " WHERE ID=?")) {
            ps.setString(1, currentPerson);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                abbr = "#" + rs.getString("AGROUP");
                String groupListDir = IMType.getFilterDirectoryName(filterType, abbr);
                String[] files = (new File(groupListDir)).list(groupListFilter);
                String abbrP = abbr + "/";
                for (int i = 0; i < files.length; ++i) {
                    groupLists.add(abbrP + files[i].substring(0, files[i].length() - 4));
                }
            }
        } catch (Throwable t) {
            Helper.DEBUG("SendLists", "Exception(2): " + t.toString());
        }
        // add the loaded item to the list if not already found.
        if (preSelList != null
            && ! privateLists.contains(preSelList)
            && ! groupLists.contains(preSelList))
        {
            privateLists.add(preSelList);
        }
        String[] names = Helper.sortCaseInSensitive((String[]) privateLists.toArray(new String[0]));

        // Private names, sorted case-insensitively, come first and group names follow. They are
        // all tab-separated on one line, with a tab between the two groups only when there are
        // group names.
        for (int i = 0; i < names.length; i++) {
            session.out.print(names[i]);
            if (i != names.length - 1) {
                session.out.print("\t");
            }
        }
        names = Helper.sortCaseInSensitive((String[]) groupLists.toArray(new String[0]));
        if (names.length > 0) {
            session.out.print("\t");
        }
        for (int i = 0; i < names.length; i++) {
            session.out.print(names[i]);
            if (i != names.length - 1) {
                session.out.print("\t");
            }
        }
        session.out.print("\n");
        if (preSelList != null) {
            session.out.println("#ListSelected=" + preSelList);
        }	
    } //----------------------------------------------------
    
    public static void putLabel(IMSession session, 
				String op, String subop) 

      throws java.io.IOException {
        // No header is printed for a null or "Print" sub-operation. "View" and "Cancel" appear as
        // they are; sub-operations starting with New, CheckIn or CheckOut get fixed labels;
        // anything else shows "Edit".
        if (subop == null || "Print".equals(subop)) {
            return;
        }
	// Edit:
	String editText = "Edit";
	if (!"View".equals(subop) && !"Cancel".equals(subop)) {
	    if (subop != null && subop.startsWith("New")) {
		editText = "New";
	    } else if (subop != null && subop.startsWith("CheckIn")) {
		editText = "Check In";
	    } else if (subop != null && subop.startsWith("CheckOut")) {
		editText = "Check Out";
	    } 
	} else {
	    editText = subop;
	}

	session.out.println("<table border=\"0\" cellpadding=\"10\" "
			    +"cellspacing=\"0\" width=\"100%\"><tbody><tr><td "
			    +"bgcolor=\"#cccccc\"><font color=\"black\" size=\"4\">"
			    +"&nbsp;&nbsp;"+editText+"&nbsp;"+op+"</font><br></td>"
			    +"</tr></table>");
    }
    
    public static void setValueInDB(DBLayoutDataSource lds, String colid, String value){
        HashMap<String[], String[]> hash = new HashMap<String[], String[]>();       
        // The table is resolved from the colid through the data source, so the colid must belong
        // to a table in its layout.
        String tbl = lds.getTableFor(colid);
        SchedulerInterface.setColumn(hash, tbl, "", colid, value);
        lds.applyFormData(hash);
    }
    /**
     * If it doesn't exist, create the blocking procedure.
     */
    public static void createBlockingProcedure(){
        // Creates one procedure named "Blocking" with 0HBL 'yes' only when none exists yet, so
        // repeated class loads do not add duplicates.
        try {
            Statement st = IMEnv.getDB().createStatement();
            Statement st2 = IMEnv.getDB().createStatement();
            String procTab = IMEnv.getEnv("SCHEDULERPROCEDURETBL");
            String blFld = IMBaseFieldManager.staticGetDbName("0HBL");
            String nameFld = IMBaseFieldManager.staticGetDbName("0HNA");
            boolean exists = false;
            ResultSet r = st.executeQuery("select * from " + procTab +
                                          " where "+blFld+ " = 'yes'");
            if (r.next()) {
                exists = true;
            }
            if (!exists) {
                st2.executeUpdate("insert into " + procTab
                                  +
                                  " ("+blFld+","+nameFld+
                                  ") values('yes','Blocking')");
                            }
            st.close();
            st2.close();
        } catch (Throwable t) {
            Helper.DEBUG("SchedulerInterface.createBlockingProcedure", Helper.toString(t));
            // Rethrown after logging. In the static initializer this skips the remaining setup
            // steps.
            throw new RuntimeException(Helper.throwable2String(t));
        }
    }//createBlockingProcedure

    public static void createBlockingDevProcRecordWhereNeeded(){
        try {
            // Four statements are needed because r and r2 are still being read while other queries
            // run. With JDBC, running another query on the same Statement closes its open
            // ResultSet.
            Statement st = IMEnv.getDB().createStatement();
            Statement st2 = IMEnv.getDB().createStatement();
            Statement st3 = IMEnv.getDB().createStatement();
            Statement st4 = IMEnv.getDB().createStatement();
            String procTab = IMEnv.getEnv("SCHEDULERPROCEDURETBL");
            String blFld = IMBaseFieldManager.staticGetDbName("0HBL");
            String procFld = IMBaseFieldManager.staticGetDbName("0HID");
            String devFld = IMBaseFieldManager.staticGetDbName("0DID");
            String query = "select * from " + procTab +
                " where "+blFld+ " = 'yes'";
            Helper.DEBUG("createBlockingDevProcRecordWhereNeeded","qeury1: " + query);
            ResultSet r = st.executeQuery(query);
            // Only the first blocking procedure found is linked to devices.
            if (r.next()) {
                String blockingProcID = r.getString(procFld);
                if( blockingProcID != null ) {
                    query = "select * from " + IMEnv.getEnv("SCHEDULERDEVICETBL");
                    Helper.DEBUG("createBlockingDevProcRecordWhereNeeded","qeury2: " + query);
                    ResultSet r2 = st2.executeQuery(query);
                    while (r2.next()) {
                        String myDevID = r2.getString(devFld);
                        if( myDevID != null ) {
                            String pidFld = IMBaseFieldManager.staticGetDbName("0EPI");
                            String didFld = IMBaseFieldManager.staticGetDbName("0EDI");
                            String devProcBlFld = IMBaseFieldManager.staticGetDbName("0EBL");
                            String tbl = IMEnv.getEnv("SCHEDULERDEVPROCTBL");
                            query = "select * from " + tbl +
                                " where "+didFld+ "=" + myDevID + " AND "+devProcBlFld+ "='yes'";
                            Helper.DEBUG("createBlockingDevProcRecordWhereNeeded","qeury3: " + query);
                            ResultSet r3 = st3.executeQuery(query);
                            // A device gets a new device-procedure row only if it has none flagged
                            // with 0EBL 'yes'. Running this again adds nothing for devices that
                            // are already covered.
                            if (!r3.next()) {
                                String insert = "insert into " + tbl +
                                " ("+pidFld+","+didFld+","+devProcBlFld+
                                ") values('" + blockingProcID + "','" + myDevID + "','yes')";
                                Helper.DEBUG("createBlockingDevProcRecordWhereNeeded","qeury4: " + insert);
                                st4.executeUpdate( insert );
                            }
                        }
                    }
                }
            }
            st.close();
            st2.close();
            st3.close();
            st4.close();
        } catch (Throwable t) {
            Helper.DEBUG("SchedulerInterface.createBlockingDevProcRecordWhereNeeded", Helper.toString(t));
            throw new RuntimeException(Helper.throwable2String(t));
        }
    }//createBlockingDevProcRecordWhereNeeded


    /**
     * Links the first blocking procedure to one device with bound parameters. It inserts without
     * first checking for an existing flagged row.
     */
    public static void createBlockingDevProcRecord(String deviceId){
        try {
            Statement st = IMEnv.getDB().createStatement();
            String procTab = IMEnv.getEnv("SCHEDULERPROCEDURETBL");
            String blFld = IMBaseFieldManager.staticGetDbName("0HBL");
            String procFld = IMBaseFieldManager.staticGetDbName("0HID");
            ResultSet r = st.executeQuery("select * from " + procTab +
                                          " where "+blFld+ " = 'yes'");
            if (r.next()) {
                String blockingProcID = r.getString(procFld);
                if( blockingProcID != null ) {
                    String tbl = IMEnv.getEnv("SCHEDULERDEVPROCTBL");
                    String pidFld = IMBaseFieldManager.staticGetDbName("0EPI");
                    String didFld = IMBaseFieldManager.staticGetDbName("0EDI");
                    String devProcBlFld = IMBaseFieldManager.staticGetDbName("0EBL");
                    String insert = "insert into " + tbl +
                    " ("+pidFld+","+didFld+","+devProcBlFld+
                    ") values(?,?,'yes')";
                    PreparedStatement st2 = IMEnv.getDB().prepareStatement(insert);
                    st2.setString(1, blockingProcID);
                    st2.setString(2, deviceId);
                    st2.executeUpdate();
                    st2.close();
                }
            }
            st.close();
        } catch (Throwable t) {
            Helper.DEBUG("SchedulerInterface.createBlockingDevProcRecord", Helper.toString(t));
            throw new RuntimeException(Helper.throwable2String(t));
        }
    }//createBlockingDevProcRecord


    public static void sendReasons(IMSession session)
      throws java.io.IOException {
        // Each reason from the 0ZRC list file is followed by a tab, so the line ends with a tab
        // before the newline.
        session.out.print("#Reasons=");
        String colid = "0ZRC";
	Result psds = new ConfigFileResult(colid, colid + ".lst",
						     "", true, false);
        while (psds.next()) {
            String item = psds.getValue(colid);
            if (item != null) {
                session.out.print(item + "\t");
            }
        }
        session.out.println();
    }
    
    /**Check if record is allowed to push to PACS based on its state and the 
     * state configuration file
     * @param state The orders state
     * 
     * @return true if order should be pushed to PACS and false if it should not be pushed to PACS.
     */
    public static boolean checkStatusToPACS(String state) {
        // The stored state is turned into its displayed value before comparing, so
        // SendOrdersToPACS.cfg must list displayed values or "All". The file is read on every
        // call.
        state = IMTypeos.getDisplayedValue(state);
        Result psds =
                new ConfigFileResult("SendOrdersToPACS.cfg", IMEnv.getEnv("SCHEDULER_HOME") + "/cfg", IMEnv.getEnv("SCHEDULER_CONFIG"));
        while (psds.next()) {
           String stateFromPACS = psds.getValue("");
           if ("All".equals(stateFromPACS)) {
               return true;
           }
           if (state.equals(stateFromPACS)) {
               return true;
           }
       }
       return false;
    }
    
    /**Check states and then decide which message to send to the PACS
     * based on state that is stored in STRID format.
     * @param newState New state in STRID format
     * @param oldState Old state in STRID format
     * @param orderID ORDER.ID field
     * @param session IMSession object
     */
    public static void sendOrderMessageToPacsBasedOnState(String newState, 
            String oldState, String orderID,IMSession session) {
       // New of interest and old not sends message 1; old of interest and new not sends 3; both of
       // interest sends 2; neither sends nothing. Each call reads the config file twice.
       boolean newStateIsOfInterestToPACS = checkStatusToPACS(newState);
       boolean oldStateIsOfInterestToPACS = checkStatusToPACS(oldState);
       if (newStateIsOfInterestToPACS && (!oldStateIsOfInterestToPACS)) {
           sendOrderMessageToPacs(1, orderID, session);
       } else if (!newStateIsOfInterestToPACS && (oldStateIsOfInterestToPACS)) {
          sendOrderMessageToPacs(3, orderID, session);
       } else if (newStateIsOfInterestToPACS) { // both states are of interest
           sendOrderMessageToPacs(2, orderID, session);
       }
    }//end of method sendOrderMessageToPacsBasedOnState

    /**
     * Soft delete: sets '<table>_D' to 'yes' for the matching key. Returns true only if a row was
     * updated; SQL errors are logged and give false.
     */
    public static boolean deleteRecord(String tableName, String idColid, String value) {
        int ret = 0;
        try {
	    String pkfld = IMBaseFieldManager.staticGetDbName(idColid);
	    String deletedfld = tableName + "_D";
	    PreparedStatement st = IMEnv.getDB().prepareStatement("update " + tableName + 
				   " set " + deletedfld + " = 'yes'" +
				   " where " + pkfld + " = ?");
	    st.setString(1, value);
	    ret = st.executeUpdate();
	    st.close();
                              
	} catch (SQLException sqle) {
	    Helper.DEBUG("Exception in SchedulerInterface.deleteRecord", 
			 Helper.toString(sqle));
	}
	if (ret > 0) {
	    return true;
	}
	return false;
        
    }  //deleteRecord method


    public static void fixDevProcBlocking(){
        try {
            Statement st = IMEnv.getDB().createStatement();
            String devProcBlFld = IMBaseFieldManager.staticGetDbName("0EBL");
            String pidFld = IMBaseFieldManager.staticGetDbName("0EPI");
            String blFld = IMBaseFieldManager.staticGetDbName("0HBL");
            // Sets 0EBL 'yes' on every device-procedure row whose procedure is flagged as
            // blocking, so rows made before the flag existed are recognised by
            // createBlockingDevProcRecordWhereNeeded.
            String query = "update "+IMEnv.getEnv("SCHEDULERDEVPROCTBL") +
                " set "+devProcBlFld+"='yes'" + " where "
                + pidFld +" in ( select "+IMBaseFieldManager.staticGetDbName("0HID")+" from " + IMEnv.getEnv("SCHEDULERPROCEDURETBL")
                + " where "
                + blFld +"='yes' )";
            Helper.DEBUG("fixDevProcBlocking","update: " +query);
            st.executeUpdate(query);
            st.close();
        } catch (SQLException sqle) {
            Helper.DEBUG("Exception in SchedulerInterface.fixDevProcBlocking",
                         Helper.toString(sqle));
        }
    } //end of fixDevProcBlocking



    public static String getScanVersion(){
	String res = "VERSION=1,0,0,1";
	try {
	    // Reads at most 128 bytes in one read call, decoded with the platform charset. An empty
	    // file makes read return -1, and the String constructor then throws into the catch, so the
	    // default value is returned.
	    byte[] b = new byte[128];
	    FileInputStream fis = new FileInputStream(IMEnv.getEnv("SCHEDULER_HOME") + 
							"/htdocs/scanocxversion.txt");
	    int len = fis.read(b);
	    fis.close();
	    res = new String(b, 0, len);
	} catch (Throwable t) { 
	}
	return res;
    }

    /** Stamps last modification date/time in the entry.
     * @param entry the DBLDSEntry in which the MTime is stamped
     * @param mtColid the colid for the Modification Time of the order
     */
    public static void setLastModified( DBLDSEntry entry, 
					String mtColid) {
	// Uses the same YYYYMMDD_hhmmss stamp as calcDayTimeStr and writes it to the root record only;
	// the caller saves it.
	entry.getRootRecord().setValue(mtColid, calcDayTimeStr( new GregorianCalendar() ) );
    }

    public static void sendConfig(IMSession session) 
    throws java.io.IOException {
        String cFileName = session.request.getParameter("cFileName");
        // Only the four known file names produce output. Any other name, or a missing parameter,
        // sends nothing at all.
        if( m_bubbleConfigFileName.equals(cFileName) ||
            m_infoPanelConfigFileName.equals(cFileName) ||
            m_GUIConfigFileName.equals(cFileName)
            ){
            sendOrigConfig( session, cFileName );
        } else if( m_propertiesConfigFileName.equals(cFileName) ) {
            sendPropertiesConfig(session);
        }
    }


    private static void sendOrigConfig(IMSession session, String fn ) 
    throws java.io.IOException {
        // The file in SCHEDULER_CONFIG takes priority over the copy under SCHEDULER_HOME/cfg.
        String retVal = Helper.readTextFile(IMEnv.getEnv("SCHEDULER_CONFIG") + "/" + fn );
        if( retVal==null )
                  retVal = Helper.readTextFile(IMEnv.getEnv("SCHEDULER_HOME") + "/cfg/" + fn);
        session.out.print(retVal);
    }

    private static void sendPropertiesConfig(IMSession session) 
    throws java.io.IOException {
        String retVal = Helper.readTextFile(IMEnv.getEnv("SCHEDULER_CONFIG") 
                                            + "/" + m_propertiesConfigFileName);
        if( retVal==null )
                  retVal = Helper.readTextFile(IMEnv.getEnv("SCHEDULER_HOME") 
                                               + "/cfg/" + m_propertiesConfigFileName);
        
        // Lines not starting with MENU are echoed at once, so they always come before the rebuilt
        // menu.
        if( retVal != null && 0<retVal.length() ) {
            int numOfItems = 0;
            // set of sections
            List sections = new ArrayList();
            List roles = new ArrayList();
            String oldSectionId = "1";
            String section = "";
            String role = "";

            StringTokenizer lines = new StringTokenizer( retVal, "\n");
            for(int i=0; lines.hasMoreTokens(); i++) {
                String currLine = lines.nextToken();
                // remember first the menu items
                if( currLine!=null ) {
                    if( currLine.startsWith( "MENU" ) ){
                        // Splitting "MENU.1.NAME=Edit" on '.' and '=' gives tokens MENU, 1, NAME,
                        // Edit. Token 1 is the section id and token 3 is the value checked against
                        // rights.
                        StringTokenizer parts = new StringTokenizer( currLine, ".=");
                        // parse individual items
                        tokens:
                        for(int j=0; parts.hasMoreTokens(); j++) {
                            String currToken = parts.nextToken();
                            switch (j){
                            case 1: {
                                String sectionId = currToken.trim();
                                // The "MENU.ITEMS" line sets the count and is not kept. Decrements
                                // only count when it comes before the menu entries, since it
                                // overwrites numOfItems.
                                if( "ITEMS".equals(sectionId) ){
                                    numOfItems = Integer.parseInt(parts.nextToken().trim());
                                    break tokens;
                                } else if( oldSectionId.equals(sectionId) ){
                                    section += currLine + "\n";
                                } else if( 0 < section.length() ) {
                                    sections.add(section);
                                    roles.add(role);
                                    section = currLine + "\n";
                                    role = "";
                                    oldSectionId = sectionId;
                                }
                                break;
                            }
                            case 3: {
                                // A value containing Edit, Check or Cancel without the matching
                                // right oA, cA or xA marks the whole section to be hidden and
                                // lowers the item count by one.
                                if( (currToken.indexOf("Edit")!=-1 && !session.hasRight("oA")) ||
                                    (currToken.indexOf("Check")!=-1 && !session.hasRight("cA")) ||
                                    (currToken.indexOf("Cancel")!=-1 && !session.hasRight("xA"))){
                                    role="Y";
                                    numOfItems--;
                                }
                                break;
                            }
                            default: break;
                            }
                        } // for(int j=0; parts.hasMoreTokens(); j++)
                    } else {
                        session.out.println(currLine);
                    }
                } //if( currLine!=null )
            } // for(int i=0; lines.hasMoreTokens(); i++)

            // add the last section
            if( 0 < section.length() ) {
                sections.add(section);
                roles.add(role);
            }
            // now we have numOfMenu and sections
            session.out.println("MENU.ITEMS = "+numOfItems);

            int sectionId = 0;
            // collect sections
            for(int i = 0; i < sections.size(); i++ ) {
                // Sections kept are renumbered from 1, and each is preceded by a blank line.
                if( !"Y".equals((String)roles.get(i)) ) {
                // send a separator
                session.out.println();
                sectionId++;
                // Delimiters are returned as tokens, so token 2 is the section id after "MENU" and
                // ".". "MENU.3.NAME=Edit" in the second kept section is printed as
                // "MENU.2.NAME=Edit", and newlines come back as their own tokens.
                lines = new StringTokenizer((String)sections.get(i), "\n",true );
                for(int k=0;  lines.hasMoreTokens(); k++) {
                    String currLine = lines.nextToken();
                    if( currLine!= null ){
                        // parse individual items
                        StringTokenizer parts = new StringTokenizer(currLine, ".=", true);
                        for(int j=0; parts.hasMoreTokens(); j++) {
                            String currToken = parts.nextToken();
                            switch (j){
                                // replace the section id with a sequential number
                            case 2: {
                                session.out.print(sectionId);
                                break;
                             }
                            default: {
                                   session.out.print(currToken);
                            }
                            }
                        }
                    }
                }
                } // if( !"Y".equals((String)roles.get(i)) )
            }
        }
    }

    /**
     * puts needed fields for the order as colid's in a list
     */
    private static void getNeededColids( String fn ) {
        // read the file and collect the colids enclosed in '$'
        
        String retVal = Helper.readTextFile(IMEnv.getEnv("SCHEDULER_CONFIG") + "/" + fn );
        
        // Like sendOrigConfig, the file in SCHEDULER_CONFIG wins over the copy under
        // SCHEDULER_HOME/cfg. A missing or empty file adds nothing.
        if( retVal==null )
            retVal = Helper.readTextFile(IMEnv.getEnv("SCHEDULER_HOME") + "/cfg/" + fn);
        
        if( retVal != null && 0<retVal.length() ) {
            // Looks for '$', takes the next token as a colid, and keeps it only if another '$'
            // follows. "a $0NAM$ b" adds 0NAM. In "$A$B$" only A is added, because its closing '$'
            // is used up.
            StringTokenizer tokens = new StringTokenizer( retVal, "$", true );
            while( tokens.hasMoreTokens() ){ // find dollar
                if( "$".equals( tokens.nextToken()) ) {
                    if( tokens.hasMoreTokens() ) {
                        String colid = tokens.nextToken();
                        if( tokens.hasMoreTokens() ) {
                            if( "$".equals( tokens.nextToken()) ) {
                                m_neededColids.add(colid);
                                Helper.DEBUG("getNeededColids", "added: "+ colid );
                            }
                        }
                    }
                }
            }
       }
    } //private static void getNeededColids( String fn ) 
    
    public static String[] addNeededFields( String[] fields, 
                                            IMSession session,
                                            String packName ) {
        
        // With no colids collected, the array passed in is returned unchanged, in its original
        // order.
        if( m_neededColids.isEmpty() ) return fields;
        
        DBLayoutDataSource lds = DBLayoutFactory.getDefaultDBLDS(session, packName);
        
        // Going through a HashSet removes duplicates but does not keep the order of the fields.
        // The client reads the actual order from the '#Columns=' header.
        Set fieldSet = new HashSet();
        for(int i=0; i<fields.length; i++) {
            fieldSet.add(fields[i]);
        }
        String[] ids = m_neededColids.toArray(new String[0]);
        for(int i=0; i<ids.length; i++ ) {
            // A collected colid is added only if the field manager knows its table and the package
            // layout maps it to a table.
            if( IMFieldManager.staticGetTableNames(ids[i]) != null && lds.getTableFor(ids[i]) != null )
                fieldSet.add(ids[i]);
        }
        return (String[]) fieldSet.toArray(new String[0]);
    }

    public static String remapAndWritePACSParams(IMSession session) {
        IMRequest req = session.imRequest;
        IMProperties p = new IMProperties();
        // this map has PACS variables as keys
        // and db fields as values
        String[][] bmap = {
            {"ACCN", "0ZAN"}, {"PANM", "0NAM"},  { "PAID", "0UPI"}, { "PDOB", "0BDT"}, 
            { "PHRF", "0XNA"},   {"CPT4", "0HCP"}, {"PDSC", "0HNA"}, 
            { "PSAE", "0DAE"}, {"STAT", "0ZST"}, { "SCHD", "0ZSS"}, { "SCSD", "0ZSE"}, 
            { "ICD9", "0ZI9"}, {"MODY", "0DTY"}
        };
        // Each PACS request key that has a value is copied under its colid into a new context
        // file. The returned context name lets a later request load these values.
        for(int i=0; i<bmap.length; i++) {
            String key = bmap[i][0];
            String colid = bmap[i][1];
            String value = req.getVal(key);
            if( value != null ) p.setProperty(colid, value);
        }
        String contextID = IMRequest.createContextName(session);
        p.recWrite( req.getContextFileName( contextID ) );
        return contextID;
    }


    /** Builds the additional URL parameters for the valueSelectorPopupTable
     * with the fields that should appear in the table.
     * 
     * @param session IMSession
     * @param packageName name of the layout package
     * @return the URL parameters, or null if no data source is found
     */
    public static String getPopupTableFields(IMSession session, String packageName) {
        // Returns null when the package has no data source. Otherwise it returns one
        // "&amp;cDispField=colid" item for each default field stored in the package's main table,
        // HTML-escaped because it goes inside an href.
        DBLayoutDataSource lds = DBLayoutFactory.getDefaultDBLDS(session, packageName);
        if (lds != null) {
            String[] fields = DBLayoutFactory.getDefaultFields(packageName);
            StringBuffer sb = new StringBuffer(fields.length * 21);
            String table = lds.getTable();
            for (int i = 0; i < fields.length; i++) {
                if (IMBaseFieldManager.staticGetTableNames(fields[i]).contains(table)) {
                    // append a colid to the list
                    sb.append("&amp;cDispField=" + fields[i]);
                }
            }
            return sb.toString();
        }
        return null;
    }

    /** Returns the primary key ( e.g. 0EID )from table SCHEDULERDEVPROCTBL when 
     * given deviceID(colid value) and procedureID(colid value).
     */
    public static String getDeviceProcedureID(String deviceID, String procedureID) {
        // Returns the first matching 0EID, or null when no device-procedure row links the two ids.
        // Errors are rethrown unchecked.
        try {
            String devProcTbl = IMEnv.getEnv("SCHEDULERDEVPROCTBL");
            String pkfld = IMBaseFieldManager.staticGetDbName("0EID");
            String deviceIDfld = IMBaseFieldManager.staticGetDbName("0EDI");
            String procedureIDfld = IMBaseFieldManager.staticGetDbName("0EPI");
            String query = "select * from " + devProcTbl + " where " + deviceIDfld + 
                            " = ? AND " +
                            procedureIDfld + " = ?";
            Helper.DEBUG("getDeviceProcedureID", "query: " + query);
            PreparedStatement st = IMEnv.getDB().prepareStatement(query);
            st.setString(1, deviceID);
            st.setString(2, procedureID);
            ResultSet r = st.executeQuery();
            String rval = null;
            if (r.next()) {
                rval = r.getString(pkfld ); 
            }
            st.close();
            return rval;
            
        } catch (Throwable t) {
            throw new RuntimeException(Helper.throwable2String(t));
        }
    }//end of getDeviceProcedureID(String deviceID, String procedureID)
    
    /**
     *  sets the record's values from the request
     */
   public static void setFieldsFromRequest(DBLDSRecord record,
					   IMRequest request,
					   String packageName) {

       // Only non-empty request values are copied, so an empty field in the request leaves the
       // record's current value in place.
       Set keys = IMBaseFieldManager.getColidSet(packageName);
       
       for (Iterator iter = keys.iterator();iter.hasNext();) {
	   String colid = (String)iter.next();
	   String value = request.getVal(colid);
	   if (value != null && !"".equals(value))
	       record.setValue(colid, value);
       }

    } //end of setFieldsFromRequest

    /** Returns the value as a quoted SQL string literal.
     */
    private static String toSqlStringLiteral(String value) {
        // Single quotes are doubled, so a'b becomes 'a''b'. A null value becomes the quoted text
        // 'null' through String.valueOf.
        String text = String.valueOf(value);
        return "'" + text.replace("'", "''") + "'";
    }

    /** Creates the correction selection page
     * @param session IMSession object
     */
    public static void createCorrection(IMSession session) {

        try {
            String front = "";
            // A missing or empty cOp falls back to Device. Only the four values handled below set
            // lm, which getMatchingObjects needs.
            String packageName = session.request.getParameter("cOp");
            if (packageName == null || "".equals(packageName)) {
                packageName = "Device";
            }
            String context = String.valueOf(session.request.getParameter("cContext"));
            
            LooseMatching lm = null;
            String table = null;
            String idField = null;
            String tableField = null;
            int isReferrer = 0;
            front = front + "<font color=\"black\" size=4>Please Select " + 
		packageName + "<br></font>";
            // The context is HTML-encoded here for the hidden field and URL-encoded in the links
            // below, because it appears in both places.
            front = front 
		+ "<form method=post action=/scheduler/correctiondone.jsp>"
		+ "<input type=hidden name=cContext value=\"" 
		+ Helper.htmlEncode(context, true) + "\">"
		+ "<select name=" + packageName + ">";
            if ("Device".equals(packageName)) {
                //set lm
                lm = new LooseMatching("deviceMatch.cfg", new String[]{"0DNA","0DAE"} ,"0DID");
                //set needed tables
                table = IMEnv.getEnv("SCHEDULERDEVICETBL");
                idField = "0DID";
		tableField = getPopupTableFields(session, "schDevice");
            } else if ("Procedure".equals(packageName)) {
                String devProcDeviceFld = IMBaseFieldManager.staticGetDbName("0EDI");
                String deviceID = session.imRequest.getVal("0DID"); //colid.
                String devProcTabName = IMEnv.getEnv("SCHEDULERDEVPROCTBL");
                String deviceTabName = IMEnv.getEnv("SCHEDULERDEVICETBL");
                String[] tables = new String[] {devProcTabName,deviceTabName};

                //set lm
                lm = new LooseMatching("procedureMatch.cfg", 
                                       new String[]{ "0HNA"}, "0HID", devProcDeviceFld + "=" + toSqlStringLiteral(deviceID), tables);
                
                //set needed tables
                table =  IMEnv.getEnv("SCHEDULERPROCEDURETBL");
                idField = "0HID";
		tableField = getPopupTableFields(session, "schProcedure");
            } else if ("Patient".equals(packageName)) {
                lm = new LooseMatching("patientMatch.cfg", new String[]{"0NAM", "0BDT"
                        , "0UPI"}, "0PAI");
                table = IMEnv.getEnv("SCHEDULERPATIENTTBL");
                idField = "0PAI";
		tableField = getPopupTableFields(session, "schPatient");
            } else if ("Referrer".equals(packageName)) {
                lm = new LooseMatching("referrerMatch.cfg", new String[]{"0XNA"}, "0XID");
                table = IMEnv.getEnv("SCHEDULERREFERRERTBL");
                idField = "0XID";
		tableField = getPopupTableFields(session, "schReferrer");
                isReferrer = 1;
            }
            String[][] matches = lm.getMatchingObjects(session.imRequest, table);
                        
            // matches[0] holds the option values and matches[1] their labels, at the same index.
            if (matches != null && matches[0] != null) {
		for (int i = 0; i < matches[0].length; i++) {
		    front = front + "<option value=" + matches[0][i] + ">" + matches[1][i] + "</option>";
		}
	    } 
	    // Referrers always get a NONE option. The other packages get one only when nothing
	    // matched.
	    if (isReferrer != 0 || matches == null || matches[0] == null || matches[0].length == 0) {
		front = front + "<option value=\"\">NONE</option>";
	    }
	    front = front + "</select><br><br>";
	    front = front + 
		Button.getJsInputButton(session, "Apply", packageName + "Select", "Apply");
	    front = front + "</form>";

	    front = front + 
		"<script language=\"JavaScript\" src=\"/cases/imPopup.js\"></script>";
	    front = front + 
		"<script language=\"JavaScript\" src=\"/cases/LayoutScripts.js\"></script>";

	    //the link for the table popup
	    front = front 
		+ "<a href=\"JavaScript:void IMpopup('/scheduler/valueSelectorPopupTable.jsp?cTable=" 
		+ table + "&amp;cIDField=" + idField 
		+ "&amp;cInputID=xxx" + tableField + "', 'Value_selector', 800, 400)\">";

	    front = front + "<script language=\"JavaScript\">";
	    front = front + "getButton(\"dotdotButton\", 0, 0, \" alt='Select From Table' title='Select From Table' onMouseOver=\\\"ws('Select From Table'); return true;\\\"\")";
	    front = front + "</script>"; 
	    front = front + "</a>";
	    front = front + "<Script language=javascript>";
	    // When a value is picked in the popup table, this function loads correctiondone.jsp with
	    // the context, the Apply flag and the chosen value.
	    front = front + "function applySelectedValue(inputID, inputVal, dispValues) {"
		+ "this.document.location=\"/scheduler/correctiondone.jsp?cContext=" 
		+ Helper.URLEncode(context)
		+ "&" + packageName + "Select=Apply&" + packageName + "="
		+ "\"+escape(inputVal); }";

	    front = front + "</script>";
	    
	    //add new button
	    if ("Patient".equals(packageName)) {
	        front = front + "&nbsp;&nbsp;";
	        // cBack brings the user back to this correction page after adding the new patient.
	        String url="/scheduler/correction.jsp?cOp=Patient&cContext=" + Helper.URLEncode(context);
	        String href="/scheduler/patients.jsp?cOp=NewCorrection&cContext="
	         + Helper.URLEncode(context) + "&cBack="
	         + Helper.URLEncode(url);
	        front = front + JSHelper.getJsButtonSLink(session,href,"newButton", 0,0,"Add new patient");
	      }
            session.out.println(front);
        } catch (java.io.IOException ex) {
            // Output errors are only printed as a stack trace, and the page may be left partly
            // written.
            ex.printStackTrace();
        }
    }
} // end of class
