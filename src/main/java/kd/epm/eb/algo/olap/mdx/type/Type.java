/*
 * Marker interface with no methods; MemberType implements it.
 */
package kd.epm.eb.algo.olap.mdx.type;

public interface Type {
}
