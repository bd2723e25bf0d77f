package mellevex.imtables;

import java.util.Properties;

/**
 * Turns a table's filters (colid to filter expression) into the keys of a DICOM query.
 */
public interface DCMFilter {
  String getDicomQuery(Properties filters);
}
