package mellevex.expression;

import mellevex.exception.IMException;

/**
 * A function of the expressions, IMExpressionFunction&lt;Name&gt; for the name that an expression
 * calls. Each method checks the types of the arguments, which are evaluated already.
 */
public abstract class IMExpressionFunction
{
    /** The type of the result, or IMException for arguments the function doesn't take. */
    public abstract IMExpression getResult(IMExpression[] args) throws IMException;

    /** The type and the SQL of the result. */
    public abstract IMExpression getSQL(IMExpression[] args) throws IMException;

    /** The type and the value of the result. */
    public abstract IMExpression getValue(IMExpression[] args) throws IMException;
}
