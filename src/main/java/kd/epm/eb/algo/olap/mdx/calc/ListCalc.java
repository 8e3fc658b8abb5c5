/*
 * A calc whose result is a list; evaluateList gives that list typed, and AbstractListCalc's
 * evaluate returns the same list.
 */
package kd.epm.eb.algo.olap.mdx.calc;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.mdx.Evaluator;

public interface ListCalc extends Calc {
    IList evaluateList(Evaluator evaluator) throws OlapException;
}
