package kd.epm.eb.algo.olap.impl;

import kd.epm.eb.algo.olap.Aggregator;
import kd.epm.eb.algo.olap.Cube;
import kd.epm.eb.algo.olap.Dimension;
import kd.epm.eb.algo.olap.Member;

/**
 * Weights a child's value by the child's weight when it is rolled up into its parent.
 */
public class WeightCalculation {
    private boolean hasWeight;

    public WeightCalculation(Cube cube) {
        for (Dimension dim : cube.getDimensions()) {
            hasWeight = hasWeight || ((DimensionImpl) dim).hasWeight();
        }
    }

    public boolean hasWeight() {
        return hasWeight;
    }

    /**
     * The value times the weight of members[index], when it has one.
     */
    public Object calc(Member[] members, Object value, int index) {
        Number weight = members[index].getWeight();
        return weight == null ? value : Aggregator.toBigDecimal(value).multiply(Aggregator.toBigDecimal(weight));
    }
}
