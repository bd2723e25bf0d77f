/*
 * Tests IMExpressionEvaluator, which parses text of function calls, quoted literals and field ids
 * into an IMExpression that carries a type and an SQL fragment. FIELDS resolves the four fields
 * the tests use and throws for any other id. sql() evaluates through FIELDS, and error() returns
 * the IMException message, failing the test when evaluation succeeds. The tests cover the
 * generated SQL and types, the position-marked parse errors, and each function's checks of
 * parameter count and types.
 */
package mellevex.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import mellevex.exception.IMException;

import org.junit.Test;

/**
 * The evaluator's reading of expressions and the functions' checks of their arguments.
 */
public class ExpressionTest
{
    /** Fields D (a datetime), N (a number), I (an interval) and S (a string). */
    static final IMExpressionContext FIELDS = new IMExpressionContext() {
        public IMExpression getFieldSQL(String colid) throws IMException
        {
            // The field's SQL is the id itself, which is why " D " appears inside the generated
            // SQL below.
            String type = "D".equals(colid) ? "datetime" : "N".equals(colid) ? "number" : "I".equals(colid) ? "interval" : "S".equals(colid) ? "string" : null;
            // Any other id gives "Unknown field '<id>'", as error("Add(X,N)") shows.
            if (type == null)
                throw new IMException("Unknown field '" + colid + "'");
            return new IMExpression(type, colid);
        }
    };

    static IMExpression sql(String expr) throws IMException
    {
        // A new evaluator is used for each call, so nothing is carried from one expression to the
        // next.
        return new IMExpressionEvaluator().getExpressionSQL(expr, FIELDS);
    }

    /** The error text of the expression. */
    static String error(String expr)
    {
        try {
            sql(expr);
        } catch (IMException e) {
            return e.getMessage();
        }
        // fail throws an AssertionError, so the return below is reached only to satisfy the
        // compiler.
        fail(expr + " has no error");
        return null;
    }

    @Test
    public void readsCallsFieldsAndLiterals() throws IMException
    {
        // Spaces around names and arguments are accepted. '01:00:00' added to a datetime becomes
        // interval 3600 second, and the sum is formatted back as %Y%m%d_%H%i%s.
        IMExpression e = sql(" Add( D , '01:00:00' ) ");
        assertEquals("datetime", e.getType());
        assertEquals(" DATE_FORMAT( ( D +  interval ( 3600 ) second  ) ,'%Y%m%d_%H%i%s') ", e.getSQL());
        // A doubled quote inside a literal stands for one quote, and adding two strings
        // concatenates them, with '7' written unquoted as 7.
        assertEquals(" CONCAT( 'it\\'s',7 ) ", sql("Add('it''s','7')").getSQL());
        // A parenthesised single literal, ('2'), passes its value through, and Mul and Div of
        // numbers give a number.
        assertEquals("number", sql("Div(Mul(N,'3'),('2'))").getType());
        assertEquals("interval", sql("Sub(D,'20240101_120000')").getType());
        // A datetime literal is converted with STR_TO_DATE, and the difference is taken in
        // seconds.
        assertEquals(" TIMESTAMPDIFF( SECOND, STR_TO_DATE('20240101_120000','%Y%m%d_%H%i%s'), D ) ", sql("Sub(D,'20240101_120000')").getSQL());
        assertEquals("number", sql("Age(CurrentDateTime(),D)").getType());
        // The literal '1 d. 00:00:01' is read as an interval when it is added to an interval.
        assertEquals("interval", sql("Add('1 d. 00:00:01',I)").getType());
    }

    @Test
    public void parseAndTypeErrors()
    {
        // Positions count from 1, so in 'Add(D,' (6 characters) position 7 lies just past the end.
        // In 'Add(D 'x')', position 7 is the quote.
        assertEquals("Error in expression 'Add(D,' at position 7: a function, a field or a literal expected", error("Add(D,"));
        assertEquals("Error in expression 'Add(D 'x')' at position 7: ',' or ')' expected", error("Add(D 'x')"));
        assertEquals("Error in expression 'Add(N) N' at position 8: end of the expression expected", error("Add(N) N"));
        // The position of an unknown function is that of the '(' after its name, which is 4 here.
        assertEquals("Error in expression 'Foo(N)' at position 4: unknown function 'Foo'", error("Foo(N)"));
        assertEquals("Error in expression ''abc' at position 5: literal without its closing quote", error("'abc"));
        assertEquals("Error in expression 'Add(#)' at position 5: unexpected '#'", error("Add(#)"));
        assertEquals("Unknown field 'X'", error("Add(X,N)"));
        assertEquals("No expression", error(null));
        // The literal '3600' counts as a number, unlike '01:00:00' above, and a datetime plus a
        // number is rejected.
        assertEquals("Function 'Add' called with illegal types: datetime and number", error("Add(D,'3600')"));
        // Arguments are combined left to right: N plus S gives a string, as in concatenation, and
        // that string plus D is rejected.
        assertEquals("Function 'Add' called with illegal types: string and datetime", error("Add(N,S,D)"));
    }

    @Test
    public void functionsCheckTheirArguments()
    {
        // add and sub
        assertEquals("Function 'Add' called with 0 parameters", error("Add()"));
        assertEquals("Function 'Add' called with illegal types: datetime and datetime", error("Add(D,D)"));
        assertEquals("Function 'Sub' called with 1 parameters", error("Sub(N)"));
        assertEquals("Function 'Sub' called with illegal types: interval and datetime", error("Sub(I,D)"));
        // mul and div
        assertEquals("Function 'Mul' called with 1 parameter", error("Mul(N)"));
        assertEquals("Function 'Mul' called with illegal types: number and string", error("Mul(N,S)"));
        assertEquals("Function 'Div' called with 3 parameters", error("Div(N,N,N)"));
        assertEquals("Function 'Div' called with illegal types: number and interval", error("Div(N,I)"));
        try {
            // Calling getValue directly bypasses parsing. The last constructor argument holds the
            // operands 4 and 0, and a zero divisor raises an IMException with both values in its
            // message.
            new IMExpressionFunctionDiv().getValue(new IMExpression[] {new IMExpression("number", "", "4"), new IMExpression("number", "", "0")});
            fail();
        } catch (IMException e) {
            assertEquals("Divide by Zero: 4 / 0", e.getMessage());
        }
        // age
        assertEquals("Function 'age' called with 1 parameters", error("Age(D)"));
        assertEquals("Function 'age' called with illegal types: datetime and string", error("Age(D,S)"));
        // empty
        assertEquals("Empty function '()' called with no parameter!", error("()"));
        assertEquals("Empty function '()' called with more than 1 parameter!", error("(N,N)"));
        // current date-time
        assertEquals("CurrentDateTime function called with parameters!", error("CurrentDateTime(N)"));
    }
}
