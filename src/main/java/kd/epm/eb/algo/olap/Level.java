/*
 * A level of a hierarchy: its depth, level type and whether it is inner.
 */
package kd.epm.eb.algo.olap;

public interface Level {
    Hierarchy getHierarchy();

    Dimension getDimension();

    int getDepth();

    boolean isInner();

    int getLevelType();
}
