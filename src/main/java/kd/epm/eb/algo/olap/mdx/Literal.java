/*
 * A constant leaf of the expression tree: resolving returns the node unchanged, and each compile
 * wraps the value in a new ConstantCalc.
 */
package kd.epm.eb.algo.olap.mdx;

import kd.epm.eb.algo.olap.impl.EvaluateContext;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.impl.ConstantCalc;

/**
 * A numeric (BigDecimal) or string literal.
 */
public class Literal implements Exp {
    private final Object value;

    public Literal(Object value) {
        this.value = value;
    }

    @Override
    public Exp resolve(ExpResolver resolver) {
        return this;
    }

    @Override
    public Calc compile(EvaluateContext context) {
        return new ConstantCalc(value);
    }
}
