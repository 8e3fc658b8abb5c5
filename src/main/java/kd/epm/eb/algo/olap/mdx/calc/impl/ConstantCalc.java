/*
 * Wraps a fixed literal value. evaluate ignores the evaluator and returns the value, and
 * evaluateString renders it with String.valueOf, so a null literal becomes the text "null".
 */
package kd.epm.eb.algo.olap.mdx.calc.impl;

import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.calc.StringCalc;

/**
 * The value of a literal.
 */
public class ConstantCalc implements StringCalc {
    private final Object value;

    public ConstantCalc(Object value) {
        this.value = value;
    }

    @Override
    public Object evaluate(Evaluator evaluator) {
        return value;
    }

    @Override
    public String evaluateString(Evaluator evaluator) {
        return String.valueOf(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
