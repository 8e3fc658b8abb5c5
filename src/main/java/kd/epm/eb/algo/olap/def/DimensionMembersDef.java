package kd.epm.eb.algo.olap.def;

/**
 * The members of one dimension in a scope, as an MDX set expression.
 */
public class DimensionMembersDef {
    String dimension;
    String expression;

    public String getDimension() {
        return dimension;
    }

    public String getExpression() {
        return expression;
    }
}
