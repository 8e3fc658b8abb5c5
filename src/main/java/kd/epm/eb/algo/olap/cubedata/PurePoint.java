package kd.epm.eb.algo.olap.cubedata;

import java.io.Serializable;
import java.util.Arrays;

import kd.epm.eb.algo.olap.Member;

/**
 * A point of a cube, one member per dimension, equal by its members. The array is copied.
 */
public class PurePoint implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Member[] members;

    public PurePoint(Member[] members) {
        this.members = members.clone();
    }

    public Member[] getMembers() {
        return members;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(members);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PurePoint && Arrays.equals(members, ((PurePoint) o).members);
    }
}
