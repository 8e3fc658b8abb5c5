/*
 * The compiled form of an expression, yielding a value each time it is evaluated.
 */
package kd.epm.eb.algo.olap.mdx.calc;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;

public interface Calc {
    Object evaluate(Evaluator evaluator) throws OlapException;
}
