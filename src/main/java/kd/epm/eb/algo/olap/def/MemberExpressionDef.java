/*
 * Holds one calculated member as SchemaParser2 reads it: its unique name, leaf feature, default
 * expression and the expressions bound to scopes. The parser fills the package-private fields
 * directly, and callers read them through getters.
 */
package kd.epm.eb.algo.olap.def;

import kd.epm.eb.algo.olap.LeafFeature;

/**
 * A calculated member: a default expression, or expressions scoped to member scopes.
 */
public class MemberExpressionDef {
    String uniqueName;
    ExpressionDef expressionDef;
    LeafFeature leafFeature;
    ScopedExpressionDef[] scopedExpressionList;

    public String getUniqueName() {
        return uniqueName;
    }

    public ExpressionDef getExpressionDef() {
        return expressionDef;
    }

    public LeafFeature getLeafFeature() {
        return leafFeature;
    }

    public ScopedExpressionDef[] getScopedExpressionList() {
        return scopedExpressionList;
    }
}
