package kd.epm.eb.algo.olap;

/**
 * Which cells an expression applies to: all, leaf cells or non-leaf cells.
 */
public enum LeafFeature {
    ALL, LEAF, NOT_LEAF;

    public boolean contains(boolean leaf) {
        return this == ALL || (this == LEAF) == leaf;
    }
}
