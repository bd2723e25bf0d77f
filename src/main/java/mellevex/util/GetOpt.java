package mellevex.util;

/**
 * Reads the options of a script's arguments, as POSIX getopt does: in the option string
 * "H:u:k" a letter followed by ':' takes a value ("-H dev" or "-Hdev"), the others stand alone.
 * The options end at the first argument that is not one, or after "--".
 */
public class GetOpt
{
    String[] m_args;
    String m_optstring;
    int m_index;
    String m_argument;
    int m_error;

    public GetOpt(String[] args, String optstring)
    {
        m_args = args;
        m_optstring = optstring;
    }

    /**
     * The letter of the next option, "?" for an unknown option or a missing value (getError()
     * is then non-zero), or null when the options end.
     */
    public String getNextOption()
    {
        m_argument = null;
        // An argument without a leading '-', or a lone "-", ends the options and is not consumed.
        if (m_index >= m_args.length || !m_args[m_index].startsWith("-") || m_args[m_index].length() < 2)
            return null;
        String arg = m_args[m_index++];
        if ("--".equals(arg))
            return null;
        String letter = arg.substring(1, 2);
        // ':' is never an option letter, though optstring uses it to mark a letter that takes a
        // value.
        int at = ":".equals(letter) ? -1 : m_optstring.indexOf(letter);
        boolean takesValue = at >= 0 && m_optstring.startsWith(":", at + 1);
        // A letter without a value must stand alone: "-kx" is an error, not "-k -x".
        if (at < 0 || !takesValue && arg.length() > 2) {
            m_error = 1;
            return "?";
        }
        if (takesValue) {
            if (arg.length() > 2) {
                m_argument = arg.substring(2);
            } else if (m_index < m_args.length) {
                m_argument = m_args[m_index++];
            } else {
                m_error = 1;
                return "?";
            }
        }
        return letter;
    }

    /** The value of the option getNextOption() returned last, or null. */
    public String getArgument()
    {
        return m_argument;
    }

    /** 0 while the options read so far are right. */
    public int getError()
    {
        // Never reset, so after one bad option this stays non-zero.
        return m_error;
    }
}
