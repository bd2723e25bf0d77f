/*
 * Implements the Add function of the expression language in three passes that share one type rule.
 * getResult folds the argument types left to right into a result type, and getSQL and getValue
 * call it first, then build either a SQL expression or a computed value string for that type.
 * Mixing strings with numbers gives string concatenation, numbers are summed, and a datetime
 * combined with intervals gives that datetime shifted by the summed seconds. Two datetimes, or any
 * other unlisted pair of types, raise IMException.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.scheduler.SchedulerInterface;

import java.util.GregorianCalendar;

/**
 * This class implements the function Add (Add('1','2','45')
 * Parameteres of type 'string' will be concatenated to a string-result.
 * Paramteres of type 'number' will be added to a number-result.
 * You can mix a list of string and number.
 * 
 */
public class IMExpressionFunctionAdd extends IMExpressionFunction
{
    /**
	 * @see mellevex.expression.IMExpressionFunction#getResult(mellevex.expression.IMExpression[])
	 */
	public IMExpression getResult(IMExpression[] args)
		throws IMException
	{
		int nArgs = args.length;
		
		if (nArgs == 0)
		{
			throw new IMException("Function 'Add' called with 0 parameters");
		}
		
		String act_type = args[0].getType();
		if (nArgs == 1)
		{
			// With a single argument its type passes through unchanged, even a datetime.
			return new IMExpression(act_type);
		}

		for (int i=1; i<nArgs; i++)
		{
			String next_type = args[i].getType();
			
			// Equal types keep the running type, except that two datetimes are rejected.
			if (act_type.equals(next_type))
			{
				// Keine Umwandlung in komische Types.
				if (next_type.equals("datetime"))
				{
					throw new IMException("Function 'Add' called with illegal types: " + act_type + " and " + next_type);
				}
			}
			else if ((next_type.equals("string") && act_type.equals("number"))
					|| (next_type.equals("number") && act_type.equals("string")))
			{
				// Once the running type is string it stays string, so Add(1, 'a', 2) concatenates
				// all three.
				act_type = "string";
			}
			else if ((next_type.equals("datetime") && act_type.equals("interval"))
					|| (next_type.equals("interval") && act_type.equals("datetime")))
			{
				act_type = "datetime";
			}
			else
			{
				throw new IMException("Function 'Add' called with illegal types: " + act_type + " and " + next_type);
			}
		}
		
		return new IMExpression(act_type);
	}

	/**
	 * converts a datetime or interval to datetime or interval sql statement.
	 * 
	 * @param req_type
	 * @param act_type
	 * @param act_sql
	 * @return
	 */
	protected String convertDateTime(String req_type, String act_type, String act_sql)
	{
		if (req_type.equals("datetime") && act_type.equals("interval"))
		{
			// Intervals are counted in seconds, so "60" becomes " interval ( 60 ) second " and can
			// be added to a datetime in SQL.
			return " interval ( " + act_sql + " ) second ";
		}
		return act_sql;
	}
	
	/**
	 * @see mellevex.expression.IMExpressionFunction#getSQL(mellevex.expression.IMExpression[])
	 */
	public IMExpression getSQL(IMExpression[] args)
		throws IMException
	{
		int nArgs = args.length;		
		
		if (nArgs == 0)
		{
			throw new IMException("Function 'Add' called with 0 parameters");
		}
		if (nArgs == 1)
		{
			return new IMExpression(args[0].getType(), args[0].getSQL());
		}

		// getResult validates the types before any SQL is built, and its result type chooses the
		// operator used below.
		IMExpression act_value = getResult(args);
		String result_type = act_value.getType();
		String sql_result = null;
		
		String next_sql = args[0].getSQL();
		String next_type = args[0].getType();
		if (result_type.equals("string"))
		{
			// String operands are joined with commas inside CONCAT and numbers with " + ". The
			// closing parenthesis appended after the loop completes either form.
			sql_result = " CONCAT( " + next_sql;
		}
		else if (result_type.equals("number"))
		{
			sql_result = " ( " + next_sql;
		}
		else if (result_type.equals("datetime") || result_type.equals("interval"))
		{
			// For a datetime result each interval operand is wrapped by convertDateTime and the
			// datetime stays as is. For an interval result convertDateTime returns the operand
			// unchanged, so the seconds are simply added.
			sql_result = " ( " + convertDateTime(result_type, next_type, next_sql);
		}
		
		for (int i=1; i<nArgs; i++)
		{
			next_sql = args[i].getSQL();
			next_type = args[i].getType();
			
			if (result_type.equals("string"))
			{
				sql_result += "," + next_sql;
			}
			else if (result_type.equals("number"))
			{
				sql_result += " + " + next_sql;
			}
			else if (result_type.equals("datetime") || result_type.equals("interval"))
			{
				sql_result += " + " + convertDateTime(result_type, next_type, next_sql);
			}
		}
		sql_result += " ) ";
		
		return new IMExpression(act_value.getType(), sql_result);
	}

	/**
	 * @see mellevex.expression.IMExpressionFunction#getValue(mellevex.expression.IMExpression[])
	 */
	public IMExpression getValue(IMExpression[] args)
		throws IMException
	{
		int nArgs = args.length;
		
		if (nArgs == 0)
		{
			throw new IMException("Function 'Add' called with 0 parameters");
		}
		if (nArgs == 1)
		{
			return new IMExpression(args[0].getType(), "", args[0].getValue());
		}

		IMExpression act_value = getResult(args);
		String result_type = act_value.getType();
		String value_result = args[0].getValue();
		String value_type = args[0].getType();
		String string_result = null;
		int number_result = 0;
		// Interval seconds are summed apart from the calendar and applied once at the end.
		int datetime_interval_result = 0;
		GregorianCalendar datetime_date_result = null;
		
		if (result_type.equals("string"))
		{
			string_result = value_result;
		}
		else if (result_type.equals("datetime"))
		{
			if (value_type.equals("datetime"))
			{
				// The datetime operand becomes the base calendar; getResult allows only one
				// datetime, so it is set once.
				datetime_date_result = SchedulerInterface.getCalendarFromDate(value_result);
			}
			else if (value_type.equals("interval"))
			{
				try {
					datetime_interval_result = Integer.parseInt(value_result);
				} catch (NumberFormatException e) {
					// Das sollte nieeeee nieeee passieren!
					throw new IMException("Strange Interval in Add method: " + value_result);
				}
			}
		}
		else
		{
			// Number and interval results are parsed as int; a non-integer value throws
			// NumberFormatException rather than IMException.
			number_result = Integer.parseInt(value_result);
		}
		
		for (int i=1; i<nArgs; i++)
		{
			String next_value = args[i].getValue();
			String next_type = args[i].getType();
			
			if (result_type.equals("string"))
			{
				string_result += next_value;
			}
			else if (result_type.equals("datetime"))
			{
				if (next_type.equals("datetime"))
				{
					datetime_date_result = SchedulerInterface.getCalendarFromDate(next_value);
				}
				else if (next_type.equals("interval"))
				{
					try {
						datetime_interval_result += Integer.parseInt(next_value);
					} catch (NumberFormatException e) {
						// Und nochmal: Das sollte nie nieeee passieren.
						throw new IMException("Strange Interval in Add method: " + next_value);
					}
				}
			}
			else
			{
				number_result += Integer.parseInt(next_value);
			}
		}
		
		if (result_type.equals("number") || result_type.equals("interval"))
		{
			string_result = "" + number_result;
		}
		else if (result_type.equals("datetime"))
		{
			// Example: a base of 10:00:00 with intervals 30 and 90 sums to 120 seconds and gives
			// 10:02:00, which calcDayTimeStr formats.
			datetime_date_result.add(GregorianCalendar.SECOND, datetime_interval_result);
			string_result = SchedulerInterface.calcDayTimeStr(datetime_date_result);
		}
		
		return new IMExpression(act_value.getType(), "", string_result);
	}
}
