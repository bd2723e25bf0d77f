package mellevex.tables;

import mellevex.http.IMRequest;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * What a table shows: the page, the page size, the fields, the sort (entries "a_"+colid for
 * ascending, "d_"+colid for descending; the first sorts first) and the filters (colid to filter
 * expression). Read from the parameters cPage, cPageSize, cFields, cSort (several values, or one
 * with the values on lines) and qf_<colid> (an empty value drops the filter).
 * Its links lead to the same page with the state stored in the request's context (m_context).
 */
public class TableParams
{
    protected IMRequest m_request;
    protected int m_page;
    protected int m_defaultPage = 1;
    protected Integer m_pageSize;
    protected int m_defaultPageSize = 20;
    protected String[] m_fields = new String[0];
    protected String[] m_sort = new String[0];
    protected Properties m_filters = new Properties();

    public TableParams()
    {
    }

    public TableParams(IMRequest request)
    {
        m_request = request;
        // Copies every parameter with all its values, so read sees the same shape as when it reads
        // stored properties.
        Map<String, String[]> params = new HashMap<String, String[]>();
        for (Enumeration<String> e = request.getParameterNames(); e.hasMoreElements(); ) {
            String name = e.nextElement();
            params.put(name, request.getVals(name));
        }
        read(params);
    }

    /** Takes the state that the parameters give; the others stay. */
    protected void read(Map<String, String[]> params)
    {
        for (Map.Entry<String, String[]> e : params.entrySet()) {
            // A parameter without values counts as "". Only the qf_ entries use this value.
            String value = e.getValue().length > 0 ? e.getValue()[0] : "";
            if (!e.getKey().startsWith("qf_"))
                continue;
            // An empty qf_<colid> clears that filter, so a form can drop a filter by posting it
            // blank.
            if ("".equals(value))
                m_filters.remove(e.getKey().substring(3));
            else
                m_filters.setProperty(e.getKey().substring(3), value);
        }
        // Only the parameters present replace state. A read over state already held keeps whatever
        // the parameters leave out.
        if (params.containsKey("cFields"))
            m_fields = split(params.get("cFields"));
        if (params.containsKey("cSort"))
            m_sort = split(params.get("cSort"));
        // Both numbers share one try, so a bad cPage also leaves cPageSize unread.
        // "cPage=x&cPageSize=50" keeps the old page size too.
        try {
            if (params.containsKey("cPage"))
                m_page = Integer.parseInt(params.get("cPage")[0]);
            if (params.containsKey("cPageSize"))
                m_pageSize = Integer.valueOf(params.get("cPageSize")[0]);
        } catch (NumberFormatException e) {
            // the defaults stay
        }
    }

    /** Takes the state of a stored list or context. */
    protected void read(Properties p)
    {
        Map<String, String[]> params = new HashMap<String, String[]>();
        for (String name : p.stringPropertyNames())
            params.put(name, new String[] {p.getProperty(name)});
        read(params);
    }

    /**
     * Each value is tokenized, and the tokens are trimmed with blank ones dropped. This lets
     * several parameters and one multi-line value give the same list.
     */
    private static String[] split(String[] values)
    {
        List<String> list = new ArrayList<String>();
        for (String v : values)
            for (String s : IMProperties.tokenize(v))
                if (!"".equals(s.trim()))
                    list.add(s.trim());
        return list.toArray(new String[0]);
    }

    /** The fields, sort and filters as a list file or context holds them. */
    public IMProperties toProperties()
    {
        // The page and the page size are not part of a stored list.
        IMProperties p = new IMProperties();
        p.setProperty("cFields", IMProperties.assemble(m_fields));
        p.setProperty("cSort", IMProperties.assemble(m_sort));
        for (String colid : m_filters.stringPropertyNames())
            p.setProperty("qf_" + colid, m_filters.getProperty(colid));
        return p;
    }

    public void setDefaultPage(int page)
    {
        m_defaultPage = page;
    }

    /** The page size when none is set; -1 shows all rows. */
    public void setDefaultPageSize(int size)
    {
        m_defaultPageSize = size;
    }

    /** 0 shows all rows. */
    public void setPageSize(int size)
    {
        m_pageSize = size;
    }

    /** The page, from 1. */
    public int getPage()
    {
        // A page of 0 or less (never set, or a bad number) falls back to the default page.
        return m_page > 0 ? m_page : m_defaultPage;
    }

    /** The rows of a page; 0 or less for all rows on one page. */
    public int getPageSize()
    {
        // A page size that was set wins over the default, even when it is 0.
        return m_pageSize != null ? m_pageSize : m_defaultPageSize;
    }

    public void setFields(String[] fields)
    {
        m_fields = fields == null ? new String[0] : fields;
    }

    public String[] getFields()
    {
        return m_fields;
    }

    public void setSort(String[] sort)
    {
        m_sort = sort == null ? new String[0] : sort;
    }

    public String[] getSort()
    {
        return m_sort;
    }

    public void setFilters(Properties filters)
    {
        m_filters = filters == null ? new Properties() : filters;
    }

    public Properties getFilters()
    {
        return m_filters;
    }

    /** The page with the stored state and the parameters given. */
    protected String getLink(String params)
    {
        // Without a request, the link is just "?..." relative to the current page.
        String page = m_request == null ? "" : m_request.getRequestURI();
        String context = m_request == null || m_request.m_context == null ? "" : "cDisposableContext=" + m_request.m_context + "&";
        return page + "?" + context + params;
    }

    private String getSortLink(List<String> sort)
    {
        String params = "";
        for (String s : sort)
            params += "&cSort=" + Helper.URLEncode(s);
        // An empty sort still posts "cSort=". The next read then replaces the stored sort with an
        // empty one instead of keeping it.
        return getLink(params.length() > 0 ? params.substring(1) : "cSort=");
    }

    /** The link that sorts by the field first, then by the other sort keys. */
    public String getSortLinkFirst(String field, TableDescriptor td)
    {
        List<String> sort = new ArrayList<String>();
        // The field's default direction comes from the field manager: "D" is descending, anything
        // else ascending. An entry the sort already has for the field replaces this one and keeps
        // its direction, and the other entries follow in order. With {a_X, d_PN} and field PN, the
        // result is {d_PN, a_X}.
        sort.add(("D".equals(td.getFieldManager().getDefSort(field)) ? "d_" : "a_") + field);
        // Every sort entry must carry its two-character prefix ("a_" or "d_").
        for (String s : m_sort)
            if (s.substring(2).equals(field))
                sort.set(0, s);
            else
                sort.add(s);
        return getSortLink(sort);
    }

    /** The link that reverses the field's order. */
    public String getSortLinkChange(String field, TableDescriptor td)
    {
        List<String> sort = new ArrayList<String>();
        for (String s : m_sort)
            sort.add(!s.substring(2).equals(field) ? s : (s.startsWith("d_") ? "a_" : "d_") + field);
        return getSortLink(sort);
    }

    /** The link to the page of the field chooser, which returns to this page. */
    public String getEditFieldsLink(TableDescriptor td, String extraValues)
    {
        String page = m_request == null ? "" : m_request.getRequestURI();
        // fields.jsp sits in the folder of this page, and cIndexPage tells it where to return.
        // extraValues is appended as given, so it has to start with "&" and be encoded already.
        return page.substring(0, page.lastIndexOf('/') + 1) + "fields.jsp?cIndexPage=" + Helper.URLEncode(page)
                + (m_request == null || m_request.m_context == null ? "" : "&cDisposableContext=" + m_request.m_context)
                + (extraValues == null ? "" : extraValues);
    }

    /** The link to the page of rows, with the request's own parameters. */
    public String getPageLink(int page)
    {
        String params = "";
        // Repeats every parameter of the session's request except cPage, then appends the new
        // cPage.
        if (m_request != null)
            for (Map.Entry<String, String[]> e : m_request.getSession().request.getParameterMap().entrySet())
                if (!"cPage".equals(e.getKey()))
                    for (String v : e.getValue())
                        params += Helper.URLEncode(e.getKey()) + "=" + Helper.URLEncode(v) + "&";
        return (m_request == null ? "" : m_request.getRequestURI()) + "?" + params + "cPage=" + page;
    }
}
