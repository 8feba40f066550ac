/*
 * Single-method contract for expression values computed against a supplied QueryUtil server.
 */
package app.expr;

import dbquery.QueryUtil;

public interface ServerEvaluable {

    public AssignmentValue evaluateOn(QueryUtil svr) throws Exception;
}
