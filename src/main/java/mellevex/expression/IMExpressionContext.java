package mellevex.expression;

import mellevex.exception.IMException;

import java.math.BigInteger;
import java.util.Calendar;

/**
 * What the names of an expression's fields stand for.
 */
public abstract class IMExpressionContext
{
    /** The type and the SQL of the field, or IMException for a field that the context doesn't hold. */
    public abstract IMExpression getFieldSQL(String colid) throws IMException;

    /** The seconds since 1970 of the calendar's time. */
    public static BigInteger getSecondsFromCalendar(Calendar cal)
    {
        // The division truncates toward zero: 1500 ms gives 1 second, -1500 ms gives -1.
        return BigInteger.valueOf(cal.getTimeInMillis()).divide(BigInteger.valueOf(1000));
    }
}
