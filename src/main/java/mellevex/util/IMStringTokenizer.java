package mellevex.util;

/**
 * Splits a string at a delimiter like java.util.StringTokenizer, but also returns the empty tokens
 * between adjacent delimiters, so "a^^b" gives "a", "", "b".
 */
public class IMStringTokenizer
{
    private final String m_s;
    private final char m_delim;
    private int m_pos;

    public IMStringTokenizer(String s, char delim)
    {
        m_s = s;
        m_delim = delim;
    }

    public boolean hasMoreTokens()
    {
        // <= so a trailing delimiter gives a last empty token; "" gives one empty token.
        return m_pos <= m_s.length();
    }

    public String nextToken()
    {
        int end = m_s.indexOf(m_delim, m_pos);
        if (end < 0)
            end = m_s.length();
        String token = m_s.substring(m_pos, end);
        m_pos = end + 1;
        return token;
    }
}
