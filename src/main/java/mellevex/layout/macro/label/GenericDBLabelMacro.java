package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imtables.IMFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.macro.Macro;
import mellevex.layout.macro.input.InputMacro;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.List;

/**
 * LabelMacro to display a DB value.
 * <BR>
 *      
 * Similar to a TextLabelMacro the content of a fieldID is shown. However, the field is directly queried
 * from the db at run-time.
 * <BR>
 * If a Macro is assigned to a fieldID that is assigned to a column, then this Macro
 * will be delegated the display of the field. This slave macro is assigned within
 * the types configuration file of the fieldID.
 * <BR>
 * Example:
 * <BR>   
 * <table border="1" cellspacing="0"><tr><td>
 *   <pre>
 *<code>&lt;Block ... &gt;
   ...   
  &lt;LabelMacro type=&quot;genericLabelMacro&quot; content=&quot;PHBI&quot; /&gt;
   ...
&lt;/Block&gt;</code>
* </pre>
* </td></tr></table>
 * <br>
 * Properties: <br>
 *content: fieldID.<br>
 * <br>
 *
 */
public class GenericDBLabelMacro extends LabelMacro {
	/**
	 * This key is looked up in the field's types config. Its value is the signature of the slave
	 * macro.
	 */
	public static final String LABELMACROTYPE =	"genericLabelMacro";

	private FieldPointer m_field;
	private String m_sDbName;
	private IMType m_colType;

	private InputMacro m_mSlaveMacro = null;
	private String m_sMacroSignature = "";

	/**
	 * Returns an empty string when neither file sets the key, and syncMacro treats that as having
	 * no slave macro.
	 */
	@SuppressWarnings("unchecked")
	private String getMacroSignature() {
		// This obtains the signature of the types-file defined for the fieldID
		// In case this file does not exist the signature from the default
		// types config of the fieldID is taken
		return IMEnv.getConfigProperties(
				IMEnv.getEnv("CONF") + "/types/" + m_field.m_sfieldID + ".cfg",
				IMEnv.getEnv("CLASSES_HOME") + "/mellevex/types/config/"
						+ m_field.m_sfieldID + ".cfg")
				.getProperty(LABELMACROTYPE, "");
	}

	/**
	 * * This method is to be called, whenever the actual macro needs an update
	 * to the current configuration.
	 * 
	 * @throws IMException
	 */
	@SuppressWarnings("unchecked")
	synchronized private void syncMacro() throws IMException {
		// A macro nested in another macro never gets a slave. A slave built with this macro as its
		// parent therefore cannot load a slave of its own.
		if( m_parent instanceof Macro) {
			m_mSlaveMacro = null;
			return;
		}

		// This obtains the signature of the actual types-file for the fieldID
		// In case this file does not exist the signature from the default
		// types config of the fieldID is taken
		String currentSignature = getMacroSignature();
		
		if( currentSignature.length() > 0) {
			Helper.DEBUG( "GenericDBLabelMacro", "currentSignature: " + currentSignature);
		}

		// The config is read on every render, but the slave is rebuilt only when the signature
		// changes.
		if (m_sMacroSignature.equals(currentSignature)) {
			return;
		}

		m_sMacroSignature = currentSignature;
		// An empty signature drops any slave, so display falls back to the column type.
		if ("".equals(currentSignature)) {
			m_mSlaveMacro = null;
		} else {
			List macros = new ArrayList();
			try {
				Macro.getMacro(currentSignature, macros, this);
			} catch (IMException ex) {
				throw new IMException("The configuration for colid " +  m_field.m_sfieldID
						+ " generated the macro \"" + currentSignature + "\" causing: "+ ex.getMessage());
			}
			// Only the first macro built from the signature is used. It must be an InputMacro or
			// the cast throws.
			m_mSlaveMacro = (InputMacro) (macros.get(0));
		}
	}

	public GenericDBLabelMacro(LayoutPart parentPart) {
		super(parentPart);
	}

	@Override
	public void checkProperties() throws IMException {
		String suffix = (getID() == null ? "" : (" " + getID()));
		String content = getProperty("content");
		if (content == null)
			throw new IMException("Required property \"content\" missing in GenericDBLabelMacro" + suffix + "!");

		this.m_field = new FieldPointer( this, content);
		// A field without a database name fails at load time rather than at render time.
		m_sDbName = IMFieldManager.staticGetDbName( m_field.m_sfieldID);
		if (m_sDbName == null || m_sDbName.length() == 0)
			throw new IMException("DBNAME for colid \"" +  m_field.m_sfieldID
					+ "\" could not be found in GenericDBLabelMacro" + suffix + "!");

		// The column type is fixed here and is used only when no slave macro is configured.
		m_colType = IMType.getTypeForColid( m_field.m_sfieldID);

	}

	public String getHtml(String prefix, String macroMode, LayoutDataSource ds, String forcedID) {
		// Only DB-backed data sources are accepted. Any other source, including null, fails at
		// render time.
		if( ds instanceof DBLayoutDataSource) {
			return getDBHtml( prefix, macroMode, (DBLayoutDataSource)ds, forcedID);

		}
		else {
			throw new RuntimeException("GenericDBLabelMacro should be used with a DBLayoutDataSource.");
		}
		
	}
	
	public String getDBHtml( String prefix, String macroMode, DBLayoutDataSource dataSource, String forcedID) {
		try {
			// The types config is re-checked before every render, so the slave can change between
			// calls.
			syncMacro();
		} catch (IMException e) {
			// getHtml cannot throw the checked IMException, so it is rethrown unchecked with only
			// its message kept.
			throw new RuntimeException(e.getMessage());
		}

		if (m_mSlaveMacro == null) {
			String colValue = dataSource.getValue(m_field);
			return m_colType.displayText(colValue);
		} else {
			return m_mSlaveMacro.getHtml(prefix, macroMode, dataSource, forcedID);
		}
	}
	

	public void init() throws IMException {
	}
	
	@Override
	public String getStyleClass(String stylePrefix)
	{
		// The style class is fixed, whatever prefix is passed.
		return "LayoutLabel";
	}

}
