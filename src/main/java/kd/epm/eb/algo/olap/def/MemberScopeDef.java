/*
 * A named member scope, holding one member expression per dimension, filled by SchemaParser2.
 */
package kd.epm.eb.algo.olap.def;

public class MemberScopeDef {
    String name;
    DimensionMembersDef[] items;

    public String getName() {
        return name;
    }

    public DimensionMembersDef[] getItems() {
        return items;
    }
}
