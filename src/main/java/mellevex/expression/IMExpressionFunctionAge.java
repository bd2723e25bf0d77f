package mellevex.expression;

import mellevex.exception.IMException;

/**
 * IMExpressionFunctionAge checks and calculates the IMExpression function 'Age'.
 * It needs exactly two parameters of type 'datetime':
 * <p> The first is the reference datetime, to which the birth datetime is compared.
 * <p> And the second one is the birth datetime.
 */
public class IMExpressionFunctionAge extends IMExpressionFunction
{
    /**
	 * @see mellevex.expression.IMExpressionFunction#getResult(mellevex.expression.IMExpression[])
	 */
	public IMExpression getResult(IMExpression[] args)
		throws IMException
	{
		int nArgs = args.length;
		
		// Exactly two arguments are needed: the reference datetime first, then the birth datetime.
		if (nArgs < 2 || nArgs > 2)
		{
			throw new IMException("Function 'age' called with " + nArgs + " parameters");
		}
		
		IMExpression result = null;
		String first_type = args[0].getType();
		String second_type = args[1].getType();
		
		if (first_type.equals("datetime") && second_type.equals("datetime"))
		{
			result = new IMExpression("number");
		}
		else
		{
			throw new IMException("Function 'age' called with illegal types: " + first_type + " and " + second_type);
		}
		
		return result;
	}

	/**
	 * @see mellevex.expression.IMExpressionFunction#getSQL(mellevex.expression.IMExpression[])
	 */
	public IMExpression getSQL(IMExpression[] args)
		throws IMException
	{
		getResult(args);
		String sql_result = "";
		
		// Years are subtracted, and each boolean comparison below counts as 1 when true, removing
		// a year if the birthday has not come yet this year. The whole is parenthesized, so that
		// it stays one operand of an outer function.
		sql_result += " YEAR(" + args[0].getSQL() + ") - YEAR(" + args[1].getSQL() + ") ";
		sql_result += " - ( MONTH(" + args[1].getSQL() + ") > MONTH(" + args[0].getSQL() + ") )";
		sql_result += " - ( MONTH(" + args[1].getSQL() + ") = MONTH(" + args[0].getSQL() + ") AND ";
		sql_result += " DAYOFMONTH(" + args[1].getSQL() + ") > DAYOFMONTH(" + args[0].getSQL() + ") ) ";
		
		return new IMExpression("number", " (" + sql_result + ") ");
	}

	/**
	 * @see mellevex.expression.IMExpressionFunction#getValue(mellevex.expression.IMExpression[])
	 */
	public IMExpression getValue(IMExpression[] args)
		throws IMException
	{
		getResult(args);
		int result = 0;

		int refYear=0;
		int refMonth=0;
		int refDay=0;
		String refDate = args[0].getValue();
		try {
			// Values are read as yyyyMMdd from the first eight characters; anything shorter or
			// non-numeric leaves the fields at 0.
			refYear = Integer.parseInt(refDate.substring(0,4));
			refMonth = Integer.parseInt(refDate.substring(4,6));
			refDay = Integer.parseInt(refDate.substring(6,8));
		} catch (Throwable t) {
			// Komische Referenzdaten einfach ignoriern..
		}
		
		int birthYear=0;
		int birthMonth=0;
		int birthDay=0;
		String birthDate = args[1].getValue();
		try {
			birthYear = Integer.parseInt(birthDate.substring(0,4));
			birthMonth = Integer.parseInt(birthDate.substring(4,6));
			birthDay = Integer.parseInt(birthDate.substring(6,8));
		} catch (Throwable t) {
			// Komische Geburtsdaten einfach ignoriern..
		}
		
		result = refYear - birthYear;
		// E.g. reference 20240310 and birth 20000315: 24 years minus one, since the day of month
		// has not been reached, giving 23.
		if (birthMonth > refMonth
				|| (birthMonth == refMonth && birthDay > refDay))
		{
			result--;
		}
		
		return new IMExpression("number", "", "" + result);
	}

}
