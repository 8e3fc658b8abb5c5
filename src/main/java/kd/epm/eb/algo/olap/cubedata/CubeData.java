package kd.epm.eb.algo.olap.cubedata;

import kd.epm.eb.algo.olap.Aggregator;
import kd.epm.eb.algo.olap.Cube;
import kd.epm.eb.algo.olap.Member;

public abstract class CubeData implements ICubeData {
    protected final Cube cube;
    protected Member[] measures;
    /** One per measure, by the measure's aggregator property. */
    protected Aggregator[] aggs;

    protected CubeData(Cube cube) {
        this.cube = cube;
    }
}
