package mellevex.imtables;

import java.util.Set;

//------------------------------------------------------------------------------------------------
/**
 * <code>DBFieldDescriptor</code> contains informations about the database-column.
 */
class DBFieldDescriptor extends FieldDescriptor
{
	/**
	 * Stores the column-id of the DICOM-tag associated with this database-column.
	 */
	String m_dicomtag;

	/**
	 * Stores the column-length of the DICOM-tag associated with this database-column.
	 */
	String m_length;

	/**
	 * Stores the column wehther a column can edited.
	 */
	String m_modflag;
	
	/**
	 * <code>m_maxlen</code> is used for storing a really maximal length for String and numeric values.
	 */
	int m_maxlen;

	// --------------------------------------------------------------------------------------------
	/**
	 * All-As-One-Constructor sets all attributes.
	 *
	 * @param dbColName the name of the database-column (i.e. its table's name prepended the field's name delimited by an underscore).
	 * @param sdbtype actual databasetype (i.e. CHAR, INT)
	 * @param uiname for GUI's colname
	 * @param dicomtype what kind of dicom-type should be mapped (i.e. LO,AE, SQ)
	 * @param dicomtag dicom-tag for mapping
	 * @param sdefsort default sort (i.e. ASC/DESC for user, STUDY/SERIES/IMAGE/EXAM/PATIENT for lists)
	 * @param modflag valid/implausible/readonly
	 * @param tableNames a set holding the names of all tables referring to this column
	 * @param length maximal possible length of dicomtable or databasetable
	 * @param maxlen really maximal length of dicom or database value
	 */
	protected DBFieldDescriptor (final String dbColName, final String sdbtype, final String uiname,
		final String dicomtype, final String dicomtag, final String sdefsort, final String modflag,
		final Set<String> tableNames, final String length, final int maxlen)
	{
		// The field set is not copied; the caller's set is kept as it is.
		m_dbname = dbColName;
		m_dbtype = sdbtype;
		m_uiname = uiname;
		m_vr = dicomtype;
		m_dicomtag = dicomtag;
		m_defsort = sdefsort;
		m_modflag = modflag;
		m_tableNames = tableNames;
		m_length = length;
		m_maxlen = maxlen;
	}

	/**
	 * Getter.
	 * @return <code>m_dicomtag</code> contains the column-id of the DICOM-tag associated with this database-column.
	 */
	String getDicomTag() {return m_dicomtag;}

	/**
	 * Returns the stored modflag text unchanged, such as valid, implausible or readonly.
	 */
	String getModFlag() {return m_modflag;}

	/**
	 * This is the declared length as text; getMaxLen holds the numeric hard limit.
	 */
	String getLength() {return m_length;}

	int getMaxLen() {return m_maxlen;}

	/**
	 * @see mellevex.imtables.FieldDescriptor#toString()
	 */
	@Override
	public String toString()
	{
		return "(dbName=\"" + m_dbname +"\", uiName=\"" + m_uiname + "\")";
	}
}
