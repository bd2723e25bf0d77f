package mellevex.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * File name filter. In mode 1 the filter is a pattern whose '*' stands for any characters and
 * '?' for one; in any other mode a name must equal it.
 */
public class FilterNames implements FilenameFilter
{
    private final Pattern m_pattern;

    public FilterNames(String filter, int mode)
    {
        String regex = Pattern.quote(filter);
        if (mode == 1)
            regex = regex.replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
        m_pattern = Pattern.compile(regex);
    }

    public boolean accept(File dir, String name)
    {
        return m_pattern.matcher(name).matches();
    }
}
