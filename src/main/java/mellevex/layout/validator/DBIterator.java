/*
 * Runs a database query for the given column ids and filters and exposes its rows through
 * IMIterator. The constructor requires every column to map to exactly one table, then builds an
 * SQLResult over that table. next and getValue step through the rows, and isEmpty asks for the
 * total count.
 */
package mellevex.layout.validator;

import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.SQLResult;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class DBIterator extends IMIterator {
  private SQLResult m_SQLResult;
  
  protected DBIterator(String[] colIds, Properties filters) {
    TableParams tableParams = new TableParams();
    tableParams.setFilters(filters);
    tableParams.setFields(colIds);
    tableParams.setPageSize(0);
    HashSet fields = new HashSet();
    fields.addAll(Arrays.asList(colIds));
    Set tableNames = IMBaseFieldManager.staticGetTableNames(fields);
    // An id set that maps to two tables gives a size of 2 and throws a RuntimeException naming the
    // ids.
    if (tableNames.size() != 1) {
      throw new RuntimeException("Invalid colid set in DBIterator:"+Helper.toString(colIds));
    }
    IMBaseFieldManager fieldManager = new IMBaseFieldManager(new String[]{(String)tableNames.iterator().next()});
    m_SQLResult = new SQLResult(fieldManager, tableParams, null);
  }

  /**
   * A query iterator stands alone, so there is no parent.
   */
  public IMIterator getParent() {
    return null;
  }

  public boolean isEmpty() {
    return (m_SQLResult.countAll() <= 0);
  }

  public boolean next() {
    return m_SQLResult.next();
  }

  public String getValue(String colid) {
    return m_SQLResult.getValue(colid);
  }
}
