/*
 * Collects a scope name and set expressions by dimension name, then builds a MemberScope.
 */
package kd.epm.eb.algo.olap;

public interface MemberScopeBuilder {
    void setName(String name);

    void addExpression(String dimensionName, String expression);

    MemberScope build() throws OlapException;
}
