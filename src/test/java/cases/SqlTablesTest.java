/*
 * Tests SqlTables, which creates and alters database tables from the metadata rows in Dctables,
 * Dcfields, Dcfldndx and Dctypes. columns() and indexes() read a table back through JDBC metadata
 * and flatten it into sorted maps of strings, which the tests compare whole. The tests share one
 * database that TestDb.setUp builds once, so rows added by one test stay visible to the others
 * unless that test deletes them. One test also runs SqlTables in a child JVM whose classpath
 * folder contains a space.
 */
package cases;

import static mellevex.TestDb.sql;
import static mellevex.TestDb.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import mellevex.TestDb;
import mellevex.imsession.IMEnv;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

public class SqlTablesTest
{
    @BeforeClass
    public static void setUp() throws Exception
    {
        TestDb.setUp();
    }

    /** column name to "TYPE(size) NULL|NOT NULL default" */
    static Map<String, String> columns(String table) throws Exception
    {
        Map<String, String> m = new TreeMap<String, String>();
        ResultSet rs = IMEnv.getDB().getMetaData().getColumns(null, null, table, "%");
        // Each column becomes "TYPE(size) NULL|NOT NULL default". A null COLUMN_DEF is
        // concatenated as the word "null" ("CHAR(8) NULL null"), while an empty default leaves
        // only a trailing space ("VARCHAR(64) NOT NULL ").
        while (rs.next())
            m.put(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME") + "(" + rs.getInt("COLUMN_SIZE") + ") "
                    + ("NO".equals(rs.getString("IS_NULLABLE")) ? "NOT NULL " : "NULL ") + rs.getString("COLUMN_DEF"));
        return m;
    }

    /** index name to "UNIQUE|INDEX col,col" */
    static Map<String, String> indexes(String table) throws Exception
    {
        Map<String, String> m = new TreeMap<String, String>();
        // The false unique flag returns every index, not only unique ones. There is one row per
        // indexed column, ordered by position within each index.
        ResultSet rs = IMEnv.getDB().getMetaData().getIndexInfo(null, null, table, false, false);
        while (rs.next()) {
            String name = rs.getString("INDEX_NAME");
            String old = m.get(name);
            // An index's first row sets its kind from NON_UNIQUE, read as the string "false" or
            // "true"; later rows append ",COLUMN", giving "INDEX THEDATE,THETIME".
            m.put(name, old != null ? old + "," + rs.getString("COLUMN_NAME")
                    : ("false".equals(rs.getString("NON_UNIQUE")) ? "UNIQUE " : "INDEX ") + rs.getString("COLUMN_NAME"));
        }
        return m;
    }

    @Test
    public void setupBuildsTheTablesOfTheMetadata() throws Exception
    {
        Map<String, String> study = columns("Dcstudy");
        assertEquals("VARCHAR(64) NOT NULL ", study.get("STYIUID"));
        assertEquals("INT(10) NOT NULL 0", study.get("NUMOFOBJ"));
        assertEquals("CHAR(8) NULL null", study.get("THEDATE"));
        assertEquals("UNIQUE STYIUID", indexes("Dcstudy").get("STYIUID"));
        assertEquals("INDEX THEDATE,THETIME", indexes("Dcstudy").get("THEDATE"));
        // The unique index on an id column is named with an "x" prefix, as xSCRATCHID below also
        // shows.
        assertEquals("UNIQUE ID", indexes("Dcobject").get("xID"));
        assertEquals("auto_increment", value("select EXTRA from information_schema.COLUMNS where TABLE_SCHEMA=database() "
                + "and TABLE_NAME='Dcobject' and COLUMN_NAME='ID'"));
        assertEquals("7", value("select count(*) from Dcgroups"));
        assertEquals("Hopdsbclxev", value("select RIGHTS from Dcgroups where ID='Scheduler'"));
    }

    @Test
    public void createsThenUpgradesATable() throws Exception
    {
        // These rows define four Dcscratch columns, with only T1ID flagged 'Y'. After the run, VR
        // ID gives BIGINT NOT NULL with unique index xSCRATCHID, LO gives VARCHAR(64), Number
        // gives INT(10) NOT NULL default 0, and SH gives VARCHAR(16).
        sql("insert into Dctables values ('T1ID','Dcscratch','Y'),('T1NA','Dcscratch','N'),('T1NO','Dcscratch','N'),('T1OL','Dcscratch','N')",
            "insert into Dcfields (ID, COLID, DBNAME, VR, ISNOTNULL) values (9001,'T1ID','SCRATCHID','ID','Y'),"
                + "(9002,'T1NA','NAME','LO','N'),(9003,'T1NO','NUMB','Number','Y'),(9004,'T1OL','OLDCOL','SH','N')",
            "insert into Dcfldndx values ('Dcscratch','byname','NAME','INDEX')");
        SqlTables.main(new String[] {"t:Dcscratch"});
        assertEquals("{NAME=VARCHAR(64) NULL null, NUMB=INT(10) NOT NULL 0, OLDCOL=VARCHAR(16) NULL null, "
                + "SCRATCHID=BIGINT(19) NOT NULL null}", columns("Dcscratch").toString());
        assertEquals("{byname=INDEX NAME, xSCRATCHID=UNIQUE SCRATCHID}", indexes("Dcscratch").toString());

        // The second pass adds a Flag column, removes OLDCOL from Dctables, sets NAME's MAXLEN to
        // 20, and replaces the byname index with a unique bynumb index.
        sql("insert into Dctables values ('T1NW','Dcscratch','N')",
            "insert into Dcfields (ID, COLID, DBNAME, VR, ISNOTNULL) values (9005,'T1NW','NEWCOL','Flag','Y')",
            "delete from Dctables where COLID='T1OL'",
            "update Dcfields set MAXLEN=20 where COLID='T1NA'",
            "delete from Dcfldndx where TABLENAME='Dcscratch'",
            "insert into Dcfldndx values ('Dcscratch','bynumb','NUMB,NAME','UNIQUE')");
        SqlTables.main(new String[] {"Dcscratch"});
        // OLDCOL is dropped, NAME shrinks to VARCHAR(20), and NEWCOL is added as CHAR(3) NOT NULL
        // with default "no".
        assertEquals("{NAME=VARCHAR(20) NULL null, NEWCOL=CHAR(3) NOT NULL no, NUMB=INT(10) NOT NULL 0, "
                + "SCRATCHID=BIGINT(19) NOT NULL null}", columns("Dcscratch").toString());
        assertEquals("{bynumb=UNIQUE NUMB,NAME, xSCRATCHID=UNIQUE SCRATCHID}", indexes("Dcscratch").toString());
    }

    @Test
    public void anAddedColumnIsBackfilled() throws Exception
    {
        // Study 9.1 has three objects and 9.2 has none. Dropping NUMOFOBJ and MINSOPIUID makes
        // SqlTables add them again and fill them from Dcobject.
        sql("insert into Dcstudy (STYIUID) values ('9.1'),('9.2')",
            "insert into Dcobject (STYIUID, SOPIUID, IROWS, ICOLUMNS) values ('9.1','9.1.1',0,0),('9.1','9.1.2',8,8),('9.1','9.1.3',8,8)",
            "alter table Dcstudy drop column NUMOFOBJ, drop column MINSOPIUID");
        SqlTables.main(new String[] {"Dcstudy"});
        // The count includes 9.1.1, although that object has zero rows and columns.
        assertEquals("3", value("select NUMOFOBJ from Dcstudy where STYIUID='9.1'"));
        // 9.1.1, with zero rows and columns, is passed over, so 9.1.2 is the smallest SOPIUID
        // taken.
        assertEquals("9.1.2", value("select MINSOPIUID from Dcstudy where STYIUID='9.1'"));
        // A study without objects gets "ZZZZZZZ".
        assertEquals("ZZZZZZZ", value("select MINSOPIUID from Dcstudy where STYIUID='9.2'"));
        // The rows are deleted because the database is shared with the other tests.
        sql("delete from Dcstudy where STYIUID like '9.%'", "delete from Dcobject where STYIUID like '9.%'");

        // Dcarchive's re-added NUMOFOBJ is filled with 0 for the existing row 9.3.
        sql("insert into Dcarchive (STYIUID, ARCHDIR) values ('9.3','gone')", "alter table Dcarchive drop column NUMOFOBJ");
        SqlTables.main(new String[] {"Dcarchive"});
        assertEquals("0", value("select NUMOFOBJ from Dcarchive where STYIUID='9.3'"));
        sql("delete from Dcarchive");
    }

    @Test
    public void runsWithTheSyslogLibraryInAFolderWhoseNameHasASpace() throws Exception
    {
        // lib is <tmp>/a b/mellevex/util, so the classpath entry lib.getParentFile().getParent()
        // is <tmp>/a b, the folder with the space in its name.
        File lib = new File(Files.createTempDirectory("classes").toFile(), "a b/mellevex/util");
        lib.mkdirs();
        Files.copy(new File("target/classes/mellevex/util/libSyslogNative.so").toPath(), new File(lib, "libSyslogNative.so").toPath());
        // Passing DB_NAME makes the child use the same test database. TestDb.run throws on a
        // non-zero exit, so the test fails unless the child succeeds.
        TestDb.run(System.getProperty("java.home") + "/bin/java", "-DDB_NAME=" + IMEnv.getEnv("DB_NAME"), "-cp",
                lib.getParentFile().getParent() + ":target/classes:target/lib/*", "cases.SqlTables", "Dcstudy");
    }

    @Test
    public void unknownTablesAreSkippedAndAFailedAlterFails() throws Exception
    {
        // An unknown table name is passed over without an exception.
        SqlTables.main(new String[] {"NoSuchTable"});
        // The VR BAD maps to the type NOSUCHTYPE, so the ALTER that adds BADCOL is rejected by the
        // database.
        sql("insert into Dctypes values ('BAD','NOSUCHTYPE',1,NULL)",
            "insert into Dctables values ('T2BD','Dcdevserv','N')",
            "insert into Dcfields (ID, COLID, DBNAME, VR, ISNOTNULL) values (9101,'T2BD','BADCOL','BAD','N')");
        try {
            SqlTables.main(new String[] {"Dcdevserv"});
            fail("a failed ALTER must end in failure");
        } catch (RuntimeException expected) {
        } finally {
            // Removing the Dctables row keeps later runs on Dcdevserv from meeting the bad column
            // again.
            sql("delete from Dctables where COLID='T2BD'");
        }
        // The failed ALTER adds nothing and leaves the existing column SERVICE in place.
        assertFalse(columns("Dcdevserv").containsKey("BADCOL"));
        assertTrue(columns("Dcdevserv").containsKey("SERVICE"));
    }
}
