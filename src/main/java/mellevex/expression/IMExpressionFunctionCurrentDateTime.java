package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.scheduler.SchedulerInterface;

import java.util.GregorianCalendar;

public class IMExpressionFunctionCurrentDateTime extends IMExpressionFunction {
    /**
     * calculates the result of the expression.
     * This is used for filter or calculation operations.
     *
     * @param args the parameters needed to evaluate the result
     * @return
     * @throws mellevex.exception.IMException
     */
    public IMExpression getResult(IMExpression[] args) throws IMException {
        // No arguments are accepted; any argument at all is an error.
        if (args.length > 0) {
            throw new IMException("CurrentDateTime function called with parameters!");
        }
        return new IMExpression("datetime");
    }

    /**
     * calculates the sql statement for the function call.
     *
     * @param args the parameters needed to build the sql statement
     * @return
     * @throws mellevex.exception.IMException
     */
    public IMExpression getSQL(IMExpression[] args) throws IMException {
        getResult(args);
        // The time is taken from the database in SQL but from the local clock in getValue, so the
        // two can differ.
        return new IMExpression("datetime", " NOW() ");
    }

    /**
     * calculates the value of the expression.
     * this is used for displaying the value to the user.
     *
     * @param args the parameters needed to build the value
     * @return
     * @throws mellevex.exception.IMException
     */
    public IMExpression getValue(IMExpression[] args) throws IMException {
        getResult(args);
        // The value is the moment of the call, so two calls can return different strings.
        return new IMExpression("datetime", "", SchedulerInterface.calcDayTimeStr(new GregorianCalendar()));
    }
}
