package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Static helper methods for studies.
 */
public class StudyToolbox
{
    /**
     * True when the study row is a scheduler order: orders have a negative status (the state
     * the PACS was given, see SchedulerInterface).
     */
    public static boolean isOrder(String styiuid) throws SQLException
    {
        PreparedStatement stmt = IMEnv.getDB().prepareStatement(
                "select STATUS from " + IMEnv.getEnv("STUDYTBL") + " where STYIUID=?");
        stmt.setString(1, styiuid);
        ResultSet rs = stmt.executeQuery();
        // Only the first matching row is read. No row, or a status of zero or more, means it is
        // not an order.
        boolean order = rs.next() && rs.getInt(1) < 0;
        stmt.close();
        return order;
    }

    /**
     * Adds to objects the files of the study's folder that the forward rules select: "study"
     * selects every object, "report" the report objects (PbR.*). The last argument is not read;
     * every caller passes null.
     */
    public static void collectObjectsByRules(String study, Collection<String> rules, Collection<String> objects, Object unused)
    {
        // File.list() gives null when the folder does not exist or cannot be read; then nothing is
        // added.
        String[] names = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, study)).list();
        if (names == null)
            return;
        for (String name : names) {
            // Hidden files never count as objects.
            if (name.startsWith("."))
                continue;
            // && binds tighter than ||: "study" adds every name, "report" only names starting with
            // PbR.
            if (rules.contains("study") || rules.contains("report") && name.startsWith("PbR."))
                objects.add(name);
        }
    }

    /**
     * Adds the rules that the file does not hold yet to the rules file, one a line; null stands
     * for the whole study ("study").
     */
    public static void addRulesToFile(String file, Collection<String> rules) throws IOException
    {
        // Keeps the old rules first and the new ones after them, in order, with each rule once.
        Set<String> all = new LinkedHashSet<String>();
        String old = Helper.readTextFile(file);
        if (old != null)
            all.addAll(Arrays.asList(old.trim().split("\\s+")));
        all.addAll(rules == null ? Collections.singleton("study") : rules);
        // An empty or blank file splits to one empty string, which must not become a line.
        all.remove("");
        new File(file).getParentFile().mkdirs();
        // The whole file is rewritten, one rule a line, with a closing newline.
        Files.write(new File(file).toPath(), (String.join("\n", all) + "\n").getBytes("ISO-8859-1"));
    }
}
