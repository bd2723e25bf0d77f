package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.tables.TableDescriptor;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This wrapper wraps around the sql query and allows to
 * access the results of the query in arbitrary ways, e.g.
 * for fields with muliple values.
 * 
 */

public class DBLDSWrapperStrictSqlResult extends DBLDSWrapperSqlResult {
	
	public DBLDSWrapperStrictSqlResult(TableDescriptor tDesc, DBLayoutDataSource dataSource) throws IMException {
		super (tDesc, dataSource);
	}
	public DBLDSWrapperStrictSqlResult(TableDescriptor tDesc, DBLayoutDataSource dataSource, boolean bHideInternalRecords, boolean bHideDeletedRecords) throws IMException {
		super (tDesc, dataSource, bHideInternalRecords, bHideDeletedRecords);		
	}
	/**
	 * Creates joins from tables to the main table.
	 */
	@Override
	protected String createFromClause (List<Set<String>> selectTables) {
		if (selectTables.size() < 1)
			throw new RuntimeException("invalid parameter");
	    // Level 0 holds the root table, which becomes the base of the joins.
	    StringBuffer query = new StringBuffer(selectTables.get(0).iterator().next());
	    String tname;
	    String tnameParent;
	    List<String[]> joinFields;
	    String joinField;
	    // Levels are walked by depth, so each parent is joined before its children.
	    for (int i = 1; i < selectTables.size(); i++) {
	        for (Iterator<String> it = selectTables.get(i).iterator(); it.hasNext(); ) {
	            tname = it.next();
	            query.append(" left join "+tname+" on (");
	            tnameParent = m_dataSource.getParentOf(tname);
	            joinFields = IMBaseFieldManager.getCommonFields(tnameParent,tname);
	            // Iterates backwards so that remove(k) does not shift entries not yet visited. A
	            // pair is kept only if either side is an auto-increment field.
	            for (int k = joinFields.size() -1; k >= 0; k--) {
	                if (!IMBaseFieldManager.AUTOINCFIELDS.contains((joinFields.get(k))[0]) &&
	                        !IMBaseFieldManager.AUTOINCFIELDS.contains((joinFields.get(k))[1])) {
	                    joinFields.remove(k);
	                }
	            }
	            if (joinFields.size() == 0) {
	                throw new RuntimeException ("There is no join field connecting tables "+tnameParent+" and "+tname);
	            }
	            // Uses the first element's column name on both sides, so the column must have the
	            // same name in parent and child.
	            joinField = IMBaseFieldManager.staticGetDbName((joinFields.get(0))[0]);
	            query.append(tnameParent+"."+joinField+"="+tname+"."+joinField);
	            for (int l = 1; l < joinFields.size(); l++){
	                joinField = IMBaseFieldManager.staticGetDbName((joinFields.get(l))[0]);
	                query.append(" AND "+tnameParent+"."+joinField+"="+tname+"."+joinField);
	            }
	            query.append(")");
	        }
	    }
	    return query.toString();
	}
	
	/**
	 * Return multiple values to a key.
	 * Work closely together with the <code>nextRow()</code> method.
	 */
	@Override
	protected String[] getFieldValues(String key) {
	    // Null when the key was not fetched for the current record.
	    return m_actRecord.get(key);
	}

	/**
	 * Access to the query results in an strict manner.
	 * For each new main table record all related dependent fields are fetched
	 * at once.
	 */
	@Override
	protected boolean nextRow() {
	    if (!super.nextRow()) {
	        return false;
	    }
	    //akt. rechnernummer ermitteln
	    fillRecord(super.getSuperFieldValue(m_mainIDFieldID, null), true);
	    return true;
	}

}
