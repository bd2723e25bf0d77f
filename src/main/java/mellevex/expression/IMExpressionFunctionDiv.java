package mellevex.expression;

import mellevex.exception.IMException;

/**
 * This class implements the function <i>Div</i> (Div('4','2')
 * Only 2 Parameters are allowed. Both must be type 'number',
 * the first can also be type 'interval'.
 * The result is the numerator divided by the denominator and this is also the type of
 * the result-type.
 * 
 */
public class IMExpressionFunctionDiv extends IMExpressionFunction
{
    /**
	 * @see mellevex.expression.IMExpressionFunction#getResult(mellevex.expression.IMExpression[])
	 */
	public IMExpression getResult(IMExpression[] args)
		throws IMException
	{
		int nArgs = args.length;
		
		// Exactly two arguments; only the numerator may be an 'interval', and the result takes its
		// type.
		if (nArgs < 2 || nArgs > 2)
		{
			throw new IMException("Function 'Div' called with " + nArgs + " parameters");
		}
		
		IMExpression result = null;
		String first_type = args[0].getType();
		String second_type = args[1].getType();

		if (first_type.equals("number") && second_type.equals("number"))
		{
			result = new IMExpression("number");
		}
		else if (first_type.equals("interval") && second_type.equals("number"))
		{
			result = new IMExpression("interval");
		}
		else
		{
			throw new IMException("Function 'Div' called with illegal types: " + first_type + " and " + second_type);
		}
		
		return result;
	}
	
	/**
	 * @see mellevex.expression.IMExpressionFunction#getSQL(mellevex.expression.IMExpression[])
	 */
	public IMExpression getSQL(IMExpression[] args)
		throws IMException
	{
		IMExpression act_value = getResult(args);
		
		String first_operand = args[0].getSQL();
		String second_operand = args[1].getSQL();
		
		String sql_result = " ( " + first_operand + " DIV " + second_operand + " ) ";
		
		return new IMExpression(act_value.getType(), sql_result);
	}

	/**
	 * @see mellevex.expression.IMExpressionFunction#getValue(mellevex.expression.IMExpression[])
	 */
	public IMExpression getValue(IMExpression[] args)
		throws IMException
	{
		IMExpression act_value = getResult(args);
		
		String first_operand = args[0].getValue();
		String second_operand = args[1].getValue();
		
		String value_result = null;
		try {
			int fo_int = Integer.parseInt(first_operand);
			int so_int = Integer.parseInt(second_operand);
			// Zero is checked here to throw an IMException rather than let the integer division
			// throw ArithmeticException.
			if (so_int == 0)
			{
				throw new IMException("Divide by Zero: " + first_operand + " / 0");
			}
			// Integer division truncates toward zero, e.g. 7 / 2 gives 3 and -7 / 2 gives -3.
			value_result = "" + (fo_int / so_int);
		} catch (NumberFormatException nfe) {
			throw new IMException("Strange numbers or intervals in function Div: " + first_operand + " , " + second_operand);
		}
		
		return new IMExpression(act_value.getType(), "", value_result);
	}
}
