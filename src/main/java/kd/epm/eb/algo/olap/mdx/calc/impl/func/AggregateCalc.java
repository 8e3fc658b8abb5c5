/*
 * Evaluates its list calc in the current context and reads each listed member's cell through
 * MemberValueCalc.evaluateAt. It folds the non-null results with an aggregator fixed when the calc
 * is built.
 */
package kd.epm.eb.algo.olap.mdx.calc.impl.func;

import java.util.Iterator;

import kd.epm.eb.algo.olap.Aggregator;
import kd.epm.eb.algo.olap.Cube;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.MemberValueCalc;

/**
 * Aggregate(set): the value of each member of the set, that member put in its dimension's place,
 * combined with the cube's first measure's aggregator.
 */
public class AggregateCalc implements Calc {
    private final ListCalc listCalc;
    private final Aggregator aggregator;

    public AggregateCalc(ListCalc listCalc, Cube cube) {
        this.listCalc = listCalc;
        // The aggregator is chosen once, at construction, from the aggregator property of the
        // cube's first measure, and that property is cast to String.
        this.aggregator = Aggregator.getAggregator((String) cube.getMeasures()[0].getProperty("aggregator"));
    }

    @Override
    public Object evaluate(Evaluator evaluator) throws OlapException {
        // values stays null until the first non-null cell, so an empty list, or one whose cells
        // are all null, yields null rather than zero.
        Object values = null;
        Iterator it = listCalc.evaluateList(evaluator).iterator();
        while (it.hasNext()) {
            Object vs = MemberValueCalc.evaluateAt(evaluator, (Member) it.next());
            if (vs != null) {
                // The first non-null value is taken as is, and each later one is combined with the
                // running result. For example, cells 500, null and 250 give appendAggregator(500,
                // 250).
                values = values == null ? vs : aggregator.appendAggregator(values, vs);
            }
        }
        return values;
    }

    @Override
    public String toString() {
        return "Aggregate(" + listCalc + ")";
    }
}
