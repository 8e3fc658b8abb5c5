package kd.epm.eb.algo.olap;

public interface Cube {
    /**
     * The cube's own array, in DimensionUsage order.
     */
    Dimension[] getDimensions();

    Dimension[] getDimensions(boolean real);

    Member[] getMeasures();
}
