package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.tables.Result;
import mellevex.tables.TableParams;
import mellevex.types.IMType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Result whose records are the lines of a cached configuration file.
 */
public class ConfigFileResult extends Result
{
	/**
	 * <code>m_lresult</code> contains all loaded records. It is of type <code>String[]</code> for speedreason.
	 */
	String[] m_lresult;

	/**
	 * <code>m_sconfigName</code> contains the name of the configuration-file, including the file-extension.
	 */
	private String m_sconfigName;
	
	/**
	 * <code>m_sprefix</code> contains the optional prefix ConfigFileResult should be instantiated with.
	 */
	private String m_sprefix;
	
	/**
	 * <code>m_scolid</code> contains the colID of the records-column.
	 */
	private String m_scolid;
	
	/**
	 * <code>m_ipointer</code> points to the active record of the resultset.
	 */
	private int m_ipointer = -1;
	
	/**
	 * <code>m_bdontSort</code> tells, a cached result doesn't need to be sorted for further usage.
	 */
	private boolean m_bdontSort = false;
	
	/**
	 * <code>m_bcaseInsensitive</code> tells, a cached result will be sorted case-insensitive.
	 */
	private boolean m_bcaseInsensitive = false;
	
	/**
	 * <code>m_sdefaultPath</code> contains a non standard path for systemdefault config-files.
	 */
	private String m_sdefaultPath;
	
	/**
	 * <code>m_suserPath</code> contains a non standard path for user config-files.
	 */
	private String m_suserPath;

	/**
	 * <code>CONFCACHE</code> is used for caching the config-files.
	 */
	private static Map<String, CacheElement> CONFCACHE = new HashMap<String, CacheElement>();

	/**
	 * Returns the path to the systemdefault directory
	 *
	 * @return the path to the systemdefault directory
	 */
	public static final String getSystemTypeConfDir()
	{
		return IMEnv.getEnv ("CLASSES_HOME") + "/mellevex/types/config";
	}
	
	/**
	 * Returns the path to the user directory
	 *
	 * @return the path to the user directory
	 */
	public static final String getUserTypeConfDir()
	{
		return IMEnv.getEnv ("CONF") + "/types";
	}
	
	/**
	 * Returns the path to the calculatedFields directory
	 *
	 * @return the path to the calculatedFields directory
	 */
	public static final String getCalculatedFieldsDir()
	{
		return IMEnv.getEnv ("DATA") + "/calculated_fields";
	}
	
	/**
	 * Load entry from cache
	 *
	 * @param sname path to config-file
	 * @param bunsorted should the data be loaded unsorted?
	 * @param bcaseInsensitive case-insensitive sorting?
	 * @return entry from cache
	 */
	private String[] getFromCache (final String sname, final boolean bunsorted, final boolean bcaseInsensitive)
	{
		// The cache key is the file name only, so the first caller's system and user paths win for
		// all later callers with the same name.
		if (!CONFCACHE.containsKey (sname))
			CONFCACHE.put (sname, new CacheElement (sname, m_sdefaultPath, m_suserPath));
		if (bunsorted)
			return CONFCACHE.get (sname).getUSContent();
		if (bcaseInsensitive)
			return CONFCACHE.get (sname).getCIContent();
		return CONFCACHE.get (sname).getCSContent();
	}

	/**
	 * Load entry(ies) from cache which matches a prefix
	 *
	 * @param sname path to config-file
	 * @param sprefix prefix that entries starts with
	 * @param bcaseInsensitive case-insensitive sorting?
	 * @return entry(ies) from cache
	 */
	public String[] getFromCachePref (final String sname, final String sprefix, final boolean bcaseInsensitive)
	{
		// The prefix search needs a sorted array, so the unsorted content is never used here.
		String[] sall = getFromCache (sname, false, bcaseInsensitive); 
		if (sall == null)
			return new String[0];
		if (sprefix == null || sprefix.length() == 0)
			return sall;

		// The same comparator must be used for the search as for the sort, or the found index is
		// meaningless.
		int istart = bcaseInsensitive ? Arrays.binarySearch (sall, sprefix, CacheElement.COMPARATORIC)
			: Arrays.binarySearch (sall, sprefix);
		if (istart < 0)
		{
			// binarySearch returns -(insertion point) - 1 when missing; e.g. -3 becomes -2, then
			// 2, the insertion point.
			istart++;
			istart = Math.abs (istart);
		}
		// first string sorting after all strings with this prefix
		char[] chstop = sprefix.toCharArray();
		// Raising the last character gives the least string past every match; "ab" yields "ac", so
		// the range is [first "ab...", first "ac..."). Case-insensitive, the raised character is the
		// lower case one, as the comparator compares ('Z'+1 is '[', which sorts below the letters).
		if (bcaseInsensitive)
			chstop[sprefix.length() - 1] = Character.toLowerCase (chstop[sprefix.length() - 1]);
		chstop[sprefix.length() - 1]++;
		String sstop = new String (chstop);
		int iend = bcaseInsensitive ? Arrays.binarySearch (sall, sstop, CacheElement.COMPARATORIC)
			: Arrays.binarySearch (sall, sstop);
		if (iend < 0)
		{
			iend++;
			iend = Math.abs (iend);
		}
		String lfiltered[] = new String[iend - istart];
		for (int i = istart; i < iend; i++)
			lfiltered[i - istart] = sall[i];
		return lfiltered;
	}

	/**
	 * Load entry(ies) from cache which match the given filter
	 *
	 * @param sname path to config-file
	 * @param sfilter pattern that entry(ies) have to match
	 * @param bunsorted should the data be loaded unsorted?
	 * @param bcaseInsensitive case-insensitive sorting?
	 * @return entry(ies) from cache
	 */
	private String[] getFromCache (final String sname, final String sfilter,
			final boolean bunsorted, final boolean bcaseInsensitive)
	{
		String[] sall = getFromCache (sname, bunsorted, bcaseInsensitive);
		
		if (sall == null)
			return new String[0];
		if (sfilter == null || sfilter.length() == 0)
			return sall;
		List<String> vfiltered = new ArrayList<String>();
		// The type for the empty name supplies the pattern matching for filters.
		IMType type = IMType.getTypeFor ("");
		for (int i = 0; i < sall.length; i++)
		{
			// The third argument false is passed for every line regardless of the sort mode.
			if (type.isMatching (sfilter, sall[i], false))
				vfiltered.add (sall[i]);
		}
		return vfiltered.toArray (new String[0]);
	}

	/**
	 * Creates Object using the config file named after the colid with the extension ".lst".
	 *
	 * @param scolid given colid
	 * @param sprefix filter for matching records
	 */
	public ConfigFileResult (final String scolid, final String sprefix)
	{
		// The config file is named after the colid, e.g. colid "mod" reads "mod.lst".
		this (scolid, scolid + ".lst", sprefix, false, false, null, null);
	}

	/**
	 * Creates Object and fill it with data from the filesystem, unsorted and unfiltered.
	 *
	 * @param sconfigfilename name of the configfile (relative to "$CONF/types")
	 * @param systemTypeConfDir systemdefault-path (partly relative to the classes), if null use ConfigFileResult.getSystemTypeConfDir();
	 * @param userTypeConfDir alternative user-path (overwrite $CONF/types), if null use ConfigFileResult.getUserTypeConfDir();
	 */
	public ConfigFileResult (final String sconfigfilename, final String systemTypeConfDir, final String userTypeConfDir)
	{
		// Empty colid and prefix with bdontSort true: records come back in file order, unfiltered.
		this ("", sconfigfilename, "", true, false, systemTypeConfDir, userTypeConfDir);
	}


	/**
	 * Creates Object and fill it with data from the filesystem.
	 *
	 * @param scolid given colid
	 * @param sconfigName name of the configfile
	 * @param sprefix filter for matching records
	 * @param bdontSort should the data be loaded unsorted?
	 * @param bcaseInsensitive should the data be sorted case-insensitive?
	 */
	public ConfigFileResult (final String scolid, final String sconfigName,
			final String sprefix, final boolean bdontSort, final boolean bcaseInsensitive)
	{
		this (scolid, sconfigName, sprefix, bdontSort, bcaseInsensitive, null, null);
	}
	
	/**
	 * Creates Object and fill it with data from the filesystem.
	 *
	 * @param scolid given colid
	 * @param sconfigName name of the configfile
	 * @param sprefix filter for matching records
	 * @param bdontSort should the data be loaded unsorted?
	 * @param bcaseInsensitive should the data be sorted case-insensitive?
	 * @param systemTypeConfDir systemdefault-path (partly relative to the classes), if null use ConfigFileResult.getSystemTypeConfDir();
	 * @param userTypeConfDir alternative user-path (overwrite $CONF/types), if null use ConfigFileResult.getUserTypeConfDir();
	 */
	public ConfigFileResult (final String scolid, final String sconfigName, final String sprefix,
			final boolean bdontSort, final boolean bcaseInsensitive, final String systemTypeConfDir, final String userTypeConfDir)
	{
		// No field manager or table params are set here, so generateResult skips the filter and
		// sort-order handling.
		super (null, null, null);
		m_sconfigName = sconfigName;
		m_sprefix = sprefix;
		m_scolid = scolid;
		m_bdontSort = bdontSort;
		m_bcaseInsensitive = bcaseInsensitive;
		m_sdefaultPath = systemTypeConfDir;
		m_suserPath = userTypeConfDir;
	}

	/**
	 * Creates Object and fill it with data from the filesystem.
	 *
	 * @param scolid given colid
	 * @param actualQuery holds the filter  
	 */
	public ConfigFileResult (final String scolid, final TableParams actualQuery)
	{
		this (scolid, scolid + ".lst", actualQuery);
	}
	
	/**
	 * Creates Object and fill it with data from the filesystem.
	 *
	 * @param scolid given colid
	 * @param sconfigName name of the configfile (relative to "$CONF/types").
	 * @param tableParams holds the filter and the sorting
	 */
	public ConfigFileResult (final String scolid, final String sconfigName, final TableParams tableParams)
	{
		// m_sprefix stays null here, so generateResult always takes the filter branch.
		super (IMBaseFieldManager.DEFAULTFIELDMANAGER, tableParams, null);
		m_sconfigName = sconfigName;
		m_scolid = scolid;
	}
	
	/**
	 * Returns the number of available entries.
	 *
	 * @return the number of available entries.
	 * @see mellevex.tables.Result#countAll()
	 */
	@Override
	public int countAll()
	{
		if (!m_hasResult)
			generateResult();	// load content
		return m_lresult.length;
	}

	/**
	 * Loads the content from CONFCACHE: Matching, Sorting, Filtering
	 *
	 * @see mellevex.tables.Result#generateResult()
	 */
	@Override
	protected boolean generateResult()
	{
		// A prefix is ignored when unsorted output is wanted, since the prefix search needs sorted
		// data.
		if (m_sprefix == null || m_bdontSort)
		{
			m_lresult = getFromCache (m_sconfigName, m_tableParams == null ? null : m_tableParams.getFilters().getProperty (m_scolid), m_bdontSort, m_bcaseInsensitive);
			if (m_bdontSort)
				return true;
	
			String[] lsort = m_tableParams == null ? null : m_tableParams.getSort();
			// Descending order is made by reversing the ascending array, valid only when the sort
			// key is this colid.
			if(lsort != null && lsort.length > 0 && (("d_" + m_scolid).equals (lsort[0])))
			{
				// The reversal swaps the elements of a copy, so the shared cached content keeps its order.
				m_lresult = m_lresult.clone();
				for(int i = 0; i < m_lresult.length / 2; ++i)
				{
					String stemp = m_lresult[i];
					m_lresult[i] = m_lresult[m_lresult.length-i-1];
					m_lresult[m_lresult.length-i-1] = stemp;
				}
			}
		}
		else
			m_lresult = getFromCachePref (m_sconfigName, m_sprefix, m_bcaseInsensitive);
		return true;
	}

	/**
	 * Returns the content of the record pointed at by the m_pointer attribute.
	 *
	 * @see mellevex.tables.Result#getFieldValue(java.lang.String, java.lang.String)
	 */
	@Override
	protected String getFieldValue (final String colid, final String ufv)
	{
		try
		{
			if (!m_scolid.equals (colid))
				return ufv;
			// m_ipointer starts at -1, so nextRow must be called before the first value read.
			return m_lresult[m_ipointer];	// position has to be moved (nextRow)
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			// Any out-of-range index, including -1, yields the caller's default.
			return ufv;				// position moved beyond the ending, returning one spot to much
		}
	}
	
	/**
	 * Returns always a one-sized String array.
	 *
	 * @see mellevex.tables.Result#getFieldValues(java.lang.String)
	 */
	@Override
	protected String[] getFieldValues (final String colid)
	{
		return new String[] {getFieldValue (colid, null)};
	}

	/**
	 * Increments the m_pointer attribute.
	 *
	 * @see mellevex.tables.Result#nextRow()
	 */
	@Override
	protected boolean nextRow()
	{
		// Pre-increment moves to the next record and reports whether it still exists.
		return ++m_ipointer < m_lresult.length;
	}
}
