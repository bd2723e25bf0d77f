package mellevex.layout.datasource;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

/**
 * The data sources of the database layout types: each one's main table with the tables joined to
 * it, and the fields that its lists show by default.
 */
public class DBLayoutFactory {
    /** Per layout type: joins {parent table key, child table key, joining colid}. */
    private static final String[][][] JOINS = {
        {{"schOrder"}, {"SCHEDULERORDERTBL", "SCHEDULERPATIENTTBL", "0ZPI"},
            {"SCHEDULERPATIENTTBL", "SCHEDULERPATIENTINSURERTBL", "0BPI"},
            {"SCHEDULERORDERTBL", "SCHEDULERDEVPROCTBL", "0ZDP"}, {"SCHEDULERDEVPROCTBL", "SCHEDULERDEVICETBL", "0EDI"},
            {"SCHEDULERORDERTBL", "SCHEDULERPROCEDURETBL", "0ZRI"}, {"SCHEDULERPROCEDURETBL", "SCHEDULERINTERTBL", "0RPC"},
            {"SCHEDULERORDERTBL", "SCHEDULERORDERINSURERTBL", "0QOI"}, {"SCHEDULERORDERINSURERTBL", "SCHEDULERINSURERTBL", "0QII"},
            {"SCHEDULERORDERTBL", "SCHEDULERORDERREFERRERTBL", "0YOI"}, {"SCHEDULERORDERREFERRERTBL", "SCHEDULERREFERRERTBL", "0YRI"}},
        {{"schDevice"}, {"SCHEDULERDEVICETBL", "SCHEDULERFACILITYTBL", "0DFA"},
            {"SCHEDULERDEVICETBL", "SCHEDULERDEVPROCTBL", "0EDI"}, {"SCHEDULERDEVPROCTBL", "SCHEDULERPROCEDURETBL", "0EPI"}},
        {{"schProcedure"}, {"SCHEDULERPROCEDURETBL", "SCHEDULERDEVPROCTBL", "0EPI"},
            {"SCHEDULERDEVPROCTBL", "SCHEDULERDEVICETBL", "0EDI"}, {"SCHEDULERPROCEDURETBL", "SCHEDULERCOMBPROCTBL", "0CPP"},
            {"SCHEDULERPROCEDURETBL", "SCHEDULERINTERTBL", "0RPC"}},
        {{"schPatient"}, {"SCHEDULERPATIENTTBL", "SCHEDULERPATIENTINSURERTBL", "0BPI"},
            {"SCHEDULERPATIENTINSURERTBL", "SCHEDULERINSURERTBL", "0BII"}},
    };

    /**
     * One row per layout type: the type first, then the colids its lists show by default, in
     * order.
     */
    private static final String[][] DEFAULTFIELDS = {
        {"schPatient", "0NAM", "0UPI", "0BDT", "0SEX", "0PHO"},
        {"schOrder", "0ZAN", "0ZSS", "0ZST", "0NAM", "0HNA", "0DNA"},
        {"schFacility", "0FNA"},
        {"schDevice", "0DNA", "0DTY", "0DAE"},
        {"schProcedure", "0HNA", "0HTY", "0HCP", "0HTI"},
        {"schInsurer", "0INA"},
        {"schReferrer", "0XNA", "0XOP"}};

    /** A new data source of the layout type, with no record yet; null for a type without one. */
    public static DBLayoutDataSource getDefaultDBLDS(IMSession session, String layoutType) {
        LayoutDescriptor ld = LayoutDescriptor.getLD(layoutType);
        if (ld == null)
            return null;
        // The null record id gives a data source with no record loaded; the id colid is that of
        // the main table.
        DBLayoutDataSource lds = new DBLayoutDataSource(session, layoutType, ld.m_stable,
                DBLayoutDataSource.getIDColid(ld.m_stable), null);
        // The first row of each JOINS entry names its layout type; the other rows are its joins,
        // added in the order listed, with each child listed after the join that brings in its
        // parent. A type with no entry, such as schFacility, gets only its main table.
        for (String[][] joins : JOINS)
            if (joins[0][0].equals(ld.m_slayoutType))
                for (int i = 1; i < joins.length; i++)
                    lds.addJoinTable(IMEnv.getEnv(joins[i][0]), IMEnv.getEnv(joins[i][1]), joins[i][2]);
        return lds;
    }

    /** The colids that the type's lists show by default. */
    public static String[] getDefaultFields(String layoutType) {
        // A sub-type resolves to its type through getLD; an unknown type yields an empty array,
        // never null.
        LayoutDescriptor ld = LayoutDescriptor.getLD(layoutType);
        for (String[] fields : DEFAULTFIELDS)
            if (ld != null && fields[0].equals(ld.m_slayoutType))
                return java.util.Arrays.copyOfRange(fields, 1, fields.length);
        return new String[0];
    }

    /** The list type of the layout type's lists, or -1. */
    public static int getListType(String layoutType) {
        LayoutDescriptor ld = LayoutDescriptor.getLD(layoutType);
        return ld == null ? -1 : ld.m_ilistType;
    }
}
