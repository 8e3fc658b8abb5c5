package kd.epm.eb.algo.olap.impl;

import java.util.List;

import kd.epm.eb.algo.olap.mdx.calc.Calc;

/**
 * How a cell of a calculated member is computed: by a calc, or by the scoped calcs that cover
 * leaves and those that cover non-leaves below it.
 */
public class MemberCalcResult {
    public final Calc calc;
    public final List<ScopedCalc> leafScopedCalcList;
    public final List<ScopedCalc> notLeafScopedCalcList;

    MemberCalcResult(Calc calc, List<ScopedCalc> leafScopedCalcList, List<ScopedCalc> notLeafScopedCalcList) {
        this.calc = calc;
        this.leafScopedCalcList = leafScopedCalcList;
        this.notLeafScopedCalcList = notLeafScopedCalcList;
    }
}
