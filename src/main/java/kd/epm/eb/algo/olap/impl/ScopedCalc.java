/*
 * Pairs a compiled calc with the scope it applies in and a LeafFeature, and hands validation and
 * the box filter to the scope. The two-argument validate evaluates the scope's member sets on
 * first use. The one-argument validate, getBBFilter and inBBFilter need that evaluation to have
 * happened already, since until then the scope's filter is null.
 */
package kd.epm.eb.algo.olap.impl;

import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.calc.Calc;

/**
 * A member's calc that applies inside a scope, to leaf cells, non-leaf cells or both.
 */
public class ScopedCalc {
    public final MemberScopeImpl scope;
    public final Calc calc;
    public final LeafFeature leafFeature;
    /** What the cells are validated against. */
    public final MemberScopeImpl scopeIndex;

    public ScopedCalc(MemberScopeImpl scope, Calc calc, LeafFeature leafFeature) {
        this.scope = scope;
        this.calc = calc;
        this.leafFeature = leafFeature;
        this.scopeIndex = scope;
    }

    public boolean validate(Member[] members) {
        return scopeIndex.validate(members);
    }

    public boolean validate(Member[] members, Evaluator evaluator) throws OlapException {
        return scopeIndex.validate(members, evaluator);
    }

    public BBFilterIndex getBBFilter() {
        return scope.getBBFilter();
    }

    public boolean inBBFilter(Member[] members) {
        return getBBFilter().get(members);
    }

    public int[] getDimOrdinals() {
        return scope.getDimOrdinals();
    }

    public Calc getCalc() {
        return calc;
    }
}
