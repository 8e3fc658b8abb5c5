package kd.epm.eb.algo.olap.impl;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.cubedata.PurePoint;

/**
 * The key of a cell: its members, one per cube dimension.
 */
public class CellKey extends PurePoint {
    private static final long serialVersionUID = 1L;

    public CellKey(Member[] members) {
        super(members);
    }
}
