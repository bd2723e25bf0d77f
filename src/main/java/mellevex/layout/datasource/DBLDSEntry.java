/*
 * Holds a tree of DBLDSRecord objects for one data source, indexed by (table, row ID) in
 * m_recordMap, and keeps it between requests through Java serialization. Records are added either
 * as the root or as children of a record whose table is joined to theirs. initFromDB,
 * initFromRequest and saveToDB hand the work to the root record. Writing nulls the data source and
 * the record map for the duration of the write and restores them afterwards. Reading reattaches
 * the given data source and rebuilds the map by walking the tree from the root; by default it
 * deletes the file unless keepFile is set.
 */
package mellevex.layout.datasource;

import mellevex.exception.IMContextException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.pointer.RecordPointer;
import mellevex.util.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DBLDSEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	// Saves the entry to a file so that it can be restored on a later page;
	// the data source and the record map are not serialized.
	public static String writeFile(IMSession is, DBLDSEntry dblDSEntry) throws FileNotFoundException, IOException {
		// The fields are detached before writing and restored in the finally block, so the live
		// entry stays whole even if serialization throws.
		DBLayoutDataSource ld=dblDSEntry.m_dataSource;
		dblDSEntry.m_dataSource=null;	// don't save this
		Map<RecordPointer, DBLDSRecord> rm=dblDSEntry.m_recordMap;
		dblDSEntry.m_recordMap=null;	// no need to save this one either
		// Naming the entry first fixes the file it is stored under; later writes of the same entry
		// overwrite that file.
		String filename=dblDSEntry.getEntryName(is);
		try (ObjectOutputStream oos=new ObjectOutputStream(new FileOutputStream(getEntryFileName(is,filename)))) {
			oos.writeObject(dblDSEntry);
		} finally {
			dblDSEntry.m_dataSource=ld;		// restore this
			dblDSEntry.m_recordMap=rm;		// restore this
		}
		return filename;
	}

	public static String writeTmpFile(IMSession is, DBLDSEntry dblDSEntry) throws FileNotFoundException, IOException {
		return writeTmpFile(is,dblDSEntry,generateTmpEntryName());
	}
	
	/**
	 * Same detach-write-restore sequence as writeFile, but the caller picks the name and the file
	 * goes under TMP rather than the per-session directory.
	 */
	public static String writeTmpFile(IMSession is, DBLDSEntry dblDSEntry, String entryName) throws FileNotFoundException, IOException {
		DBLayoutDataSource ld=dblDSEntry.m_dataSource;
		dblDSEntry.m_dataSource=null;	// don't save this
		Map<RecordPointer, DBLDSRecord> rm=dblDSEntry.m_recordMap;
		dblDSEntry.m_recordMap=null;	// no need to save this one either
		try (ObjectOutputStream oos=new ObjectOutputStream(new FileOutputStream(getTmpEntryFileName(entryName)))) {
			oos.writeObject(dblDSEntry);
		} finally {
			dblDSEntry.m_dataSource=ld;		// restore this
			dblDSEntry.m_recordMap=rm;		// restore this
		}
		return entryName;
	}
	
	/**
	 * When the file is absent, flushes the session output and throws IMContextException carrying
	 * the request URI. After a successful read the file is removed unless keepFile is true, so by
	 * default an entry can be read back only once.
	 */
	private static DBLDSEntry readFile_(IMSession is, String entryName, String filename, DBLayoutDataSource ld, boolean keepFile) throws FileNotFoundException, IOException, ClassNotFoundException, IMContextException {
		if(!(new File(filename)).exists()) {
			is.out.flush();
			throw new IMContextException("This page has been expired (entry "+entryName+" is missing)",ld.getSession().request.getRequestURI());
		}
		DBLDSEntry out;
		try (ObjectInputStream ois=new ObjectInputStream(new FileInputStream(filename))) {
			out=(DBLDSEntry)ois.readObject();
		}
		if (!keepFile) {
			(new File(filename)).delete();
		}
		// The data source is not in the stream and the map was written as null, so both must be
		// rebuilt before the entry is usable.
		out.m_dataSource=ld;		// restore this
		out.resetRecordMap();		// recreate this one
		return out;
	}
	
	/**
	 * Reuses the existing map when there is one; the index is derived entirely from the record
	 * tree.
	 */
	private void resetRecordMap() {
		if (m_recordMap==null) {
			m_recordMap=new HashMap<RecordPointer, DBLDSRecord>();
		} else {
			m_recordMap.clear();
		}
		fillRecordMap(m_rootRecord);
	}
	
	/**
	 * Depth-first walk that registers each record under its table and row ID, then recurses into
	 * every child list of every joined table.
	 */
	private void fillRecordMap(DBLDSRecord parent) {
		m_recordMap.put(new RecordPointer(parent.m_stable,parent.m_srowID),parent);
		for (String childTableName: parent.m_children.keySet()) {
			List<DBLDSRecord> children= parent.m_children.get(childTableName);
			for (int i=0;i<children.size();i++) {
				fillRecordMap(children.get(i));
			}
		}
	}
	
	
	
	/**
	 * keepFile defaults to false, so the session file is deleted after reading.
	 */
	public static DBLDSEntry readFile(IMSession is, String entryName, DBLayoutDataSource ld) throws FileNotFoundException, IOException, ClassNotFoundException, IMContextException {
		return readFile(is,entryName,ld,false);
	}
	public static DBLDSEntry readFile(IMSession is, String entryName, DBLayoutDataSource ld,boolean keepFile) throws FileNotFoundException, IOException, ClassNotFoundException, IMContextException {
		String filename=getEntryFileName(is, entryName);

		Helper.DEBUG("DBLDSEntry","filename: "+filename);
		return readFile_(is, entryName, filename, ld,keepFile);
	}
	
	public static DBLDSEntry readTmpFile(IMSession is, String entryName, DBLayoutDataSource ld) throws FileNotFoundException, IOException, ClassNotFoundException, IMContextException {
		return readTmpFile(is, entryName, ld,false);
	}
	
	public static DBLDSEntry readTmpFile(IMSession is, String entryName, DBLayoutDataSource ld,boolean keepFile) throws FileNotFoundException, IOException, ClassNotFoundException, IMContextException {
		String filename=getTmpEntryFileName(entryName);
		return readFile_(is, entryName, filename, ld,keepFile);
	}
	
	
	/**
	 * Shared by all entries and advanced by generateUniqueID.
	 */
	private static int keyPointer=0;
	/**
	 * writeFile and writeTmpFile write this as null; it is rebuilt from m_rootRecord after
	 * reading.
	 */
	public Map<RecordPointer, DBLDSRecord> m_recordMap;		// transient
	
	/**
	 * Once set, the name is serialized too, so an entry read back keeps its name.
	 */
	private String m_sFileName=null;
	/**
	 * Static probe position for session entry names, shared by all instances.
	 */
	private static int counter=0;
	private DBLDSRecord m_rootRecord;
	/**
	 * Not stored; reattached by each read.
	 */
	DBLayoutDataSource m_dataSource;	// transient
	public Set<String> m_wasPrinted=new HashSet<String>();
	
	/**
	 * Picks the first "entry_N" whose file does not exist yet, starting from the last counter
	 * value; N wraps from Integer.MAX_VALUE to Integer.MIN_VALUE. The name only reflects a free
	 * file at the moment of probing, since the file itself is created later by writeFile.
	 */
	public synchronized String getEntryName(IMSession is) {
		if (m_sFileName==null) {
			while ((new File(getEntryFileName(is,"entry_"+counter))).exists()) {
				if (counter<Integer.MAX_VALUE) {
					counter++;
				} else {
					counter=Integer.MIN_VALUE;
				}
			}
			m_sFileName="entry_"+counter;
		}
		return m_sFileName;
	}
	
	public String getEntryFileName(IMSession is) {
		return (getEntryFileName(is,getEntryName(is)));
	}
	
	public static String getEntryFileName(IMSession is, String entryName) {
		return (IMEnv.getEnv("USERS_DATA")+"/"+is.getProfileUser()+"/Session_"+is._sid+"/"+entryName+".rec");
	}
	
	public static String getTmpEntryFileName(String entryName) {
		return (IMEnv.getEnv("TMP")+"/"+entryName+".rec");
	}
	
	private static long TEFNCOUNTER=0;
	/**
	 * Increments before probing, so the first candidate is entry_1, and because the counter only
	 * grows, a name is not handed out twice within one process even before its file exists.
	 */
	public synchronized static String generateTmpEntryName() {
		while ((new File(getTmpEntryFileName("entry_"+(++TEFNCOUNTER)))).exists()) {}
		return ("entry_"+TEFNCOUNTER);
	}

	public DBLDSEntry(DBLayoutDataSource ld) {
		m_recordMap=new HashMap<RecordPointer, DBLDSRecord>();
		m_dataSource=ld;
	}
	
	/**
	 * Clears the index, creates the root record for the data source's main table, loads it by row
	 * ID and sets the data source's repeat pointer to 0.
	 */
	public void initFromDB(String sRowID) throws SQLException {
		m_recordMap.clear();
		addRecord(m_dataSource.getTable(),null).initFromDB(sRowID);
		m_dataSource.setRepeatPointer(0);
	}

	/**
	 * Needs a root record, which initFromDB, addRecord or a read sets.
	 */
	public void initFromRequest(IMRequest request) {
		m_rootRecord.initFromRequest(request);
	}
	
	public void saveToDB() throws SQLException {
		m_rootRecord.saveToDB(m_dataSource);
		
	}

	/**
	 * Joins the clock in milliseconds with a shared counter; for example time 5000 and keyPointer
	 * 3 give "new5000_3" and leave keyPointer at 4, so IDs made in the same millisecond still
	 * differ.
	 */
	public synchronized String generateUniqueID() {
		return ("new"+System.currentTimeMillis()+"_"+(keyPointer++));
	}

	/**
	 * The record must be in the index. It is detached from its parent, then every record returned
	 * by getSubTreeRecs(true) is dropped from the index.
	 */
	public void removeRecord(String stable, String srowID) {
		DBLDSRecord rec=m_recordMap.get(new RecordPointer(stable, srowID));
		if (rec.m_parent!=null) {
			rec.m_parent.removeChild(rec);
		}
		for (DBLDSRecord subrec : rec.getSubTreeRecs(true)) {
			m_recordMap.remove(new RecordPointer(subrec.m_stable, subrec.m_srowID));
		}
	}
	
	/**
	 * A record without a parent is allowed only for the data source's own table and becomes the
	 * root, replacing any earlier root. A child is allowed only if its table is joined to the
	 * parent's table; otherwise a RuntimeException is thrown. In both cases the new record is
	 * indexed under its generated row ID.
	 */
	public DBLDSRecord addRecord(String stable, DBLDSRecord childOf) {
		DBLDSRecord out=new DBLDSRecord(stable, this);
		if (childOf==null) {
			if (m_dataSource.getJoinDataSource(stable)!=m_dataSource) {
				throw new RuntimeException("Adding a record into a joined table without defining a \"parent\" record.");
			} else {
				m_rootRecord=out;
			}
		} else {
			if (m_dataSource.getJoinDataSource(childOf.m_stable).getJoinedTableNames().contains(stable)) {
				childOf.addChild(out);
			} else {
				throw new RuntimeException("Adding a record into a table that is not joined to the specified \"parent\" record's table.");
			}
		}
		m_recordMap.put(new RecordPointer(stable,out.m_srowID),out);
		return out;
	}
	
	public DBLDSRecord getRootRecord() {
		return m_rootRecord;
	}
	
	public DBLDSRecord getRecord(String stable,String srowID) {
		return getRecord(new RecordPointer(stable,srowID));
	}
	
	public DBLDSRecord getRecord(RecordPointer rp) {
		return m_recordMap.get(rp);
	}

	/**
	 * Moves the index entry for a record whose row ID changed; an old ID not in the index is
	 * ignored.
	 */
	void updateID(String stable, String oldID, String newID) {
		RecordPointer rp=new RecordPointer(stable,oldID);
		DBLDSRecord rec=m_recordMap.get(rp);
		if (rec!=null) {
			m_recordMap.remove(rp);
			rp=new RecordPointer(stable,newID);
			m_recordMap.put(rp,rec);
		}
			
	}

	public void resetIDs() {
		m_rootRecord.resetIDs();
	}

	/**
	 * Prints the record tree from the root with an empty indent.
	 */
	@Override
	public String toString() {
		return m_rootRecord.toString("");
	}
}
