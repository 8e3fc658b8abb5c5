package kd.epm.eb.algo.olap.impl;

import java.io.Serializable;

import kd.epm.eb.algo.olap.Hierarchy;
import kd.epm.eb.algo.olap.Level;

/**
 * The members of one depth of a dimension.
 */
public class LevelImpl implements Level, Serializable {
    private static final long serialVersionUID = 1L;

    final DimensionImpl dimension;
    final String name;
    final int depth;
    /** 2 year, 3 quarter, 4 half-year. */
    int levelType;

    LevelImpl(DimensionImpl dimension, String name, int depth, int levelType) {
        this.dimension = dimension;
        this.name = name;
        this.depth = depth;
        this.levelType = levelType;
    }

    @Override
    public Hierarchy getHierarchy() {
        return dimension;
    }

    @Override
    public DimensionImpl getDimension() {
        return dimension;
    }

    @Override
    public int getDepth() {
        return depth;
    }

    /**
     * The levels built here all come from the dimension's table; none is inner.
     */
    @Override
    public boolean isInner() {
        return false;
    }

    @Override
    public int getLevelType() {
        return levelType;
    }
}
