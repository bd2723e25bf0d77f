package mellevex.layout;

import mellevex.imsession.IMSession;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * A block of a generic layout whose parts show the records of another database layout type
 * (property "layouttype"); a ContainerDataSource hands them that type's data source under the
 * block's id.
 */
public class DataSourceNester extends AreaGroup {
    /**
     * Its own set: "layouttype" is added and "styleClass" is not valid here.
     */
    private static final Map<String, Object> VALIDPROPS = new HashMap<String, Object>();
    static {
        VALIDPROPS.put("id", "");
        VALIDPROPS.put("layouttype", "");
        VALIDPROPS.put("repeat", "");
    }

    public DataSourceNester(LayoutPart parent) {
        super(parent, VALIDPROPS);
    }

    /** A new data source of the block's layout type. */
    public DBLayoutDataSource createDBLDS(IMSession session) {
        // An unset layouttype is passed as an empty string.
        return DBLayoutFactory.getDefaultDBLDS(session, getProperty("layouttype", ""));
    }

    public String generateXML(String prefix) {
        return generateXML(prefix, "DataSourceNester");
    }

    public void parseXML(String firstLine, java.io.BufferedReader reader) throws mellevex.exception.IMException {
        // The tag must match the PARTCLASSES key, so that getPart builds this class and the end
        // tag read is </DataSourceNester>.
        parseXML(firstLine, reader, "DataSourceNester", VALIDPROPS);
    }
}
