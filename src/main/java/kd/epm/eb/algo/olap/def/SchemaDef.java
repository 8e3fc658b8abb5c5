/*
 * Holds a parsed schema (name, database URL, dimensions and cubes) and validates it with check(),
 * which throws at the first fault it meets. Nothing is validated while parsing, so check() is the
 * only place where a cube's references to dimensions are resolved.
 */
package kd.epm.eb.algo.olap.def;

import kd.epm.eb.algo.olap.OlapException;

public class SchemaDef {
    public String name;
    /** The JDBC URL of the database holding the tables. */
    public String url;
    public DimensionDef[] dimensions;
    public CubeDef[] cubes;

    /**
     * Throws naming the first fault: no cube, a cube without table, a DimensionUsage naming no
     * Dimension, a Measure without column.
     */
    public void check() throws OlapException {
        if (cubes == null || cubes.length == 0) {
            throw new OlapException("Schema '" + name + "' has no cube.");
        }
        for (CubeDef cube : cubes) {
            if (cube.table == null) {
                throw new OlapException("Cube '" + cube.name + "' has no table.");
            }
            // cube.dimensions and cube.measures must be non-null here; SchemaParser2 always sets
            // them, to a zero-length array when the cube has no such children.
            for (AbstractCubeDimensionDef usage : cube.dimensions) {
                // Only DimensionUsage entries are looked up by name, so a usage 'Time' fails when
                // only a Dimension 'Entity' is defined.
                if (usage instanceof DimensionUsageDef && getDimension(usage.name) == null) {
                    throw new OlapException("DimensionUsage '" + usage.name + "' of cube '" + cube.name
                            + "' names no Dimension.");
                }
            }
            for (MeasureDef measure : cube.measures) {
                if (measure.column == null) {
                    throw new OlapException("Measure '" + measure.name + "' of cube '" + cube.name
                            + "' has no column.");
                }
            }
        }
    }

    /**
     * A linear search by exact, case-sensitive name. It returns null when dimensions is null or
     * nothing matches, and the first of two equal names wins.
     */
    private DimensionDef getDimension(String name) {
        if (dimensions != null) {
            for (DimensionDef dimension : dimensions) {
                if (dimension.name.equals(name)) {
                    return dimension;
                }
            }
        }
        return null;
    }
}
