package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.scheduler.SchedulerInterface;

import java.math.BigInteger;
import java.util.GregorianCalendar;

/**
 * This class implements the function <i>Sub</i> (Sub('45','2')
 * Sub implements the subtraction of two 'numbers' or two 'intervals'. Of course, we could imagine
 * the subtraction of two 'datetimes', that evaluates in an 'interval'. And there is something like
 * 'datetime' - 'interval' does really soemthing like 'datetime'...
 * 
 * Sub only operates on two operands, the 'minuend' and the 'subtrahend'. Therefore exactly
 * two operands are required.
 * The types allowed are: <p> 'number' <p> 'interval' or there are two operands
 * of type 'datetime' and the result will be of type 'interval' or the second operand ist an 'interval' and the 
 * first one is a 'datetime'. In this case, the result will be of type 'datetime'.
 * 
 */
public class IMExpressionFunctionSub extends IMExpressionFunction
{
    /**
	 * @see mellevex.expression.IMExpressionFunction#getResult(mellevex.expression.IMExpression[])
	 */
	public IMExpression getResult(IMExpression[] args)
		throws IMException
	{
		int nArgs = args.length;
		IMExpression result = null;
		
		// Exactly two operands: the minuend first, then the subtrahend.
		if (nArgs < 2 || nArgs > 2)
		{
			throw new IMException("Function 'Sub' called with " + nArgs + " parameters");
		}
		
		String first_type = args[0].getType();
		String second_type = args[1].getType();
		
		if (first_type.equals("number") && second_type.equals("number"))
		{
			result = new IMExpression("number");
		}
		else if (first_type.equals("interval") && second_type.equals("interval"))
		{
			result = new IMExpression("interval");
		}
		else if (first_type.equals("datetime") && second_type.equals("datetime"))
		{
			// Two datetimes give their difference in seconds as an 'interval'.
			result = new IMExpression("interval");
		}
		else if (first_type.equals("datetime") && second_type.equals("interval"))
		{
			result = new IMExpression("datetime");
		}
		else
		{
			throw new IMException("Function 'Sub' called with illegal types: " + first_type + " and " + second_type);
		}
		
		return result;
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
		IMExpression act_value = getResult(args);
		String result_type = act_value.getType();
		String first_type = args[0].getType();
		String first_sql = args[0].getSQL();
		String second_type = args[1].getType();
		String second_sql = args[1].getSQL();
		String sql_result = null;
		
		// Type combinations are handled in the same order as in getResult, so every accepted pair
		// gets SQL.
		if (result_type.equals("number"))
		{
			sql_result = " ( " + first_sql + " - " + second_sql + " ) ";
		}
		else if (first_type.equals("interval") && second_type.equals("interval"))
		{
			sql_result = " ( " + first_sql + " - " + second_sql + " ) ";
		}
		else if (first_type.equals("datetime") && second_type.equals("datetime"))
		{
			// TIMESTAMPDIFF takes the start first, so the subtrahend goes before the minuend to
			// give first minus second.
			sql_result = " TIMESTAMPDIFF( SECOND, " + second_sql + ", " + first_sql + " ) ";
		}
		else if (first_type.equals("datetime") && second_type.equals("interval"))
		{
			// An interval is taken as seconds, matching the SECOND unit used in getValue.
			sql_result = " ( " + first_sql + " - INTERVAL " + second_sql + " SECOND ) ";
		}
		
		return new IMExpression(act_value.getType(), sql_result);
	}

	/**
	 * @see mellevex.expression.IMExpressionFunction#getValue(mellevex.expression.IMExpression[])
	 */
	public IMExpression getValue(IMExpression[] args)
		throws IMException
	{
		IMExpression act_value = getResult(args);
		String result_type = act_value.getType();
		String first_type = args[0].getType();
		String first_operand = args[0].getValue();
		String second_type = args[1].getType();
		String second_operand = args[1].getValue();
		String value_result = null;
		
		if (result_type.equals("number")
				|| (first_type.equals("interval") && second_type.equals("interval")))
		{
			try {
				int fo_int = Integer.parseInt(first_operand);
				int so_int = Integer.parseInt(second_operand);
				value_result = "" + (fo_int - so_int);
			} catch (NumberFormatException nfe) {
				throw new IMException("Strange numbers or intervals in function Sub: " + first_operand + " , " + second_operand);
			}
		}
		else if (first_type.equals("datetime") && second_type.equals("datetime"))
		{
			// BigInteger is used here so the seconds difference of two dates does not overflow.
			BigInteger first_seconds = IMExpressionContext.getSecondsFromCalendar(SchedulerInterface.getCalendarFromDate(first_operand));
			BigInteger second_seconds = IMExpressionContext.getSecondsFromCalendar(SchedulerInterface.getCalendarFromDate(second_operand));
			value_result = "" +(first_seconds.subtract(second_seconds));
		}
		else if (first_type.equals("datetime") && second_type.equals("interval"))
		{
			GregorianCalendar calcDate = SchedulerInterface.getCalendarFromDate(first_operand);
			try {
				int second_int = Integer.parseInt(second_operand);
				// The interval is negated and added, e.g. an interval of 3600 moves the datetime
				// back one hour.
				calcDate.add(GregorianCalendar.SECOND, -second_int);
				value_result = SchedulerInterface.calcDayTimeStr(calcDate);
			} catch (NumberFormatException e) {
				// Komisches Interval...
				throw new IMException("Strange interval in function Sub: " + second_operand);
			}
		}
		
		return new IMExpression(act_value.getType(), "", value_result);
	}
}
