package mellevex.imtables;

import mellevex.util.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * <code>CacheElement</code> is used for managing the Cache for ConfigFileResult.
 * Objects of this type contain the contents of config-files, which should be cached.
 * Caching is ordered on conffilename (relative to "$CONF/types");
 */
class CacheElement
{
	/**
	 * Timestamp of the loaded configfile
	 */
	private long m_ltimestamp;
	
	/**
	 * Contains all lines of the configfile, case-sensitive sorted
	 */
	private String[] m_sortedCSContent;

	/**
	 * Contains all lines of the configfile, case-insensitive sorted
	 */
	private String[] m_sortedCIContent;
	
	/**
	 * Contains all lines of the configfile, unsorted
	 */
	private String[] m_unsortedContent;
	
	/**
	 * Reference to the user configfile
	 */
	private File m_fuserConfFile;
	
	/**
	 * Reference to the systemdefault configfile
	 */
	private File m_fsystemConfFile;

	/**
	 * Comparator used for sorting the configfile case-insensitive
	 */
	public static final Comparator<String> COMPARATORIC = new Comparator<String>()
	{
		public int compare (final String o1, final String o2)
		{
			return o1.compareToIgnoreCase (o2);
		}
	};
	
	/**
	 * Create CacheElement for the given configfile (relative to "$CONF/types") and systemdefault-path (relative to the classes)
	 *
	 * @param sconffilename name of the configfile (relative to "$CONF/types")
	 * @param systemTypeConfDir systemdefault-path (partly relative to the classes)
	 * @param userTypeConfDir alternative user-path (overwrite $CONF/types)
	 */
	public CacheElement (final String sconffilename, final String systemTypeConfDir, final String userTypeConfDir)
	{
		if (userTypeConfDir != null)
			m_fuserConfFile = new File (userTypeConfDir + "/" + sconffilename);
		else
			m_fuserConfFile = new File (ConfigFileResult.getUserTypeConfDir() + "/" + sconffilename);
		if (systemTypeConfDir != null)
			m_fsystemConfFile = new File (systemTypeConfDir + "/" + sconffilename);
		else
			m_fsystemConfFile = new File (ConfigFileResult.getSystemTypeConfDir() + "/" + sconffilename);
		m_ltimestamp = 0;
		updateContent();
	}

	/**
	 * Create CacheElement for the given configfile (relative to "$CONF/types").
	 *
	 * @param sconffilename name of the configfile (relative to "$CONF/types")
	 */
	public CacheElement (final String sconffilename)
	{
		this (sconffilename, null, null);
	}

	/**
	 * If the configfile was modified, its new content will be loaded into memory.
	 */
	private void updateContent()
	{
		// The user file wins whenever it exists; the systemdefault file is read only as fallback,
		// and switching between them is caught because their timestamps differ.
		File fused = m_fuserConfFile.exists() ? m_fuserConfFile : m_fsystemConfFile;
		long lmodified = fused.lastModified();
		// A timestamp of 0 from the constructor forces the first load, unless lastModified also
		// returns 0 (missing file), in which case the arrays stay null.
		if (lmodified != m_ltimestamp)
		{
			// reload
			List<String> vcontent = new ArrayList<String>();
			String sfile = Helper.readTextFile (fused.getAbsolutePath());
			// Tokenizing on "\n" drops empty lines, so blank lines never become records.
			StringTokenizer st = new StringTokenizer (sfile, "\n");
			for (;st.hasMoreTokens();)
				vcontent.add (st.nextToken());
			// Three separate arrays are needed because each is sorted in place; sharing one would
			// let a sort reorder the others.
			m_sortedCIContent = vcontent.toArray (new String[0]);
			m_sortedCSContent = vcontent.toArray (new String[0]);
			m_unsortedContent = vcontent.toArray (new String[0]);
			Arrays.sort (m_sortedCSContent);
			Arrays.sort (m_sortedCIContent, COMPARATORIC);
			// The timestamp is stored only after all arrays are rebuilt, so a failed read retries
			// on the next access.
			m_ltimestamp = lmodified;
		}
	}

	/**
	 * Returns the content of the configfile sorted case-sensitive
	 *
	 * @return the content of the configfile sorted case-sensitive
	 */
	public String[] getCSContent()
	{
		// Every getter rechecks the file date, so callers see edits without clearing the cache;
		// the returned array is the cached one and must not be modified.
		updateContent();
		return m_sortedCSContent;
	}
	
	/**
	 * Returns the content of the configfile sorted case-insensitive
	 *
	 * @return the content of the configfile sorted case-insensitive
	 */
	public String[] getCIContent()
	{
		updateContent();
		return m_sortedCIContent;
	}

	/**
	 * Returns the unsorted content of the configfile
	 *
	 * @return the unsorted content of the configfile
	 */
	public String[] getUSContent()
	{
		updateContent();
		return m_unsortedContent;
	}
}
