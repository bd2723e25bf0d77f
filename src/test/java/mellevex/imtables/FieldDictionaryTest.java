/*
 * Checks the field dictionary after TestDb.setUp has run once for the class: the shared default
 * field manager's static and instance lookups of a colid's database columns, VR, DICOM tag, UI
 * name, char type and tables; what the lookups return for an unknown colid; and a field manager
 * built on the FIELDSTBL and TYPESTBL tables for Dcaccess.
 */
package mellevex.imtables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import mellevex.TestDb;
import mellevex.imsession.IMEnv;

import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The field dictionary read from the shipped metadata: its lookups, an unknown colid, and the
 * field manager of chosen tables.
 */
public class FieldDictionaryTest
{
    @BeforeClass
    public static void setUp() throws Exception
    {
        TestDb.setUp();
    }

    @Test
    public void looksUpTheColidsOfTheMetadata()
    {
        IMBaseFieldManager fm = IMBaseFieldManager.DEFAULTFIELDMANAGER;
        // A colid can map to two database columns, joined by a comma; its VR and DICOM tag are
        // then joined with "_".
        assertEquals("THEDATE,THETIME", IMBaseFieldManager.staticGetDbName("DATE"));
        assertEquals("DA_TM", fm.getVR("DATE"));
        assertEquals("0008,0020_0008,0030", fm.getDicomTag("DATE"));
        assertEquals("Patient name", IMBaseFieldManager.staticGetUiName("PANM"));
        // A known colid without a DICOM tag gives the empty string, whereas an unknown one gives
        // null in the next test.
        assertEquals("", fm.getDicomTag("STAT"));
        assertTrue(IMBaseFieldManager.staticIsChar("PANM"));
        assertFalse(fm.isChar("NOBJ"));
        Set<String> tables = IMBaseFieldManager.staticGetTableNames("SYUI");
        assertEquals("[Dcarchive, Dcobject, Dcreport, Dcstudy]", new TreeSet<String>(tables).toString());
        // The test requires that clearing the returned set leaves the dictionary's own entry
        // intact, so a second lookup still counts four tables.
        tables.clear();
        assertEquals(4, IMBaseFieldManager.staticGetTableNames("SYUI").size());
        assertEquals("Dcstudy", fm.getTableName("PANM"));
        // A colid found in several tables has no single table in the default manager; a manager
        // with a table set resolves it to that table.
        assertNull(fm.getTableName("SYUI"));
        IMFieldManager own = new IMFieldManager();
        own.setTableName("Dcobject");
        assertEquals("Dcobject", own.getTableName("SYUI"));
        // The composite DATE value "20240131_083000" is displayed as "2024-01-31 08:30:00".
        assertEquals("2024-01-31 08:30:00", own.displayText("20240131_083000", "DATE", null, null));
    }

    @Test
    public void anUnknownColidHasNoEntry()
    {
        assertNull(IMBaseFieldManager.staticGetDbName("XXXX"));
        assertNull(IMBaseFieldManager.staticGetUiName("XXXX"));
        assertNull(IMBaseFieldManager.staticGetTableNames("XXXX"));
        assertNull(IMBaseFieldManager.DEFAULTFIELDMANAGER.getDicomTag("XXXX"));
        // An unknown colid adds no filter clause, while inputFilter on it throws with the colid in
        // its message.
        assertEquals("", IMBaseFieldManager.DEFAULTFIELDMANAGER.getFilterAndClause("a", "XXXX"));
        try {
            new IMFieldManager().inputFilter(null, "XXXX", null, new Properties());
            fail();
        } catch (RuntimeException e) {
            assertEquals("No descriptor found for XXXX", e.getMessage());
        }
    }

    @Test
    public void aFieldManagerOfChosenTables()
    {
        IMFieldManager fm = new IMFieldManager(IMEnv.getEnv("FIELDSTBL"), IMEnv.getEnv("TYPESTBL"), "Dcaccess", new String[] {"OBID"});
        // The manager's fields start with the given OBID, followed by the table's other fields in
        // the order the assertion shows.
        assertEquals("[OBID, ULOG, UNAM, UGRP, URGT, RPDT]", Arrays.toString(fm.getFields()));
        assertEquals("o2.IMGDATE,o2.IMGTIME", fm.getDbName("RPDT"));
        assertFalse(fm.isSortable("OBID"));
        assertTrue(fm.isSortable("ULOG"));
        // PANM is not a field of this manager, so it has no VR.
        assertNull(fm.getVR("PANM"));
    }
}
