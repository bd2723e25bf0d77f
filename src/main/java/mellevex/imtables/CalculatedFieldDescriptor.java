/*
 * Builds the field description of a calculated column. It checks that the colid starts with "x"
 * and decodes its second character into a list type that selects the layout. It then reads the UI
 * name and the expression file, compiles the expression against that layout, and maps the result
 * type to a vr code and a database type. The file's modification time is kept from load so
 * isUpToDate can report a stale descriptor.
 */
package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.expression.IMExpression;
import mellevex.expression.IMExpressionContextLayout;
import mellevex.expression.IMExpressionEvaluator;
import mellevex.imsession.IMEnv;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDescriptor;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

class CalculatedFieldDescriptor extends FieldDescriptor
{
	private long m_ltimeStamp;
	private String m_confFileName;
	public final IMExpression m_expression;
	public final String m_sexpr;
	public final Set<String> m_dependingColids;
	public final LayoutDescriptor m_layoutDescriptor;

	/**
	 * Tells whether the expression file was not modified since it was loaded.
	 */
	public boolean isUpToDate()
	{
		// Equality, not ordering, is tested, so any change of time counts as stale, including a
		// deleted file, whose lastModified is 0.
		return new File (m_confFileName).lastModified() == m_ltimeStamp;
	}

	/**
	 * Loads the expression of the calculated field with the given colid.
	 *
	 * @param colId colid of the calculated field, starting with "x"
	 */
	protected CalculatedFieldDescriptor (final String colId)
	{
		if (!colId.startsWith ("x"))
			throw new RuntimeException ("Not a calculated colid: " + colId);
		
		// Only the one character after "x" is decoded; a colid shorter than two characters fails
		// here with an index exception.
		char chListType = DBLayoutDataSource.maxRadDecode ("" + colId.charAt(1)).charAt (0);
		m_layoutDescriptor = LayoutDescriptor.getLD4ListType (chListType);
		if (m_layoutDescriptor == null)
			throw new RuntimeException ("m_layoutDescriptor is null, listType: " + (int)chListType + " colid: "
					+ colId);
		m_confFileName = ConfigFileResult.getCalculatedFieldsDir() + "/" + m_layoutDescriptor.m_slayoutType
			+ "/" + colId + ".exp";
		m_uiname = IMProperties.readValueFromFile (IMEnv.getEnv ("CONF") + "/fieldNames.rec", colId);
		m_ltimeStamp = new File (m_confFileName).lastModified();
		m_sexpr = Helper.readTextFile (m_confFileName);
		IMExpressionEvaluator evaluator = new IMExpressionEvaluator();
		IMExpressionContextLayout context = new IMExpressionContextLayout (m_layoutDescriptor.m_slayoutType);
	
		try
		{
			m_expression = evaluator.getExpressionSQL (m_sexpr, context);
		}
		catch (IMException e)
		{
			throw new RuntimeException (e);
		}
		// The context collects the referenced colids while the expression is compiled, so this
		// must follow getExpressionSQL.
		m_dependingColids = context.m_colids;
		String stype = m_expression.getType();
	
		// For example, a "datetime" expression gives vr "xd" stored as CHAR; any other type
		// rejects the column.
		if ("number".equals (stype))
		{
			m_vr = "xn";
			m_dbtype = "INT";
		}
		else if("string".equals (stype))
		{
			m_vr = "xs";
			m_dbtype = "CHAR";
		}
		else if("datetime".equals (stype))
		{
			m_vr = "xd";
			m_dbtype = "CHAR";
		}
		else if("interval".equals (stype))
		{
			m_vr = "xi";
			m_dbtype = "INT";
		}
		else
		{
			throw new RuntimeException ("Invalid expression type: " + stype);
		}
		
		m_defsort = "";
		m_tableNames = new HashSet<String>();
		m_tableNames.add (m_layoutDescriptor.m_stable);
		// Dropping the leading "x" names the column, so colid "x5a" gives "CALC_5a".
		m_dbname = "CALC_" + colId.substring (1);
	}

	/**
	 * @see mellevex.imtables.FieldDescriptor#toString()
	 */
	@Override
	public String toString()
	{
		return "(dbName=\"" + m_dbname +"\", uiName=\"" + m_uiname + "\")";
	}
}
