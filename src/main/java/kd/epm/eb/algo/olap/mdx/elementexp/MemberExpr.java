/*
 * Expression node for a member named directly in an expression. It needs no resolution, so resolve
 * returns itself. It compiles to a MemberValueCalc, which reads the cell at that member as a value
 * and yields the member when used as an argument.
 */
package kd.epm.eb.algo.olap.mdx.elementexp;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.impl.EvaluateContext;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.ExpResolver;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.impl.MemberValueCalc;

public class MemberExpr implements Exp {
    private final Member member;

    public MemberExpr(Member member) {
        this.member = member;
    }

    @Override
    public Exp resolve(ExpResolver resolver) {
        return this;
    }

    @Override
    public Calc compile(EvaluateContext context) {
        return new MemberValueCalc(member);
    }
}
