/*
 * A named scope of members, built through MemberScopeBuilder.
 */
package kd.epm.eb.algo.olap;

public interface MemberScope {
    String getName();
}
