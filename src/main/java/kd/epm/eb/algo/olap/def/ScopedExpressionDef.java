/*
 * One expression of a calculated member, bound to a named scope and carrying its own leaf feature;
 * SchemaParser2 fills the fields.
 */
package kd.epm.eb.algo.olap.def;

import kd.epm.eb.algo.olap.LeafFeature;

public class ScopedExpressionDef {
    String scopeName;
    ExpressionDef expression;
    LeafFeature leafFeature;

    public String getScopeName() {
        return scopeName;
    }

    public ExpressionDef getExpression() {
        return expression;
    }

    public LeafFeature getLeafFeature() {
        return leafFeature;
    }
}
