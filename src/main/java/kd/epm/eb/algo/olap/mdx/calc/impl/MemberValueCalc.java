package kd.epm.eb.algo.olap.mdx.calc.impl;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;

/**
 * A member named in an expression. As a value it is the cell with that member put in its
 * dimension's place; as an argument it is the member.
 */
public class MemberValueCalc implements MemberCalc {
    private final Member member;

    public MemberValueCalc(Member member) {
        this.member = member;
    }

    @Override
    public Member evaluateMember(Evaluator evaluator) {
        return member;
    }

    @Override
    public Object evaluate(Evaluator evaluator) throws OlapException {
        return evaluateAt(evaluator, member);
    }

    /**
     * The cell at the evaluator's current members with the member put in its dimension's place.
     */
    public static Object evaluateAt(Evaluator evaluator, Member member) throws OlapException {
        Member[] members = evaluator.getCurrentMembers().clone();
        for (int i = 0; i < members.length; i++) {
            if (members[i].getDimension() == member.getDimension()) {
                members[i] = member;
            }
        }
        return evaluator.push(members).evaluateCurrent();
    }

    @Override
    public String toString() {
        return member.getUniqueName();
    }
}
