package mellevex.layout.datasource;

import mellevex.imsession.IMEnv;
import mellevex.layout.LayoutPart;
import mellevex.lists.ListDescriptor;

/**
 * A layout type that shows records of the database: its main table (a settings key) and the
 * list type of its records' lists (ListDescriptor.LIST_*).
 */
public class LayoutDescriptor {
    /**
     * One descriptor per layout type; getLD4ListType returns the first match, so each list type
     * should appear here only once.
     */
    private static final LayoutDescriptor[] DESCRIPTORS = {
        new LayoutDescriptor("schPatient", "SCHEDULERPATIENTTBL", ListDescriptor.LIST_SCHEDULERPATIENTSFILTER),
        new LayoutDescriptor("schOrder", "SCHEDULERORDERTBL", ListDescriptor.LIST_SCHEDULERORDERSFILTER),
        new LayoutDescriptor("schFacility", "SCHEDULERFACILITYTBL", ListDescriptor.LIST_SCHEDULERFACILITIESFILTER),
        new LayoutDescriptor("schDevice", "SCHEDULERDEVICETBL", ListDescriptor.LIST_SCHEDULERDEVICESFILTER),
        new LayoutDescriptor("schProcedure", "SCHEDULERPROCEDURETBL", ListDescriptor.LIST_SCHEDULERPROCEDURESFILTER),
        new LayoutDescriptor("schInsurer", "SCHEDULERINSURERTBL", ListDescriptor.LIST_SCHEDULERINSURERSFILTER),
        new LayoutDescriptor("schReferrer", "SCHEDULERREFERRERTBL", ListDescriptor.LIST_SCHEDULERREFERRERSFILTER)};

    public final String m_slayoutType;
    public final String m_stable;
    public final int m_ilistType;

    private LayoutDescriptor(String layoutType, String tableKey, int listType) {
        m_slayoutType = layoutType;
        // tableKey is a settings key; m_stable holds the table name it resolves to, read once when
        // the class loads.
        m_stable = IMEnv.getEnv(tableKey);
        m_ilistType = listType;
    }

    /** The descriptor of the layout type (a sub-type counts as its type), or null. */
    public static LayoutDescriptor getLD(String layoutType) {
        // The type is shortened before it is compared, so a sub-type finds its type's descriptor;
        // a null type finds none.
        for (LayoutDescriptor ld : DESCRIPTORS)
            if (layoutType != null && ld.m_slayoutType.equals(LayoutPart.getShortLayoutType(layoutType)))
                return ld;
        return null;
    }

    /** The descriptor of the list type, or null. */
    public static LayoutDescriptor getLD4ListType(int listType) {
        for (LayoutDescriptor ld : DESCRIPTORS)
            if (ld.m_ilistType == listType)
                return ld;
        return null;
    }

    /** True for the layout types whose fields are database columns: the scheduler's and "generic". */
    public static boolean isLayoutTypeDBType(String layoutType) {
        // Any type starting with "sch" counts, even one with no descriptor, but "generic" must
        // match exactly; layoutType must not be null.
        return layoutType.startsWith("sch") || "generic".equals(layoutType);
    }
}
