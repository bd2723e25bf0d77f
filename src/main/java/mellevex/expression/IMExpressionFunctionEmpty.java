package mellevex.expression;

import mellevex.exception.IMException;

/**
 * IMExpressionFunctionEmpty implements a dummy function '()'.
 * 'Empty' means nothing. Only one parameter is allowed, this function will do
 * nothing more than return the actual value.
 * 
 */
public class IMExpressionFunctionEmpty extends IMExpressionFunction
{
    /**
     * calculates the result of the expression.
     * This is used for filter or calculation operations.
     * 
     * @param expressions the parameters needed to evaluate the result
     * @return
     * @throws IMException
     */
    public IMExpression getResult(IMExpression[] expressions)
        throws IMException
    {
        // A null array is checked here as well as an empty one, unlike the other functions.
        if (expressions == null || expressions.length == 0)
        {
        	throw new IMException("Empty function '()' called with no parameter!");
        }

        // Exactly one parameter is allowed; the function passes its argument through unchanged.
        if (expressions.length >= 2)
        {
        	throw new IMException("Empty function '()' called with more than 1 parameter!");
        }
        
        return new IMExpression(expressions[0].getType());
    }

    /**
     * calculates the sql statement for the function call.
     * 
     * @param expressions the parameters needed to build the sql statement
     * @return
     * @throws IMException
     * @see mellevex.expression.IMExpressionFunction#getSQL(mellevex.expression.IMExpression[])
     */
    public IMExpression getSQL(IMExpression[] expressions)
        throws IMException
    {
        if (expressions == null || expressions.length == 0)
        {
        	throw new IMException("Empty function '()' called with no parameter!");
        }

        if (expressions.length >= 2)
        {
        	throw new IMException("Empty function '()' called with more than 1 parameter!");
        }
        
        return new IMExpression(expressions[0].getType(), expressions[0].getSQL());
    }

	/**
	 * calculates the value of the expression.
	 * this is used for displaying the value to the user.
	 * 
	 * @param expressions the parameters needed to build the value
	 * @return
	 * @throws IMException
	 * @see mellevex.expression.IMExpressionFunction#getValue(mellevex.expression.IMExpression[])
	 */
	public IMExpression getValue(IMExpression[] expressions)
		throws IMException
	{
        if (expressions == null || expressions.length == 0)
        {
        	throw new IMException("Empty function '()' called with no parameter!");
        }

        if (expressions.length >= 2)
        {
        	throw new IMException("Empty function '()' called with more than 1 parameter!");
        }
		
        // Unlike the other getValue methods, which pass an empty SQL string, this one keeps the
        // argument's SQL.
        return new IMExpression(expressions[0].getType(), expressions[0].getSQL(), expressions[0].getValue());
	}
}
