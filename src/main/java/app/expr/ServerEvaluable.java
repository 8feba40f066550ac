package app.expr;

import dbquery.QueryUtil;

public interface ServerEvaluable {

    public Value2 evaluateOn(QueryUtil svr) throws Exception;
}
