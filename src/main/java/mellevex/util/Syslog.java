package mellevex.util;

import java.io.File;
import java.net.URI;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class Syslog
{
	/** log pid with each message */
	public static final int LOG_PID = 0x01; 
	/** log on the console if errors in sending */
	public static final int LOG_CONS = 0x02;
	/** delay open until first syslog() (default) */
	public static final int LOG_ODELAY = 0x04;
	
	/** don't delay open */
	public static final int LOG_NDELAY = 0x08;
	
	/** if forking to log on console, don't wait() */
	public static final int LOG_NOWAIT = 0x10;
	
	/** log to stderr as well */
	public static final int LOG_PERROR = 0x20;
	
	
	/** kernel messages */
	public static final int LOG_KERN     = (0<<3);
	/** random user-level messages */
	public static final int LOG_USER     = (1<<3);
	
	/** mail system */
	public static final int LOG_MAIL     = (2<<3);
	/** system daemons */
	public static final int LOG_DAEMON   = (3<<3);
	/** security/authorization messages */
	public static final int LOG_AUTH     = (4<<3);
	/** internal syslogd use only */
	public static final int LOG_SYSLOG   = (5<<3);
	/** line printer subsystem */
	public static final int LOG_LPR      = (6<<3);
	/** netnews subsystem */
	public static final int LOG_NEWS     = (7<<3);
	/** UUCP subsystem */
	public static final int LOG_UUCP     = (8<<3);
	/** clock daemon */
	public static final int LOG_CRON     = (9<<3);
	/** security/authorization messages (private) */
	public static final int LOG_AUTHPRIV = (10<<3);
	/** ftp daemon */
	public static final int LOG_FTP      = (11<<3);
	
	/** reserved for local use */
	public static final int LOG_LOCAL0= (16<<3);
	public static final int LOG_LOCAL1= (17<<3);
	public static final int LOG_LOCAL2= (18<<3);
	public static final int LOG_LOCAL3= (19<<3);
	public static final int LOG_LOCAL4= (20<<3);
	public static final int LOG_LOCAL5= (21<<3);
	public static final int LOG_LOCAL6= (22<<3);
	public static final int LOG_LOCAL7= (23<<3);
	
	/**
	 * Facility values sit in bits 3 to 9. For example, LOG_LOCAL0 is 16<<3 = 128.
	 */
	public static final int LOG_FACMASK  = 0x03f8;	/* facility mask */
	
	/** system is unusable */
	public static final int LOG_EMERG    = 0;
	/** action must be taken immediately */
	public static final int LOG_ALERT    = 1;
	/** critical conditions */
	public static final int LOG_CRIT     = 2;
	/** error conditions */
	public static final int LOG_ERR      = 3;
	/** warning conditions */
	public static final int LOG_WARNING  = 4;
	/** normal but significant condition */
	public static final int LOG_NOTICE   = 5;
	/** informational */
	public static final int LOG_INFO     = 6;
	/** debug-level messages */
	public static final int LOG_DEBUG    = 7;
	
	/**
	 * Priority values use the low three bits, 0 to 7, so they can be OR-ed with a facility.
	 */
	public static final int LOG_PRIMASK  = 0x07;	/* priority mask */
	

	/**
	 * Maps facility names, as used in the string constructor, to their values. Both "kern" and
	 * "kernel" map to LOG_KERN.
	 */
	private static Hashtable<String, Integer> FACILITIES = new Hashtable<String, Integer>(20);

	private static native void openLog(String ident, int option, int facility);
	private static native void sysLog(int priority, String message);
	private static native void closeLog();
	
	/**
	 * Encodes a value for a log line; null and empty values are logged as "-".
	 */
	public static String logValue(String value)
	{
		if (null!=value && !"".equals(value))
			return Helper.URLEncode(value);
		return "-";
	}
	
	static 
	{
		FACILITIES.put("kern", new Integer(LOG_KERN) );
		FACILITIES.put("kernel", new Integer(LOG_KERN) );
		FACILITIES.put("user", new Integer(LOG_USER) );
		FACILITIES.put("mail", new Integer(LOG_MAIL) );
		FACILITIES.put("daemon", new Integer(LOG_DAEMON) );
		FACILITIES.put("auth", new Integer(LOG_AUTH) );
		FACILITIES.put("syslog", new Integer(LOG_SYSLOG) );
		FACILITIES.put("lpr", new Integer(LOG_LPR) );
		FACILITIES.put("news", new Integer(LOG_NEWS) );
		FACILITIES.put("uucp", new Integer(LOG_UUCP) );
		FACILITIES.put("cron", new Integer(LOG_CRON) );
		FACILITIES.put("authpriv", new Integer(LOG_AUTHPRIV) );
		FACILITIES.put("ftp", new Integer(LOG_FTP) );
		FACILITIES.put("local0", new Integer(LOG_LOCAL0) );
		FACILITIES.put("local1", new Integer(LOG_LOCAL1) );
		FACILITIES.put("local2", new Integer(LOG_LOCAL2) );
		FACILITIES.put("local3", new Integer(LOG_LOCAL3) );
		FACILITIES.put("local4", new Integer(LOG_LOCAL4) );
		FACILITIES.put("local5", new Integer(LOG_LOCAL5) );
		FACILITIES.put("local6", new Integer(LOG_LOCAL6) );
		FACILITIES.put("local7", new Integer(LOG_LOCAL7) );
		// The native methods need this library loaded. It is loaded from a folder of the class path
		// at class initialisation, and if the resource is missing the class fails to load.
		System.load(new File(URI.create(ClassLoader.getSystemResource("mellevex/util/libSyslogNative.so").toString())).getPath());
	}
	
	private static boolean s_isConnected = false;
	private static String s_lastIdent = null;
	private static int s_lastFacility = -1;
	private static int s_lastOpt = -1;
    static long DEBUGLOG_COUNTER = 0L;
    static long LOGCONF_TIMESTAMP = 0L;
    static boolean DEBUGLOG_ENABLED = true;
    /**
     * Also serves as the lock for the shared native log connection.
     */
    static final File LOGCONF_FILE = new File("/etc/syslog.conf");
	
	/**
	 * Sends one message over the single process-wide native connection. The connection is opened
	 * when it is closed, and reopened whenever identity, option or facility differ from the values
	 * it was opened with. With close set, the connection is closed and nothing is logged. identity
	 * must not be null.
	 */
	public static void syslog(int priority, String message, int facility, int option, String identity, boolean close)
	{
        // Debug messages are dropped when the debug.log line in syslog.conf is commented out. The
        // file is checked only on every eleventh debug call, and re-read only when its
        // modification time changed.
        if (priority == Syslog.LOG_DEBUG)
        {
            if (DEBUGLOG_COUNTER <= 0)
            {
                DEBUGLOG_COUNTER = 10;
                if (LOGCONF_FILE.lastModified() != LOGCONF_TIMESTAMP)
                {
                    LOGCONF_TIMESTAMP = LOGCONF_FILE.lastModified();
                    StringTokenizer st = new StringTokenizer(Helper.readTextFile(LOGCONF_FILE.getAbsolutePath()), "\n");
                    while (st.hasMoreTokens())
                    {
                        String line = st.nextToken();
                        if (line.indexOf("/var/log/debug.log") != -1)
                        {
                            DEBUGLOG_ENABLED = !line.trim().startsWith("#");
                            break;
                        }
                    }
                }
            }
            else
                DEBUGLOG_COUNTER--;
            if (!DEBUGLOG_ENABLED)
                return;
        }
		// Open, close and log calls must not interleave, since the native connection is shared by
		// all instances.
		synchronized (LOGCONF_FILE)
		{
			if (close)
			{
				if (s_isConnected)
				{
					closeLog();
					s_isConnected = false;
				}
				return;
			}
			if (!s_isConnected || s_lastFacility != facility || s_lastOpt != option || !identity.equals(s_lastIdent))
			{
				if (s_isConnected)
					closeLog();
				openLog(identity, option, facility);
				s_isConnected = true;
				s_lastIdent = identity;
				s_lastOpt = option;
				s_lastFacility = facility;
			}
			sysLog(priority, message);
		}
	}
	
	private String m_Ident;
	private int m_Facility;
	private int m_Opt;
	
		
	/**
	 * facility must be a key of FACILITIES, such as "local0"; an unknown name throws
	 * NullPointerException.
	 */
	public Syslog(String ident, int opt, String facility)
	{
		Integer facilityValue = FACILITIES.get(facility);
		m_Ident = ident;
		m_Facility = facilityValue.intValue();
		m_Opt = opt;
	}
	
	public Syslog(String ident, int opt, int facility)
	{
		m_Ident = ident;
		m_Facility = facility;
		m_Opt = opt;
	}
	
	public void syslog(int priority, String message)
	{
		syslog(priority, message, m_Facility, m_Opt, m_Ident, false);
	}
    
	/**
	 * Closes the shared connection, even when other instances still use it. The next syslog call
	 * reopens it.
	 */
	@Override
	protected void finalize()
	throws Throwable
	{
		syslog(LOG_EMERG, null, m_Facility, m_Opt, m_Ident, true);
		super.finalize();
	}
    
}
