package kd.epm.eb.algo.olap.impl;

import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.algo.olap.Member;

/**
 * The bounding filter of a scope: a tuple passes when each of the scope's dimensions holds a member
 * of the scope or an ancestor of one.
 */
public class BBFilterIndex {
    private final int[] ordinals;
    private final Set<Member>[] bounds;

    @SuppressWarnings("unchecked")
    BBFilterIndex(int[] ordinals, Set<Member>[] members) {
        this.ordinals = ordinals;
        this.bounds = new Set[members.length];
        for (int i = 0; i < members.length; i++) {
            bounds[i] = new HashSet<Member>();
            for (Member m : members[i]) {
                for (Member p = m; p != null && bounds[i].add(p); p = p.getParentMember()) {
                }
            }
        }
    }

    public boolean get(Member[] members) {
        for (int i = 0; i < ordinals.length; i++) {
            if (!bounds[i].contains(members[ordinals[i]])) {
                return false;
            }
        }
        return true;
    }
}
