/*
 * An expression node is first resolved, which may return a different node, and then compiled into
 * a Calc.
 */
package kd.epm.eb.algo.olap.mdx;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.impl.EvaluateContext;
import kd.epm.eb.algo.olap.mdx.calc.Calc;

/**
 * A node of an MDX expression.
 */
public interface Exp {
    Exp resolve(ExpResolver resolver) throws OlapException;

    Calc compile(EvaluateContext context) throws OlapException;
}
