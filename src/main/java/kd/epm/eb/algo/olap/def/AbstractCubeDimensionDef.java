/*
 * Base of a cube's dimension definitions, holding the name.
 */
package kd.epm.eb.algo.olap.def;

public abstract class AbstractCubeDimensionDef {
    public String name;
}
