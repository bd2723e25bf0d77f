package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.macro.Countable;
import mellevex.layout.macro.counter.CounterMacro;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDate;
import mellevex.types.string.IMTypePN;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * LabelMacros, which are linked by &#064;-definitions to values
 * from source identified in a Semantic Layout by
 * source ids
 * <br>
 * To display the HumanName field, use <br>
 *<table border="1" cellspacing="0"><tr><td>
 *   <pre>
 *<code>&lt;Block ... &gt;
*   ...   
*  &lt;LabelMacro id="l25" content="{:image:PNAME}" /&gt;
*   ...
* &lt;/Block&gt;</code>
* </pre>
* </td></tr></table>
 *
 */
public class TextLabelMacro extends LabelMacro implements Countable {

	/**
	 * @param parentPart
	 */
	public TextLabelMacro(LayoutPart parentPart) {
		super(parentPart);
	}

	/**
	 * Optional properties: vr takes a type name, and format must be one of VALIDFORMATS.
	 */
	protected static final Map<String,Object> PROPERTYMAP = new HashMap<String,Object>();
	protected static final String VR = "vr";
	protected static final String FORMAT = "format";
	protected static final Set<String> VALIDFORMATS;
	static {
		PROPERTYMAP.put(VR, "");
		VALIDFORMATS = new HashSet<String>();
		VALIDFORMATS.add("DefaultNameFormat");
		VALIDFORMATS.add("ListNameFormat");
		PROPERTYMAP.put(FORMAT,VALIDFORMATS);
	}

	private FieldPointer m_field;


	private IMType colType;

	/**
	 * This methods verifies the format of the given field and the arguments
	 * and initializes the instance.
	 *
	 */
	@Override
	public void init() throws IMException {
		// init runs checkProperties itself, so m_field is set before it is read below.
		checkProperties();
		if(m_field.m_source.m_stable.equals("study")) {
			try {			
				// A study field takes its type from the VR column of its field definition, and an
				// explicit vr property overrides it. When no row matches, colType stays null even
				// if vr is set, and check then rejects the macro.
				String query = "select VR from Dcfields natural join Dctables where COLID=? AND TABLENAME='Dcstudy'";
				PreparedStatement stmt = IMEnv.getDB().prepareStatement(query);
				stmt.setString(1, m_field.m_sfieldID);
				ResultSet rs = stmt.executeQuery();
				if(rs.next()) {
					String vr = rs.getString("VR");
					colType = IMType.getTypeFor(properties.getProperty(VR,vr));
				}
				stmt.close();
			} catch(SQLException e)	{
				//ok, this is not a db field
			}

		}
		else {
			// Other sources get a type only from an explicit vr property. Without one, the value
			// is shown unformatted.
			if(getProperty(TextLabelMacro.VR) != null)
				colType = IMType.getTypeFor(getProperty(TextLabelMacro.VR));
		}
	}

	/**
	 * This methods performs the Layout "load" time checks of the  LabelMacros not
	 * possible to be done sooner.
	 * An external-type source is only allowed within external-type blocks,
	 * and a study-source field must have a known type.
	 *
	 * @throws IMException
	 */
	@Override
	public void check() throws IMException {
		// check re-runs init, so a study field's type query runs again on every check.
		init();
		if(m_field.m_source.m_stable.equals("external"))
			if(!isInType("external"))
				throw new IMException("TextLabelMacros that are not part of external-type blocks," + " can not use external-type source!");
		if(m_field.m_source.m_stable.equals("study"))
			if(this.colType == null)
				throw new IMException("Invalid fieldName (" + m_field.m_sfieldID + ")" + " for a study-source TextLabelMacro!");
	}

	@Override
	public String getHtml(String prefix, String macroMode,
			LayoutDataSource dataSource, String forcedID) {
		String result = null;
		try {
			result = dataSource.getValue(m_field);
		} catch (Throwable ex) {
			// Any failure reading the value is rethrown with the parent and macro ids, so the
			// failing layout element can be located.
			throw new RuntimeException("in "+this.m_parent.getID()+"/"+this.getID()+": "+Helper.toString(ex));
		}
		// Person names honour the format property, dates use the report display, and other types
		// use field text. Without a type, the raw value or an empty string is returned.
		if(colType != null){
			if(colType instanceof IMTypePN){
				String format=this.getProperty(FORMAT);
				if(format!=null && format.length()>0){
					return ((IMTypePN)colType).displayNameByFormat(result, format);
				}
				else{//default
					return ((IMTypePN)colType).displayOrdinaryText(result);
				}
			}
			else if(colType instanceof IMTypeDate){
				return colType.displayReport(result);
			}
			return colType.displayFieldText(result, m_field.m_sfieldID, null, null);
		}
		return (result != null ? result : "");
	}


	public void checkProperties() throws IMException {
		String suffix = (getID() == null ? "" : (" " + getID()));
		String content = getProperty("content");
		if(content == null)
			throw new IMException("Required property \"content\" missing in TextLabelMacro" + suffix + "!");

				m_field = new FieldPointer( this, content);

	}

	/**
	 * Tests, whether the content of
	 * this TextLabelMacro is bound by par to @datalink
	 * @param dataLink
	 * @return
	 */
	public boolean isDataLink(String dataLink){
		// Compares the raw content property exactly, and throws when content is unset.
		return getProperty("content").equals(dataLink);
	}

	/**
	 * Counters are ignored here. The method exists only to meet the Countable interface.
	 */
	public void addCounter(CounterMacro counter){}

	public String getValue(LayoutDataSource source, String forcedID){
		// Value and text are both the rendered HTML, using an empty prefix and an empty mode.
		return getHtml("", "", source, forcedID);
	}

	public String getText(LayoutDataSource source, String forcedID) {
		return getValue(source, forcedID);
	}

}
