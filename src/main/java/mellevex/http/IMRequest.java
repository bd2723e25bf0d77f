package mellevex.http;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.lists.ListDescriptor;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of a request, merged with a stored context: a context is a file of parameters
 * (a page's state, such as a list's fields, sort and filters) named by an id. The context named
 * by cDisposableContext is merged when the request is read, the one named by cContext on
 * mergeContext(); the request's own parameters win over a context's.
 */
public class IMRequest
{
    /** The id of the context that holds this page's state, once the page has stored it. */
    public String m_context;
    private IMSession m_session;
    private Map<String, String[]> m_params = new LinkedHashMap<String, String[]>();
    private ListDescriptor m_listDescriptor;

    public IMRequest(IMSession session)
    {
        m_session = session;
        // The request's parameters go in first; merge only adds names that are still missing, so
        // the request wins.
        m_params.putAll(session.request.getParameterMap());
        // This context is merged before cContext, so its values win over those of cContext.
        merge(getVal("cDisposableContext"));
    }

    /** Merges the context named by the parameter cContext under the parameters. */
    public void mergeContext()
    {
        merge(getVal("cContext"));
    }

    private void merge(String contextID)
    {
        // A null or empty id merges nothing.
        if (contextID == null || "".equals(contextID))
            return;
        IMProperties context = new IMProperties();
        context.recRead(getContextFileName(contextID));
        for (String name : context.stringPropertyNames())
            if (!m_params.containsKey(name))
                m_params.put(name, new String[] {context.getProperty(name)});
    }

    /** A new context id. */
    public static String createContextName(IMSession session)
    {
        return System.currentTimeMillis() + "_" + Helper.getCounter();
    }

    public String getContextFileName(String contextID)
    {
        return IMEnv.getEnv("TMP") + "/contexts/" + contextID + ".rec";
    }

    /** The first value of the parameter, or null. */
    public String getVal(String name)
    {
        String[] vals = m_params.get(name);
        // An empty array counts as a missing parameter.
        return vals == null || vals.length == 0 ? null : vals[0];
    }

    public String getVal(String name, String dflt)
    {
        String val = getVal(name);
        return val == null ? dflt : val;
    }

    /** The value of the parameter, which may come from the merged context, else dflt. */
    public String digUpVal(String name, String dflt)
    {
        return getVal(name, dflt);
    }

    public String[] getVals(String name)
    {
        return m_params.get(name);
    }

    public boolean exist(String name)
    {
        return m_params.containsKey(name);
    }

    public Enumeration<String> getParameterNames()
    {
        return Collections.enumeration(m_params.keySet());
    }

    /** Sets a parameter for the rest of the request: a String or a String[]. */
    public void setProperty(String name, Object value)
    {
        // Any other object is stored as String.valueOf, so null becomes the text "null".
        m_params.put(name, value instanceof String[] ? (String[]) value : new String[] {String.valueOf(value)});
    }

    public String getRequestURI()
    {
        return m_session.request.getRequestURI();
    }

    public IMSession getSession()
    {
        return m_session;
    }

    /** The list this request shows, worked out once from the parameters. */
    public ListDescriptor getListDescriptor()
    {
        // The descriptor is built on the first call only; parameters set later do not change it.
        if (m_listDescriptor == null) {
            m_listDescriptor = new ListDescriptor();
            m_listDescriptor.process(null, this);
        }
        return m_listDescriptor;
    }
}
