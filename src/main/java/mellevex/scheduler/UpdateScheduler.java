/*
 * Reads a properties file named by the -f option and applies the order update it describes through
 * SchedulerInterface, deleting the order when Status is DELETED and otherwise changing its state
 * with the step id and the study, report and approval dates and times. parseArguments stores the
 * option argument under the "file" key of the Properties, which runCommand reads back. runCommand
 * returns -1 when the file name, the scheduler license, the order number or the status is missing,
 * and 0 once the update call has been made.
 */
package mellevex.scheduler;

import mellevex.http.tabs.TabBean;
import mellevex.util.GetOpt;
import mellevex.util.IMProperties;
import mellevex.util.IMScript;

import java.util.Properties;

public class UpdateScheduler extends IMScript
{
    protected boolean parseArguments(String args[], Properties prop)
    {
        // file parameter is required, so no args => always wrong
        if (args == null)
        {
            return false;
        }

        boolean bRet = true;
        
        try
        {
           // The option string declares only f, taking an argument; each option found is checked
           // in the loop below.
           GetOpt getopt = new GetOpt(args, "f:");
 
           String opn = null;
 
           while (null != (opn = getopt.getNextOption()))
           {
              if ("f".equals(opn))
              {
                  // If -f is given more than once, the last value overwrites the earlier ones in
                  // the Properties.
                  prop.setProperty("file", getopt.getArgument());
              }
              else
              {
                 // An unknown option marks the arguments invalid, but the loop keeps reading the
                 // rest.
                 bRet = false;
              }
           }
           
           if (0 != getopt.getError())
           {
               bRet = false; 
           }
        }
        catch (Throwable exc)
        {
           // Any exception while parsing is turned into a false result instead of propagating.
           bRet = false;
        }

        return bRet;
    }

    protected int runCommand(Properties parameters, int nDefDebugLevel)
    {
        String file = parameters.getProperty("file");
        
        if (file == null)
        {
            return -1;
        }
        
        // The license is checked before the file is read, so without it nothing is read or
        // changed.
        if (!TabBean.hasSchedulerLicense())
        {
            return -1;
        }

        IMProperties fileProperties = new IMProperties();
        fileProperties.recRead(file);

        // read all fields from file
        String orderNumber = fileProperties.getProperty("SchedulerOrderNumber");
        String status = fileProperties.getProperty("Status");
        
        // The step id and the date and time values may be null; they are passed to
        // orderChangeState as they are.
        String schedStId = fileProperties.getProperty("ScheduledProcedureStepId");
        
        String exStDate = fileProperties.getProperty("StudyDate");
        String exStTime = fileProperties.getProperty("StudyTime");
        String rrStDate = fileProperties.getProperty("ReportDate");
        String rrStTime = fileProperties.getProperty("ReportTime");
        String apStDate = fileProperties.getProperty("ApprovalDate");
        String apStTime = fileProperties.getProperty("ApprovalTime");
            
        // Only the order number and the status are required; every other value is optional.
        if (orderNumber == null || status == null)
        {
            return -1;
        }
        
        // The comparison is case-sensitive, so a status such as "deleted" goes to orderChangeState
        // instead.
        if ("DELETED".equals(status))
        {
            SchedulerInterface.orderDelete(orderNumber);
        }
        else
        {
            SchedulerInterface.orderChangeState(orderNumber, status, 
                                                schedStId, exStDate, 
                                                exStTime, rrStDate, 
                                                rrStTime, apStDate, 
                                                apStTime);                                                                                                
        }
        
        return 0;
    }
}
