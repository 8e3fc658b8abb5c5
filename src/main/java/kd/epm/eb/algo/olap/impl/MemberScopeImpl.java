package kd.epm.eb.algo.olap.impl;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.MemberScope;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;

/**
 * A region of cells: per named dimension, the members that its expression yields. The dimensions
 * it does not name are not restricted.
 */
public class MemberScopeImpl implements MemberScope {
    private final String name;
    private final int[] ordinals;
    private final Calc[] calcs;
    private Set<Member>[] members;
    private BBFilterIndex bbFilter;

    MemberScopeImpl(String name, int[] ordinals, Calc[] calcs) {
        this.name = name;
        this.ordinals = ordinals;
        this.calcs = calcs;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The cube positions of the named dimensions.
     */
    public int[] getDimOrdinals() {
        return ordinals;
    }

    /**
     * The member sets, evaluated the first time; a single member counts as a one-member set.
     */
    @SuppressWarnings("unchecked")
    public Set<Member>[] getMembers(Evaluator evaluator) throws OlapException {
        if (members == null) {
            Set<Member>[] sets = new Set[calcs.length];
            for (int i = 0; i < calcs.length; i++) {
                sets[i] = new HashSet<Member>();
                if (calcs[i] instanceof MemberCalc) {
                    sets[i].add(((MemberCalc) calcs[i]).evaluateMember(evaluator));
                } else {
                    for (Iterator it = ((IList) calcs[i].evaluate(evaluator)).iterator(); it.hasNext(); ) {
                        sets[i].add((Member) it.next());
                    }
                }
            }
            bbFilter = new BBFilterIndex(ordinals, sets);
            members = sets;
        }
        return members;
    }

    public boolean validate(Member[] members, Evaluator evaluator) throws OlapException {
        getMembers(evaluator);
        return validate(members);
    }

    /**
     * Every named dimension's member is in its set. The sets must have been evaluated.
     */
    public boolean validate(Member[] members) {
        for (int i = 0; i < ordinals.length; i++) {
            if (!this.members[i].contains(members[ordinals[i]])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Holds a tuple whose named members are each in their set or an ancestor of one.
     */
    public BBFilterIndex getBBFilter() {
        return bbFilter;
    }
}
