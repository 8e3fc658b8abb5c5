package kd.epm.eb.algo.olap.cubedata;

import kd.epm.eb.algo.olap.Cube;
import kd.epm.eb.algo.olap.Dimension;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.impl.DimensionImpl;
import kd.epm.eb.algo.olap.impl.MemberImpl;

/**
 * Tells the tuples that hold a non-leaf member whose aggregation is disabled.
 */
public class DisableAggTester {

    /**
     * Null when no dimension of the cube has a member with disableAgg.
     */
    public static DisableAggTester get(Cube cube) {
        for (Dimension dim : cube.getDimensions()) {
            if (((DimensionImpl) dim).hasDisableAgg()) {
                return new DisableAggTester();
            }
        }
        return null;
    }

    public boolean test(Member[] members) {
        for (Member member : members) {
            if (!member.isLeaf() && ((MemberImpl) member).hasDisableAgg()) {
                return true;
            }
        }
        return false;
    }
}
