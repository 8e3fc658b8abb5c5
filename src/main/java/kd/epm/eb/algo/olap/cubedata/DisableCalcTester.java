package kd.epm.eb.algo.olap.cubedata;

import java.util.Set;

import kd.epm.eb.algo.olap.Cube;
import kd.epm.eb.algo.olap.Member;

/**
 * Tells the tuples where a calculated member's calc is disabled: a tuple holding one of the
 * members together with one of the dimension members.
 */
public class DisableCalcTester {
    private Set<Member> dimMembers;
    private Set<Member> members;

    public DisableCalcTester init(Set<Member> dimMembers, Cube cube, Set<Member> members) {
        this.dimMembers = dimMembers;
        this.members = members;
        return this;
    }

    public boolean test(Member[] tuple) {
        boolean member = false;
        boolean dimMember = false;
        for (Member m : tuple) {
            member = member || members.contains(m);
            dimMember = dimMember || dimMembers.contains(m);
        }
        return member && dimMember;
    }
}
