package mellevex.dcprocessing;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.IMProperties;

import java.io.File;

/**
 * Hands an order message to the PACS: the PACS's order interface is another program, so the
 * message is queued as a file for it, in the folder ORDER_QUEUE under TASKD_QUEUE_DIR, named like
 * the task daemon's tasks ("priority.time.number.task"); the file holds the message's keys (ACCN,
 * SONR, STAT, PAID, ...) and OPERATION (1 send, 2 update, 3 the short form), USER and ORIGIN.
 */
public class OrderImport
{
    public static boolean importOrder(int operation, java.util.Properties info, String user, String origin) throws IMException
    {
        IMProperties message = new IMProperties();
        message.putAll(info);
        message.setProperty("OPERATION", String.valueOf(operation));
        // valueOf turns a null user into "null"; a null origin, unlike it, makes setProperty throw
        // NullPointerException.
        message.setProperty("USER", String.valueOf(user));
        message.setProperty("ORIGIN", origin);
        File dir = new File(IMEnv.getEnv("TASKD_QUEUE_DIR"), IMEnv.getEnv("ORDER_QUEUE"));
        dir.mkdirs();
        // The priority 0050, the time in milliseconds and the counter, in the form of the task
        // daemon's names.
        String name = "0050." + System.currentTimeMillis() + "." + mellevex.util.Helper.getCounter() + ".task";
        // Written under a name with a leading dot and renamed once complete, so the task name only
        // appears for a fully written file.
        File tmp = new File(dir, "." + name);
        message.recWrite(tmp.getPath());
        if (!tmp.renameTo(new File(dir, name)))
            throw new IMException("Can not queue the order message " + tmp);
        // Never false: a failed rename throws instead.
        return true;
    }
}
