/*
 * Holds the single cube a schema was built with, fixed at construction.
 */
package kd.epm.eb.algo.olap.impl;

public class SchemaImpl {
    private final CubeImpl cube;

    SchemaImpl(CubeImpl cube) {
        this.cube = cube;
    }

    public CubeImpl getCube() {
        return cube;
    }
}
