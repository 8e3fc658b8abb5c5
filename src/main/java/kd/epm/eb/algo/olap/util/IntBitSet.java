/*
 * Marker interface declaring no methods; RoaringIntBitSet implements it.
 */
package kd.epm.eb.algo.olap.util;

public interface IntBitSet {
}
