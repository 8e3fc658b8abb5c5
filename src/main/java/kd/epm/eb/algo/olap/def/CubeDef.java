/*
 * Definition of one cube: fact table, dimensions, measures, member scopes and member expressions.
 */
package kd.epm.eb.algo.olap.def;

public class CubeDef {
    public String name;
    /** The fact table. */
    public String table;
    public AbstractCubeDimensionDef[] dimensions;
    public MeasureDef[] measures;
    public MemberScopeDef[] memberScopes;
    public MemberExpressionDef[] memberExpressions;
}
