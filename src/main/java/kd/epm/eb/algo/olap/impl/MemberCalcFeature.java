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
        for (List<ScopedCalc> list : lists()) {
            if (list != null) {
                for (ScopedCalc sc : list) {
                    sc.scope.getMembers(evaluator);
                }
            }
        }
    }

    private List<List<ScopedCalc>> lists() {
        List<List<ScopedCalc>> lists = new ArrayList<List<ScopedCalc>>(2);
        lists.add(member.getScopedCalcList());
        lists.add(member.getLeafChildrenScopedCalcList());
        return lists;
    }

    /**
     * The member's own calc; else, for a tuple that is not all leaf, the scoped calcs whose
     * bounding filter holds it; else, when a descendant has an expression, the aggregation of the
     * children; else null.
     */
    public MemberCalcResult query(Member[] members, boolean allLeaf, Evaluator evaluator) throws OlapException {
        Calc calc = member.getCalc(members, (EvaluatorImpl) evaluator, true, allLeaf);
        if (calc != null) {
            return new MemberCalcResult(calc, null, null);
        }
        if (!allLeaf) {
            List<ScopedCalc> leafList = new ArrayList<ScopedCalc>();
            List<ScopedCalc> notLeafList = new ArrayList<ScopedCalc>();
            for (List<ScopedCalc> list : lists()) {
                if (list == null) {
                    continue;
                }
                for (ScopedCalc sc : list) {
                    if (!sc.inBBFilter(members)) {
                        continue;
                    }
                    if (sc.leafFeature.contains(true) && !leafList.contains(sc)) {
                        leafList.add(sc);
                    }
                    if (list == member.getScopedCalcList() && sc.leafFeature.contains(false)) {
                        notLeafList.add(sc);
                    }
                }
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
}
