/*
 * Renders a button that opens a popup selector for adding records to a linked table.
 * checkProperties must run first: it parses the display and idfield properties and checks every
 * colid against the field manager. It then resolves the display table, database names and types,
 * the target id field and the middle table. getHtml works only in editonly mode with a
 * DBLayoutDataSource. It finds the middle table's parent on first use, names the operation after
 * the parent row's id, and emits a script link to the popup page carrying these settings.
 */
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.imtables.IMFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This IMLayoutMacro adds a button which invokes the popup select window.
 */
public class PopupAddRecordButtonMacro extends RecordButtonMacro
{
	protected final static String DISPLAY = "display";
	protected final static String IDFIELD = "idfield";

// params of property display
	protected String m_sDispTableName;
	protected String m_sDispIDColid;
	protected String m_sDispIDDbName;
	protected List<String> m_lDispColids;
	private List<IMType> m_lDispColTypes;
	private List<String> m_lDispDbNames;
// params of idfield
	protected String m_sParentTable;
	protected String m_sIDField;
	protected String m_sMiddleTable;

	public PopupAddRecordButtonMacro(LayoutPart part) {
		super(part);
	}

	public void checkProperties() throws IMException
	{
		String id = getID();
		// The leading space keeps error messages readable; with no id the suffix is empty.
		String sID = id==null ? "" : (" "+id);
		String disp = getProperty(DISPLAY);
		if (disp == null)
			throw new IMException("Required property \""+DISPLAY+"\" missing in "+getClass().getName()+" "+sID+"!");
		// disp is [<table>_]<IDcolidfor foreign table>_<Dispcolid0[;Dispcolid1[...]]>
		int p = disp.lastIndexOf("_");
		// The last underscore splits off the display colids, so a listed colid cannot contain an
		// underscore. For example, pat_pid_name;dob gives the colids name and dob and leaves
		// pat_pid.
		if (p < 0)
			throw new IMException("The property display should look like [<table>_]<IDcolid>_<Dispcolid0[;Dispcolid1[...]]> ("+disp+")");
		String dispColids = disp.substring(p + 1);
		m_lDispColids = new ArrayList<String>();
		for (StringTokenizer stk = new StringTokenizer(dispColids, ";"); stk.hasMoreTokens(); )
			m_lDispColids.add(stk.nextToken());
		if (m_lDispColids.size() == 0)
			throw new IMException("The list of dispcolids should not be empty.");
		disp = disp.substring(0, p);
		// The first underscore of what remains separates an optional table name: pat_pid gives
		// table pat and id colid pid, while a bare pid leaves the table to be inferred.
		p = disp.indexOf("_");
		if (p < 0) {
			m_sDispIDColid = disp;
			m_sDispTableName = null;
		} else {
			m_sDispIDColid = disp.substring(p+1);
			m_sDispTableName = disp.substring(0, p);
		}
		// The table sets of every display colid, and then of the id colid, are intersected, so the
		// result holds only tables that contain all of them. An empty intersection among display
		// colids aborts at once.
		Set<String> tables = IMFieldManager.staticGetTableNames(m_lDispColids.get(0));
		if (tables == null || tables.size() < 1)
			throw new IMException("Unknown colid \""+m_lDispColids.get(0)+"\" in "+getClass().getName()+" "+sID+"!");
		for (int i = 1; i < m_lDispColids.size(); i++) {
			Set<String> colidTables = IMFieldManager.staticGetTableNames(m_lDispColids.get(i));
			if (colidTables == null || colidTables.size() < 1)
				throw new IMException("Unknown colid \""+m_lDispColids.get(i)+"\" in "+getClass().getName()+" "+sID+"!");
			tables.retainAll(colidTables);
			if (tables.size() < 1) throw new IMException("The colids given as DispColids (upto \""+m_lDispColids.get(i)+"\") cannot "+
					"be located together in "+getClass().getName()+" "+sID+"!");
		}
		Set<String> colidTables = IMFieldManager.staticGetTableNames(m_sDispIDColid);
		if (colidTables == null || colidTables.size() < 1)
			throw new IMException("Unknown colid \""+m_sDispIDColid+"\" in "+getClass().getName()+" "+sID+"!");
		tables.retainAll(colidTables);

		// Without an explicit table, the intersection must name exactly one table; with an
		// explicit table, that table must be among the candidates.
		if (m_sDispTableName == null) {
			if (tables.size() != 1)
				throw new IMException("The fields with colid \""+dispColids+"\" and \""+m_sDispIDColid+"\" are present in multiple tables" +
						"("+Helper.array2String(tables.toArray())+") in "+getClass().getName()+" "+sID+"!");
			m_sDispTableName = tables.iterator().next();
		} else {
			if (!tables.contains(m_sDispTableName))
				throw new IMException("Invalid tablename \""+m_sDispTableName+"\" for colids \""+dispColids+
						"\" and \""+m_sDispIDColid+"\"" +
						"(valid ones are " + Helper.array2String(tables.toArray())+") in "+getClass().getName()+" "+sID+"!");
		}
		// Both lists are filled in step with m_lDispColids, so index i refers to the same column
		// in all three.
		m_lDispDbNames = new ArrayList<String>();
		m_lDispColTypes = new ArrayList<IMType>();
		for (int i=0; i<m_lDispColids.size(); i++) {
			String colid = m_lDispColids.get(i);
			String dbname = IMFieldManager.staticGetDbName(colid);
			if (dbname == null || dbname.length() == 0)
				throw new IMException("DBNAME for colid \""+colid+"\" could not be found in "+getClass().getName()+" "+sID+"!");
			m_lDispDbNames.add(dbname);
			m_lDispColTypes.add(IMType.getTypeForColid(colid));
		}
		m_sDispIDDbName = IMFieldManager.staticGetDbName(m_sDispIDColid);
		if (m_sDispIDDbName == null || m_sDispIDDbName.length() == 0)
			throw new IMException("DBNAME for colid \""+m_sDispIDColid+"\" could not be found in "+getClass().getName()+" "+sID+"!");
		String idfield = getProperty(IDFIELD);
		if (idfield == null)
			throw new IMException("Required property \""+IDFIELD+"\" missing in "+getClass().getName()+" "+sID+"!");
		// idfield is either middletable_colid, taken as given, or a bare colid whose single owning
		// table becomes the middle table; a bare colid found in several tables is rejected.
		p = idfield.indexOf("_");
		if (p > -1) {
			m_sIDField = idfield.substring(p + 1);
			m_sMiddleTable = idfield.substring(0, p);
		} else {
			m_sIDField = idfield;
			tables = IMFieldManager.staticGetTableNames(m_sIDField);
			if (tables == null || tables.size() < 1)
				throw new IMException("Unknown colid \"" + m_sIDField + "\" in " + getClass().getName() + " " + sID + ".");
			if (tables.size() > 1)
				throw new IMException("The field with colid \""+ m_sIDField + "\" is present in multiple tables" +
						"(" + Helper.array2String(tables.toArray()) + ") in " + getClass().getName() + " " + sID + ".");
			m_sMiddleTable = tables.iterator().next();
		}
		// Clearing the flag lets getHtml look up the parent table while m_sParentTable is still
		// unset.
		isTableConnectionChecked=false;
	}

	public String getHtml(String indent, String purpose, LayoutDataSource lds, String opName)
	{
		// The type test comes before the purpose test, so even renders that are not for editing
		// need a DBLayoutDataSource.
		if (!(lds instanceof DBLayoutDataSource))
			throw new RuntimeException("ForeignIDInputMacro should be used with a DBLayoutDataSource.");
		DBLayoutDataSource dbLDS = (DBLayoutDataSource) lds;
		if (!purpose.equals("editonly"))
			return "&nbsp;";

		// The parent table is resolved on the first edit render and kept in the field, so later
		// renders of this instance reuse it.
		if (!isTableConnectionChecked && m_sParentTable == null) {
// parent table is looked up from the data source
			m_sParentTable = dbLDS.getParentOf(m_sMiddleTable);
			if (m_sParentTable == null)
				throw new RuntimeException("Invalid value of property \""+IDFIELD+"\" ("+m_sMiddleTable+
						"), parent table could not be determined in PopupAddRecordButtonMacro "+getID()+".");
		}
		// The pointer names the current parent row's id and the middle table. Its form input name,
		// prefixed with RecordAdd_, replaces the incoming opName and is URL-encoded twice inside
		// the popup URL.
		FieldInstancePointer fip = new FieldInstancePointer(m_sParentTable, dbLDS.getIDFieldVal(m_sParentTable), m_sMiddleTable);
		opName = "RecordAdd_"+ DBLayoutDataSource.composeFormInputName(fip);
		StringBuffer sb = new StringBuffer();
		StringBuffer form_url = new StringBuffer("void IMpopup('/scheduler/valueSelectorPopupTable.jsp?cTable="+m_sDispTableName+
				"&cIDField="+m_sDispIDColid+"&cAddBatch=true&cTargetField="+m_sIDField+
				"&cOperName="+Helper.URLEncode(Helper.URLEncode(opName)));
		// One cDispField parameter is added per display colid, in the configured order.
		for (int i=0; i<m_lDispColids.size(); i++)
			form_url.append("&cDispField="+m_lDispColids.get(i));
		// Filters are on unless startwithfilter is exactly false; the popup size defaults to 800
		// by 400.
		if (! "false".equals(getProperty("startwithfilter")))
			form_url.append("&cStartWithFilters=true");
		String width = getProperty("width", "800");
		String height = getProperty("height", "400");
		form_url.append("', 'Record_selector', "+width+", "+height+")");
		// The script text ends after the size arguments and is passed to getJsButtonLink with the
		// recadd button name.
		sb.append(JSHelper.getJsButtonLink(dbLDS.getSession(), form_url.toString(), "recadd", -1, -1, "select value"));
		return sb.toString();
	}
}
