package mellevex.util;

import java.util.Properties;

/**
 * The base of every script: parses its arguments, runs the command and reports a failure.
 * Started by hand as {@code IMScript <class> <args...>}; the exit code is the result.
 */
public abstract class IMScript
{
    protected abstract boolean parseArguments(String[] args, Properties props);

    protected abstract int runCommand(Properties props, int failed_count);

    protected String toPrintString(Properties props)
    {
        return getClass().getName() + " " + props;
    }

    /**
     * The report of a failed run, or null when there is nothing to report.
     */
    protected DrWatson getWatsonMessage(Properties props, int failed_count, int error_code)
    {
        // Code 0 is success and reports nothing.
        if (error_code == 0)
            return null;
        return new DrWatson(toPrintString(props) + " failed.", 1, 0,
                "ERROR: code " + error_code + " [Retry #" + failed_count + "]");
    }

    /**
     * Runs the script once; failed_count is how often the same task has failed before.
     */
    public int run(String[] args, int failed_count)
    {
        Properties props = new Properties();
        if (!parseArguments(args, props)) {
            Helper.ERRORLOG(getClass().getName(), "Bad arguments");
            // Bad arguments return -2 without running the command and without a DrWatson report.
            return -2;
        }
        int rc;
        try {
            rc = runCommand(props, failed_count);
        } catch (Throwable t) {
            Helper.ERRORLOG(getClass().getName(), Helper.throwable2String(t));
            rc = 1;
        }
        DrWatson watson = getWatsonMessage(props, failed_count, rc);
        if (watson != null)
            Helper.ERRORLOG("DrWatson", watson.toString());
        return rc;
    }

    public static void main(String[] args) throws Exception
    {
        // args[0] is a full class name with a public no-argument constructor.
        IMScript script = (IMScript) Class.forName(args[0]).newInstance();
        String[] rest = new String[args.length - 1];
        System.arraycopy(args, 1, rest, 0, rest.length);
        // A run started by hand counts as a first attempt. A POSIX shell sees -2 as 254.
        System.exit(script.run(rest, 0));
    }
}
