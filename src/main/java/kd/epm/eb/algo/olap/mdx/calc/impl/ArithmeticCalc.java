/*
 * Evaluates one binary operator over two child calcs. Each non-null operand is turned into a
 * BigDecimal through Aggregator.toBigDecimal before the operator is applied.
 */
package kd.epm.eb.algo.olap.mdx.calc.impl;

import java.math.BigDecimal;
import java.math.MathContext;

import kd.epm.eb.algo.olap.Aggregator;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.calc.Calc;

/**
 * + - * / of two values. A null operand counts as zero; both null give null, and so does a
 * division by zero.
 */
public class ArithmeticCalc implements Calc {
    private final String operator;
    private final Calc left;
    private final Calc right;

    public ArithmeticCalc(String operator, Calc left, Calc right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    @Override
    public Object evaluate(Evaluator evaluator) throws OlapException {
        Object l = left.evaluate(evaluator);
        // Both children are evaluated before any null check, so each child runs exactly once per
        // call.
        Object r = right.evaluate(evaluator);
        if (l == null && r == null) {
            return null;
        }
        BigDecimal a = l == null ? BigDecimal.ZERO : Aggregator.toBigDecimal(l);
        BigDecimal b = r == null ? BigDecimal.ZERO : Aggregator.toBigDecimal(r);
        // Any operator other than +, - and * falls to the default branch and is handled as
        // division.
        switch (operator) {
            case "+":
                return a.add(b);
            case "-":
                return a.subtract(b);
            case "*":
                return a.multiply(b);
            default:
                // Quotients are rounded to MathContext.DECIMAL64, which is 16 significant digits
                // with half-even rounding. So 1 / 3 gives 0.3333333333333333 instead of throwing
                // for a non-terminating expansion, and 10 / 4 gives 2.5.
                return b.signum() == 0 ? null : a.divide(b, MathContext.DECIMAL64);
        }
    }

    @Override
    public String toString() {
        return "(" + left + " " + operator + " " + right + ")";
    }
}
