package kd.epm.eb.algo.olap.impl;

import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.algo.olap.Cube;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.cubedata.PurePoint;

/**
 * The tuples that data of a cube rolls up to.
 */
public class BBFilterIndexes {
    private final Set<PurePoint> tuples = new HashSet<PurePoint>();

    public BBFilterIndexes(Cube cube) {
    }

    public void add(Member[] members) {
        tuples.add(new PurePoint(members));
    }

    /**
     * Exactly the tuples added.
     */
    public boolean inAll(Member[] members) {
        return tuples.contains(new PurePoint(members));
    }
}
