package kd.epm.eb.algo.olap.impl;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.calc.Calc;

/**
 * Tells how the cells of a member are calculated.
 */
public class MemberCalcFeature {
    private final MemberImpl member;
    private Calc aggregationCalc;

    /**
     * Evaluates the scopes of the member's scoped calcs, which the bounding filters need.
     */
    public MemberCalcFeature(MemberImpl member, Evaluator evaluator) throws OlapException {
        this.member = member;
        List<ScopedCalc> all = new ArrayList<ScopedCalc>();
        select(member.getScopedCalcList(), null, null, all);
        select(member.getLeafChildrenScopedCalcList(), null, null, all);
        for (ScopedCalc sc : all) {
            sc.scope.getMembers(evaluator);
        }
    }

    /**
     * The member's own calc; else, for a tuple that is not all leaf, the scoped calcs whose
     * bounding filter holds it (the member's own and its leaf children's that cover leaves, the
     * member's own that cover non-leaves); else, when a descendant has an expression, the
     * aggregation of the children; else null.
     */
    public MemberCalcResult query(Member[] members, boolean allLeaf, Evaluator evaluator) throws OlapException {
        Calc calc = member.getCalc(members, (EvaluatorImpl) evaluator, true, allLeaf);
        if (calc != null) {
            return new MemberCalcResult(calc, null, null);
        }
        if (!allLeaf) {
            List<ScopedCalc> leafList = new ArrayList<ScopedCalc>();
            List<ScopedCalc> notLeafList = new ArrayList<ScopedCalc>();
            select(member.getScopedCalcList(), true, members, leafList);
            select(member.getLeafChildrenScopedCalcList(), true, members, leafList);
            if (((CubeEvaluateContext) ((EvaluatorImpl) evaluator).getContext()).config.FOREAS) {
                select(member.getScopedCalcList(), false, members, notLeafList);
            }
            if (!leafList.isEmpty() || !notLeafList.isEmpty()) {
                return new MemberCalcResult(null, leafList.isEmpty() ? null : leafList,
                        notLeafList.isEmpty() ? null : notLeafList);
            }
        }
        if (member.isDesendantHasExpression()) {
            if (aggregationCalc == null) {
                aggregationCalc = ((EvaluatorImpl) evaluator).getContext().compileExpression(member.getAggregationExp(), true);
            }
            return new MemberCalcResult(aggregationCalc, null, null);
        }
        return null;
    }

    /**
     * Adds to the list, once each, the scoped calcs that cover the kind of cell asked (any when
     * null) and whose bounding filter holds the members (any when null).
     */
    private static void select(List<ScopedCalc> from, Boolean leaf, Member[] members, List<ScopedCalc> to) {
        if (from == null) {
            return;
        }
        for (ScopedCalc sc : from) {
            if ((leaf == null || sc.leafFeature.contains(leaf)) && (members == null || sc.inBBFilter(members))
                    && !to.contains(sc)) {
                to.add(sc);
            }
        }
    }
}
