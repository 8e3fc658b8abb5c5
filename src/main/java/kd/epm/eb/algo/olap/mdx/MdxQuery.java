/*
 * Declares no methods, so implementing it adds no obligations.
 */
package kd.epm.eb.algo.olap.mdx;

public interface MdxQuery {
}
