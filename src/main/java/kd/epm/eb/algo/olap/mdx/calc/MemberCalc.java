/*
 * A calc yielding one member; MemberScopeImpl calls evaluateMember to put that member into a
 * scope's set.
 */
package kd.epm.eb.algo.olap.mdx.calc;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;

public interface MemberCalc extends Calc {
    Member evaluateMember(Evaluator evaluator) throws OlapException;
}
