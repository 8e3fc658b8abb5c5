/*
 * Registers member scopes and calculated-member expressions by unique name, either as the default
 * or tied to a named scope, each limited by its LeafFeature.
 */
package kd.epm.eb.algo.olap;

public interface MetadataAPI {
    MemberScopeBuilder getMemberScopeBuilder();

    void addMemberSope(MemberScope scope);

    void addDefaultMemberExpression(String uniqueName, String expression, LeafFeature leafFeature)
            throws OlapException;

    void addScopedMemberExpression(String uniqueName, String scopeName, String expression,
                                   LeafFeature leafFeature) throws OlapException;
}
