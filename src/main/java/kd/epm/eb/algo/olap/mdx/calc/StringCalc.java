/*
 * A calc yielding text, such as the optional dataset argument of the leaf-descendant functions.
 */
package kd.epm.eb.algo.olap.mdx.calc;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;

public interface StringCalc extends Calc {
    String evaluateString(Evaluator evaluator) throws OlapException;
}
