/*
 * Base for list calcs: subclasses implement only evaluateList, and the generic evaluate returns
 * that same list. The expression is kept only for toString, and calcs holds the compiled arguments
 * for subclasses to use.
 */
package kd.epm.eb.algo.olap.mdx.calc.impl;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;

/**
 * A calc that yields a list; its value is the list.
 */
public abstract class AbstractListCalc implements ListCalc {
    protected final Exp exp;
    protected final Calc[] calcs;

    protected AbstractListCalc(Exp exp, Calc[] calcs) {
        this.exp = exp;
        this.calcs = calcs;
    }

    @Override
    public Object evaluate(Evaluator evaluator) throws OlapException {
        return evaluateList(evaluator);
    }

    @Override
    public String toString() {
        // String.valueOf prints "null" when no expression was given.
        return String.valueOf(exp);
    }
}
