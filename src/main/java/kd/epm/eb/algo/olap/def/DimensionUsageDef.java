package kd.epm.eb.algo.olap.def;

/**
 * A shared dimension used by a cube; its name is the dimension's name.
 */
public class DimensionUsageDef extends AbstractCubeDimensionDef {
    /** The fact table's column holding the member key. */
    public String foreignKey;
}
