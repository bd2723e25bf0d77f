package mellevex.expression;

import mellevex.exception.IMException;

/**
 * This class implements the function Mul.
 * You can pass multiply 'number' or 'intervals' and multiply(Mul)
 * them. The parameters will be expanded as SQL code connected through the multiplication('*')
 * operator. 
 * The return value will be of type 'number' or 'interval' depending on the parameter
 * types.
 * the allowed results from the parameters just are:
 * <p> 'number' <p> 'interval' or from pairs of types: 'number' and 'interval'. In the latter case
 * the result will be 'interval'
 * 
 */
public class IMExpressionFunctionMul extends IMExpressionFunction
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
			throw new IMException("Function 'Mul' called with 0 parameters");
		}
		
		String act_type = args[0].getType();
		// At least two operands are required, whereas Add accepts one.
		if (nArgs == 1)
		{
			throw new IMException("Function 'Mul' called with 1 parameter");
		}
		else
		{
			for (int i=1; i<nArgs; i++)
			{
				String next_type = args[i].getType();
				if (act_type.equals(next_type))
				{
					// Equal types are only allowed for 'number' or 'interval', so two strings or
					// two datetimes are rejected.
					if (!next_type.equals("number") && !next_type.equals("interval"))
					{
						throw new IMException("Function 'Mul' called with illegal types: " + act_type + " and " + next_type);
					}
				}
				else if (next_type.equals("interval") && act_type.equals("number")
						|| next_type.equals("number") && act_type.equals("interval"))
				{
					// Once any interval appears the result stays 'interval', e.g. number,
					// interval, number still gives 'interval'.
					act_type = "interval";
				}
				else
				{
					throw new IMException("Function 'Mul' called with illegal types: " + act_type + " and " + next_type);
				}
			}
		}
		
		return new IMExpression(act_type);
	}

	/**
	 * @see mellevex.expression.IMExpressionFunction#getSQL(mellevex.expression.IMExpression[])
	 */
	public IMExpression getSQL(IMExpression[] args)
		throws IMException
	{
		int nArgs = args.length;
		
		IMExpression act_value = getResult(args);
		String sql_result = " ( " + args[0].getSQL();
		
		for (int i=1; i<nArgs; i++)
		{
			String next_sql = args[i].getSQL();
			sql_result += " * " + next_sql;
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
		
		IMExpression act_value = getResult(args);
		
		String mul_result = args[0].getValue();
		String value_result = null;
		int number_result = 0;
		
		// Both numbers and intervals are multiplied as int, so large products overflow silently.
		number_result = Integer.parseInt(mul_result);
		
		for (int i=1; i<nArgs; i++)
		{
			String next_value = args[i].getValue();
			
			number_result *= Integer.parseInt(next_value);
		}
		
		value_result = "" + number_result;
		
		return new IMExpression(act_value.getType(), "", value_result);
	}
}
