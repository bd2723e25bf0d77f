package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.tables.TableDescriptor;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DBLDSWrapperNatSqlResult extends DBLDSWrapperSqlResult
{
	/**
	 * RECORD_MODE reads fields from the data source; the SQL modes read from query rows.
	 */
	public static final int RECORD_MODE = 0;
	public static final int SQL_1N_MODE = 1;
	public static final int SQL_11_MODE = 2;

	private int m_iTableMode;

	public DBLDSWrapperNatSqlResult (final TableDescriptor tabledescriptor,
		final DBLayoutDataSource dataSource, final int iTableMode) throws IMException
	{
		this (tabledescriptor, dataSource, iTableMode, true, true);
	}

	public DBLDSWrapperNatSqlResult (final TableDescriptor tabledescriptor,
		final DBLayoutDataSource dataSource, final int iTableMode, final boolean bhideInternalRecords,
		final boolean bhideDeletedRecords) throws IMException
	{
		super (tabledescriptor, dataSource, bhideInternalRecords, bhideDeletedRecords);
		m_iTableMode = iTableMode;
	}

	public DBLDSWrapperNatSqlResult (final TableDescriptor tabledescriptor,
		final DBLayoutDataSource dataSource) throws IMException
	{
		// A descriptor without fields is served as records; one with fields uses a one-to-many SQL
		// join.
		this (tabledescriptor, dataSource, tabledescriptor.getFields() == null ? RECORD_MODE : SQL_1N_MODE);
	}

	public DBLDSWrapperNatSqlResult (final TableDescriptor tabledescriptor,
		final DBLayoutDataSource dataSource, final boolean bhideDeletedRecords)
		throws IMException
	{
		// Internal records are always hidden here, and the boolean argument tells whether deleted
		// records are hidden too.
		this (tabledescriptor, dataSource, tabledescriptor.getFields() == null ? RECORD_MODE : SQL_1N_MODE, true, bhideDeletedRecords);
	}

	@Override
	protected String createSelectClause (final List<Set<String>> selectTables)
	{
		// Only the one-to-one mode selects every column; the other modes keep the parent's
		// selection.
		if (m_iTableMode == SQL_11_MODE)
			return super.createFullSelectClause (selectTables, false);
		else
			return super.createSelectClause (selectTables);
	}

	@Override
	protected String createFromClause (final List<Set<String>> selectTables)
	{
		if (selectTables.size() < 1)
			throw new RuntimeException ("invalid parameter");
		// Each first table name from the table list opens the chain; every later table joins by
		// natural left join, so rows of the first table are kept even without matches.
		StringBuffer ret = new StringBuffer (selectTables.get (0).iterator().next());
		for (int i = 1; i < selectTables.size(); i++)
		{
			for (Iterator<String> iter = selectTables.get (i).iterator(); iter.hasNext();)
				ret.append (" natural left join " + iter.next());
		}
		return ret.toString();
	}

	/**
	 * Gets the content of the active row of the field specified by <CODE>colid</CODE>.
	 *
	 * @param colid the if of the field whose value is requested
	 */
	@Override
	protected String[] getFieldValues (final String colid)
	{
		switch (m_iTableMode)
		{
			case RECORD_MODE :
				// The data source row was set by nextRow, so this returns every value for the
				// current ID.
				return m_dataSource.getAllValues (colid);
			case SQL_1N_MODE :
				return m_actRecord.get (colid);
			case SQL_11_MODE :
				String sret = super.getSuperFieldValue (colid, null);
				// A null column value becomes an empty array rather than an array holding null.
				return sret == null ? new String[0] : new String[] {sret};
		}
		throw new RuntimeException ("invalid tablemode: " + m_iTableMode);
	}

	@Override
	protected boolean nextRow()
	{
		if (!super.nextRow())
			return false;
		if (m_iTableMode == RECORD_MODE)
			m_dataSource.setRowID (super.getSuperFieldValue (m_mainIDFieldID, null));
		else if (m_iTableMode == SQL_1N_MODE)
			fillRecord (super.getSuperFieldValue (m_mainIDFieldID, null), false);
		return true;
	}
}
