/*
 * An empty interface; it declares no methods and serves as a type.
 */
package kd.epm.eb.algo.olap;

public interface Axis {
}
