/*
 * Makes member lists, empty or filled from a member array in array order, optionally without the
 * members whose isInv holds.
 */
package kd.epm.eb.algo.olap.collection;

import kd.epm.eb.algo.olap.impl.MemberImpl;

public class DefaultListFactory {
    /**
     * The single instance that ListFactoryFactory returns.
     */
    public static final DefaultListFactory instance = new DefaultListFactory();

    /**
     * Each call gives a new MemberList, so callers never share one.
     */
    public IMemberList createMemberList() {
        return new MemberList();
    }

    /**
     * A null array gives an empty list.
     */
    public IMemberList createMemberList(MemberImpl[] members) {
        IMemberList list = createMemberList();
        if (members != null) {
            for (MemberImpl member : members) {
                list.add(member);
            }
        }
        return list;
    }

    /**
     * Leaves out the members whose isInv() holds.
     */
    public IMemberList createMemberListWithIgnore(MemberImpl[] members) {
        IMemberList list = createMemberList();
        if (members != null) {
            for (MemberImpl member : members) {
                if (!member.isInv()) {
                    list.add(member);
                }
            }
        }
        return list;
    }
}
