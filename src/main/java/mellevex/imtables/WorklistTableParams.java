package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.jsputil.IMAdminToolbox;
import mellevex.lists.GenericUserList;
import mellevex.lists.ListDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.Properties;

/**
 * What the worklist shows: a saved list (the one chosen, else the default list) gives its fields,
 * sort and filters, which the request's own parameters may change; any other list takes them from
 * the parameters and the context. A "default" list that its owner doesn't have is the group's,
 * else @system's. The state is stored as the request's new context (m_context), which the
 * table's links and the list save form hand on.
 */
public class WorklistTableParams extends TableParams
{
    protected String m_listUser;

    public WorklistTableParams(IMSession session) throws IMException
    {
        super(session.imRequest);
        IMRequest request = session.imRequest;
        ListDescriptor ld = request.getListDescriptor();
        if (ld.isStateSaved()) {
            // Start empty, so only the list file and the request set fields, sort and filters.
            m_fields = new String[0];
            m_sort = new String[0];
            m_filters = new Properties();
            String file = ld.getFileName();
            // an owner's "default" without a file of its own is the group's or @system's
            String group = IMAdminToolbox.getUserGroup(session.regID);
            // Tried in this order: the group's list under "#" + group, then @system's. The loop
            // stops as soon as a file exists.
            String[] owners = {group == null ? null : "#" + group, "@system"};
            for (int i = 0; i < owners.length && "default".equals(ld.getListName()) && !new File(file).exists(); i++)
                if (owners[i] != null)
                    file = GenericUserList.getListFileName(ld.getListType(), owners[i], "default");
            // Throws when no list file exists for the owner, the group or @system.
            if (!new File(file).isFile())
                throw new IMException("no list " + file);
            IMProperties list = new IMProperties();
            list.recRead(file);
            read(list);
            // Read after the list, so the request's parameters override the saved values.
            read(session.request.getParameterMap());
        }
        // Without a list owner, the list is saved under the session's user.
        m_listUser = ld.getListOwner() != null ? ld.getListOwner() : session.regID;
        IMProperties context = toProperties();
        if (m_pageSize != null)
            context.setProperty("cPageSize", m_pageSize.toString());
        // Each request gets a new context name, and the state is written to its file.
        request.m_context = IMRequest.createContextName(session);
        context.recWrite(request.getContextFileName(request.m_context));
    }

    /** The owner under which the list is saved. */
    public String getListUser()
    {
        return m_listUser;
    }
}
