/*
 * Serializable IntBitSet with no members beyond its serialVersionUID.
 */
package kd.epm.eb.algo.olap.util;

import java.io.Serializable;

public class RoaringIntBitSet implements IntBitSet, Serializable {
    private static final long serialVersionUID = 1L;
}
