/*
 * Runs one lock-owner query for a set of study IDs on its own thread and keeps the answers as
 * properties, which the caller reads through getResult after run has finished. If the remote
 * address equals the session request's own address, every study is marked inconsistent and no
 * query is sent.
 */
package mellevex.util;

import mellevex.imsession.IMSession;

import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

class LockQueryTask extends Thread{
    private final IMSession m_is;
    private final String m_remoteIP;
    private final Set<String> m_studies;
    private Properties m_result = null;

    public LockQueryTask(IMSession p_is, String p_remoteIP, Set<String> p_studies)
    {
        m_remoteIP = p_remoteIP;
        m_studies = p_studies;
        m_is = p_is;
    }

    @Override
    public void run()
    {
        // Set before either branch, so once run returns the result is never null, though it stays
        // empty when the proxy call fails.
        m_result = new Properties();
        if (m_remoteIP.equals(m_is.request.getRemoteAddr())) {
            for (String lUID : m_studies) {
                Helper.ERRORLOG("LockStatManager", "Loop (study ownership inconsistency) detected for " + lUID);
                m_result.setProperty(lUID, "INCONSISTENT_STUDY_OWNERSHIP");
            }
            return;
        }

        Properties result = new Properties();
        
        // Each study adds its own cStudy parameter, e.g. studies A and B give
        // cOp=lockOwners&cStudy=A&cStudy=B.
        StringBuffer buf = new StringBuffer("cOp=lockOwners");
        for (Iterator<String> it=m_studies.iterator(); it.hasNext(); ) {
            buf.append("&cStudy="+it.next()); 
        }
        if (!Proxy.proxyRepURL(m_is, m_remoteIP, "/cases/lockstudy.jsp", buf.toString(), result)) {
            Helper.DEBUG("LockStatManager", "Failed to query "+m_remoteIP);
            return;
        }
        for (String lUID : m_studies) {
            if (result.containsKey(lUID)) {
                m_result.setProperty(lUID, result.getProperty(lUID));
            }
        }
    }

    public Properties getResult(){
        return m_result;
    }

}
