/*
 * The built cube. It keeps its definition, and the builders assign its public dims and measures
 * arrays directly.
 */
package kd.epm.eb.algo.olap.impl;

import kd.epm.eb.algo.olap.Cube;
import kd.epm.eb.algo.olap.Dimension;
import kd.epm.eb.algo.olap.def.CubeDef;

public class CubeImpl implements Cube {
    private final CubeDef def;
    /** In DimensionUsage order. */
    public DimensionImpl[] dims;
    public MemberImpl[] measures;

    CubeImpl(CubeDef def) {
        this.def = def;
    }

    public CubeDef getDef() {
        return def;
    }

    @Override
    public Dimension[] getDimensions() {
        // Null until DimensionBuilder.build has assigned dims.
        return dims;
    }

    /**
     * The same array: the dimensions hold their real (trimmed) members themselves.
     */
    @Override
    public Dimension[] getDimensions(boolean real) {
        return dims;
    }

    @Override
    public MemberImpl[] getMeasures() {
        return measures;
    }

    /**
     * A linear search by exact name that returns null when nothing matches; dims must already be
     * assigned.
     */
    public Dimension getDimension(String name) {
        for (DimensionImpl dim : dims) {
            if (dim.getName().equals(name)) {
                return dim;
            }
        }
        return null;
    }
}
